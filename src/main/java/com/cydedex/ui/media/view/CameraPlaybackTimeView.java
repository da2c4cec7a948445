/*
 * A LinearLayout control strip for camera playback: it holds play, audio and fullscreen buttons, a
 * TimeAxisView, an alert list and a cloud-subscription lead link, and it passes user actions to a
 * PlaybackFragment and an ActionListener. Drags on the time axis stop the active player. On
 * release, a seek message is posted through the internal Handler, which forwards it to the
 * listener. Choosing an alert time forwards a play request in the same way. Either bindPlayer
 * (DevicePlayer, mode 0) or initPlayback (AlertPlayer, mode 1) must run before any interaction,
 * because the players, listeners and axis callbacks are only set there. Status callbacks from
 * CameraActionView enable buttons by bit mask and switch axis dragging, and onViewReset ends the
 * view's use by clearing timers and dropping the handler.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.common.TimeRange;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.AlertPlayer;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.http.ApiUrls;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.timeview.TimeAxisView;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraActionView;
import com.cydedex.ui.media.playback.PlaybackFragment;
import com.cydedex.ui.smartz.subscribe.SubscribeLeadActivity;

import java.util.List;
import java.util.SimpleTimeZone;

public class CameraPlaybackTimeView extends LinearLayout implements View.OnClickListener, CameraActionView {

    private View leadContainer;
    private ImageView playButton;
    private ImageView audioButton;
    private ImageView fullscreenButton;
    private TextView categoryText;
    private TimeAxisView timeAxisView;
    private View alertContainer;
    private CameraPlaybackAlertView alertView;

    private PlaybackFragment playbackController;
    private ActionListener playbackListener;
    private TimeAxisListener timeListener;
    /**
     * Cleared and dropped by onViewReset.
     */
    private CountdownTimer releasable;
    private DevicePlayer player;
    private AlertPlayer alertPlayer;

    private final int touchDelayMs = 500;
    /**
     * Delay before message 6 hides the whole strip in landscape when alerts are disabled.
     */
    private final int hideDelayMs = 2500;
    /**
     * Last seconds offset sent by scheduleSeek, kept so repeated or jittering offsets can be
     * dropped.
     */
    private int lastSeekOffset = 0;

    /**
     * True from touch or zoom start until it finishes; while set, progress seeks (message 1) and
     * landscape visibility changes in onMessage are ignored.
     */
    private boolean dragging = false;
    private long offSetTime = 0;
    /**
     * Read from the styled attributes. When true, the strip shows in portrait with the alert list;
     * when false, it shows in landscape and hides itself automatically.
     */
    private boolean alertEnabled = true;

    private int playerMode = 0; // 0：云存播放，1、报警播放
    /**
     * Set from the device in initPlayback and used to pick the cloud_device_key extra in
     * openSubscribe.
     */
    boolean lowPowerDevice = false;

    public CameraPlaybackTimeView(Context context) {
        this(context, null);
    }

    public CameraPlaybackTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this view, binds its children and registers this view as the click
     * handler for the three buttons and the category text.
     */
    public CameraPlaybackTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View.inflate(context, R.layout.media_view_playback_time, this);

        playButton = (ImageView) findViewById(R.id.iv_play);
        audioButton = (ImageView) findViewById(R.id.iv_audio);
        fullscreenButton = (ImageView) findViewById(R.id.iv_enter_fullscreen);
        timeAxisView = (TimeAxisView) findViewById(R.id.time_axis_view);
        alertContainer = findViewById(R.id.camera_alert_container);
        alertView = (CameraPlaybackAlertView) findViewById(R.id.play_alert_view);
        leadContainer = findViewById(R.id.mLL_lead);
        categoryText = findViewById(R.id.tv_catory);

        // The attribute at index 0 of the styleable array overrides the true default; recycle
        // returns the array to the framework.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraPlaybackTimeView);
        alertEnabled = a.getBoolean(0, alertEnabled);
        a.recycle();

        playButton.setOnClickListener(this);
        audioButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        categoryText.setOnClickListener(this);

        // The lead link gets its underline and click handler only in Smartz builds.
        if (AppConfig.isSmartzBuild()) {
            TextView tvLead = findViewById(R.id.tv_lead);
            tvLead.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
            tvLead.getPaint().setAntiAlias(true);//抗锯齿
            tvLead.setOnClickListener(v -> onLeadClicked(v));
        }
    }

    /**
     * The cloud status arrives asynchronously through the callback, and its result code picks the
     * screen in openSubscribe.
     */
    private void onLeadClicked(View v) {
        LoginManager.fetchCloudStatus(ret -> openSubscribe(ret));
    }

    /**
     * ret 0 opens the subscribe screen with cloud_trial_key 1. ret -1, -2 or -3 opens it with
     * cloud_trial_key 0. Any other code opens the web order list instead. For example, ret -2 on a
     * low-power device sends cloud_device_key 1 and cloud_trial_key 0.
     */
    private void openSubscribe(int ret) {
        Log.e("aaa", "---------------  " + ret);
        if (ret == 0) {
            Intent intent = new Intent(getContext(), SubscribeLeadActivity.class);
            if (lowPowerDevice) {
                Log.e("aaa", "是否是低功耗===============  AAA");
                intent.putExtra("cloud_device_key", 1);
            } else {
                Log.e("aaa", "是否是低功耗===============  BBB");
                intent.putExtra("cloud_device_key", 0);
            }
            intent.putExtra("cloud_trial_key", 1);
            getContext().startActivity(intent);
        } else if (ret == -1 || ret == -2 || ret == -3) {
            Intent intent = new Intent(getContext(), SubscribeLeadActivity.class);
            if (lowPowerDevice) {
                Log.e("aaa", "是否是低功耗===============  AAA");
                intent.putExtra("cloud_device_key", 1);
            } else {
                Log.e("aaa", "是否是低功耗===============  BBB");
                intent.putExtra("cloud_device_key", 0);
            }
            intent.putExtra("cloud_trial_key", 0);
            getContext().startActivity(intent);
        } else {
            Intent intent = new Intent(getContext(), WebActivity.class);
            intent.putExtra("extra_fragment", BrowserFragment.class);
            intent.putExtra("load_url", ApiUrls.getOrderListUrl());
            getContext().startActivity(intent);
        }
    }

    /**
     * Handles a time picked in the alert list; it uses player and playbackController, so
     * bindPlayer must have run.
     */
    private class AlertItemClickListener implements CameraPlaybackAlertView.OnTimeSelectListener {

        @Override
        public void onTimeSelected(long millis) {
            {
                int state = player.getPlayState();
                // Only player states 0, 1, 3, 4 and 6 accept a new selection; in any other state
                // the pick is ignored.
                if (state == 0 ||
                    state == 1 ||
                    state == 3 ||
                    state == 4 ||
                    state == 6)
                {
                    player.stop();
                    playbackController.stopRecord();

                    // Removing any pending message 3 first means only the latest selection is
                    // forwarded, with the chosen millis as msg.obj.
                    handler.removeMessages(3);
                    Message msg = handler.obtainMessage(3, millis);
                    handler.sendMessage(msg);
                }
            }
        }

    }

    /**
     * A single instance receives drag, scroll and zoom callbacks from the axis, so the state for a
     * gesture is shared across the three interfaces.
     */
    private class TimeAxisListener implements TimeAxisView.OnTimeDragListener,
            TimeAxisView.OnTimeChangeListener,
            TimeAxisView.OnTimeZoomListener {

        /**
         * Axis time at touch down, compared on finish to tell a real drag from a tap; reset to 0
         * after each gesture.
         */
        private long touchStartTime = 0;
        private boolean zooming = false;

        /**
         * Cancels a pending auto-hide and a pending release seek, so a new touch within 500 ms of
         * a drag's end drops that drag's seek.
         */
        @Override
        public void onTouchStart(long time) {
            Logger.logInfo("onTouchStart = " + time);
            dragging = true;
            touchStartTime = time;
            handler.removeMessages(6);
            handler.removeMessages(2);
        }

        @Override
        public void onDragFinish(long time) {
            // The auto-hide timer is restarted only in the landscape, alert-less layout.
            if (!alertEnabled && !AppUtils.isPortrait()) {
                handler.sendEmptyMessageDelayed(6, hideDelayMs);
            }
            Logger.logInfo("newTime = " + time);
            // A gesture that ends at its starting time sends no seek.
            if (touchStartTime != time) {
                // The state check runs against the player for the current mode: DevicePlayer for
                // mode 0, AlertPlayer for mode 1.
                if (playerMode == 0){
                    int state = player.getPlayState();
                    if (state == 0 ||
                        state == 1 ||
                        state == 3 ||
                        state == 4 ||
                        state == 6)
                    {
                        // The seek is delayed 500 ms, carrying the target time as msg.obj and arg1
                        // 0, so a quick follow-up touch can cancel it.
                        Message msg = handler.obtainMessage(2, time);
                        msg.arg1 = 0;
                        handler.sendMessageDelayed(msg, 500);
                    }
                }else {
                    int state = alertPlayer.getPlayState();
                    if (state == 0 ||
                        state == 1 ||
                        state == 3 ||
                        state == 4 ||
                        state == 6)
                    {
                        Message msg = handler.obtainMessage(2, time);
                        msg.arg1 = 0;
                        handler.sendMessageDelayed(msg, 500);
                    }
                }
            }
            touchStartTime = 0;
            dragging = false;
        }

        /**
         * Marking a zoom as dragging blocks progress seeks during the pinch, and zooming keeps
         * onScroll from stopping playback.
         */
        @Override
        public void onZoomStart() {
            dragging = true;
            zooming = true;
        }

        @Override
        public void onZoomFinish() {
            touchStartTime = 0;
            dragging = false;
            zooming = false;
        }

        /**
         * Playback is stopped only by a finger drag. Zooms and programmatic scrolls, where
         * dragging is false, leave it running. In mode 0 the recording is stopped as well.
         */
        @Override
        public void onScroll(long time, int offsetSeconds) {
            Logger.logInfo("onScroll = " + offsetSeconds);
            if (dragging && !zooming) {
                if (playerMode == 0) {
                    player.stop();
                    playbackController.stopRecord();
                }else {
                    alertPlayer.stop();
                }
            }
        }
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the view. All delayed seeks, plays and hides go through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: //scroll to seek
                    // Progress updates are dropped during a drag so they don't pull the axis away
                    // from the user's finger.
                    if (!dragging) {//在拖动状态下，不进行seek操作
                        if (player.isCloudMode()) {
                            // arg1 is an offset in seconds; for example, arg1 90 gives 90000 ms.
                            long seekMillisecond = msg.arg1 * 1000;
                            // In cloud mode the player turns the offset into the time of the next
                            // record, and the axis scrolls to that returned time.
                            long newTime = player.advanceToNextRecord(seekMillisecond);
                            timeAxisView.scrollToTime(newTime);
                        } else if (player.isAppCloudMode()) {
                            long seekMillisecond = msg.arg1 * 1000;
                            // Outside cloud mode the offset is counted from the axis begin time.
                            timeAxisView.scrollToTime(timeAxisView.getBeginTime() + seekMillisecond);
                        } else {
                            long seekMillisecond = msg.arg1 * 1000;
                            timeAxisView.scrollToTime(timeAxisView.getBeginTime() + seekMillisecond);
                        }
                    }
                    break;
                case 2: //松开手触发seek
                    // Forwards the release seek; msg.obj holds the target time.
                    playbackListener.onMessage(256, msg);
                    break;
                case 3: //选择录像，进行播放
                    // Forwards the alert selection; msg.obj holds the chosen millis.
                    playbackListener.onMessage(268435456, msg);
                    break;
                case 6:
                    // Hides the whole strip, not only its buttons.
                    setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onViewReset() {
        if (releasable != null) {
            releasable.clearTimers();
            releasable = null;
        }

        if (handler != null) {
            // A null token removes every pending message and callback. The handler is then
            // dropped, so no later code path may post to it.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (alertView != null) {
            alertView.setOnItemClickListener(null);
            alertView.setNewOnItemClickListener(null);
            alertView.reset();
        }
    }

    /**
     * Turns a playback offset into a message 1 seek. For example, with lastSeekOffset 120: 120 is
     * ignored, 119 is ignored as a one-second step back, and 118 or 125 is sent. -1 is always
     * ignored.
     */
    public void scheduleSeek(int timeSeconds) {
        if (lastSeekOffset == timeSeconds || timeSeconds == -1) {
            return;
        }
        if ((timeSeconds < lastSeekOffset) && ((lastSeekOffset - timeSeconds) == 1)) { // 时间小于当前时间，但相差一秒，屏蔽
            return;
        }
        // Replaces any seek that hasn't run yet, so only the latest offset is applied.
        handler.removeMessages(1);
        Message m = handler.obtainMessage(1);
        m.arg1 = timeSeconds;
        lastSeekOffset = timeSeconds;
        handler.sendMessage(m);
    }

    // item bits: 0x80 play, 2 audio, 8 fullscreen
    public void setItemsEnable(int items, boolean enable) {
        // Bits combine; for example, 130 (0x80 | 2) changes both the play and audio buttons.
        if ((items & 0x80) != 0) {
            playButton.setEnabled(enable);
        }
        if ((items & 2) != 0) {
            // Audio can be enabled only when a controller is bound and supports playback;
            // otherwise it is forced off, even when enable is true.
            if (playbackController != null && playbackController.isPlaybackSupported()) {
                audioButton.setEnabled(enable);
            }else {
                audioButton.setEnabled(false);
            }
        }
        if ((items & 8) != 0) {
            fullscreenButton.setEnabled(enable);
        }
    }

    public void setItemsVisibility(int items, int visible) {
    }

    /**
     * Uses the same bit mapping as setItemsEnable, without the audio support check.
     */
    public void setItemsImageRes(int items, int resId) {
        if ((items & 0x80) != 0) {
            playButton.setImageResource(resId);
        }
        if ((items & 2) != 0) {
            audioButton.setImageResource(resId);
        }
        if ((items & 8) != 0) {
            fullscreenButton.setImageResource(resId);
        }
    }

    public void setItemsSelected(int items, boolean select) {
        if ((items & 0x80) != 0) {
            playButton.setSelected(select);
        }
        if ((items & 2) != 0) {
            audioButton.setSelected(select);
        }
        if ((items & 8) != 0) {
            fullscreenButton.setSelected(select);
        }
    }

    public TimeAxisView getTimeAxisView() {
        return timeAxisView;
    }

    public CameraPlaybackAlertView getmAlertView() {
        return alertView;
    }

    public void setDragEnabled(boolean enabled) {
        timeAxisView.setDragEnabled(enabled);
    }

    @Override
    public void onMessage(int message, Message msg) {
        // Only message 4096 is handled, and it first cancels any pending auto-hide.
        if (message == 4096) {
            handler.removeMessages(6);
            if (alertEnabled) {
                // With alerts enabled, the strip toggles only on nine-to-sixteen devices.
                if (playbackController.isNineToSixteenDevice()) {
                    toggleVisibility();
                }
            } else {
                if (!AppUtils.isPortrait() && !dragging) {
                    // msg.what is passed straight to setVisibility, and only in landscape when no
                    // drag is in progress.
                    setVisibility(msg.what);
                }
            }
        }
    }

    @Override
    public void onStatusChanged(int status, boolean isSuccess, String msg) {
        // Status 13 locks axis dragging on success and 14 unlocks it. For 6 or 7, a success marks
        // audio as selected when the connection type is 3, and a failure shows msg as a toast.
        switch (status) {
            case 13: {
                if (isSuccess) {
                    timeAxisView.setDragEnabled(false);
                }
                break;
            }
            case 6:
            case 7: {
                if (isSuccess) {
                    setItemsSelected(2, player.getConnType() == 3);
                } else {
                    AppUtils.showShortToast(msg);
                }
                break;
            }
            case 14:
                timeAxisView.setDragEnabled(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onErrorMessage(int messageType, String msg) {
        switch (messageType) {
            // Types 1 and 2 let the user drag again but turn audio off.
            case 1:
            case 2: {
                timeAxisView.setDragEnabled(true);
                setItemsEnable(2, false);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onSignalChanged(int signal) {
        // The signal value is ignored; passing null clears the offset sections on the axis.
        setSectionByOfftime(null);  //去掉offset
    }

    @Override
    public void onCodeResult(int code, int status) {

    }

    @Override
    public void onDeviceChanged(DeviceItem item) {
        alertView.setUpdateDeviceItem(item);
    }

    public void hideAllButtons() {
        playButton.setVisibility(GONE);
        audioButton.setVisibility(GONE);
        fullscreenButton.setVisibility(GONE);
    }

    /**
     * Unselected buttons become INVISIBLE, not GONE, so they keep their space; for example, 128
     * shows only the play button.
     */
    public void setVisibleItems(int buttons) {
        playButton.setVisibility((buttons & 0x80) != 0 ? View.VISIBLE : View.INVISIBLE);
        audioButton.setVisibility((buttons & 2) != 0 ? View.VISIBLE : View.INVISIBLE);
        fullscreenButton.setVisibility((buttons & 8) != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Play and category taps go to the listener as item codes, while audio and fullscreen call
        // the controller directly.
        switch (view.getId()) {
            case R.id.iv_play:
                playbackListener.onItemSelected(128);
                break;
            case R.id.iv_audio:
                playbackController.togglePlay();
                break;
            case R.id.iv_enter_fullscreen:
                playbackController.toggleOrientation();
                break;
            case R.id.tv_catory:
                Logger.logInfoWithTag("andy", "--tv_catory--");
                playbackListener.onItemSelected(16777217);
                break;
            default:
                break;
        }
    }

    @Override
    public void applyOrientation(Configuration newConfig) {
        // The play button shows only in landscape.
        boolean isPortrait = Configuration.ORIENTATION_PORTRAIT == newConfig.orientation;
        playButton.setVisibility(isPortrait ? GONE : VISIBLE);
        // With alerts, the strip shows in portrait and hides in landscape; without alerts it is
        // the reverse.
        if (alertEnabled) {
            setVisibility(isPortrait ? VISIBLE : GONE);
        } else {
            setVisibility(isPortrait ? GONE : VISIBLE);
        }

        // The old hide is removed before a new one is scheduled, so at most one auto-hide is
        // pending.
        handler.removeMessages(6);
        if (!alertEnabled && !isPortrait) {
            handler.sendEmptyMessageDelayed(6, hideDelayMs);
        }
    }

    @Override
    public void setBarMode(int mode) {

    }

    public void refreshAlert() {
        if (alertView != null) {
            alertView.stopSelecting();
        }
    }

    @Override
    public void setPlayer(DevicePlayer player) {
        this.player = player;
    }

    public boolean getAlertVisibility()
    {
        // INVISIBLE counts as hidden; only VISIBLE returns true.
        int viseble = alertContainer.getVisibility();
        return viseble == VISIBLE;
    }

    /**
     * The axis stays visible either way. When shown, the alert list reloads filtered by aitype,
     * and both null and "-" fall back to an empty type string.
     */
    public void setAlertVisibility(boolean bShowAlert,String aitype) {
        if (alertEnabled && !playbackController.getCurrentDevice().isNarrowScreenDevice()) {
            timeAxisView.setVisibility(VISIBLE);
        } else {
            timeAxisView.setVisibility(VISIBLE);
        }
        alertContainer.setVisibility(bShowAlert ? VISIBLE : GONE);

        if (bShowAlert) {
            TimeRange timeRange = new TimeRange(timeAxisView.getCurrTime(), new SimpleTimeZone(0, "GMT"));
            Logger.logInfoWithTag("CameraPlaybackTimeView", "--setAlertVisibility--" + "aiType:" + aitype);
            if (aitype != null && !aitype.equals("-")){
                alertView.loadAlertsByType(true, aitype);
            }else {
                alertView.loadAlertsByType(true, "");
            }
        }
    }

    public void setCateryVisble(boolean isVisble) {
        if (categoryText != null) {
            categoryText.setVisibility(isVisble ? VISIBLE : GONE);
        }
    }

    /**
     * When shown, the alert list selects the begin millis of the TimeRange built from the axis's
     * current time in a zero-offset GMT zone.
     */
    public void setAlertVisibility(boolean bShowAlert) {
        timeAxisView.setVisibility(VISIBLE);
        alertContainer.setVisibility(bShowAlert ? VISIBLE : GONE);

        if (bShowAlert) {
            TimeRange timeRange = new TimeRange(timeAxisView.getCurrTime(), new SimpleTimeZone(0, "GMT"));
            Logger.logInfoWithTag("CameraPlaybackTimeView", "--setAlertVisibility--");
            alertView.selectDay(timeRange.getBeginMillis());
        }
    }

    /**
     * Only VISIBLE counts as shown, so an INVISIBLE strip becomes VISIBLE.
     */
    public void toggleVisibility() {
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
    }

    /**
     * Sets mode 1 and wires the axis callbacks to a new TimeAxisListener. The controller is used
     * only for the range and the low-power flag and is not stored.
     */
    public void initPlayback(PlaybackFragment controller, AlertPlayer alertPlayer, ActionListener listener) {
        this.playerMode = 1;
        this.playbackListener = listener;
        this.alertPlayer = alertPlayer;
        setRange(controller);
        lowPowerDevice = controller.getCurrentDevice().isLowpowerDevice();
        timeListener = new TimeAxisListener();
        timeAxisView.setOnTimeDragListener(timeListener);
        timeAxisView.setOnTimeChangeListener(timeListener);
        timeAxisView.setOnTouchZoomListener(timeListener);
    }

    @Override
    public void bindPlayer(PlaybackFragment controller, DevicePlayer snapshotPlayer, ActionListener listener) {
        this.playbackController = controller;
        this.player = snapshotPlayer;
        this.playbackListener = listener;
        setRange(controller);
        timeListener = new TimeAxisListener();
        timeAxisView.setOnTimeDragListener(timeListener);
        timeAxisView.setOnTimeChangeListener(timeListener);
        timeAxisView.setOnTouchZoomListener(timeListener);
        alertContainer.setVisibility(GONE);
        timeAxisView.removeClipTimeRegion();
        // init alert view
        alertView.init(this.playbackController.getCurrentDevice(), alertEnabled, 0, null);
        alertView.setOnItemClickListener(new AlertItemClickListener());
        // Without alerts, only the play button remains visible.
        if (!alertEnabled) {
            setVisibleItems(128);
        }
        // In app-cloud, cloud and playback modes the audio and fullscreen buttons are removed.
        if (player.isAppCloudMode() || player.isCloudMode() || player.isPlaybackMode()) {
            audioButton.setVisibility(GONE);
            fullscreenButton.setVisibility(GONE);
        }
    }

    public void setOffSetTime(long time) {
        offSetTime = time;
    }

    public void setRange(PlaybackFragment controller) {
        // Shifts the current time by the device offset; for example, offset_seconds 3600 adds
        // 3600000 ms. The 1000L factor keeps the product in long arithmetic.
        long currentTime = System.currentTimeMillis() + controller.getCurrentDevice().offset_seconds * 1000L;
        TimeRange timeRange = new TimeRange(currentTime, new SimpleTimeZone(0, "GMT"));
        timeAxisView.setTimeRange(timeRange, timeRange.getEndMillis());
        // The axis starts at the beginning of the range, not at the current time.
        timeAxisView.scrollToTime(timeRange.getBeginMillis());
    }

    public void setTimeIndicatorVisible(boolean visible) {
        timeAxisView.showTimeIndicator(visible);
    }

    public void setTimeRange(TimeRange timeRange, long beginTime, long startTime) {
        timeAxisView.setTimeRange(timeRange, beginTime);
        // A startTime of 0 keeps the current scroll position.
        if (startTime != 0) {
            timeAxisView.scrollToTime(startTime);
        }
    }

    public void setSectionByOfftime(List<List<TimeSliceItem>> sections) {
        timeAxisView.setSectionByOfftime(sections);
    }

    public void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);
    }

    public void scrollToTime(long time) {
        timeAxisView.scrollToTime(time);
    }

    @Override
    public void setActionListener(CameraActionView.PlayStatus playStatus) {
        // Mask 130 is play plus audio. Mask 1666 (0x682) also sets only the play and audio bits
        // that setItemsEnable reads, so the fullscreen button is never changed here.
        switch (playStatus) {
            case STATUS_OFFLINE: //设备不在线时
            case STATUS_PERMISSION_LIMITED: // 受限用户
                setItemsEnable(130, false);
                setItemsImageRes(128, R.drawable.icon_play_play);
                timeAxisView.setDragEnabled(false);
                break;
            case STATUS_CAMERA_OFF: //关机状态
            case STATUS_CAMERA_OPEN_FAILED: //打开摄像机失败
            case STATUS_CONNECTION_BROKEN: // 链接中断
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_PLAY_FAILED://播放失败
            case STATUS_WAKE_UP_FAILED://唤醒失败
            case STATUS_SLEEP: //开启休眠
            case STATUS_NO_RECORD: //没有录像
                setItemsEnable(1666, false);
                setItemsImageRes(128, R.drawable.icon_play_play);
                timeAxisView.setDragEnabled(true);
                break;
            case STATUS_DO_PLAYING: // 手动点击正在播放
                setItemsEnable(130, true);
                // Dragging the axis during playback is allowed only in mode 0.
                timeAxisView.setDragEnabled(playerMode == 0);
                setItemsImageRes(128, R.drawable.icon_play_pause);
                break;
            case STATUS_PAUSE_PLAYING: //手动暂停这种情况
            case STATUS_DRAG_TIME: // 拖动时间轴
                // Audio is disabled while playing is stopped, but play stays enabled so the user
                // can resume.
                setItemsEnable(2, false);
                setItemsEnable(128, true);
                setItemsImageRes(128, R.drawable.icon_play_play);
                timeAxisView.setDragEnabled(playerMode == 0);
                break;
            case STATUS_RESUME_PLAYING:
                setItemsEnable(2, true);
                setItemsImageRes(128, R.drawable.icon_play_pause);
                if (playerMode == 0) {
                    timeAxisView.setDragEnabled(true);
                }
                break;
            case STATUS_INITIAL: // 初始化状态
            case STATUS_INIT_DATE: // 初始化时间轴数据
                setItemsEnable(130, false);
                timeAxisView.setDragEnabled(false);
                break;
            case STATUS_CHANGE_DATE:
                setItemsEnable(130, false);
                timeAxisView.setDragEnabled(false);
                break;
            case STATUS_START_PLAY:
                setItemsEnable(130, false);
                timeAxisView.setDragEnabled(true);
                break;
            case STATUS_STOP_PLAYING:
                break;
            case STATUS_SHOW_ALERT_VIEW: {
                if (alertEnabled) {
                    setAlertVisibility(true);
                }
                break;
            }
            case STATUS_HIDE_ALERT_VIEW:
                if (alertEnabled) {
                    setAlertVisibility(false);
                }
                break;
            case STATUS_NO_RECORD_CLOUD_NOW:
                setItemsEnable(1666, false);
                setItemsImageRes(128, R.drawable.icon_play_play);
                timeAxisView.setDragEnabled(true);
                break;
            // Any status not listed above disables play and audio and locks the axis.
            default: // 其他状态禁用操作
                setItemsEnable(1666, false);
                setItemsImageRes(128, R.drawable.icon_play_play);
                timeAxisView.setDragEnabled(false);
                break;
        }
    }

    /**
     * Shows the lead row. Code 0 gives the trial text, 1 gives the subscribe text, and any other
     * value gives the enable-service text.
     */
    public void showLeadText(int tryCloudSuccessOrNot) {
        leadContainer.setVisibility(VISIBLE);
        TextView leadTV = ((TextView) leadContainer.findViewById(R.id.tv_lead));

        if (tryCloudSuccessOrNot == 0) {
            leadTV.setText("free trial now for more.");
        } else if (tryCloudSuccessOrNot == 1) {
            leadTV.setText("Subscribe now for more.");
        } else {
            leadTV.setText("enable cloud service now.");
        }
    }
}
