/*
 * Lets the user choose one of three repeater signal strength levels and sends the choice to the
 * server. On start the device from the intent is shown with its cached signal_intensity, then
 * refreshed through DeviceApi.getDeviceList while two pulsing wave animations run. Server values
 * 1, 2 and 3 map to button positions 0, 1 and 2. A tap sends position + 1 through setDeviceOption;
 * on success setSignalLevel updates the buttons, background colour and detail text, and on failure
 * the previous position comes back.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.SignalThreeButtonsView;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**************************************************************************************************
 * 描述：中继器信号强度模式设置页面
 *************************************************************************************************/
public class RepeaterSignalStrengthActivity extends BaseActivity2 implements SignalThreeButtonsView.OnButtonClickListener {
    private static final String EXTRA_DEVICE_ITEM = "device_item";

    private SignalThreeButtonsView signalButtons;
    private ImageView waveImage;
    private ImageView waveImage2;
    private TextView detailText;

    private RelativeLayout containerLayout;

    private DeviceItem deviceItem;
    /**
     * Button position (0–2) now on screen; onClick passes it as the fallback used if the send
     * fails.
     */
    private int currentLevel = 0;
    private int savedLevel = 0;

    private Dialog loadingDialog;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_repeater_signal_strength_setting);
        mImmersionBar.statusBarColor(R.color.transparent).init();
        Intent intent = getIntent();
        if(intent != null) {
            deviceItem = (DeviceItem) intent.getSerializableExtra(EXTRA_DEVICE_ITEM);
        } else {
            finish();
        }
        initViews();
        setListeners();
        loadSignalIntensity();
    }
    private void initViews() {
        setTitle(R.string.title_repeater_signal_strength);
        signalButtons = findViewById(R.id.stbv);
        waveImage = findViewById(R.id.iv_repeater_signal_strength_wave);
        waveImage2 = findViewById(R.id.iv_repeater_signal_strength_wave2);
        detailText = findViewById(R.id.tv_repeater_signal_strength_detail);
        containerLayout = findViewById(R.id.rl_container);
    }

    private void setListeners() {
        signalButtons.setOnButtonClickListener(this);
    }

    private void loadSignalIntensity() {
        // The cached value is shown first so the buttons have a state while the request runs.
        applySignalIntensity(deviceItem.signal_intensity);

        loadingDialog = DialogHelper.createDefaultLoadingDialog(this);
        // The first object of the response's data array is merged into deviceItem with Nson. A
        // parse error is only printed, and the cached value is applied again. A failed request
        // shows a toast and keeps the cached display.
        DeviceApi.getDeviceList(deviceItem.physical_id, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int requestCode, JSONObject resultObj) {
                loadingDialog.dismiss();
                if (ResponseUtils.isSuccess(requestCode)) {
                    try {
                        JSONObject obj = resultObj.getJSONArray("data").getJSONObject(0);
                        Nson.fromJson(deviceItem, obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    applySignalIntensity(deviceItem.signal_intensity);

                } else {
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
        // The waves start as soon as the request is sent, without waiting for its reply.
        startWaveAnimations();
    }

    /**
     * Maps the server value to a button position: 3→2, 2→1, 1→0. Any other value leaves the
     * display unchanged.
     */
    private void applySignalIntensity(int v) {
        switch (v) {
            case 3:
                setSignalLevel(2);
                break;
            case 2:
                setSignalLevel(1);
                break;
            case 1:
                setSignalLevel(0);
                break;
        }
    }

    private AnimationSet createWaveAnimation() {
        // Grows from the view's centre to 2.5× while fading to transparent over 1000 ms, repeating
        // without end.
        Animation scaleAnimation = new ScaleAnimation(1, 2.5f, 1, 2.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Animation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setDuration(1000);
        scaleAnimation.setDuration(1000);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        return animationSet;
    }

    private AnimationSet createOffsetWaveAnimation() {
        Animation scaleAnimation = new ScaleAnimation(1, 2.5f, 1, 2.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Animation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setDuration(1000);
        scaleAnimation.setDuration(1000);

        // A 500 ms delay, half the 1000 ms period, so the second ring starts between pulses of the
        // first.
        scaleAnimation.setStartOffset(500);
        alphaAnimation.setStartOffset(500);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        return animationSet;
    }

    private void startWaveAnimations() {
        Animation animation1 = createWaveAnimation();
        waveImage.startAnimation(animation1);

        Animation animation2 = createOffsetWaveAnimation();
        waveImage2.startAnimation(animation2);
        Animation animation3 = createOffsetWaveAnimation();
    }

    /**
     * The waves repeat forever, so they are cleared here; onDestroy calls this.
     */
    private void stopWaveAnimations() {
        waveImage.clearAnimation();
        waveImage2.clearAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopWaveAnimations();
    }


    @Override
    public void onClick(int position) {
        // Positions 0, 1 and 2 become server levels 1, 2 and 3; any other position sends 0.
        int index = 0;
        switch (position) {
            case 0:
                index = 1;
                break;
            case 1:
                index = 2;
                break;
            case 2:
                index = 3;
                break;
        }
        // The dialog is closed by dismissLoadingDialog once sendSignalIntensity's callback runs.
        loadingDialog = DialogHelper.createDefaultLoadingDialog(this);
        sendSignalIntensity(position, currentLevel, index);
    }


    public void sendSignalIntensity(int position, int oldLevel, int level) {

        // On success the sent level is mapped back to a position the same way applySignalIntensity
        // does. On failure oldLevel, the position held before the tap, is restored.
        DeviceApi.setDeviceOption(deviceItem, "signal_intensity", level, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                dismissLoadingDialog();
                if (ResponseUtils.isSuccess(resultCode)) {
                    switch (level) {
                        case 3:
                            setSignalLevel(2);
                            break;
                        case 2:
                            setSignalLevel(1);
                            break;
                        case 1:
                            setSignalLevel(0);
                            break;
                    }
                    AppUtils.showShortToastRes(R.string.errcode_100100074);

                } else {
                    setSignalLevel(oldLevel);
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }

            }
        });
    }

    /**
     * level is a button position (0–2) and is stored in currentLevel and savedLevel. Values
     * outside 0–2 only move the buttons and leave the colour and text as they were.
     */
    public void setSignalLevel(int level) {
        signalButtons.setPosition(level);
        currentLevel = level;
        savedLevel = level;

        switch (level) {
            case 2:
                containerLayout.setBackgroundColor(getResources().getColor(R.color.purple));
                detailText.setText(R.string.txt_repeater_signal_strength_strong_detail);
                break;
            case 1:
                containerLayout.setBackgroundColor(getResources().getColor(R.color.blue));
                detailText.setText(R.string.txt_repeater_signal_strength_balance_detail);
                break;
            case 0:
                containerLayout.setBackgroundColor(getResources().getColor(R.color.green_deep));
                detailText.setText(R.string.txt_repeater_signal_strength_eco_detail);
                break;
        }


        signalButtons.invalidate();
    }

    /**
     * The null check and reset make repeated calls harmless.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
