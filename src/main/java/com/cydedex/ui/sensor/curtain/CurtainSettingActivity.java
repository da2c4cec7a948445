/*
 * Drives a two-part window covering, a curtain and a sheer, through a native device handle and
 * animates each part as a looping frame sequence. A click records the part's target (100 open, 101
 * close, 102 stop) and sends operation 11 with an op_type/is_curtain JSON. Replies come in on the
 * ChannelObserver and go through eventHandler onto the thread that created the activity, where
 * handleEvent dispatches them. A successful operation starts the animation its target asks for. It
 * then schedules repeated status requests on curtainTimer and a one-shot 20000L refresh on
 * sheerTimer. Status replies fill curtainStatus and screenStatus, and once both are 0 polling and
 * animations stop.
 */
package com.cydedex.ui.sensor.curtain;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Property;
import android.view.View;
import android.widget.ImageView;

import com.draralia.ChannelObserver;
import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.AppUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CurtainSettingActivity extends BaseActivity2 implements View.OnClickListener {

    /**
     * 窗帘图片组件
     */
    private ImageView curtainImage;
    /**
     * 窗纱图片组件
     */
    private ImageView sheerImage;

    private ImageView curtainOpenButton;
    private ImageView curtainCloseButton;
    private ImageView stopCurtainButton;
    private ImageView sheerOpenButton;
    private ImageView sheerStopButton;
    private ImageView sheerCloseButton;

    /**
     * Each animator is non-null only while its loop runs; stopAnimation cancels it and sets it to
     * null, and animateCurtain always stops the old one first, so each part has at most one
     * animator.
     */
    private ObjectAnimator curtainAnimator;
    private ObjectAnimator sheerAnimator;

    /**
     * 窗帘当前目标值 100=打开，101=关闭，102=停止
     */
    private int curtainTarget = -1;
    /**
     * 窗纱当前目标值 100=打开，101=关闭，102=停止
     */
    private int sheerTarget = -1;

    /**
     * -1 means no handle; set by createDeviceHandle and released and reset in onDestroy.
     */
    private int deviceHandle = -1;

    private String deviceId;
    private int deviceType;

    /**
     * A new dialog replaces this field on every click; dismissLoading closes only the most recent
     * one, on whatever event arrives next.
     */
    private android.app.Dialog loadingDialog = null;

    /**
     * Both stay -1 until the first status reply. screenStatus is paired with the sheer throughout.
     * A value of 0 clears the matching target, and 0 for both ends polling and animations.
     */
    private int screenStatus = -1;
    private int curtainStatus = -1;


    /**
     * curtainTimer carries the repeating status poll and sheerTimer the one-shot refresh;
     * parseStatus sets both to null when both parts report 0, and restartMotion creates them again
     * when needed.
     */
    private CountdownTimer curtainTimer = null;
    private CountdownTimer sheerTimer = null;

    /**
     * Handed to CreateDeviceHandle; only OnChannelEvent does anything, and it hands the event to
     * eventHandler rather than touching views on the calling thread.
     */
    ChannelObserver channelObserver = new ChannelObserver() {
        @Override
        public void OnRGBData(int[] rgbData, int nWidth, int nHeight, int nAudioCh) {}

        @Override
        public void OnRawData(byte[] data, int nRawDataType, int nDss) {}

        @Override
        public void OnAbsoluteTime(int timesamp) {}

        @Override
        public void OnVideoData(byte[] pYUVBuf, byte[] pUBuf, byte[] pVBuf, int nWidth, int nHeight, int ndss) {}

        @Override
        public void OnAudioData(byte[] data, int size) {}

        @Override
        public void OnChannelEvent(int nChannelID, String remoteEvent, int nChannelCh) {
            Logger.logInfo("mSimpleChannelObserver OnChannelEvent===code=" + nChannelID + ",content=" + remoteEvent);
            // nChannelID is used here as the event code: it becomes arg1 and is later turned into
            // a ZEventCode by ordinal.
            Message message = eventHandler.obtainMessage();
            message.obj = remoteEvent;
            message.what = EVENT_CODE_DELIVER;
            message.arg1 = nChannelID;
            eventHandler.sendMessage(message);
        }
    };

    private final int EVENT_CODE_DELIVER = 101;

    final Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == EVENT_CODE_DELIVER) {
                // The ordinal lookup throws ArrayIndexOutOfBoundsException if arg1 is negative or
                // not below the number of ZEventCode constants.
                handleEvent(ZEventCode.values()[msg.arg1], (String) msg.obj);
            }
        }
    };

    /**
     * 定时轮询设备状态
     */
    CountdownTimer.TimerListener statusPoller = new CountdownTimer.TimerListener() {
        @Override
        public void onTimer(int id) {
            // Each tick sends operation 10 on the current handle with no payload; it runs until
            // curtainTimer is cleared.
            ClientCore.RemoteOperation(10,deviceHandle, null);
        }
    };

    /**
     * This runs on sheerTimer, started with 20000L after each successful operation. It stops both
     * animations regardless of status and, where a part reports 0, snaps that image to its end
     * frame. Both targets are cleared here.
     */
    CountdownTimer.TimerListener refreshPoller = new CountdownTimer.TimerListener() {
        @Override
        public void onTimer(int id) {
            stopAnimation("Curtain");
            stopAnimation("Sheer");
            // Only the periodic poll is cleared here; curtainTimer itself is kept, and
            // restartMotion reuses it.
            if (curtainTimer != null) {
                curtainTimer.clearTimers();
            }
            // An open runs frames 7 down to 0 and a close runs 1 up to 8, and 0 and 8 draw
            // nothing, so the resting images are frame 1 after opening and frame 7 after closing.
            // If parseStatus already cleared the target on a 0 status, no snap happens here.
            if (curtainStatus == 0 ) {
                if (curtainTarget == 100) {
                    curtainImage.setImageResource(R.drawable.anim_curtain_curtain_1);
                } else if (curtainTarget == 101) {
                    curtainImage.setImageResource(R.drawable.anim_curtain_curtain_7);
                }
            }
            curtainTarget = -1;
            if (screenStatus == 0){
               if (sheerTarget == 100) {
                   sheerImage.setImageResource(R.drawable.anim_curtain_sheer_1);
               } else if (sheerTarget == 101) {
                   sheerImage.setImageResource(R.drawable.anim_curtain_sheer_7);
               }
            }
            sheerTarget = -1;
        }
    };

    private void handleEvent(ZEventCode nCode, final String remoteEvent) {
        Logger.logInfo("onEventCallback:nCode-" + nCode + "====content:" + remoteEvent);
        // Any event, success or failure, closes the loading dialog first.
        dismissLoading();
        switch (nCode) {
            case Z_GET_CURTAIN_OK:
                if (remoteEvent != null) {
                    parseStatus(remoteEvent);
                }
                break;
            case Z_GET_CURTAIN_FAILED:
                AppUtils.showShortToastRes(R.string.errcode_100100107);
                break;
            case Z_OPERATE_CURTAIN_OK:
                AppUtils.showShortToastRes(R.string.errcode_100100074);
                restartMotion(remoteEvent);
                break;
            case Z_OPERATE_CURTAIN_FAILED:
                // A failed operation clears both targets, not only the one the failing click set.
                curtainTarget = -1;
                sheerTarget = -1;
                AppUtils.showShortToastRes(R.string.errcode_100100107);
                break;
            default:
                break;
        }
    }

    /**
     * Maps frame numbers 1 to 7 to the drawable for the named part; 0, 8 or any other number, or a
     * location other than exactly "Curtain" or "Sheer", leaves the image unchanged.
     */
    private void applyFrameImage(ImageView mImageView, Integer mFrame, String mLocation) {
        switch (mFrame) {
            case 1:
                if (mLocation.equals("Curtain")) {
                    mImageView.setImageResource(R.drawable.anim_curtain_curtain_1);
                } else if (mLocation.equals("Sheer")) {
                    mImageView.setImageResource(R.drawable.anim_curtain_sheer_1);
                }
                break;
            case 2:
                if (mLocation.equals("Curtain")) {
                    mImageView.setImageResource(R.drawable.anim_curtain_curtain_2);
                } else if (mLocation.equals("Sheer")) {
                    mImageView.setImageResource(R.drawable.anim_curtain_sheer_2);
                }
                break;
            case 3:
                if (mLocation.equals("Curtain")) {
                    mImageView.setImageResource(R.drawable.anim_curtain_curtain_3);
                } else if (mLocation.equals("Sheer")) {
                    mImageView.setImageResource(R.drawable.anim_curtain_sheer_3);
                }
                break;
            case 4:
                if (mLocation.equals("Curtain")) {
                    mImageView.setImageResource(R.drawable.anim_curtain_curtain_4);
                } else if (mLocation.equals("Sheer")) {
                    mImageView.setImageResource(R.drawable.anim_curtain_sheer_4);
                }
                break;
            case 5:
                if (mLocation.equals("Curtain")) {
                    mImageView.setImageResource(R.drawable.anim_curtain_curtain_5);
                } else if (mLocation.equals("Sheer")) {
                    mImageView.setImageResource(R.drawable.anim_curtain_sheer_5);
                }
                break;
            case 6:
                if (mLocation.equals("Curtain")) {
                    mImageView.setImageResource(R.drawable.anim_curtain_curtain_6);
                } else if (mLocation.equals("Sheer")) {
                    mImageView.setImageResource(R.drawable.anim_curtain_sheer_6);
                }
                break;
            case 7:
                if (mLocation.equals("Curtain")) {
                    mImageView.setImageResource(R.drawable.anim_curtain_curtain_7);
                } else if (mLocation.equals("Sheer")) {
                    mImageView.setImageResource(R.drawable.anim_curtain_sheer_7);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 按钮监听绑定
     */
    private void bindClickListeners() {
        curtainOpenButton.setOnClickListener(this);
        stopCurtainButton.setOnClickListener(this);
        curtainCloseButton.setOnClickListener(this);
        sheerOpenButton.setOnClickListener(this);
        sheerStopButton.setOnClickListener(this);
        sheerCloseButton.setOnClickListener(this);
    }

    /**
     * 解析状态回包
     */
    private void parseStatus(String remoteEvent) {
        String[] keys = new String[]{
                "curtain_status", "screen_status"
        };
        // Both values must come back as decimal integers; a null or non-numeric string makes
        // Integer.parseInt throw NumberFormatException.
        HashMap<String, String> mMap = JsonUtil.getStringMap(remoteEvent, keys);
        String curtainStatusStr = mMap.get("curtain_status");
        String screenStatusStr = mMap.get("screen_status");
        curtainStatus = Integer.parseInt(curtainStatusStr);
        screenStatus = Integer.parseInt(screenStatusStr);
        Logger.logInfo("mCurtainStatus=" + curtainStatus + "," + "mScreenStatus=" + screenStatus);

        // Clearing the target when a part reports 0 also stops refreshPoller from snapping that
        // part's image later.
        if (curtainStatus == 0){
            curtainTarget = -1;
        }
        if (screenStatus == 0) {
            sheerTarget = -1;
            sheerTarget = -1;
        }
        // With both parts at 0, both timers are cleared and set to null, so neither the status
        // poll nor the 20000L refresh runs again until the next successful operation.
        if (screenStatus == 0 && curtainStatus == 0) {
            if (sheerTimer != null) {
                sheerTimer.clearTimers();
                sheerTimer = null;
            }
            if (curtainTimer != null) {
                curtainTimer.clearTimers();
                curtainTimer = null;
            }
            stopAnimation("Curtain");
            stopAnimation("Sheer");
        }
    }

    /**
     * 按目标值启动动画并开启状态轮询
     */
    private void restartMotion(String remoteEvent) {
        // Targets were set in onClick before the request went out, so they tell this method which
        // part moved and in which direction; -1 leaves that part's animation alone.
        if (curtainTarget != -1) {
            switch (curtainTarget) {
                case 100: // 窗帘目标开启
                    animateCurtain("Curtain", 0);
                    break;
                case 101:  // 窗帘目标关闭
                    animateCurtain("Curtain", 1);
                    break;
                case 102: // 窗帘目标停止
                    stopAnimation("Curtain");
                default:
                    break;
            }
        }

        if (sheerTarget != -1) {
            switch (sheerTarget) {
                case 100: // 窗纱目标开启
                    animateCurtain("Sheer", 0);
                    break;
                case 101: // 窗纱目标关闭
                    animateCurtain("Sheer", 1);
                    break;
                case 102: // 窗纱目标停止
                    stopAnimation("Sheer");
                default:
                    break;
            }
        }
        // Clearing and then rescheduling means each successful operation restarts the poll and
        // pushes the refresh back to a full 20000L, instead of adding a second set of timers.
        if (curtainTimer == null) {
            curtainTimer = new CountdownTimer();
        } else {
            curtainTimer.clearTimers();
        }
        curtainTimer.scheduleTimer(statusPoller, 1000L, 2000L);
        if (sheerTimer == null) {
            sheerTimer = new CountdownTimer();
        } else {
            sheerTimer.clearTimers();
        }
        sheerTimer.postTimer(refreshPoller, 20000L);

    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void initViews() {
        curtainImage = (ImageView) findViewById(R.id.iv_curtain_curtain);
        sheerImage = (ImageView) findViewById(R.id.iv_curtain_sheer);

        curtainOpenButton = (ImageView) findViewById(R.id.iv_curtain_open);
        stopCurtainButton = (ImageView) findViewById(R.id.iv_curtain_stop);
        curtainCloseButton = (ImageView) findViewById(R.id.iv_curtain_close);
        sheerOpenButton = (ImageView) findViewById(R.id.iv_sheer_open);
        sheerStopButton = (ImageView) findViewById(R.id.iv_sheer_stop);
        sheerCloseButton = (ImageView) findViewById(R.id.iv_sheer_close);
        curtainImage.setImageResource(R.drawable.anim_curtain_curtain_4);
        sheerImage.setImageResource(R.drawable.anim_curtain_sheer_6);
    }

    private void createDeviceHandle() {
        // The handle is reset first so deviceHandle is -1 until CreateDeviceHandle returns; it
        // depends on deviceId having been read from the intent.
        deviceHandle = -1;
        Logger.logInfo("mDeviceId="+deviceId);
        deviceHandle = ClientCore.CreateDeviceHandle(0, deviceId, 0, channelObserver,
                3, 0);
    }

    /**
     * For example, closing the curtain sends {"op_type":2,"is_curtain":1}; if put fails, the error
     * is only printed and the possibly partial object is still serialized.
     */
    private String buildOperateJson(int opType, int isCurtain) {
        String result;
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("op_type", opType);
            dataJson.put("is_curtain", isCurtain);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        result = dataJson.toString();
        return result;
    }

    /**
     * 执行帧动画
     *
     * @param mLocation 操作位置：Curtain窗帘，Sheer窗纱
     * @param isClose   操作类型：0开启，1关闭
     */
    public void animateCurtain(String mLocation, int isClose) {
        int mFrameFrom = 0;
        int mFrameTo = 0;

        // Closing counts 1 up to 8 and opening counts 7 down to 0. With a 2500 ms duration each
        // integer step shows for about a third of a second, and INFINITE repeat loops the sequence
        // until stopAnimation.
        if (isClose != 0) {
            mFrameFrom = 1;
            mFrameTo = 8;
        } else {
            mFrameFrom = 7;
            mFrameTo = 0;
        }
        stopAnimation(mLocation);

        if (mLocation.equals("Curtain")) {
            // The Property only writes frames through applyFrameImage; get returning null is
            // harmless because start and end values are both given, so the animator never needs to
            // read a current value.
            curtainAnimator = ObjectAnimator.ofInt(curtainImage, new Property<ImageView, Integer>(Integer.class, "Curtain") {
                @Override
                public void set(ImageView mObject, Integer mValue) {
                    applyFrameImage(mObject, mValue, "Curtain");
                }

                @Override
                public Integer get(ImageView mObject) {
                    return null;
                }
            }, mFrameFrom, mFrameTo);
            curtainAnimator.setDuration(2500);
            curtainAnimator.setRepeatCount(ValueAnimator.INFINITE);
            curtainAnimator.start();
        } else if (mLocation.equals("Sheer")) {
            sheerAnimator = ObjectAnimator.ofInt(sheerImage, new Property<ImageView, Integer>(Integer.class, "Sheer") {
                @Override
                public void set(ImageView mObject, Integer mValue) {
                    applyFrameImage(mObject, mValue, "Sheer");
                }

                @Override
                public Integer get(ImageView mObject) {
                    return null;
                }
            }, mFrameFrom, mFrameTo);
            sheerAnimator.setDuration(2500);
            sheerAnimator.setRepeatCount(ValueAnimator.INFINITE);
            sheerAnimator.start();
        }
    }

    /**
     * 停止动画
     */
    public void stopAnimation(String mLocation) {
        if (mLocation.equals("Curtain")) {
            if (curtainAnimator != null) {
                // Cancelling leaves the image on whatever frame was drawn last; refreshPoller is
                // what snaps it to an end frame.
                curtainAnimator.cancel();
                curtainAnimator = null;
            }
        }
        if (mLocation.equals("Sheer")) {
            if (sheerAnimator != null) {
                sheerAnimator.cancel();
                sheerAnimator = null;
            }
        }
    }

    /**
     * 连接设备
     */
    public void connectDevice(){
        createDeviceHandle();
    }


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Views must be looked up before listeners are bound, and deviceId must be read before
        // connectDevice, because createDeviceHandle passes it to the native layer.
        setContentView(R.layout.activity_curtain_setting);
        mImmersionBar.statusBarColor(R.color.transparent).init();
        setTitle(R.string.title_device_list_functon_curtain);
        initViews();
        bindClickListeners();
        Intent mIntent = getIntent();
        deviceId = mIntent.getStringExtra("extra_device_id");
        deviceType = mIntent.getIntExtra("extra_device_type",-1);
        connectDevice();
    }

    @Override
    public void onClick(View v) {
        // A fresh loading dialog is created on every click and closed by the next event
        // handleEvent receives.
        loadingDialog = DialogHelper.createDefaultLoadingDialog(CurtainSettingActivity.this);
        loadingDialog.setCanceledOnTouchOutside(false);
        switch (v.getId()) {
            case R.id.iv_curtain_close:
                // The target is stored before the request is sent, so that restartMotion can start
                // the matching animation when Z_OPERATE_CURTAIN_OK arrives.
                curtainTarget = 101;
                ClientCore.RemoteOperation(11,deviceHandle, buildOperateJson(2, 1));
                // op_type：0停止，1打开，2关闭；is_curtain：1窗帘，2窗纱
                break;
            case R.id.iv_curtain_open:
                curtainTarget = 100;
                ClientCore.RemoteOperation(11,deviceHandle, buildOperateJson(1, 1));
                break;
            case R.id.iv_curtain_stop:
                // The curtain stop and the sheer close stop their animation at once; the other
                // buttons leave any running loop alone until the reply arrives.
                stopAnimation("Curtain");
                curtainTarget = 102;
                ClientCore.RemoteOperation(11,deviceHandle, buildOperateJson(0, 1));
                break;
            case R.id.iv_sheer_close:
                stopAnimation("Sheer");
                sheerTarget = 101;
                ClientCore.RemoteOperation(11,deviceHandle, buildOperateJson(2, 2));
                break;
            case R.id.iv_sheer_open:
                sheerTarget = 100;
                ClientCore.RemoteOperation(11,deviceHandle, buildOperateJson(1, 2));
                break;
            case R.id.iv_sheer_stop:
                sheerTarget = 102;
                ClientCore.RemoteOperation(11,deviceHandle, buildOperateJson(0, 2));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handle is released, and queued events are removed so handleEvent cannot run after
        // destruction. Both timers are cleared so neither poller fires on dead views, and both
        // loops are cancelled.
        if (deviceHandle != -1) {
            ClientCore.DestroyHandle(deviceHandle);
            deviceHandle = -1;
        }
        if (eventHandler != null) {
            eventHandler.removeCallbacksAndMessages(null);
        }
        if (curtainTimer != null) {
            curtainTimer.clearTimers();
        }
        if (sheerTimer != null) {
            sheerTimer.clearTimers();
        }
        stopAnimation("Curtain");
        stopAnimation("Sheer");
    }
}
