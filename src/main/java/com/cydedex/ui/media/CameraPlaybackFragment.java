/*
 * Plays an alert video and drives the device player. It binds the port and land views, registers
 * them with a MediaStatusDispatcher, and turns player callbacks (onMessage, onStatusChanged and
 * onErrorMessage) into PlayStatus changes through setStatus. A status that interceptStatus does
 * not reject reaches the dispatcher before the fragment acts on it. Subclasses decide through
 * loadDayRecords and loadRecordData how records load. Time-axis drags and retries are serialized
 * on messageHandler, whose pending messages are dropped in onDestroy. When isSingleChannel is
 * true, a channel grid lets the user switch channels through ItemSelectListener.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.R;
import com.cydedex.api.OpReporter;
import com.cydedex.common.TimeRange;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.AlertPlayer;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.http.RequestManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.adapter.MultiCameraAdapter;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraActionView.PlayStatus;
import com.cydedex.ui.media.playback.DeviceActivity;
import com.cydedex.ui.media.playback.PlaybackFragment;
import com.cydedex.ui.media.view.CameraPlayFreeCloudExpiringView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraPlaybackMediaView;
import com.cydedex.ui.media.view.CameraPlaybackTimeView;
import com.cydedex.ui.media.view.CameraStatusView;
import com.cydedex.ui.media.view.MediaStatusDispatcher;

import java.io.File;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * <p>Abstract playback fragment inherited from {@link PlaybackFragment}.
 * It binds the playback views, follows the play status and handles the multi-channel grid.</p>
 */

public abstract class CameraPlaybackFragment extends PlaybackFragment implements ActionListener {
    // view
    protected VisibilityListenerFrameLayout scrollGridContainer;
    /**
     * Grid of channels inside scrollGridContainer; only initScrollGrid gives it an adapter and a
     * two-column layout.
     */
    protected RecyclerView scrollGridView;
    /**
     * Registered with the dispatcher like the views below, so it receives each status, message,
     * error and code result.
     */
    protected CameraPlayFreeCloudExpiringView freeCloudExpiringView;

    protected CameraPlaybackMediaView portMediaView;
    protected CameraPlaybackMediaView landMediaView;

    protected CameraStatusView statusView;
    protected CameraPlayView playView;

    /**
     * Time axes for both orientations; every scroll and seek is applied to both. The axis of
     * portTimeView supplies the current and begin times used to restart playback.
     */
    protected CameraPlaybackTimeView portTimeView;
    protected CameraPlaybackTimeView landTimeView;

    /**
     * The reference of {@link com.cydedex.ui.adapter.MultiCameraAdapter}.
     *
     */
    private MultiCameraAdapter adapter;

    /**
     * The controller for playback.
     *
     */
    protected MediaStatusDispatcher playbackController;

    /**
     * <p>The alert item whose video is played.</p>
     */
    protected AlarmItem alarmItem;

    /**
     * Read only when syncPlayerState sees player state 4: true restarts from the axis time instead
     * of resuming. Each restart path clears it.
     */
    protected boolean needRestart = false;

    /**
     * Milliseconds with the device's offset_seconds already subtracted; set by handleStatusAction
     * and by the drag timeout before loading restarts.
     */
    protected long seekTime = 0;

    protected Dialog dialog = null;

    /**
     * Last status that passed interceptStatus; a recursive setStatus call, such as INITIAL moving
     * on to INIT_DATE, overwrites it.
     */
    protected PlayStatus status = PlayStatus.STATUS_INITIAL;

    /**
     * Shared budget for error codes 1 and 4 and for the "Final timeout" status: at most three
     * MSG_TIMEOUT retries. Only code 16 in onStatusChanged resets it.
     */
    private int retryCount = 0;

    /**
     * A positive value makes reportOperation send report type 3; zero or less sends 4.
     */
    public int playingCount = 0;

    /**
     * Hides the channel grid when its container or the grid itself is clicked, and mirrors its
     * visibility in the activity's title arrow. The cast assumes the host is a CameraPlayActivity.
     */
    private class VisibilityClickListener implements VisibilityListenerFrameLayout.VisibilityListener, View.OnClickListener {

        @Override
        public void onVisibilityChanged(int visible) {
            ((CameraPlayActivity) getActivity()).updateTitleArrow(visible == View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.fl_scroll_grid_view_multi_row || v.getId() == R.id.scroll_grid_view_multi_row) {
                scrollGridContainer.setVisibility(View.GONE);
            }
        }
    }

	/**
     * <p>Selects today's date.</p>
     */
    final void seekToToday() {
        final Calendar today = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so the +1 gives 1 to 12; in March this calls fromYMD(year,
        // 3, day).
        final TimeRange date = TimeRange.fromYMD(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE));
        // A null range is ignored and no date is selected.
        if (null != date) {
            onDateSelected(date);
        }
    }

    /*
    reports whether playing failed or succeeded
     */
    private void reportOperation(PlayStatus playStatus) {
        String result = "failed";
        int playType = 0;
        // Report type 3 once playingCount is positive, else 4; the timestamp sent below is in
        // whole seconds.
        if (playingCount > 0) {
            playType = 3;
        } else {
            playType = 4;
        }
        // Only the listed failure statuses and STATUS_DO_PLAYING are reported; any other status
        // sends nothing. The callback in both branches only logs the HTTP code.
        switch (playStatus) {
            case STATUS_CAMERA_OFF:
            case STATUS_CAMERA_OPEN_FAILED:
            case STATUS_CONNECTION_BROKEN:
            case STATUS_OFFLINE:
            case STATUS_NO_RECORD_CLOUD_NOW:
            case STATUS_NO_RECORD_CLOUD:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_NO_RECORD:
                result = "failed";
                OpReporter.reportOp(device.physical_id, playType, System.currentTimeMillis() / 1000, result, new RequestManager.HttpResultListener() {
                    @Override
                    public void onHttpResult(int code, JSONObject object) {
                        Logger.logInfoWithTag("op_report", "HOME_CLICK_LIVE_VIDEO result:" + code);
                    }
                });
                break;
            case STATUS_DO_PLAYING:
                result = "ok";
                OpReporter.reportOp(device.physical_id, playType, System.currentTimeMillis() / 1000, result, new RequestManager.HttpResultListener() {
                    @Override
                    public void onHttpResult(int code, JSONObject object) {
                        Logger.logInfoWithTag("op_report", "HOME_CLICK_LIVE_VIDEO result:" + code);
                    }
                });
                break;
        }
    }

    /**
     * @param status
     */
    public void setStatus(PlayStatus status) {
        // Reporting runs before interceptStatus, so a status that is then rejected has still been
        // reported.
        reportOperation(status);
        if (interceptStatus(status)) return;
        this.status = status;
        // The dispatcher sees the new status before the fragment's own reaction below.
        if (playbackController != null) {
            playbackController.setActionListener(status);
        }
        switch (status) {
            case STATUS_INITIAL: {
                Logger.logInfo("initial()");
                // If the day's records load at once, INITIAL moves straight on to INIT_DATE, which
                // calls loadRecordData; otherwise the status stays INITIAL here.
                if (loadDayRecords(true)) {
                    setStatus(PlayStatus.STATUS_INIT_DATE);
                }
                break;
            }
            case STATUS_INIT_DATE:
                Logger.logInfo("init data");
                loadRecordData();
                break;
            // Pause and resume call into the player directly; the other statuses only reach the
            // dispatcher.
            case STATUS_PAUSE_PLAYING:
                pausePlayer();
                break;
            case STATUS_RESUME_PLAYING:
                resumePlayer();
                break;
        }
    }

    /**
     * When isSingleChannel is true, builds the grid with its item listener, starts it hidden and
     * selects channelIndex in the activity. Otherwise the container is only hidden.
     */
    private void initScrollGrid() {
        if (isSingleChannel()) {
            adapter = new MultiCameraAdapter(getActivity(), device);
            adapter.setOnCameraClickListener(new ItemSelectListener(this));
            scrollGridView.setAdapter(adapter);
            scrollGridView.setLayoutManager(new GridLayoutManager(getContext(), 2));
            scrollGridView.setItemAnimator(new DefaultItemAnimator());
            scrollGridContainer.setVisibility(View.GONE);
            VisibilityClickListener listener = new VisibilityClickListener();
            scrollGridContainer.setVisibilityListener(listener);
            scrollGridContainer.setOnClickListener(listener);
            scrollGridView.setOnClickListener(listener);
            ((CameraPlayActivity) getActivity()).selectChannel(channelIndex);
        } else {
            if (null != scrollGridView)
                scrollGridContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Acts on a PlayStatus taken from a 524288 message, after checkPlaybackPermission has passed.
     */
    private void handleStatusAction(PlayStatus playStatus) {
        switch (playStatus) {
            case STATUS_NO_RECORD:
            case STATUS_NO_RECORD_CLOUD:
            case STATUS_NO_RECORD_CLOUD_NOW:
                // Restart from the start of the visible axis, shifted by the device offset: a
                // begin time of 36,000,000 ms with offset_seconds 3600 gives a seekTime of
                // 32,400,000.
                seekTime = portTimeView.getTimeAxisView().getBeginTime();
                seekTime -= getCurrentDevice().offset_seconds * 1000L;
                setStatus(PlayStatus.STATUS_INITIAL);
                break;
            case STATUS_NETWORK_UNAVAILABLE: {
                // Opens the system Wi-Fi settings screen.
                startActivity(new Intent("android.settings.WIFI_SETTINGS"));
            }
            break;
            default:
                // Any other status retries by resyncing the player through MSG_TIMEOUT.
                messageHandler.sendEmptyMessage(MSG_TIMEOUT);
                break;
        }
    }

    /**
     * What codes for messageHandler; this fragment posts each of them itself.
     */
    private static final int MSG_DRAG_TIME = 1;
    private static final int MSG_DRAG_TIMING = 2;
    private static final int MSG_DRAG_TIME_END = 3;
    private static final int MSG_DRAG_TIMEOUT = 4;
    private static final int MSG_TIMEOUT = 5;

    /**
     * Bound to the looper of the thread that builds the fragment, so drags, timeouts and retries
     * run one at a time in order.
     */
    @SuppressLint("HandlerLeak")
    protected Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DRAG_TIME:
                    long millis = (long) msg.obj;
                    portTimeView.scrollToTime(millis);
                    landTimeView.scrollToTime(millis);
                    break;
                case MSG_DRAG_TIMING: {
                    long time = (long) msg.obj;
                    portTimeView.scrollToTime(time);
                    landTimeView.scrollToTime(time);
                    // Re-applies the same time to both axes 300 ms later as MSG_DRAG_TIME_END.
                    Message message = messageHandler.obtainMessage(MSG_DRAG_TIME_END, msg.obj);
                    messageHandler.sendMessageDelayed(message, 300);
                    break;
                }
                case MSG_DRAG_TIME_END:
                    long timing = (long) msg.obj;
                    portTimeView.scrollToTime(timing);
                    landTimeView.scrollToTime(timing);
                    break;
                case MSG_DRAG_TIMEOUT:
                    long time = (long) msg.obj;
                    // arg1 is copied from the drag message: 1 reloads records at the dragged time,
                    // and any other value only resyncs the player.
                    if (msg.arg1 != 1) {
                        syncPlayerState();
                    } else {
                        portTimeView.setSectionByOfftime(null);
                        landTimeView.setSectionByOfftime(null);
                        // The same offset correction as in handleStatusAction, so seekTime holds
                        // the device-adjusted time.
                        seekTime = time;
                        seekTime -= device.offset_seconds * 1000L;
                        setStatus(PlayStatus.STATUS_INIT_DATE);
                        // SHOW_ALERT_VIEW follows INIT_DATE only when either axis shows its alert.
                        if (portTimeView.getAlertVisibility() || landTimeView.getAlertVisibility()) {
                            setStatus(PlayStatus.STATUS_SHOW_ALERT_VIEW);
                        }
                    }
                    break;
                case MSG_TIMEOUT:
                    syncPlayerState();
                    break;
            }
        }
    };

    /**
     * <p>Brings the play status in line with the player's current state.</p>
     */
    private void syncPlayerState() {
        // The cast assumes getPlayer returns a DevicePlayer.
        final DevicePlayer player = (DevicePlayer) getPlayer();
        Logger.logInfo("player.getVideoState() = " + player.getPlayState() + " -- mIsNeedRestart = " + needRestart);
        // States 0 and 2 start at the port axis's current time; 1 stops first and then starts; 3
        // sets pause; 4 resumes unless needRestart asks for a full restart. Any other state
        // changes nothing.
        switch (player.getPlayState()) {
            case 0:
            case 2:
                // The start status reaches the dispatcher before startPlaybackAt; each start is
                // followed by stopRecord and clears needRestart.
                setStatus(PlayStatus.STATUS_START_PLAY);
                player.startPlaybackAt(portTimeView.getTimeAxisView().getCurrTime());
                stopRecord();
                needRestart = false;
                break;
            case 1:
                player.stop();
                setStatus(PlayStatus.STATUS_START_PLAY);
                player.startPlaybackAt(portTimeView.getTimeAxisView().getCurrTime());
                stopRecord();
                needRestart = false;
                break;
            case 3:
                setStatus(PlayStatus.STATUS_PAUSE_PLAYING);
                break;
            case 4:
                if (needRestart) {
                    player.stop();
                    setStatus(PlayStatus.STATUS_START_PLAY);
                    player.startPlaybackAt(portTimeView.getTimeAxisView().getCurrTime());
                    stopRecord();
                    needRestart = false;
                } else {
                    setStatus(PlayStatus.STATUS_RESUME_PLAYING);
                }
                break;
        }
    }

    @Override
    public void onDataBlock(byte[] block, int len, int flag) {
        super.onDataBlock(block, len, flag);
    }

    /**
     * Intercepts the given play status; returns true when it must not be applied.
     *
     * @return
     */
    protected abstract boolean interceptStatus(PlayStatus status);

    /**
     * Loads the record data of the current video source.
     */
    protected abstract void loadRecordData();

    @Override
    protected VideoPlayer createPlayer(Bundle args) {
        Logger.logInfoWithTag("andy", "----createVideoPlayer----");
        // Uses the alert item read in onCreate, so alarmItem must be set, since item.video_url is
        // read at once. The cache path is the video directory plus the MD5 of the URL, so one URL
        // always maps to the same file.
        AlarmItem item = alarmItem;
        String md5_name = CryptoUtil.md5(item.video_url);
        String dir = CacheFileUtils.getDirPath("/cydedex/video/") + md5_name;
        File file = new File(dir);
        item.locale_video_file_path = file.getAbsolutePath();
        item.aes_key = alarmItem.aes_key;
        AlertPlayer alertPlayer = new AlertPlayer(item);
        Logger.logInfoWithTag("andy", "----createVideoPlayer---1-");
        return alertPlayer;
    }

    /**
     * <p>Loads the play records of the current day.</p>
     *
     * @param isLoadRecord
     * @return boolean
     */
    protected abstract boolean loadDayRecords(boolean isLoadRecord);

    /**
     * <p>Called when a date is selected.</p>
     *
     * @param date
     */
    public abstract void onDateSelected(TimeRange date);

    @Override
    public void onErrorMessage(int what, String object) {
        // Errors that arrive once the fragment is no longer alive are dropped.
        if (!isAlive()) {
            return;
        }
        if (null != playbackController) {
            playbackController.onErrorMessage(what, object);
        }
        switch (what) {
            case 1:
            case 4:
                // With retryCount at 0, 1 or 2 a resync is sent and the count goes up; the fourth
                // such error without a code 16 reset sets CONNECTION_BROKEN.
                if (retryCount < 3) {
                    messageHandler.sendEmptyMessage(MSG_TIMEOUT);
                    retryCount++;
                } else {
                    setStatus(PlayStatus.STATUS_CONNECTION_BROKEN);
                }
                break;
            case 2:
                setStatus(PlayStatus.STATUS_PLAY_FINISHED);
                break;
            case 3:
                setStatus(PlayStatus.STATUS_RECORD_BROKEN);
                break;
        }
    }

    @Override
    protected void setupPlaybackViews(Bundle args) {
        // A new dispatcher for each setup. The seven views assigned in bindViews all receive each
        // event it gets.
        playbackController = new MediaStatusDispatcher();
        final MediaStatusDispatcher controller = playbackController;

        controller.addListener(freeCloudExpiringView);
        controller.addListener(portMediaView);
        controller.addListener(landMediaView);
        controller.addListener(statusView);
        controller.addListener(playView);

        controller.addListener(portTimeView);
        controller.addListener(landTimeView);

        // Needs the dispatcher and the bound grid views, so it runs last.
        initScrollGrid();
    }

    @Override
    public void onMessage(int what, Message object) {
        Logger.logInfo("itemType = " + what);
        // Messages that arrive once the fragment is no longer alive are dropped; the rest reach
        // the dispatcher first.
        if (!isAlive()) {
            return;
        }
        if (null != playbackController) {
            playbackController.onMessage(what, object);
        }
        switch (what) {
            case 4096:
                // Only for isNineToSixteenDevice; the action bar is shown when the inner message's
                // what is 0.
                if(isNineToSixteenDevice()){
                    ((DeviceActivity) getActivity()).setActionBarShown(object.what == 0);
                }
                break;
            case 128:
                // Code 128 resyncs with the player's current state.
                syncPlayerState();
                break;
            case 256: {
                // Code 256: both axes move at once, and then either a cloud gap is shown or
                // MSG_DRAG_TIMEOUT is posted without delay.
                Message message = messageHandler.obtainMessage(MSG_DRAG_TIME, object.obj);
                messageHandler.sendMessage(message);
                // In cloud or app-cloud mode with no record at the dragged time, the no-record
                // status is shown instead of seeking.
                boolean isCloudPlayer = ((DevicePlayer) getPlayer()).isCloudMode() || ((DevicePlayer) getPlayer()).isAppCloudMode();
                if (isCloudPlayer && !((DevicePlayer) getPlayer()).hasVideoRecordAt((Long) object.obj)) {
                    setStatus(PlayStatus.STATUS_NO_RECORD_CLOUD_NOW);
                } else {
                    setStatus(PlayStatus.STATUS_DRAG_TIME);
                    // Removing pending timeouts first means only the newest drag's timeout runs.
                    messageHandler.removeMessages(MSG_DRAG_TIMEOUT);
                    Message timeout = new Message();
                    timeout.what = MSG_DRAG_TIMEOUT;
                    timeout.obj = object.obj;
                    timeout.arg1 = object.arg1;
                    messageHandler.sendMessage(timeout);
                }
            }
            break;
            case 268435456: {
                // Code 268435456: in cloud mode the time is first moved to findPlayableRecordTime.
                // The timeout waits 1000 ms, so drags that come within a second of each other end
                // in one reload.
                boolean isCloudPlayer = ((DevicePlayer) getPlayer()).isCloudMode() || ((DevicePlayer) getPlayer()).isAppCloudMode();
                if (isCloudPlayer) {
                    object.obj = ((DevicePlayer) getPlayer()).findPlayableRecordTime((Long) object.obj);
                }
                Message message = messageHandler.obtainMessage(MSG_DRAG_TIMING, object.obj);
                messageHandler.sendMessage(message);
                if (isCloudPlayer && !((DevicePlayer) getPlayer()).hasVideoRecordAt((Long) object.obj)) {
                    setStatus(PlayStatus.STATUS_NO_RECORD_CLOUD_NOW);
                } else {
                    setStatus(PlayStatus.STATUS_DRAG_TIME);
                    messageHandler.removeMessages(MSG_DRAG_TIMEOUT);
                    Message timeout = new Message();
                    timeout.what = MSG_DRAG_TIMEOUT;
                    timeout.obj = object.obj;
                    timeout.arg1 = object.arg1;
                    messageHandler.sendMessageDelayed(timeout, 1000);
                }
            }
            break;
            case 524288:
                // Code 524288 carries a PlayStatus in obj; it is acted on only when playback is
                // permitted.
                if (checkPlaybackPermission()) {
                    PlayStatus status = (PlayStatus) object.obj;
                    handleStatusAction(status);
                }
                break;
        }
    }

    @Override
    public void onIntArray(int[] arr, int type) {
        super.onIntArray(arr, type);
        // The type value is handed to both axes as their seek value.
        portTimeView.scheduleSeek(type);
        landTimeView.scheduleSeek(type);
    }

    @Override
    public void initPlayerView() {
        // Toggles the grid between shown and hidden; does nothing before bindViews has set the
        // container.
        if (null != scrollGridContainer) {
            scrollGridContainer.setVisibility(scrollGridContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void bindViews() {
        // The casts assume the layout's view types. portTimeView hides its time indicator and
        // shows its play button, while landTimeView is left as laid out.
        scrollGridContainer = (VisibilityListenerFrameLayout) findView(R.id.fl_scroll_grid_view_multi_row);
        scrollGridView = (RecyclerView) findView(R.id.scroll_grid_view_multi_row);
        freeCloudExpiringView = (CameraPlayFreeCloudExpiringView) findView(R.id.camera_play_free_cloud_expiring_view);
        portMediaView = (CameraPlaybackMediaView) findView(R.id.camera_playback_media_view_port);
        landMediaView = (CameraPlaybackMediaView) findView(R.id.camera_playback_media_view_land);
        statusView = (CameraStatusView) findView(R.id.camera_status_view);
        playView = (CameraPlayView) findView(R.id.camera_play_view);
        portTimeView = (CameraPlaybackTimeView) findView(R.id.camera_playback_time_view_port);
        portTimeView.setTimeIndicatorVisible(false);
        portTimeView.showPlayButton();
        landTimeView = (CameraPlaybackTimeView) findView(R.id.camera_playback_time_view_land);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // playbackController is used without a null check, so setupPlaybackViews must have run
        // first.
        final MediaStatusDispatcher controller = playbackController;
        controller.applyOrientation(newConfig);
        // A rotation hides the grid when isSingleChannel is true.
        if (isSingleChannel()) {
            scrollGridContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        final Bundle args = getArguments();

        // Without this argument alarmItem stays null; createPlayer reads it.
        if (args.containsKey("extra_play_alert_item")) {
            alarmItem = (AlarmItem) args.getSerializable("extra_play_alert_item");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != playbackController) {
            playbackController.release();
        }
        if (null != messageHandler) {
            // Drops pending drag, timeout and retry messages so none of them touches views after
            // destroy.
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (null != playView) {
            playView.registerEventBus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        final VideoPlayer player = this.player;
        // Pauses only when a player exists and its state is not 0. The pause goes through
        // setStatus, so it is reported and dispatched.
        if (null != player && player.getPlayState() != 0) {
            setStatus(PlayStatus.STATUS_PAUSE_PLAYING);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-applies the orientation and hides the grid on each start; like onConfigurationChanged
        // it needs playbackController set.
        final Configuration config = getResources().getConfiguration();
        final MediaStatusDispatcher controller = playbackController;
        controller.applyOrientation(config);
        scrollGridContainer.setVisibility(View.GONE);
    }

    @Override
    public void onMediaData(byte[] frameData, byte[] audioData, byte[] iFrameData, int ts) {
        super.onMediaData(frameData, audioData, iFrameData, ts);
        // Each frame's ts moves both axes and the record timer of playView.
        portTimeView.scheduleSeek(ts);
        landTimeView.scheduleSeek(ts);
        playView.setRecordTime(ts);
    }

    @Override
    public boolean handleBack() {
        // Back first closes a visible grid and is consumed; otherwise the parent decides.
        if (scrollGridContainer != null && scrollGridContainer.getVisibility() == View.VISIBLE) {
            scrollGridContainer.setVisibility(View.GONE);
            return true;
        }
        return super.handleBack();
    }

    @Override
    public void onStatusChanged(int what, boolean value, String obj) {
        Logger.logInfoMessage("code = " + what + " -- ok = " + value + " -- content = " + obj);
        if (!isAlive()) {
            return;
        }
        if (null != playbackController) {
            playbackController.onStatusChanged(what, value, obj);
        }
        switch (what) {
            case 16:
                // Code 16 resets the retry budget before value is checked, so even a false result
                // gives three fresh retries.
                this.retryCount = 0;
                if (value) {
                    setStatus(PlayStatus.STATUS_DO_PLAYING);
                }
                break;
            // Codes 4 and 3 set playing or paused on success; on failure only a toast with obj is
            // shown.
            case 4:
                if (value) {
                    setStatus(PlayStatus.STATUS_DO_PLAYING);
                } else {
                    AppUtils.showShortToast(obj);
                }
                break;
            case 3:
                if (value) {
                    setStatus(PlayStatus.STATUS_PAUSE_PLAYING);
                } else {
                    AppUtils.showShortToast(obj);
                }
                break;
            case 1:
                if (!value) {
                    // Code 1 failures are matched on their text, ignoring case; an empty or
                    // unmatched text leaves the status as it is.
                    if (!TextUtils.isEmpty(obj) && obj.equalsIgnoreCase("Device is offline")) {
                        setStatus(PlayStatus.STATUS_OFFLINE);
                    } else if (!TextUtils.isEmpty(obj) && obj.equalsIgnoreCase("No find record")) {
                        setStatus(PlayStatus.STATUS_NO_RECORD);
                    } else if (!TextUtils.isEmpty(obj) && obj.equalsIgnoreCase("Final timeout")) {
                        // "Final timeout" spends the same three-retry budget as error codes 1 and
                        // 4.
                        if (retryCount < 3) {
                            messageHandler.sendEmptyMessage(MSG_TIMEOUT);
                            retryCount++;
                        } else {
                            setStatus(PlayStatus.STATUS_CONNECTED_TIME_OUT);
                        }
                    } else if (!TextUtils.isEmpty(obj) && obj.equalsIgnoreCase("Not login access server")) {
                        setStatus(PlayStatus.STATUS_PLAY_FAILED);
                    }
                }
                break;
        }
    }

    @Override
    public void onItemSelected(int position) {
        // The position is passed on as the message code, with no message.
        onMessage(position, null);
    }

    @Override
    public void onCodeResult(int httpCode, int bizCode) {
        if (null != playbackController) {
            playbackController.onCodeResult(httpCode, bizCode);
        }
    }

    public boolean checkPlaybackPermission() {
        // For a group device, permission is checked on the current channel's device instead of the
        // group.
        DeviceItem dev = device != null && device.isGroup() ? getCurrentDevice() : device;
        if (dev.isOwned() || dev.hasPermission("pb")) {
            return true;
        }
        // Without ownership or the "pb" permission, the status becomes PERMISSION_LIMITED and the
        // caller must not go on.
        setStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
        return false;
    }

    @Override
    protected YuvPlayView createRenderView(View container) {
        // Video is rendered into the view held by playView.
        return (YuvPlayView) playView.getPlayView();
    }
}
