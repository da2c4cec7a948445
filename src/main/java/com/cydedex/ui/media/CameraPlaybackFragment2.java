/*
 * Abstract base for the camera playback screen. It registers the portrait and landscape media,
 * time-axis, status and play views with a MediaStatusDispatcher, builds a DevicePlayer for the
 * chosen device and channel, and turns player callbacks and view messages into PlayStatus changes.
 * Player events go to the dispatcher first and then drive setPlaybackStatus, which reports the
 * status, lets the subclass skip it and runs the matching action. The Handler orders timeline
 * scrolling and delayed player re-syncs, and retryCount caps automatic restarts. initViews relies
 * on the fields that findViews sets, and subclasses supply the play mode, data loading and date
 * selection.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.R;
import com.cydedex.api.OpReporter;
import com.cydedex.common.TimeRange;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.http.RequestManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.adapter.MultiCameraAdapter;
import com.cydedex.ui.media.callback.CameraActionView.PlayStatus;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.playback.DeviceActivity;
import com.cydedex.ui.media.playback.PlaybackFragment;
import com.cydedex.ui.media.view.CameraPlayFreeCloudExpiringView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraPlaybackMediaView;
import com.cydedex.ui.media.view.CameraPlaybackTimeView;
import com.cydedex.ui.media.view.CameraStatusView;
import com.cydedex.ui.media.view.MediaStatusDispatcher;

import java.util.Calendar;

import org.json.JSONObject;

import static com.cydedex.ui.media.callback.CameraActionView.PlayStatus.*;

/**
 * 回看Fragment基类 Camera<br/>
 */
public abstract class CameraPlaybackFragment2 extends PlaybackFragment implements ActionListener {

    /**
     * Sends status, message and error events to every registered view; it stays null until
     * initViews runs, which is why most calls check it first.
     */
    protected MediaStatusDispatcher viewController;
    protected CameraPlayFreeCloudExpiringView cloudExpiringView;
    /**
     * Portrait and landscape copies of the same view are updated together, so either orientation
     * shows the same state.
     */
    protected CameraPlaybackMediaView portMediaView;
    protected CameraPlaybackMediaView landMediaView;
    protected CameraStatusView statusView;
    /**
     * Holds the channel picker; initPlayerView, back handling and channel clicks show or hide it,
     * and its visibility changes update the activity's title arrow.
     */
    protected VisibilityListenerFrameLayout gridFrame;
    protected RecyclerView channelList;
    protected CameraPlayView playView;
    /**
     * The two axes are scrolled and seeked as a pair, but only portTimeView is read for the
     * current and begin times.
     */
    protected CameraPlaybackTimeView portTimeView, landTimeView;

    /**
     * When set, the next sync in play state 4 stops and restarts playback instead of resuming;
     * every restart path in syncPlayerState clears it again.
     */
    protected boolean needRestart = false;
    /**
     * Playback start with the device offset removed: an axis time T in ms with offset_seconds
     * 28800 gives T - 28,800,000.
     */
    protected long startTime = 0;
    private MultiCameraAdapter channelAdapter;
    protected Dialog dialog = null;
    /**
     * Holds the last status that setPlaybackStatus accepted; a status dropped by shouldSkipStatus
     * leaves it unchanged.
     */
    protected PlayStatus status = PlayStatus.STATUS_INITIAL;
    protected int pendingIndex;

    /**
     * Counts automatic re-syncs after errors 1 or 4 and after a "Final timeout" status;
     * onStatusChanged sets it back to zero on status 16.
     */
    private int retryCount = 0;

    /**
     * 上报参数
     */
    public int reportType = 0;

    /**
     * Handler bound to the looper of the thread that creates the fragment. what 1 and 3 scroll
     * both axes, 2 scrolls now and again 300 ms later, 4 either re-syncs the player or reloads at
     * a new time, and 5 re-syncs the player state.
     */
    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // 时间改变
                    long time = (long) msg.obj;
                    portTimeView.scrollToTime(time);
                    landTimeView.scrollToTime(time);
                }
                break;

                case 2: {
                    long time = (long) msg.obj;
                    portTimeView.scrollToTime(time);
                    landTimeView.scrollToTime(time);
                    // Queues what 3 with the same timestamp, so both axes are scrolled to it a
                    // second time after 300 ms.
                    Message msg1 = handler.obtainMessage(3, msg.obj);
                    handler.sendMessageDelayed(msg1, 300);
                }
                break;

                case 3: {
                    long time = (long) msg.obj;
                    portTimeView.scrollToTime(time);
                    landTimeView.scrollToTime(time);
                }
                break;

                case 4: {
                    long time = (long) msg.obj;
                    // arg1 is copied from the original timeline message: 1 forces a full reload at
                    // the new time, and any other value only re-syncs the running player.
                    if (msg.arg1 != 1) {
                        syncPlayerState();
                    } else {
                        // 清除之前的section
                        portTimeView.setSectionByOfftime(null);
                        landTimeView.setSectionByOfftime(null);
                        // For example, with offset_seconds 3600 a time T becomes T - 3,600,000 ms,
                        // the value that loadInitData can read through startTime.
                        startTime = time - 1000 * device.offset_seconds;
                        // STATUS_INIT_DATE runs loadInitData. If either axis still shows its
                        // alert, STATUS_SHOW_ALERT_VIEW follows, so the dispatcher's views end in
                        // the alert state.
                        setPlaybackStatus(STATUS_INIT_DATE);
                        if (portTimeView.getAlertVisibility() || landTimeView.getAlertVisibility())
                            setPlaybackStatus(STATUS_SHOW_ALERT_VIEW);
                    }
                    break;
                }

                case 5:
                    syncPlayerState();
                    break;
            }
        }
    };

    /**
     * 同步播放器状态
     */
    private void syncPlayerState() {
        // Picks an action from the player's play state. States 0 and 2 start at the portrait axis
        // time, 3 pauses, 4 resumes or, with needRestart, restarts, and 1 stops and restarts. Any
        // other value does nothing. Every start path stops recording and clears needRestart.
        DevicePlayer player = (DevicePlayer) getPlayer();
        Logger.logInfo("player.getVideoState() = " + player.getPlayState() + " -- mIsNeedRestart = " + needRestart);
        switch (player.getPlayState()) {
            case 0:
            case 2:
                setPlaybackStatus(STATUS_START_PLAY);
                // Playback starts at the portrait axis's current time, so it matches where the
                // timeline was left.
                player.startPlaybackAt(portTimeView.getTimeAxisView().getCurrTime());
                // Any running recording is stopped each time playback jumps to a new position.
                stopRecord();
                needRestart = false;
                break;
            case 3:
                setPlaybackStatus(STATUS_PAUSE_PLAYING);
                break;
            case 4:
                if (needRestart) {
                    // The player is stopped first, so the new playback begins at the axis time
                    // instead of resuming at its old position.
                    player.stop();
                    setPlaybackStatus(STATUS_START_PLAY);
                    player.startPlaybackAt(portTimeView.getTimeAxisView().getCurrTime());
                    stopRecord();
                    needRestart = false;
                } else
                    setPlaybackStatus(STATUS_RESUME_PLAYING);
                break;
            case 1:
                player.stop();
                setPlaybackStatus(STATUS_START_PLAY);
                player.startPlaybackAt(portTimeView.getTimeAxisView().getCurrTime());
                stopRecord();
                needRestart = false;
                break;
            default:
                break;
        }
    }

    /**
     * 回到今天
     */
    final void selectToday() {
        // Today's date comes from the default Calendar. Calendar months start at 0, so adding 1
        // gives the 1 to 12 that fromYMD takes, for example 0 becomes 1 for January. A null range
        // is ignored.
        Calendar calendar = Calendar.getInstance();
        TimeRange day = TimeRange.fromYMD(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
        if (day != null) {
            onDateSelected(day);
        }
    }

    /**
     * 上报数据
     *
     * @param currStatus
     */
    private void reportLiveClick(PlayStatus currStatus) {
        // opType is 3 when reportType is positive and 4 otherwise. The listed failure statuses
        // send a "failed" report, STATUS_DO_PLAYING sends "ok", and any other status sends
        // nothing. The timestamp is in whole seconds, and the HTTP result is only logged.
        int opType = (reportType > 0) ? 3 : 4;
        switch (currStatus) {
            case STATUS_CAMERA_OFF:
            case STATUS_CAMERA_OPEN_FAILED:
            case STATUS_CONNECTION_BROKEN:
            case STATUS_OFFLINE:
            case STATUS_NO_RECORD_CLOUD_NOW:
            case STATUS_NO_RECORD_CLOUD:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_NO_RECORD:
                OpReporter.reportOp(device.physical_id, opType, System.currentTimeMillis() / 1000, "failed", new RequestManager.HttpResultListener() {
                    @Override
                    public void onHttpResult(int code, JSONObject result) {
                        Logger.logInfoWithTag("op_report", "HOME_CLICK_LIVE_VIDEO result:" + code);
                    }
                });
                break;
            case STATUS_DO_PLAYING:
                OpReporter.reportOp(device.physical_id, opType, System.currentTimeMillis() / 1000, "ok", new RequestManager.HttpResultListener() {
                    @Override
                    public void onHttpResult(int code, JSONObject result) {
                        Logger.logInfoWithTag("op_report", "HOME_CLICK_LIVE_VIDEO result:" + code);
                    }
                });
                break;
            default:
                break;
        }

    }

    @Override
    public void OnAbsoluteTime(int abs_time) {
        super.OnAbsoluteTime(abs_time);
        // Receiving an absolute frame time switches both media views, and the portrait alert view
        // if one exists, into OSD mode.
        portMediaView.setOSDState(true);
        landMediaView.setOSDState(true);
        if (portTimeView.getmAlertView() != null)
            portTimeView.getmAlertView().setNeedOsd(true);
        Logger.logInfoWithTag("cydedex", "have osd:  frame_time:" + abs_time);
    }

    @Override
    public void onDataBlock(byte[] data, int len, int flag) {
        super.onDataBlock(data, len, flag);
    }

    /**
     * 在这里处理所有的播放状态
     *
     * @param st
     */
    public void setPlaybackStatus(PlayStatus st) {
        // Reporting runs before the skip check, so a status that shouldSkipStatus drops is still
        // reported.
        reportLiveClick(st);
        if (shouldSkipStatus(st))
            return;

        // The stored status and the dispatcher are updated only after the skip check passes.
        status = st;
        if (viewController != null) {
            viewController.setActionListener(st);
        }

        switch (st) {

            case STATUS_INIT_DATE:
                Logger.logInfo("init data");
                loadInitData();
                break;

            case STATUS_PAUSE_PLAYING:
                pausePlayer();
                break;
            case STATUS_RESUME_PLAYING:
                resumePlayer();
                break;
            case STATUS_INITIAL:
                Logger.logInfo("initial()");
                // STATUS_INITIAL moves on to STATUS_INIT_DATE only when initPlayerData(true)
                // returns true. That nested call goes through reporting and the skip check again.
                if (initPlayerData(true)) {
                    setPlaybackStatus(STATUS_INIT_DATE);
                }
                break;

            default:
                break;

        }
    }

    @Override
    protected VideoPlayer createPlayer(Bundle bd) {
        // The channel index comes from the saved bundle first, then from the arguments with a
        // default of 0. If neither exists, channelIndex keeps its current value.
        if (bd != null) {
            channelIndex = bd.getInt("dev_channel");
        } else {
            if (getArguments() != null) {
                channelIndex = getArguments().getInt("dev_channel", 0);
            }
        }
        DevicePlayer ret = null;
        // For a group, the current child device is played. In play mode 1 it is routed through its
        // hub device and hub channel when both are known (channel not -1); otherwise the child
        // plays on channel 0.
        if (device.isGroup()) {
            DeviceItem dev = getCurrentDevice();  // child device
            if (getPlayMode() == 1) {
                DeviceItem mainDev = getHubDevice(dev);
                int mainDevChannel = getHubChannel(dev);
                if (mainDev != null && mainDevChannel != -1) {
                    ret = new DevicePlayer(mainDev, getPlayMode(), mainDevChannel);
                } else {
                    ret = new DevicePlayer(dev, getPlayMode(), 0);
                }
            } else {
                // Outside play mode 1 the dispatcher is told which device is now playing; none of
                // the mode 1 branches call onDeviceChanged.
                ret = new DevicePlayer(dev, getPlayMode(), 0);
                if (viewController != null) {
                    viewController.onDeviceChanged(dev);
                }
            }

        } else if (device.isNvr()) {
            // For an NVR, mode 1 plays the NVR channel directly. Modes 2 and 4 play the child
            // device for that channel on channel 0 when one exists, and the NVR channel otherwise.
            // Any other mode leaves ret null, so null is passed to setPlayer and returned.
            if (getPlayMode() == 1) {
                ret = new DevicePlayer(device, getPlayMode(), channelIndex);
            } else if (getPlayMode() == 2) {
                // by channel
                DeviceItem item = getNvrChildDevice(channelIndex);
                if (item != null) {
                    ret = new DevicePlayer(item, getPlayMode(), 0);
                    if (viewController != null) {
                        viewController.onDeviceChanged(item);
                    }
                } else {
                    ret = new DevicePlayer(device, getPlayMode(), channelIndex);
                    if (viewController != null) {
                        viewController.onDeviceChanged(device);
                    }
                }
            } else if (getPlayMode() == 4) {
                DeviceItem item = getNvrChildDevice(channelIndex);
                if (item != null) {
                    ret = new DevicePlayer(item, getPlayMode(), 0);
                    if (viewController != null) {
                        viewController.onDeviceChanged(item);
                    }
                } else {
                    ret = new DevicePlayer(device, getPlayMode(), channelIndex);
                    if (viewController != null) {
                        viewController.onDeviceChanged(device);
                    }
                }
            }
        } else if (device.device_type == 0) {
            // play camera
            if (getPlayMode() == 1) {
                // device_type 0 uses the same hub routing as a group child, applied to the device
                // itself.
                DeviceItem mainDev = getHubDevice(device);
                int mainDevChannel = getHubChannel(device);
                if (mainDev != null && mainDevChannel != -1) {
                    ret = new DevicePlayer(mainDev, getPlayMode(), mainDevChannel);
                } else {
                    ret = new DevicePlayer(device, getPlayMode(), 0);
                }
            } else {
                ret = new DevicePlayer(device, getPlayMode(), 0);
                if (viewController != null) {
                    viewController.onDeviceChanged(device);
                }
            }
        } else {
            // All remaining device kinds play directly on channel 0.
            ret = new DevicePlayer(device, getPlayMode(), 0);
            if (viewController != null) {
                viewController.onDeviceChanged(device);
            }
        }
        if (viewController != null) {
            viewController.setPlayer(ret);
        }
        return ret;
    }

    @Override
    public void onErrorMessage(int status, String message) {
        // Errors are ignored once the view is gone, and the dispatcher sees each error before the
        // status logic does.
        if (!isViewReady()) {
            return;
        }
        if (viewController != null) {
            viewController.onErrorMessage(status, message);
        }
        switch (status) {
            case 1:
            case 4:
                // retryCount is shared with the "Final timeout" path in onStatusChanged. With
                // counts 0, 1 and 2, three re-syncs (what 5) are queued, and the fourth failure
                // finds 3 and shows STATUS_CONNECTION_BROKEN.
                if (retryCount < 3) {
                    // 没有超过3次逐个重新播放
                    handler.sendEmptyMessage(5);
                    retryCount++;
                } else {
                    setPlaybackStatus(STATUS_CONNECTION_BROKEN);
                }
                break;

            case 2:
                setPlaybackStatus(STATUS_PLAY_FINISHED);
                break;
            case 3:
                setPlaybackStatus(STATUS_RECORD_BROKEN);
                break;
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Every view is registered before bindPlayer and before the first status, so all of them
        // receive STATUS_INITIAL.
        viewController = new MediaStatusDispatcher();
        viewController.addListener(cloudExpiringView);
        viewController.addListener(portMediaView);
        viewController.addListener(landMediaView);
        viewController.addListener(statusView);
        viewController.addListener(playView);
        viewController.addListener(portTimeView);
        viewController.addListener(landTimeView);
        viewController.bindPlayer(this, (DevicePlayer) getPlayer(), this);
        // The channel picker is set up before the first status, so the activity knows the selected
        // channel before data loading starts.
        setupChannelList();
        setPlaybackStatus(STATUS_INITIAL);
    }

    /**
     * 初始化通道列表
     */
    private void setupChannelList() {
        // The picker is built only when isSingleChannel() returns true: a two-column grid whose
        // clicks go to ChannelChangeListener, hidden at first, and closed by ViewEventListener on
        // taps. The cast assumes the host activity is a CameraPlayActivity.
        if (isSingleChannel()) {
            channelAdapter = new MultiCameraAdapter(getActivity(), device);
            channelAdapter.setOnCameraClickListener(new ChannelChangeListener(this));
            channelList.setAdapter(channelAdapter);
            channelList.setLayoutManager(new GridLayoutManager(getContext(), 2));
            channelList.setItemAnimator(new DefaultItemAnimator());

            gridFrame.setVisibility(View.GONE);
            ViewEventListener viewListener = new ViewEventListener();
            gridFrame.setVisibilityListener(viewListener);
            gridFrame.setOnClickListener(viewListener);
            channelList.setOnClickListener(viewListener);
            ((CameraPlayActivity) getActivity()).selectChannel(channelIndex);
        } else {
            if (channelList != null) {
                gridFrame.setVisibility(View.GONE);
            }
        }
    }

    public boolean checkPlaybackPermission() {
        // For a group, the current child device is checked instead of the group. Owned devices
        // pass; any other device needs the "pb" permission, and without it
        // STATUS_PERMISSION_LIMITED is set and false is returned.
        DeviceItem checkDevice = device;
        if(checkDevice != null && checkDevice.isGroup()){
            checkDevice = getCurrentDevice();
        }
        if (!checkDevice.isOwned()) {
            if (!checkDevice.hasPermission("pb")) {
                setPlaybackStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
                return false;
            }
        }
        return true;
    }

    /**
     * 用于界面状态的提示
     *
     * @param status
     */
    private void handleStatusAction(PlayStatus status) {
        // The three no-record statuses restart from the start of the axis range: startTime becomes
        // the axis begin time minus the current device's offset, then STATUS_INITIAL reloads.
        // Network unavailable opens the system Wi-Fi settings, and any other status queues a
        // re-sync (what 5).
        switch (status) {
            case STATUS_NO_RECORD:
            case STATUS_NO_RECORD_CLOUD:
            case STATUS_NO_RECORD_CLOUD_NOW:
                startTime = portTimeView.getTimeAxisView().getBeginTime();
                // For example, an axis begin time B with offset_seconds 28800 gives B - 28,800,000
                // ms.
                startTime -= 1000 * getCurrentDevice().offset_seconds;
                setPlaybackStatus(STATUS_INITIAL);
                break;
            case STATUS_NETWORK_UNAVAILABLE:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;

            default:
                handler.sendEmptyMessage(5);
                break;
        }
    }

    @Override
    public void onMessage(int what, Message data) {
        // Messages arriving after the view is gone are dropped. Otherwise the dispatcher sees each
        // one first, then code 128 re-syncs, 256 and 268435456 move the timeline and schedule what
        // 4, 524288 runs a status action after the permission check, and 4096 changes the action
        // bar on devices that isNineToSixteenDevice accepts.
        Logger.logInfo("itemType = " + what);
        if (!isViewReady()) {
            return;
        }
        if (viewController != null) {
            viewController.onMessage(what, data);
        }
        switch (what) {
            case 128:
                syncPlayerState();
                break;
            case 256:
                // Both axes are scrolled through the handler first. In cloud mode, a time with no
                // record shows STATUS_NO_RECORD_CLOUD_NOW instead of scheduling a reload.
                Message msg0 = handler.obtainMessage(1, data.obj);
                handler.sendMessage(msg0);
                boolean isCloudMode = (((DevicePlayer) getPlayer()).isCloudMode() || ((DevicePlayer) getPlayer()).isAppCloudMode());
                if (isCloudMode && (!((DevicePlayer) getPlayer()).hasVideoRecordAt((long) data.obj))) {
                    setPlaybackStatus(STATUS_NO_RECORD_CLOUD_NOW);
                    Logger.logInfo("--STATUS_NO_RECORD_CLOUD_NOW--");
                } else {
                    setPlaybackStatus(STATUS_DRAG_TIME);
                    // Pending what 4 messages are removed first, so when several times arrive in a
                    // row only the newest is acted on.
                    handler.removeMessages(4);
                    Message deMsg = new Message();
                    deMsg.what = 4;
                    deMsg.obj = data.obj;
                    deMsg.arg1 = data.arg1;
                    // This case sends what 4 at once, while code 268435456 sends it 1000 ms later.
                    handler.sendMessage(deMsg);
                }
                break;
            case 268435456: {
                boolean inCloudMode = false;
                if (((DevicePlayer) getPlayer()).isCloudMode() || ((DevicePlayer) getPlayer()).isAppCloudMode())
                    inCloudMode = true;

                if (inCloudMode) {
                    // In cloud mode the time is first moved to the value from
                    // findPlayableRecordTime. That adjusted time is the one the axes scroll to and
                    // the one the reload uses.
                    data.obj = ((DevicePlayer) getPlayer()).findPlayableRecordTime((long) data.obj);
                }

                Message msg22 = handler.obtainMessage(2, data.obj);
                handler.sendMessage(msg22);

                // The no-record status is skipped when device.if_cvr is 2, so those devices always
                // go on to the delayed reload.
                if (inCloudMode && (!((DevicePlayer) getPlayer()).hasVideoRecordAt((long) data.obj)) && device.if_cvr != 2) {
                    setPlaybackStatus(STATUS_NO_RECORD_CLOUD_NOW);
                    Logger.logInfo("--STATUS_NO_RECORD_CLOUD_NOW--");
                } else {
                    setPlaybackStatus(STATUS_DRAG_TIME);
                    handler.removeMessages(4);
                    Message deMsg = new Message();
                    deMsg.what = 4;
                    deMsg.obj = data.obj;
                    deMsg.arg1 = data.arg1;
                    // The 1000 ms delay, together with removeMessages(4), means that only the last
                    // of several messages arriving within one second triggers the reload.
                    handler.sendMessageDelayed(deMsg, 1000);
                }
            }
            break;
            case 524288: {
                // data.obj holds the PlayStatus to act on. If permission is missing, nothing runs
                // apart from the limited status that checkPlaybackPermission sets.
                if (checkPlaybackPermission()) {
                    PlayStatus status = (PlayStatus) data.obj;
                    handleStatusAction(status);
                }
            }
            break;

            case 4096: {
                if (isNineToSixteenDevice()) {
                    // The action bar is shown when data.what is 0 and hidden for any other value.
                    boolean isShow = data.what == 0;
                    ((DeviceActivity) getActivity()).setActionBarShown(isShow);
                }
            }
        }
    }

    @Override
    public void onIntArray(int[] arr, int frame_time) {
        super.onIntArray(arr, frame_time);
        // Each reported frame time moves both axes through scheduleSeek.
        portTimeView.scheduleSeek(frame_time);
        landTimeView.scheduleSeek(frame_time);

    }

    @Override
    public void initPlayerView() {
        // Toggles the channel picker between shown and hidden; nothing happens before findViews
        // has set gridFrame.
        if (null != gridFrame)
            gridFrame.setVisibility(gridFrame.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    protected YuvPlayView createRenderView(View layout) {
        // Rendering uses the YuvPlayView inside playView, so this depends on findViews having run.
        return (YuvPlayView) playView.getPlayView();
    }

    @Override
    protected void findViews() {
        gridFrame = (VisibilityListenerFrameLayout) findView(R.id.fl_scroll_grid_view_multi_row);
        channelList = (RecyclerView) findView(R.id.scroll_grid_view_multi_row);
        cloudExpiringView = (CameraPlayFreeCloudExpiringView) findView(R.id.camera_play_free_cloud_expiring_view);
        portMediaView = (CameraPlaybackMediaView) findView(R.id.camera_playback_media_view_port);
        landMediaView = (CameraPlaybackMediaView) findView(R.id.camera_playback_media_view_land);
        statusView = (CameraStatusView) findView(R.id.camera_status_view);
        playView = (CameraPlayView) findView(R.id.camera_play_view);

        portTimeView = (CameraPlaybackTimeView) findView(R.id.camera_playback_time_view_port);
        // Only the portrait axis hides its time indicator and shows a play button; the landscape
        // axis keeps its defaults.
        portTimeView.setTimeIndicatorVisible(false);
        portTimeView.showPlayButton();

        landTimeView = (CameraPlaybackTimeView) findView(R.id.camera_playback_time_view_land);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The dispatcher switches its views to the new orientation, and in single-channel layouts
        // the picker closes on rotation.
        viewController.applyOrientation(newConfig);
        if (isSingleChannel()) {
            gridFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Called with each decoded frame's time from onMediaData.
     */
    public abstract void updateFrameTime(int abs_time);

    /**
     * Receives today's range from selectToday, which a channel change also triggers.
     */
    public abstract void onDateSelected(TimeRange day);

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dispatcher is released and every queued handler message is dropped, so no delayed
        // scroll, reload or re-sync runs after destroy.
        if(viewController != null){
            viewController.release();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (playView != null) {
            playView.registerEventBus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only when a player exists and its play state is not 0.
        if (player != null && player.getPlayState() != 0) {
            setPlaybackStatus(PlayStatus.STATUS_PAUSE_PLAYING);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Orientation is reapplied on each start, and the channel picker always starts hidden.
        viewController.applyOrientation(getResources().getConfiguration());
        gridFrame.setVisibility(View.GONE);
    }

    @Override
    public void onMediaData(byte[] yuv, byte[] uv, byte[] h264Data, int frame_tame) {
        super.onMediaData(yuv, uv, h264Data, frame_tame);
        Logger.logInfo("----frame_time:" + frame_tame);
        // Each frame moves both axes and playView's recording time, then passes the time to the
        // subclass's updateFrameTime.
        portTimeView.scheduleSeek(frame_tame);
        landTimeView.scheduleSeek(frame_tame);
        playView.setRecordTime(frame_tame);
        updateFrameTime(frame_tame);
    }

    @Override
    public boolean handleBack() {
        // Back first closes an open channel picker and consumes the event; otherwise the base
        // class decides.
        if (gridFrame != null && gridFrame.getVisibility() == View.VISIBLE) {
            gridFrame.setVisibility(View.GONE);
            return true;
        }
        return super.handleBack();
    }

    /**
     * 播放器状态变化
     *
     * @param status
     * @param result
     * @param message
     */
    @Override
    public void onStatusChanged(int status, boolean result, String message) {
        // Events are ignored once the view is gone, and the dispatcher sees each one first.
        Logger.logInfoMessage("code = " + status + " -- ok = " + result + " -- content = " + message);
        if (!isViewReady()) {
            return;
        }
        if (viewController != null) {
            viewController.onStatusChanged(status, result, message);
        }
        switch (status) {
            case 1:
                if (!result) {
                    // On a failed status 1, the message text (case-insensitive) picks the status:
                    // offline, no record, "Final timeout" with up to three retries, or not logged
                    // in. Any other text, including an empty one, changes nothing.
                    if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("Device is offline")) {
                        setPlaybackStatus(STATUS_OFFLINE);
                    } else if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("No find record")) {
                        setPlaybackStatus(STATUS_NO_RECORD);
                    } else if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("Final timeout")) {
                        if (retryCount < 3) {
                            // 没有超过3次逐个重新播放
                            handler.sendEmptyMessage(5);
                            retryCount++;
                        } else {
                            setPlaybackStatus(STATUS_CONNECTED_TIME_OUT);
                        }
                    } else if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("Not login access server")) {
                        setPlaybackStatus(STATUS_PLAY_FAILED);
                    }
                }
                break;
            case 16:
                // retryCount resets on status 16 whatever the result, so each later run of
                // failures gets three fresh tries.
                retryCount = 0;
                if (result) {
                    setPlaybackStatus(STATUS_DO_PLAYING);
                }
                break;
            case 3:
                // For status 3 and 4, success pauses or marks playing, and failure only shows the
                // message as a toast.
                if (result)
                    setPlaybackStatus(STATUS_PAUSE_PLAYING);
                else
                    AppUtils.showShortToast(message);
                break;
            case 4:
                if (result)
                    setPlaybackStatus(STATUS_DO_PLAYING);
                else
                    AppUtils.showShortToast(message);
                break;
        }

    }

    @Override
    public void onItemSelected(int action) {
        // Actions from the views take the same path as player messages, but with null message
        // data.
        onMessage(action, null);
    }

    /**
     * Returning true lets STATUS_INITIAL go on to STATUS_INIT_DATE.
     */
    protected abstract boolean initPlayerData(boolean isFirsLoading);

    /**
     * Returning true drops the status after it has already been reported.
     */
    protected abstract boolean shouldSkipStatus(PlayStatus status);

    /**
     * Runs when STATUS_INIT_DATE is accepted.
     */
    protected abstract void loadInitData();

    /**
     * createPlayer branches on modes 1, 2 and 4.
     */
    protected abstract int getPlayMode();

    @Override
    public void onCodeResult(int opCode, int errCode) {
        if (viewController != null) {
            viewController.onCodeResult(opCode, errCode);
        }
    }

    /**
     * 通道列表的显示与点击事件
     */
    private class ViewEventListener implements VisibilityListenerFrameLayout.VisibilityListener, View.OnClickListener {

        /**
         * A tap on the picker frame or its list closes the picker.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.fl_scroll_grid_view_multi_row || v.getId() == R.id.scroll_grid_view_multi_row) {
                gridFrame.setVisibility(View.GONE);
            }
        }

        /**
         * The activity's title arrow is set to true exactly when the picker becomes VISIBLE; this
         * assumes a CameraPlayActivity host.
         */
        @Override
        public void onVisibilityChanged(int visibility) {
            ((CameraPlayActivity) getActivity()).updateTitleArrow(visibility == View.VISIBLE);
        }
    }

}
