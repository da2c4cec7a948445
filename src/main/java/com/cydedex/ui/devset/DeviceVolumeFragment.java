/*
 * Shows a device's volume slider and a talkback button on top of a playback fragment whose player
 * runs a live stream but supplies no render view. For volume, initViews calls loadVolume, which
 * reads the current value from the device list into the seek bar. Each value the seek bar then
 * reports is sent to the server: through the hub sub-device update for type 31, and as a device
 * option for every other type. For talk, beginTalk asks the player to talk and sets the talking
 * flag. When status 8 arrives with success while that flag is still set, startTalk creates an
 * AudioRecorder whose data is forwarded to the player. endTalk undoes all of this and runs from
 * input, status codes, updateTalkUi and onDestroy.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.audio.AudioRecorder;
import com.cydedex.common.CommonResources;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DbellPlayer;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.AnimationHelper;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.support.widget.SeekBarView;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.ui.media.playback.PlaybackFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class DeviceVolumeFragment extends PlaybackFragment implements View.OnClickListener {

    private TextView                tipText;
    private SeekBarView             volumeSeekBar;
    private AnimateImage            talkButton;
    private ImageView               waveImage1;
    private ImageView               waveImage2;
    private Dialog                  loadingDialog;
    /**
     * Created only in startTalk, and released and nulled in endTalk; null means no audio is being
     * captured or forwarded.
     */
    private AudioRecorder           talkClient;
    private TalkWaveAnimationListener   animationListener;
    /**
     * Set by beginTalk and cleared by endTalk; status 8 only starts recording while it is still
     * true, so releasing the button before that status arrives means no recorder is created.
     */
    private boolean                     talking = false;

    /**
     * Sends each value the seek bar reports to the server as a separate request; the result only
     * decides which toast appears.
     */
    private SeekBarView.OnValueChangedListener valueChangedListener = new SeekBarView.OnValueChangedListener() {
        
        @Override
        public void onValueChanged(int value) {
            // This is the dialog that either callback below dismisses when the request returns.
            loadingDialog  = DialogHelper.createDefaultLoadingDialog(context);
            //判断如果是hub发送指定的值
            if (device.device_type == 31) {
                // The hub path sends a JSON array built by buildVolumeJson, e.g. value 5 gives
                // [{"physical_id":<this device>,"device_volume":5}].
                DeviceApi.updateHubSubDevices(device, buildVolumeJson(value), new HttpCallbacks.ResultCallback() {

                    @Override
                    public void onResult(int resultCode) {
                        loadingDialog.dismiss();
                        if (ResponseUtils.isSuccess(resultCode)) {
                            AppUtils.showShortToastRes(R.string.errcode_100100074);
                        } else {
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));
                        } 
                    }
                    
                });
            } else {
                // Every other device type sets the single option device_volume to the new value.
                DeviceApi.setDeviceOption(device, "device_volume", value, new HttpCallbacks.ResultCallback() {

                    @Override
                    public void onResult(int resultCode) {
                        loadingDialog.dismiss();
                        if (ResponseUtils.isSuccess(resultCode)) {
                            AppUtils.showShortToastRes(R.string.errcode_100100074);
                        } else {
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));
                        }
                    }
                });
            }
        }
    };            //数值改变的监听器

    /**
     * Ties the two wave images to the talk button's animation: they become visible with ripple
     * animations when it starts, and are hidden again when it stops.
     */
    private class TalkWaveAnimationListener implements AnimateImage.OnAnimationStatusListener {

        @Override
        public void onAnimationStart() {
            waveImage1.setVisibility(View.VISIBLE);
            waveImage2.setVisibility(View.VISIBLE);
            waveImage1.startAnimation(AnimationHelper.createRippleAnimationSetNoOffset());
            waveImage2.startAnimation(AnimationHelper.createRippleAnimationSet());            //添加start和stop的动画效果
        }

        @Override
        public void onAnimationStop() {
            waveImage1.setVisibility(View.GONE);
            waveImage2.setVisibility(View.GONE);
            // onAnimationStart gives both images an animation together, so checking the first one
            // decides whether both need clearing.
            if (waveImage1.getAnimation() != null) {
                waveImage1.clearAnimation();
                waveImage2.clearAnimation();
            }
        }
    }

    /**
     * Drives hold-to-talk: press begins talk, and release or cancel ends it. Returning true on an
     * enabled view consumes the gesture, so the later ACTION_UP is delivered here; a disabled view
     * returns false.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {             //添加触摸监听

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.isEnabled()) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    beginTalk();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    endTalk();
                    break;
                }
                return true;
            }
            return false;
        }
    };              

    public static DeviceVolumeFragment newInstance(DeviceItem device) {
        // The device is dereferenced here, so a null device throws before any fragment is created.
        Logger.logInfo("item = " + device.toJsonObj().toString());

        DeviceVolumeFragment fragment = new DeviceVolumeFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 获取volume的值属性
     */
    private void loadVolume() {
        loadingDialog  = DialogHelper.createDefaultLoadingDialog(getContext());
        String hubId = device.physical_id;
        // A type 31 device is looked up through its hub_id rather than its own physical_id.
        if (device.type() == 31) hubId = device.hub_id;
        DeviceApi.getDeviceList(hubId, new RequestManager.HttpResultListener() {

            @Override
            public void onHttpResult(int resultCode, JSONObject data) {
                loadingDialog.dismiss();
                if (ResponseUtils.isSuccess(resultCode)) {
                    try {
                        JSONArray jsonArray = data.getJSONArray("data");
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(j);
                            boolean singleDevice = true;
                            // An entry without gid counts as a single device; one with gid counts
                            // only when gid is 0, so non-hub devices skip entries with any other
                            // gid.
                            if (jsonObject.has("gid")) {
                                int gid = jsonObject.getInt("gid");
                                singleDevice = gid == 0;
                            }
                            //对于hub类型的设备选择对应的子设备
                            if (device.type() == 31) {
                                // For the hub path every entry is parsed, and the access item
                                // matching this device's physical_id supplies the volume; a later
                                // entry overwrites an earlier one.
                                AccessItem item = DeviceItem.createFromJson(jsonObject).getAccessItem(device.physical_id);
                                device.device_volume = item.device_volume;          //更新device设备的音量
                            } else if (singleDevice) {
                                updateDeviceInfo(DeviceItem.createFromJson(jsonObject));
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error ends the loop, but the code still falls through and shows
                        // whatever volume device already holds.
                        e.printStackTrace();
                    }
                    if (device != null) {
                        volumeSeekBar.setValue(device.device_volume);
                    } else {
                        AppUtils.showShortToastRes(R.string.errcode_100100107);
                    }
                } else {
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        VideoPlayer player = null;
        switch (device.type()) {
        case 1:
            // Type 1 takes its channel from saved state first, then from the arguments, and
            // otherwise keeps the current channelIndex. A child device found for that channel is
            // played on channel 0; otherwise the parent device is played on the chosen channel.
            if (savedInstanceState != null) { 
                channelIndex = savedInstanceState.getInt("dev_channel");
            } else if (getArguments() != null) {
                channelIndex = getArguments().getInt("dev_channel", channelIndex);
            }
            DeviceItem childDevice = getNvrChildDevice(channelIndex);
            player = childDevice != null ? new DevicePlayer(childDevice, 0, 0) :
                new DevicePlayer(device, 0, channelIndex);

            break;
        case 3:
        case 8:
            DbellPlayer dbellPlayer = new DbellPlayer(device);
            dbellPlayer.setSoundEnabled(false);     //创建播放器的时候设置关闭声音
            player = dbellPlayer;
            break;
        case 65535:
            player = new DevicePlayer(getCurrentDevice(), 0, 0);
            break;
        default:
            player = new DevicePlayer(device, 0, 0);
            break;
        }
        return player;
    }

    @Override
    public void initPlayerView() {
    }

    @Override
    protected AbsPlayView createRenderView(View holder) {
        return null;
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.dev_setting_volume_upper);

        volumeSeekBar   = (SeekBarView) findView(R.id.seekbar_volume);
        volumeSeekBar.setOnValueChangedListener(valueChangedListener);          //添加VolumeSeekBar的切换值变化的监听
        // The slider's lowest value is 1.
        volumeSeekBar.setMinValue(1);
        tipText         = (TextView) findView(R.id.tv_talk_tip);
        talkButton      = (AnimateImage) findView(R.id.btn_talk);
        waveImage1      = (ImageView) findView(R.id.iv_talking_wave1);
        waveImage2      = (ImageView) findView(R.id.iv_talking_wave2);

        setAutoRotate(false);

        loadVolume();

        animationListener = new TalkWaveAnimationListener();
        // Talk input is wired only when live is supported: extended support gets click-to-toggle,
        // otherwise hold-to-talk through touchListener. Without live support the button gets
        // neither listener.
        if (isLiveSupported()) {
            if (isExtendSupported()) {
                tipText.setText(R.string.txt_talkback_click_talk);
                talkButton.setOnClickListener(this);
            } else {
                tipText.setText(R.string.txt_talkback_hold_talk);
                talkButton.setOnTouchListener(touchListener);
            }
        }
    }


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_device_volume, container, false);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_talk:
            // A click under 500 ms after the last accepted one is ignored; for example, a second
            // tap 300 ms later does not toggle talk back off.
            if ((System.currentTimeMillis() - timestamp) < 500) {
                break;
            }
            timestamp = System.currentTimeMillis();
            toggleTalk();
            break;
        }
    }

    @Override
    public void onDestroy() {
        // Ends talk before the base class tears down, which releases the recorder and tells the
        // player to stop talking.
        endTalk();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Talk starts only while the player plays; status 16 then enables the talk button.
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            player.startLiveStream(0);
        }
    }

    @Override
    public void onStop() {
        // Stops the live stream started in onStart. The next onStart starts it again.
        if (getPlayer() != null) {
            getPlayer().stop();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStatusChanged(int notify, boolean success, String message) {
        super.onStatusChanged(notify, success, message);
        // Notifications can arrive when the fragment is not ready, and nothing is touched then.
        if (!isFragmentReady()) {
            return;
        }
        Logger.logInfoMessage("code = " + notify);

        switch (notify) {
            case 1:
            case 33:
                if (!success) {
                    updateTalkUi(success);
                    updateTalkButtonState();
                }
                break;
            case 2:
                if (success) {
                    updateTalkUi(false);
                    updateTalkButtonState();
                }
                break;
            case 16:
                updateTalkUi(success);
                if (success) {
                    getPlayer().closeSound();
                    updateTalkButtonState();
                }
                break;
            case 8:
                if (success) {
                    if (talking) {
                        startTalk();
                    }
                } else {
                    AppUtils.showShortToastRes(R.string.open_talking_failed);
                }
                talkButton.setEnabled(true);
                break;
            case 9:
                if (success) {
                    endTalk();
                }
                break;
            case 10:
                if (!success) {
                    endTalk();
                    // Only the exact text "Talk is not enable" (any case) is replaced by a
                    // localized hint; any other message is shown unchanged.
                    message = message.equalsIgnoreCase("Talk is not enable") ?
                            getResources().getString(R.string.tip_play_talk_switch_not_turnon) : message;
                    AppUtils.showShortToast(message);
                }
                break;
            default:
                break;
        }
    }

    /**
     * With live support this also ends any talk in progress, whatever visible is, so status 16
     * resets talk even on success.
     */
    protected void updateTalkUi(boolean visible) {
        Logger.logInfoWithCaller();
        if (isLiveSupported()) {
            tipText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            talkButton.setEnabled(visible);             //更新talk的ui
            endTalk();
        } else {
            tipText.setVisibility(View.INVISIBLE);
            talkButton.setEnabled(false);
        }
    }

    protected void toggleTalk() {
        if (talking) {
            endTalk();
        } else {
            beginTalk();
        }
    }

    /**
     * Does nothing without a player. Without the permission it only requests it, and talking stays
     * false, so the user must press again after granting. With the permission it asks the player
     * to talk; the recorder itself starts later, on status 8.
     */
    private void beginTalk() {          //有关对讲的逻辑
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            if (!PermissionUtils.hasPermissions(getContext(), 16)) {         //这个需要添加语音的权限
                PermissionUtils.requestFragmentPermissionsByMask(this, 16, 0);
            } else {
                player.startTalk();
                talking = true;
                tipText.setText(R.string.txt_talkback_initiating);
                talkButton.setSelected(true);
            }
        }
    }

    /**
     * Resets the flag, the button and the tip text, stops the button animation, pauses and
     * releases the recorder, then tells the player to stop talking.
     */
    private void endTalk() {
        talking = false;
        talkButton.setSelected(false);
        if (isExtendSupported()) {
            tipText.setText(R.string.txt_talkback_click_talk);
        } else {
            tipText.setText(R.string.txt_talkback_hold_talk);
        }
        if (talkButton != null && talkButton.isRunning()) {         
            talkButton.stopAnimation(true);
        }
        setAudioSending(false);             //关闭底层的声音数据发送
        if (talkClient != null) {
            talkClient.release();
        }
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            player.stopTalk();
        }
        talkClient = null;
    }

    /**
     * Does nothing while no recorder exists; true starts capture and false pauses it.
     */
    private void setAudioSending(boolean open) {
        if (talkClient != null && open) {           //如果talkClient是否有已经被创建出来，选择是否发送数据
            talkClient.start();
        } else if (talkClient != null && !open) {
            talkClient.pause();
        }
    }

    /**
     * If building the object throws, the array stays empty and "[]" is returned.
     */
    private String buildVolumeJson(int volume) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject obj = new JSONObject();
            obj.put("physical_id", device.physical_id);
            obj.put("device_volume", volume);
            jsonArray.put(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    /**
     * Switches the button to the alternate icons and starts its animation with 280. Through
     * animationListener this also shows the waves. It then replaces any old recorder with one that
     * forwards each captured buffer to the player.
     */
    private void startTalk() {
        Logger.logInfoWithCaller();
        tipText.setText(R.string.txt_talkback_talking);
        talkButton.setImageResources(CommonResources.iconIdsAlt);
        talkButton.setOnAnimationListener(animationListener);
        talkButton.startAnimation(280, true);

        // Captured as final for the callback, so audio goes to the player current at this moment,
        // even if the fragment's player changes later.
        final DevicePlayer player = (DevicePlayer) getPlayer();
        if (talkClient != null) {
            talkClient.release();
        }
        talkClient = new AudioRecorder(new AudioRecorder.AudioDataListener() {
            @Override
            public void onAudioData(byte[] data, int size) {
                player.sendTalkData(data, size);            //添加数据的发送监听
            }
        });
        setAudioSending(true);
    }

    /**
     * Can only disable: play states 1 and 6 turn the button off, and any other state leaves it as
     * it is.
     */
    private void updateTalkButtonState() {
        int state = ((DevicePlayer) getPlayer()).getPlayState();
        if (state == 1 || state == 6) {
            talkButton.setEnabled(false);
        }
    }
}
