/*
 * Shows up to four live channels of one device as a group and routes one shared set of controls to
 * whichever channel is selected. The group position picks absolute channels groupIndex*4 to
 * groupIndex*4+3. Each existing channel gets its own child player fragment, and all of them report
 * through one PlayerListener that compares the reported slot with currentIndex. A
 * MediaStatusDispatcher fans status out to the portrait panel, the landscape panel and the action
 * bar, and every change of the selected slot rebinds those three views to the chosen player.
 * Orientation changes adjust the placeholder aspect ratios and the one-time tap hints.
 */
package com.cydedex.ui.media.multichannel;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CallbackListener;
import com.cydedex.ui.media.callback.CameraActionView;
import com.cydedex.ui.media.callback.PlayerListener;
import com.cydedex.ui.media.playback.CameraPlayLauncher;
import com.cydedex.ui.media.view.CameraLiveMediaView;
import com.cydedex.ui.media.view.MediaStatusDispatcher;
import com.cydedex.ui.media.view.MultiCameraActionBarView;

/**
 * Lifecycle order matters: onCreate reads the arguments, and the controller used by onStart,
 * onConfigurationChanged and onDestroy only exists once initFragments has run.
 */
@SuppressLint("ValidFragment")
public class MultiChannelPlayFragment extends BaseFragment2 {
    private DeviceItem deviceItem;//设备属性
    /**
     * The absolute channel is groupIndex * 4 + slot, so group 2 with slot 1 is channel 9.
     */
    private int groupIndex;//组的位置，每组四个通道
    /**
     * This is a slot from 0 to 3 inside the group, not an absolute channel; it indexes
     * playerFragments and filters callbacks from the child players.
     */
    private int currentIndex = 0;//当前选中控制

    private CameraLiveMediaView portMediaView;
    private CameraLiveMediaView landMediaView;
    private MultiCameraActionBarView actionBarView;
    /**
     * Created in initFragments, so it is null before that call.
     */
    private MediaStatusDispatcher controller;//控制器类

    /**
     * 设备播放主控制
     */
    private SimpleCameraPlayLiveFragment playerFragments[] = new SimpleCameraPlayLiveFragment[4];
    /**
     * Receives the slot index (0 to 3), not the absolute channel, each time the selection is
     * rebound; it may stay null.
     */
    private CallbackListener channelChangeListener;
    private View playTipsView;
    private View playTipsScrollView;
    /**
     * The four placeholders always share one aspect ratio, which updateViewRatio sets from the
     * orientation.
     */
    private YuvImgView placeholderView1;
    private YuvImgView placeholderView2;
    private YuvImgView placeholderView3;
    private YuvImgView placeholderView4;

    /**
     * The three keys written here are the ones onCreate reads back; both ints are stored as
     * Serializable and read through intFromArguments with a default of 0.
     */
    public static MultiChannelPlayFragment newInstance(DeviceItem deviceItem,int viewGroupIndex, int childIndex) {
        MultiChannelPlayFragment fragment = new MultiChannelPlayFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("extra_multi_camera_position", viewGroupIndex);
        args.putSerializable("extra_current_index", childIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * message listener from media action view.
     */
    private ActionListener mediaViewListener = new ActionListener() {

        @Override
        public void onMessage(int what, Message msg) {
            // Every message reaches the dispatcher and the selected player before the two codes
            // below get their extra handling.
            controller.onMessage(what, msg);
            playerFragments[currentIndex].onMessage(what, msg);

            switch (what) {
                case 8: {
                    // Code 8 also forces the true branch of updateViewRatio, which hides both
                    // tips.
                    updateViewRatio(true);
                    break;
                }
                case 33554432: {
                    // Opens the single-camera screen on the absolute channel, so group 1 with slot
                    // 2 gives channel 6.
                    CameraPlayLauncher.startSingleCamera(getActivity(), deviceItem, groupIndex * 4 + currentIndex, 0, 0L, 2);
                    break;
                }
            }
        }

        @Override
        public void onItemSelected(int msg_arg) {
            // Item selections are treated as messages without a payload, so msg is null in
            // onMessage for them.
            onMessage(msg_arg, null);
        }
    };

    /**
     * With true, the tips are hidden and each placeholder takes the screen's width-to-height
     * ratio, so 1080 by 1920 pixels gives 0.5625. With false, the tips are re-evaluated and the
     * ratio is fixed at 16:9. Callers pass true when the orientation is not portrait.
     */
    private void updateViewRatio(boolean portrait) {
        if (portrait) {
            if (playTipsView.getVisibility() == View.VISIBLE) {
                playTipsView.setVisibility(View.GONE);
            }
            if (playTipsScrollView.getVisibility() == View.VISIBLE) {
                playTipsScrollView.setVisibility(View.GONE);
            }

            DisplayMetrics dm = getResources().getDisplayMetrics();
            float ratio = 1.0f * dm.widthPixels / dm.heightPixels;
            placeholderView1.setViewRatio(ratio);
            placeholderView2.setViewRatio(ratio);
            placeholderView3.setViewRatio(ratio);
            placeholderView4.setViewRatio(ratio);
        } else {
            showPlayTips();
            // 16:9
            placeholderView1.setViewRatio(1.7777778F);
            placeholderView2.setViewRatio(1.7777778F);
            placeholderView3.setViewRatio(1.7777778F);
            placeholderView4.setViewRatio(1.7777778F);
        }
    }

    /**
     * 播放事件监听
     */
    private PlayerListener playerEventListener = new PlayerListener() {

        /**
         * 获取状态回调
         */
        @Override
        public void onPlayerEvent(int what, int arg1, int arg2) {
            // Only the selected slot's result codes reach the dispatcher; codes from the other
            // players are dropped.
            if (currentIndex == what) {
                controller.onCodeResult(arg1, arg2);
            }
        }

        /**
         * 流事件回调
         */
        @Override
        public void onStreamEvent(int what, int arg1, boolean isMoving, String mPath) {
            // Unlike the other callbacks, stream events are not filtered by slot, so any player
            // can update the dispatcher.
            controller.onStatusChanged(arg1, isMoving, mPath);
        }

        /**
         * 回调当前选择窗口
         */
        @Override
        public void onStatusChanged(int position) {
            // A report for the already selected slot rebinds all panels to it again; reports for
            // other slots are ignored here.
            if (position == currentIndex) {
                setCurrentIndex(position);
            }
        }

        /**
         * another video view was chosen: stop record, sound and talk of the current one and switch to it.
         */
        @Override
        public void onFinished(int what) {
            Logger.logInfoWithCaller();
            Message msg = new Message();
            // The landscape panel gets 0 when another slot was tapped and 8 when the selected one
            // was tapped again.
            msg.what = (what != currentIndex) ? 0 : 8;
            landMediaView.onMessage(4096, msg);

            // Tapping the selected slot stops here, so its record, sound and talk keep running.
            if (what == currentIndex) {
                return;
            }

            //stop record/sound/talk if playing (state 3).
            DevicePlayer devicePlayer = playerFragments[currentIndex].getDevicePlayer();
            if (devicePlayer.getRecordState() == 3) {
                devicePlayer.stopRecord();
            }

            if (devicePlayer.getSoundState() == 3) {
                devicePlayer.closeSound();
            }

            if (devicePlayer.getTalkState() == 3) {
                devicePlayer.stopTalk();
            }

            // Any exception while switching is logged, and a failed switch leaves the views in
            // whatever state it had reached.
            try {
                switchToChannel(what);
            } catch (Exception e) {
                Logger.logInfo("switchToChannel failed: " + e);
            }
        }

        /**
         * 回调播放器
         */
        @Override
        public void onPlayerChanged(int what, DevicePlayer mPlayer) {
            // Player changes from unselected slots are ignored; the panels get that slot's player
            // when switchToChannel or setCurrentIndex selects it.
            if (currentIndex == what) {
                controller.setPlayer(mPlayer);
            }
        }

        @Override
        public void onPlayStarted(int what) {
            // The reported slot in what is not used: the launch always targets the selected slot's
            // absolute channel.
            CameraPlayLauncher.startSingleCamera(getActivity(), deviceItem, currentIndex + groupIndex * 4, 0, 0L, 2);
        }

        @Override
        public void onPlayStatusChanged(int what, CameraActionView.PlayStatus status) {
            // Status from other slots is dropped; updatePlayState recomputes it from the player
            // when the selection changes.
            if (what == currentIndex) {
                controller.setActionListener(status);
            }
        }
    };

    /**
     * 显示点击提示
     */
    private void showPlayTips() {
        // The two hints appear in turn: the first shows until tapped, then the second shows until
        // tapped. Each tap stores false and re-runs this method, so the next state applies at
        // once. Missing preferences default to true, so the first hint shows until it has been
        // dismissed once.
        if (UserPrefs.getBoolean("key_is_shown_multi_screen_play_tips_1", true)) {
            playTipsView.setVisibility(View.VISIBLE);
            playTipsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserPrefs.putBoolean("key_is_shown_multi_screen_play_tips_1", false);
                    showPlayTips();
                }
            });
        } else {
            playTipsView.setVisibility(View.GONE);
            playTipsView.setOnClickListener(null);
        }

        // The second hint can only appear after the first has been dismissed.
        if (!UserPrefs.getBoolean("key_is_shown_multi_screen_play_tips_1", true) &&
                UserPrefs.getBoolean("key_is_shown_multi_screen_play_tips_2", true)) {
            playTipsScrollView.setVisibility(View.VISIBLE);
            playTipsScrollView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserPrefs.putBoolean("key_is_shown_multi_screen_play_tips_2", false);
                    showPlayTips();
                }
            });
        } else {
            playTipsScrollView.setVisibility(View.GONE);
            playTipsScrollView.setOnClickListener(null);
        }
    }

    /**
     * For an NVR the play state alone decides. For other devices, an offline sub-device from
     * getCurrentDevice takes priority over the play state. A play state of 3 maps to playing and
     * every other value maps to stopped.
     */
    private void updatePlayState() {
        VideoPlayer devicePlayer = playerFragments[currentIndex].getDevicePlayer();
        if (deviceItem.isNvr()) {
            controller.setActionListener((devicePlayer.getPlayState() == 3) ?
                    CameraActionView.PlayStatus.STATUS_DO_PLAYING :
                    CameraActionView.PlayStatus.STATUS_STOP_PLAYING);
        } else if (!getCurrentDevice().isOnline()) {
            controller.setActionListener(CameraActionView.PlayStatus.STATUS_OFFLINE);
        } else {
            controller.setActionListener((devicePlayer.getPlayState() == 3) ?
                    CameraActionView.PlayStatus.STATUS_DO_PLAYING :
                    CameraActionView.PlayStatus.STATUS_STOP_PLAYING);
        }
    }

    /**
     * The target slot must hold a player, because it is dereferenced without a null check. Unlike
     * setCurrentIndex, this also refreshes the record buttons of both panels and ends by asking
     * the dispatcher to refresh device info after the play status is set.
     */
    private void switchToChannel(int index) {
        //deselect all players, then select the chosen one.
        for (int i = 0; i < playerFragments.length; i++) {
            if (playerFragments[i] != null) {
                playerFragments[i].setSelected(false);
            }
        }

        playerFragments[index].setSelected(true);
        currentIndex = index;
        portMediaView.removeAllViews();
        portMediaView.bindPlayer(playerFragments[currentIndex], playerFragments[currentIndex].getDevicePlayer(), mediaViewListener);
        //更新录像按钮状态
        portMediaView.updateRecordState();
        landMediaView.removeAllViews();
        landMediaView.bindPlayer(playerFragments[currentIndex], playerFragments[currentIndex].getDevicePlayer(), mediaViewListener);
        //更新录像按钮状态
        landMediaView.updateRecordState();
        actionBarView.bindPlayer(playerFragments[currentIndex], playerFragments[currentIndex].getDevicePlayer(), mediaViewListener);

        updatePlayState();
        controller.setActionListener(CameraActionView.PlayStatus.STATUS_UPDATE_DEV_INFO);
        if (channelChangeListener != null) {
            channelChangeListener.onTick(currentIndex);
        }
    }

    public void setChannelChangeListener(CallbackListener listener) {
        channelChangeListener = listener;
    }

    @Override
    protected void initFragments(Bundle savedInstanceState) {
        // Slot 0 always gets a player, and slots 1 to 3 get one only when their absolute channel
        // is below channelCount. A 6-channel device in group 1 therefore fills slots 0 and 1
        // (channels 4 and 5) and leaves slots 2 and 3 null.
        FragmentTransaction fragmentManager = getChildFragmentManager().beginTransaction();

        /**
         * 设置播放窗口
         */
        playerFragments[0] = SimpleCameraPlayLiveFragment.newInstance(deviceItem, groupIndex * 4, 0);
        // Each player is registered with its slot number next to the shared listener, whose
        // callbacks compare what or position against currentIndex.
        playerFragments[0].setStatusCallback(0, playerEventListener);
        fragmentManager.replace(R.id.fl_play_1, playerFragments[0]);

        if (groupIndex * 4 + 1 < deviceItem.channelCount()) {
            playerFragments[1] = SimpleCameraPlayLiveFragment.newInstance(deviceItem, groupIndex * 4 + 1, 1);
            playerFragments[1].setStatusCallback(1, playerEventListener);
            fragmentManager.replace(R.id.fl_play_2, playerFragments[1]);
        }

        if (groupIndex * 4 + 2 < deviceItem.channelCount()) {
            playerFragments[2] = SimpleCameraPlayLiveFragment.newInstance(deviceItem, groupIndex * 4 + 2, 2);
            playerFragments[2].setStatusCallback(2, playerEventListener);
            fragmentManager.replace(R.id.fl_play_3, playerFragments[2]);
        }

        if (groupIndex * 4 + 3 < deviceItem.channelCount()) {
            playerFragments[3] = SimpleCameraPlayLiveFragment.newInstance(deviceItem, groupIndex * 4 + 3, 3);
            playerFragments[3].setStatusCallback(3, playerEventListener);
            fragmentManager.replace(R.id.fl_play_4, playerFragments[3]);
        }

        // All child players are added in one transaction, committed before the dispatcher is
        // built.
        fragmentManager.commit();

        //create status dispatcher instance and assembly all actions panels(land & port & actionbar);
        controller = new MediaStatusDispatcher();
        controller.addListener(portMediaView);
        controller.addListener(landMediaView);
        controller.addListener(actionBarView);
    }

    /**
     * Only a group device has a per-channel entry. The result is the element at the absolute
     * channel, such as index 5 for group 1 slot 1, and it is null when the device is not a group
     * or the list is too short.
     */
    public DeviceItem getCurrentDevice() {
        DeviceItem device = null;
        if (deviceItem.isGroup() && deviceItem.devices != null && deviceItem.devices.size() > (currentIndex+groupIndex * 4)) {
            device = deviceItem.devices.get(currentIndex + groupIndex * 4);
        }
        return device;
    }

    /**
     * 设置当前播放
     */
    public void setCurrentIndex(int index) {
        // Rebinds the panels before updating the selection flags, notifies the channel listener,
        // also passes the player to both panels through setPlayer, and ends with updatePlayState.
        // Unlike switchToChannel, it neither stops the old player's record, sound or talk nor
        // refreshes the record buttons.
        currentIndex = index;
        portMediaView.removeAllViews();
        portMediaView.bindPlayer(playerFragments[currentIndex], playerFragments[currentIndex].getDevicePlayer(), mediaViewListener);
        landMediaView.removeAllViews();
        landMediaView.bindPlayer(playerFragments[currentIndex], playerFragments[currentIndex].getDevicePlayer(), mediaViewListener);
        actionBarView.bindPlayer(playerFragments[currentIndex], playerFragments[currentIndex].getDevicePlayer(), mediaViewListener);
        if (channelChangeListener != null) {
            channelChangeListener.onTick(currentIndex);
        }
        //设置播放器选择
        for (int i = 0; i < playerFragments.length; i++) {
            if (playerFragments[i] != null) {
                playerFragments[i].setSelected(false);
            }
        }
        if (playerFragments[currentIndex] != null){
            playerFragments[currentIndex].setSelected(true);
        }

        portMediaView.setPlayer(playerFragments[currentIndex].getDevicePlayer());
        landMediaView.setPlayer(playerFragments[currentIndex].getDevicePlayer());

        updatePlayState();
    }

    /**
     * 绑定界面元素
     */
    @Override
    protected void findViews() {
        portMediaView = (CameraLiveMediaView) findViewById(R.id.camera_media_view_port);
        landMediaView = (CameraLiveMediaView) findViewById(R.id.camera_media_view_land);
        actionBarView = (MultiCameraActionBarView) findViewById(R.id.camera_action_view);
        playTipsView = findViewById(R.id.view_multi_screen_play_tips);
        playTipsScrollView = findViewById(R.id.view_multi_screen_play_tips_scroll);
        placeholderView1 = (YuvImgView) findViewById(R.id.yuv_placeholder_1);
        placeholderView2 = (YuvImgView) findViewById(R.id.yuv_placeholder_2);
        placeholderView3 = (YuvImgView) findViewById(R.id.yuv_placeholder_3);
        placeholderView4 = (YuvImgView) findViewById(R.id.yuv_placeholder_4);
        // The hints are applied as soon as the tip views are found, so they reflect stored
        // preferences before any orientation update.
        showPlayTips();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The dispatcher gets the new configuration first, then the placeholders; a non-portrait
        // orientation takes the screen-ratio branch of updateViewRatio.
        controller.applyOrientation(newConfig);
        updateViewRatio(newConfig.orientation != Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // The arguments come from newInstance; missing ints fall back to slot 0 of group 0.
        this.setHasOptionsMenu(true);
        //获取设备信息以及通道相关信息
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        //获取该视频展示的位置
        groupIndex = intFromArguments("extra_multi_camera_position", 0);
        currentIndex = intFromArguments("extra_current_index", 0);
        Logger.logInfo("mInex = " + currentIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the dispatcher created in initFragments.
        controller.release();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Repeats the orientation handling of onConfigurationChanged with the current
        // configuration each time the fragment starts.
        controller.applyOrientation(getResources().getConfiguration());
        updateViewRatio(getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    protected boolean isFullScreenSupported() {
        return true;
    }

    @Override
    public boolean handleBack() {
        boolean handled = false;
        FragmentActivity activity = getActivity();
        // While the host activity's channel panel is showing, back is consumed and nothing else
        // happens here; otherwise the base class decides.
        if (activity instanceof MultiCameraPlayActivity &&
                ((MultiCameraPlayActivity) activity).isChannelPanelVisible()) {
            handled = true;
            return handled;
        }
        return super.handleBack();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // The layout must contain every id looked up in findViews and the four play containers
        // filled in initFragments.
        return inflater.inflate(R.layout.media_fragment_play_live_multi, container, false);
    }

}
