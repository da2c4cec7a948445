/*
 * Shows a curtain and a sheer as frame images, loads the device's current state through its hub,
 * and sends open, stop and close commands for the curtain. initViewsAndEvents finds the views,
 * wires the click listener, reads the hub and device ids from the Intent, and then loads the
 * device record, whose curtain_mode picks the curtain frame shown. Each curtain click posts a
 * one-entry JSON change list through the hub. Open and close also start a looping frame animation,
 * which their replies stop before setting the end frame. curtainAnimator and sheerAnimator hold
 * the running animations so that startCurtainAnimation and stopCurtainAnimation can cancel them.
 */
package com.cydedex.ui.sensor.curtain;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.Property;
import android.view.View;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurtainThirdSettingActivity extends BaseActivity2 implements View.OnClickListener {
    /**
     * 父级（hub）的id和类型
     */
    private String hubId;
    private int hubType;

    /**
     * 当前设备的id和类型
     */
    private String deviceId;
    private int deviceType;
    /**
     * Filled by loadAccessItem from the first entry of the device-info reply; it stays null until
     * then, and refreshCurtainImage does nothing while it is null.
     */
    private AccessItem accessItem;

    /**
     * 窗帘和纱帘的状态图片
     */
    private ImageView curtainImage;
    private ImageView sheerImage;

    /**
     * 窗帘的控制按钮，对应的curtain_mode
     * 1：开启
     * 0：暂停
     * 2：关闭
     */
    private ImageView curtainOpenButton;
    private ImageView curtainStopButton;
    private ImageView curtainCloseButton;


    /**
     * 纱帘的控制按钮
     */
    private ImageView sheerOpenButton;
    private ImageView sheerStopButton;
    private ImageView sheerCloseButton;

    /**
     * The running curtain frame animation, or null when none runs; stopCurtainAnimation cancels
     * and clears it, so the next start builds a new one.
     */
    private ObjectAnimator curtainAnimator;
    private ObjectAnimator sheerAnimator;

    /**
     * 设置动画帧
     *
     * @param view        当前设置动画的View
     * @param value       当前帧的index
     * @param sperateType Curtain表示窗帘
     *                    Sheer表示纱帘
     */
    private void setCurtainFrame(ImageView view, Integer value, String sperateType) {
        // Only frames 1 to 7 have images. Any other value, such as the 0 or 8 an animation ends
        // on, falls through the switch and leaves the current image. A sperateType other than
        // "Curtain" or "Sheer" also leaves the image unchanged.
        switch (value) {
            case 1:
                if (sperateType.equals("Curtain")) {
                    view.setImageResource(R.drawable.anim_curtain_curtain_1);
                } else if (sperateType.equals("Sheer")) {
                    view.setImageResource(R.drawable.anim_curtain_sheer_1);
                }
                break;
            case 2:
                if (sperateType.equals("Curtain")) {
                    view.setImageResource(R.drawable.anim_curtain_curtain_2);
                } else if (sperateType.equals("Sheer")) {
                    view.setImageResource(R.drawable.anim_curtain_sheer_2);
                }
                break;
            case 3:
                if (sperateType.equals("Curtain")) {
                    view.setImageResource(R.drawable.anim_curtain_curtain_3);
                } else if (sperateType.equals("Sheer")) {
                    view.setImageResource(R.drawable.anim_curtain_sheer_3);
                }
                break;
            case 4:
                if (sperateType.equals("Curtain")) {
                    view.setImageResource(R.drawable.anim_curtain_curtain_4);
                } else if (sperateType.equals("Sheer")) {
                    view.setImageResource(R.drawable.anim_curtain_sheer_4);
                }
                break;
            case 5:
                if (sperateType.equals("Curtain")) {
                    view.setImageResource(R.drawable.anim_curtain_curtain_5);
                } else if (sperateType.equals("Sheer")) {
                    view.setImageResource(R.drawable.anim_curtain_sheer_5);
                }
                break;
            case 6:
                if (sperateType.equals("Curtain")) {
                    view.setImageResource(R.drawable.anim_curtain_curtain_6);
                } else if (sperateType.equals("Sheer")) {
                    view.setImageResource(R.drawable.anim_curtain_sheer_6);
                }
                break;
            case 7:
                if (sperateType.equals("Curtain")) {
                    view.setImageResource(R.drawable.anim_curtain_curtain_7);
                } else if (sperateType.equals("Sheer")) {
                    view.setImageResource(R.drawable.anim_curtain_sheer_7);
                }
                break;
        }
    }


    /**
     * 刷新窗帘界面显示
     */
    private void refreshCurtainImage() {

        // curtain_mode 1 shows frame 1 and mode 2 shows frame 7, the same end frames the open and
        // close replies set; any other mode, such as 0 for stopped, keeps the default frame set in
        // findViews.
        if (accessItem != null) {
            int curtainMode = accessItem.curtain_mode;
            switch (curtainMode) {
                case 1:
                    curtainImage.setImageResource(R.drawable.anim_curtain_curtain_1);
                    break;
                case 2:
                    curtainImage.setImageResource(R.drawable.anim_curtain_curtain_7);
                    break;
            }
        }
    }


    /**
     * 绑定点击事件
     */
    private void bindClickListeners() {
        // 窗帘的点击事件
        curtainOpenButton.setOnClickListener(this);
        curtainStopButton.setOnClickListener(this);
        curtainCloseButton.setOnClickListener(this);
        // 纱帘的点击事件
        sheerOpenButton.setOnClickListener(this);
        sheerStopButton.setOnClickListener(this);
        sheerCloseButton.setOnClickListener(this);
    }

    /**
     * 找到当前的界面的所有控件
     */
    private void findViews() {
        curtainImage = findViewById(R.id.iv_curtain_curtain);
        sheerImage = findViewById(R.id.iv_curtain_sheer);

        curtainOpenButton = findViewById(R.id.iv_curtain_open);
        curtainStopButton = findViewById(R.id.iv_curtain_stop);
        curtainCloseButton = findViewById(R.id.iv_curtain_close);

        sheerOpenButton = findViewById(R.id.iv_sheer_open);
        sheerStopButton = findViewById(R.id.iv_sheer_stop);
        sheerCloseButton = findViewById(R.id.iv_sheer_close);
        // 默认的状态
        curtainImage.setImageResource(R.drawable.anim_curtain_curtain_4);
        sheerImage.setImageResource(R.drawable.anim_curtain_sheer_6);
    }

    /**
     * 创建一个公共的Json字符串
     *
     * @param curtainStatus 当前窗帘的状态
     *                      0：暂停
     *                      1：开启
     *                      2：关闭
     * @return 窗帘的最终的Json字符串
     */
    private String buildModeJson(int curtainStatus) {
        // Builds a one-element array of the form
        // [{"physical_id":<deviceId>,"curtain_mode":<status>}], the change list that
        // setHubSubDeviceList is given. If put throws, the error is only printed and the empty
        // array "[]" is returned.
        JSONArray modifications = new JSONArray();
        try {
            JSONObject mod = new JSONObject();

            mod.put("physical_id", deviceId);
            mod.put("curtain_mode", curtainStatus);

            modifications.put(mod);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return modifications.toString();
    }

    /**
     * 开始动画
     *
     * @param sperateType 当前动画的窗帘是哪一个窗帘
     * @param value       为0时倒序播放，否则顺序播放
     */
    public void startCurtainAnimation(String sperateType, int value) {
        // 用来控制动画的顺序，是顺看还是倒看
        int start, end;
        // A nonzero value plays frames forward from 1 up to 8; zero plays them backward from 7
        // down to 0. Open passes 0 and close passes 1, so the last frame each draws before the
        // unhandled end value is 1 or 7, matching the frame its reply sets.
        if (value != 0) {
            start = 1;
            end = 8;
        } else {
            start = 7;
            end = 0;
        }

        // 根据传进来的窗帘类型创建动画
        if (sperateType.equals("Curtain")) {
            // Cancels any curtain animation still running, so repeated clicks do not leave two
            // animators changing curtainImage.
            stopCurtainAnimation("Curtain");
            // ofInt feeds each interpolated integer to the custom Property's set, which turns it
            // into a drawable through setCurtainFrame. The getter that returns null is not read,
            // because both start and end values are supplied.
            curtainAnimator = ObjectAnimator.ofInt(
                    curtainImage,
                    new Property<ImageView, Integer>(Integer.class, "Curtain") {
                        @Override
                        public void set(ImageView imageView, Integer value) {
                            setCurtainFrame(imageView, value, "Curtain");
                        }

                        @Override
                        public Integer get(ImageView imageView) {
                            return null;
                        }
                    },
                    start, end
            );
            // Each pass across the frames takes 2.5 seconds and repeats until stopCurtainAnimation
            // cancels it, which here happens when the hub reply arrives or stop is pressed.
            curtainAnimator.setDuration(2500);
            curtainAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            curtainAnimator.start();
        } else if (sperateType.equals("Sheer")) {
            // Same frame animation as the curtain branch, drawn on sheerImage with the "Sheer"
            // frame set and kept in sheerAnimator.
            sheerAnimator = ObjectAnimator.ofInt(
                    sheerImage,
                    new Property<ImageView, Integer>(Integer.class, "Sheer") {
                        @Override
                        public void set(ImageView imageView, Integer value) {
                            setCurtainFrame(imageView, value, "Sheer");
                        }

                        @Override
                        public Integer get(ImageView imageView) {
                            return null;
                        }
                    },
                    start, end
            );
            sheerAnimator.setDuration(2500);
            sheerAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            sheerAnimator.start();
        }
    }

    /**
     * 停止动画
     *
     * @param sperateType 当前停止动画的窗帘是哪一个窗帘
     */
    public void stopCurtainAnimation(String sperateType) {
        // Does nothing when no animator is held. cancel leaves the image on the frame last drawn,
        // and the field is cleared so a later start creates a fresh animator.
        if (sperateType.equals("Curtain")) {
            if (curtainAnimator != null) {
                curtainAnimator.cancel();
                curtainAnimator = null;
            }
        }
        if (sperateType.equals("Sheer")) {
            if (sheerAnimator != null) {
                sheerAnimator.cancel();
                sheerAnimator = null;
            }
        }
    }

    /**
     * 初始化当前界面的数据
     */
    public void loadAccessItem() {
        // 获取当前设备的数据
        DeviceApi.getPassiveDeviceInfo(hubId, hubType, deviceId, deviceType, new HttpCallbacks.ListResultCallback<AccessItem>() {
            @Override
            public void onResult(int code, List<AccessItem> result) {
                if (ResponseUtils.isSuccess(code)) {
                    Logger.logInfo("mDeviceId=" + deviceId);
                    // Only the first record is used. A successful but empty reply closes the
                    // screen, while a failed request only shows an error toast and keeps the
                    // default frames.
                    if (result != null && result.size() > 0) {
                        accessItem = result.get(0);
                        refreshCurtainImage();
                    } else {
                        finish();
                    }
                } else {
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // findViews must run after setContentView, and bindClickListeners must run after
        // findViews, because both use the views of this layout.
        setContentView(R.layout.activity_curtain_third_setting);
        mImmersionBar.statusBarColor(R.color.transparent).init();
        setTitle(R.string.title_device_list_functon_curtain);
        findViews();
        bindClickListeners();
        Intent intent = getIntent();
        deviceId = intent.getStringExtra("extra_device_id");
        // A missing type extra becomes -1 and a missing id becomes null; these values go unchanged
        // into the device requests.
        deviceType = intent.getIntExtra("extra_device_type", -1);

        hubId = intent.getStringExtra("extra_device_hub_id");
        hubType = intent.getIntExtra("extra_device_hub_type", -1);
        // 初始化当前界面的数据
        loadAccessItem();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onClick(View v) {
        // The command codes sent are 1 for open, 0 for stop and 2 for close, matching the values
        // documented on buildModeJson.
        switch (v.getId()) {
            case R.id.iv_curtain_open:
                // 启动curtain的动画
                startCurtainAnimation("Curtain", 0);
                // 指定curtain打开
                DeviceApi.setHubSubDeviceList(hubId, hubType, buildModeJson(1), new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int code) {
                        // The reply stops the animation and shows frame 1, the open end frame,
                        // whether the request succeeded or not; only the toast differs.
                        stopCurtainAnimation("Curtain");
                        curtainImage.setImageResource(R.drawable.anim_curtain_curtain_1);
                        if (ResponseUtils.isSuccess(code)) {
                            AppUtils.showShortToastRes(R.string.errcode_100100074);
                        } else {
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(code));
                        }
                    }
                });
                break;

            case R.id.iv_curtain_stop:
                // 停止当前的curtain的动画
                stopCurtainAnimation("Curtain");
                // 指定curtain停止
                DeviceApi.setHubSubDeviceList(hubId, hubType, buildModeJson(0), new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int code) {
                        if (ResponseUtils.isSuccess(code)) {
                            AppUtils.showShortToastRes(R.string.errcode_100100074);
                        } else {
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(code));
                        }
                    }
                });
                break;
            case R.id.iv_curtain_close:
                //启动curtain的动画
                startCurtainAnimation("Curtain", 1);
                // 指定curtain关闭
                DeviceApi.setHubSubDeviceList(hubId, hubType, buildModeJson(2), new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int code) {
                        // Same as the open reply, but it ends on frame 7, the frame
                        // refreshCurtainImage uses for curtain_mode 2.
                        stopCurtainAnimation("Curtain");
                        curtainImage.setImageResource(R.drawable.anim_curtain_curtain_7);
                        if (ResponseUtils.isSuccess(code)) {
                            AppUtils.showShortToastRes(R.string.errcode_100100074);
                        } else {
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(code));
                        }
                    }
                });
                break;

        }
    }


}
