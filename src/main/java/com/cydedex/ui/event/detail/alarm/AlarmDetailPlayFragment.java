/*
 * Plays one alarm's recorded video and shows the same device's alarms on a scrollable time axis
 * beside it. onCreate reads the opened alarm and screen type from the arguments, seeds
 * alarmItemList with that alarm and queues the device's other video alarms through loadAlarms.
 * initViews wires the views, builds GMT time ranges and pages through the device's alarms with
 * requestAlarmList and AlarmListCallback, which feed alertView and setupTimeline.
 * onActivityCreated then calls initPlayerView, whose playAlarm either plays a cached file or
 * downloads it first and plays it when the download completes. Player callbacks and background
 * results post messages to uiHandler, which changes the views; playingAlarm, currentIndex and
 * timelineBaseMillis are the state these paths share.
 */
package com.cydedex.ui.event.detail.alarm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.CloudApi;
import com.cydedex.common.TimeRange;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.MediaItem;
import com.cydedex.data.RecordSlice;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.AlertPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.CancellableTask;
import com.cydedex.http.RequestLoader;
import com.cydedex.http.ResponseUtils;
import com.cydedex.upload.UploadController;
import com.cydedex.session.AlarmManager;
import com.cydedex.session.CloudDeviceCache;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AnimationHelper;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.util.VideoFileManager;
import com.cydedex.support.widget.PieChartProgressView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.support.widget.timeview.Convertor;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.event.status.DownloadStatus;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.BrowserLauncher;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.playback.BasePlayFragment;
import com.cydedex.ui.media.playback.PlaybackFragment;
import com.cydedex.ui.media.view.CameraPlaybackAlertView;
import com.cydedex.ui.media.view.CameraPlaybackTimeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;

/**
 * 视频详情界面
 */
public class AlarmDetailPlayFragment extends PlaybackFragment implements View.OnClickListener, ActionListener {


    /**
     * Free-period value for the alarm's device, read from CloudDeviceCache in initViews or
     * fetchCloudDevices and passed on to handleDeviceType.
     */
    private int cloudPlanType;
    private View rootView;
    private LinearLayout bottomButtons;

    /**
     * Tag passed to Logger.logInfoWithTag for this screen's timeline and player logs.
     */
    private static final String LOG_TAG = "NewAlarmDetailPlayFragment";
    /**
     * When uiHandler receives this, it only moves currentIndex to the next entry of alarmItemList
     * and hides the subscribe hint.
     */
    private static final int MSG_PLAY_STATE = 0x02;
    /**
     * Posted by the saveVideo progress callback with a DownloadStatus in obj and a percent in
     * arg1; uiHandler keeps only obj, in alarmState.
     */
    private static final int MSG_SEEK_STATE = 0x03;
    /**
     * 绝对时间回调
     */
    private static final int MSG_ABSOLUTE_TIME = 0x04;
    /**
     * 云录选中
     */
    private static final int MSG_ALARM_SELECTED = 0x13;
    /**
     * 时间更新
     */
    private static final int MSG_TIME_UPDATE = 0x14;
    /**
     * Posted 100 ms after queryAlarmState gets an empty successful result; it makes
     * subscribeHintLayout visible.
     */
    private static final int MSG_SHOW_LOADING = 0x15;
    /**
     * Posted 100 ms after queryAlarmState finds at least one alarm; it hides subscribeHintLayout.
     */
    private static final int MSG_HIDE_LOADING = 0x16;
    /**
     * 视图
     */
    private LinearLayout subscribeLayout;//订阅-提示界面
    private TextView subscribeText;
    private SimpleDraweeView pictureView;
    private View playerContainer;
    private View cloudDescView;
    private CameraPlaybackAlertView alertView;
    private CameraPlaybackTimeView timeAxisView;
    private PieChartProgressView progressView;
    private View videoPlayButton;
    private TextView absoluteTimeView;
    /**
     * Alarm opened through the "extra_alarm_item" argument; its from_id, id, create_time and
     * aes_key drive the alarm queries, the timeline anchor and every player built by createPlayer.
     */
    private AlarmItem alarmItem;
    /**
     * Play queue: index 0 is the opened alarm, added in onCreate, and loadAlarms appends the
     * device's other alarms that have a video, up to maxPageSize entries in total.
     */
    private List<AlarmItemHolder> alarmItemList = null;
    private int maxPageSize = 200;
    /**
     * Position in alarmItemList used by createPlayer when it gets no arguments and by
     * downloadVideo when nothing is playing; MSG_PLAY_STATE advances it and wraps it back to zero.
     */
    private int currentIndex = 0;


    /**
     * Cleared by status flag 7 and set by flag 6; while true, status flag 16 opens the player's
     * sound once the first frame is ready.
     */
    private boolean autoPlay = true;
    /**
     * Last absolute time posted by OnAbsoluteTime, so a repeated value does not post another
     * MSG_ABSOLUTE_TIME.
     */
    private int lastAbsoluteTime = 0;

    private ImageView alertIcon;
    private ImageView clipIcon;
    private ImageView snapshotIcon;
    private ImageView flashBackIcon;
    private ImageView calendarIcon;
    private ImageView playIcon;
    private ImageView fullscreenIcon, audioIcon;
    private TextView timeIndicator;
    // 视图 -提示框
    private TextView subscribeTv;
    private RelativeLayout subscribeHintLayout;

    /**
     * Last download status that the saveVideo progress callback sent through MSG_SEEK_STATE.
     */
    private DownloadStatus alarmState = DownloadStatus.INVALID;

    /**
     * Read from "extra_screen_type" with a default of 1; value 2 turns auto-rotation off and skips
     * the fullscreen switch in onConfigurationChanged, and values 2 and 3 change the player's
     * aspect ratio in adjustPlayerHeight.
     */
    private int screenType;
    private AlarmManager alarmManager;
    /**
     * Slices drawn on the time axis; each setupTimeline call appends the slices for the list it
     * receives.
     */
    private List<RecordSlice> recordSlices = new ArrayList<>();
    /**
     * Every page gathered by AlarmListCallback, after cloud_playback 2 entries are removed;
     * onMessage searches it for the alarm under a chosen time.
     */
    private List<AlarmItem> alarmItems = new ArrayList<>();
    private List<AlarmItem> cloudAlarmItems = new ArrayList<>();
    private boolean alertEnabled = true;
    private DeviceManager deviceManager;
    /**
     * Time ranges built in GMT in initViews around now, around the opened alarm's create_time, and
     * around a point 24 hours before it; setupTimeline uses yesterdayDate and nowDate as the axis
     * bounds.
     */
    private TimeRange nowDate;
    private TimeRange currPlayDate;
    private TimeRange yesterdayDate;
    /**
     * Flipped by the audio icon and mirrored in its selected state.
     */
    private boolean audioOn = true;
    /**
     * Flipped by the play icon, which then shows the play or pause drawable; the flag follows the
     * taps and is not read back from the player.
     */
    private boolean paused = false;

    @Override
    public VideoPlayer createPlayer(Bundle args) {
        Logger.logInfo("------createVideoPlayer------");
        AlertPlayer alertPlayer = null;
        // 单个播放
        if (args != null) {

            AlarmItem alarmItem = (AlarmItem) args.getSerializable("field_alarm");
            // An alarm can carry its video in video_file_url only; copying it into video_url makes
            // the md5 and the later download use the same string.
            if (TextUtils.isEmpty(alarmItem.video_url)) {
                alarmItem.video_url = alarmItem.video_file_url;
            }
            final String md5Name = CryptoUtil.md5(alarmItem.video_url);
            final String directory = CacheFileUtils.getDirPath("/cydedex/video/");
            // The same directory and md5 name that playLocalFile computes, so the player and the
            // download cache agree on one file per URL.
            alarmItem.locale_video_file_path = new File(directory + md5Name).getAbsolutePath();
            alarmItem.aes_key = this.alarmItem.aes_key;
            alertPlayer = new AlertPlayer(alarmItem);
        } else {
            // 列表播放
            if (!SystemUtils.isListEmpty(alarmItemList) && currentIndex < alarmItemList.size()) {
                AlarmItem temp = alarmItemList.get(currentIndex).alarmItem;
                if (TextUtils.isEmpty(temp.video_url)) {
                    temp.video_url = temp.video_file_url;
                }
                final String md5Name = CryptoUtil.md5(temp.video_url);
                final String directory = CacheFileUtils.getDirPath("/cydedex/video/");
                temp.locale_video_file_path = new File(directory + md5Name).getAbsolutePath();
                temp.aes_key = this.alarmItem.aes_key;
                alertPlayer = new AlertPlayer(temp);
            }

        }
        return alertPlayer;
    }

    /**
     * Every view change triggered by a player or network callback is posted here. The no-argument
     * Handler constructor binds to the looper of the thread that creates the fragment.
     */
    protected Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A timeline alarm was clicked: play it, scroll the axis to it and rebase
            // timelineBaseMillis so that later MSG_TIME_UPDATE offsets are added to the TimeRange
            // built in GMT around this alarm.
            if (msg.what == MSG_ALARM_SELECTED) {
                subscribeLayout.setVisibility(View.GONE);
                AlarmItem alarm = (AlarmItem) msg.obj;
                playAlarm(alarm);
                timeAxisView.scrollToTime(alarm.create_time);
                timelineBaseMillis = new TimeRange(alarm.create_time, new SimpleTimeZone(0, "GMT")).getBeginMillis();
                subscribeHintLayout.setVisibility(View.GONE);
            } else if (msg.what == MSG_PLAY_STATE) {
                // Moves the queue forward with wrap-around: with 3 entries and currentIndex 2, the
                // index becomes 3, which is not below the size, so it resets to 0.
                if (!SystemUtils.isListEmpty(alarmItemList)) {  // 播放下一个
                    currentIndex++;
                    if (currentIndex >= alarmItemList.size()) {
                        // 从头循环播放
                        currentIndex = 0;
                    }
                }
                subscribeHintLayout.setVisibility(View.GONE);

            } else if (msg.what == MSG_SEEK_STATE) {
                alarmState = (DownloadStatus) msg.obj;

            } else if (msg.what == MSG_ABSOLUTE_TIME) {
                if (absoluteTimeView.getVisibility() != View.VISIBLE) {
                    absoluteTimeView.setVisibility(View.VISIBLE);
                }
                // arg1 carries seconds; multiplying by 1000L keeps the product in a long, since,
                // for example, 1,700,000,000 × 1000 would overflow an int.
                absoluteTimeView.setText(TimeUtils.formatLocal("yyyy-MM-dd HH:mm:ss", msg.arg1 * 1000L));
            } else if (msg.what == MSG_TIME_UPDATE) {
                // The axis is scrolled 4000 ms further than the indicator text: with base B and
                // arg1 10, the axis goes to B + 14000 ms while the text shows B + 10000 ms.
                long duration = timelineBaseMillis + 4 * 1000;
                timeAxisView.scrollToTime(duration + msg.arg1 * 1000L);
                String dateString = TimeUtils.formatLocal("M/d hh:mm:ss a", timelineBaseMillis + msg.arg1 * 1000L);
                timeIndicator.setText(dateString);
            } else if (msg.what == MSG_SHOW_LOADING) {
                subscribeHintLayout.setVisibility(View.VISIBLE);
            } else if (msg.what == MSG_HIDE_LOADING) {
                subscribeHintLayout.setVisibility(View.GONE);
            }
        }
    };

    private boolean alertSelected = false;
    private long timelineBaseMillis = 0;


    /**
     * Asks AlarmManager for alarms tied to this alarm and device, then shows or hides the
     * subscribe hint through uiHandler. A failed query posts nothing, so the hint keeps its
     * current visibility.
     */
    public void queryAlarmState(AlarmItem alarmItem, DeviceItem deviceItem) {
        AlarmManager.getInstance().queryAllAlarms(deviceItem.physical_id, alarmItem.id, new AlarmManager.OnAlarmListResultListener() {
            @Override
            public void onAlarmListResult(int code, final List<AlarmItem> _alarmItems, int total) {
                if (ResponseUtils.isSuccess(code)) {
                    if (_alarmItems.size() > 0) {
                        uiHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, 100);   //有云录，隐藏
                    } else {
                        uiHandler.sendEmptyMessageDelayed(MSG_SHOW_LOADING, 100);   //无云录，显示订阅提示
                    }
                }
            }
        });
    }

    /**
     * Handles taps on alarms in alertView; a tap is ignored unless the player's state is 0, 1, 3,
     * 4 or 6.
     */
    private class AlarmItemClickListener implements CameraPlaybackAlertView.OnAlarmItemClickListener {
        @Override
        public void onAlarmClick(AlarmItem item) {
            int state = getPlayer().getPlayState();
            if (state != 0
                    && state != 1
                    && state != 3
                    && state != 4
                    && state != 6) {
                return;
            }
            // Stops the current playback and recording before the new alarm is queued; removing
            // pending MSG_ALARM_SELECTED messages means only the latest of several quick taps is
            // played.
            getPlayer().stop();
            stopRecord();
            uiHandler.removeMessages(MSG_ALARM_SELECTED);

            Message msg = uiHandler.obtainMessage(MSG_ALARM_SELECTED, item);
            uiHandler.sendMessage(msg);
        }
    }

    @Override
    public YuvPlayView createRenderView(View contentView) {
        return (YuvPlayView) contentView.findViewById(R.id.yuvplayer_view);
    }

    @Override
    public void initPlayerView() {
        // Starts the opened alarm, then hands the player to the time axis; both steps use views
        // and the player that initViews and the base class must already have created.
        playAlarm(alarmItem);
        timeAxisView.initPlayback(this, (AlertPlayer) getPlayer(), this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The player exists once super has run; the opened alarm plays then.
        super.onActivityCreated(savedInstanceState);
        initPlayerView();
    }

    @Override
    public void pausePlayer() {
        // Forwards the pause only while the player reports state 1, 3 or 6; in any other state the
        // call does nothing.
        int state = player.getPlayState();
        if ((state == 1) || (state == 3) || (state == 6)) {
            super.pausePlayer();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        // Each tool icon other than the alert icon clears alertSelected and restores the plain
        // alert drawable; the alert icon toggles that flag and its selected drawable.
        switch (v.getId()) {
            case R.id.item_snapshot:
                alertSelected = false;
                alertIcon.setImageResource(R.drawable.play_alert);
                takeSnapshot();
                Logger.logInfoWithCaller();
                break;
            case R.id.item_clip:
                alertSelected = false;
                alertIcon.setImageResource(R.drawable.play_alert);
                // Clip and flash-back open a help page only in the primary flavor; in other
                // flavors these taps only reset the alert icon.
                if (AppConfig.isPrimaryFlavor()) {
                    openHelpPage(0);
                }
                break;
            case R.id.item_flash_back:
                alertSelected = false;
                alertIcon.setImageResource(R.drawable.play_alert);
                Logger.logInfoWithCaller();
                if (AppConfig.isPrimaryFlavor()) {
                    openHelpPage(1);
                }
                break;
            case R.id.item_calendar:
                alertSelected = false;
                alertIcon.setImageResource(R.drawable.play_alert);
                Logger.logInfoWithCaller();
                break;
            case R.id.yuvplayer_view:
            case R.id.imageview_picture:
                checkOrientation();
                break;
            case R.id.item_alert:
                alertSelected = !alertSelected;
                if (alertSelected) {
                    alertIcon.setSelected(true);
                    alertIcon.setImageResource(R.drawable.play_alert_selected);
                } else {
                    alertIcon.setSelected(false);
                    alertIcon.setImageResource(R.drawable.play_alert);
                }
                Logger.logInfoWithCaller();
                break;
            case R.id.video_btn_play:
            case R.id.iv_video_play:
                switchPlayState();
                break;
            case R.id.video_btn_save:
                downloadVideo(false);
                break;
            case R.id.video_btn_audio:
                togglePlay();
                break;
            case R.id.iv_audio:
                // Flips the audio flag and icon before calling togglePlay from the base class.
                audioOn = !audioOn;
                audioIcon.setSelected(audioOn);
                togglePlay();
                break;
            case R.id.iv_play:
                paused = !paused;
                if (paused) {
                    playIcon.setImageResource(R.drawable.icon_play_play);
                } else {
                    playIcon.setImageResource(R.drawable.icon_play_pause);
                }
                switchPlayState();
                break;
            case R.id.video_btn_full_screen:
            case R.id.video_btn_normal_screen:
                // orientationLock belongs to the base class and may be null, in which case the tap
                // does nothing.
                if (orientationLock != null) {
                    orientationLock.toggleOrientationLock();
                }
                break;
            case R.id.iv_enter_fullscreen:  //进入全屏
                Logger.logInfo("--iv_enter_fullscreen--");
                if (orientationLock != null) {
                    orientationLock.toggleOrientationLock();
                }
                break;
            case R.id.mTvSubcribe:
                // Low-power devices open the subscribe-token URL; all other devices open the
                // general cloud URL.
                if (device.isLowpowerDevice()) {
                    BrowserLauncher.openUrl(activityContext, ApiUrls.getSubscribeTokenUrl());
                } else {
                    BrowserLauncher.openUrl(activityContext, ApiUrls.getCloudUrl());
                }
                break;
            case R.id.txt_subscribe: {
                // Low-power devices in the primary or secondary flavor open the cloud page for
                // this device; every other case opens the formatted URL with the current device's
                // physical_id.
                if (device.isLowpowerDevice()) {
                    if (AppConfig.isPrimaryFlavor() || AppConfig.isSecondaryFlavor()) {
                        BrowserLauncher.openCloudPage(activityContext, device.physical_id);
                    } else {
                        BrowserLauncher.openFormattedUrl(activityContext, getCurrentDevice().physical_id);
                    }
                } else {
                    BrowserLauncher.openFormattedUrl(activityContext, getCurrentDevice().physical_id);
                }


                break;
            }
        }
    }

    /**
     * 打开介绍页面  0 剪辑   1 回溯
     */
    private void openHelpPage(final int mode) {
        LoginManager.fetchCloudStatus(new LoginManager.CloudStatusListener() {
            @Override
            public void onRecv(int status) {
                if (status == 0) {
                    if (mode == 0) {
                        Intent intent = new Intent(getContext(), WebActivity.class);
                        intent.putExtra("extra_fragment", BrowserFragment.class);
                        intent.putExtra("load_url", ApiUrls.getIntroduceUrl(0, 1));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getContext(), WebActivity.class);
                        intent.putExtra("extra_fragment", BrowserFragment.class);
                        intent.putExtra("load_url", ApiUrls.getIntroduceUrl(0, 2));
                        startActivity(intent);
                    }
                } else if (status == -1 || status == -2 || status == -3) {
                    if (mode == 0) {
                        Intent intent = new Intent(getContext(), WebActivity.class);
                        intent.putExtra("extra_fragment", BrowserFragment.class);
                        intent.putExtra("load_url", ApiUrls.getIntroduceUrl(-1, 1));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getContext(), WebActivity.class);
                        intent.putExtra("extra_fragment", BrowserFragment.class);
                        intent.putExtra("load_url", ApiUrls.getIntroduceUrl(-1, 2));
                        startActivity(intent);
                    }
                } else {
                    if (mode == 0) {
                        Intent intent = new Intent(getContext(), WebActivity.class);
                        intent.putExtra("extra_fragment", BrowserFragment.class);
                        intent.putExtra("load_url", ApiUrls.getIntroduceUrl(1, 1));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getContext(), WebActivity.class);
                        intent.putExtra("extra_fragment", BrowserFragment.class);
                        intent.putExtra("load_url", ApiUrls.getIntroduceUrl(1, 2));
                        startActivity(intent);
                    }
                }
            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (screenType != 2) {
            setFullscreenMode(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                bottomButtons.setVisibility(View.VISIBLE);

            } else {
                bottomButtons.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        alarmManager = AlarmManager.getInstance();
        alarmItem = (AlarmItem) serializeFromArguments("extra_alarm_item");
        screenType = intFromArguments("extra_screen_type", 1);
        if (screenType == 2) {
            setAutoRotate(false);
        }

        // alarmItemList
        if (alarmItemList == null) {
            alarmItemList = new ArrayList<>();
        }
        // Index 0 of the queue is the opened alarm, which loadAlarms keeps when it refills the
        // list.
        alarmItemList.add(new AlarmItemHolder(alarmItem));
        loadAlarms(false);

        DeviceItem deviceItem = (DeviceItem) serializeFromArguments("device_item");
        // The local re-reads the same argument and shadows the field; the cloud-recording query
        // runs only when both the device and the alarm arguments are present.
        AlarmItem alarmItem = (AlarmItem) serializeFromArguments("extra_alarm_item");

        if (deviceItem != null && alarmItem != null) {   //云录相关
            queryAlarmState(alarmItem, deviceItem);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (saveVideoTask != null) {
            saveVideoTask.cancel();
            saveVideoTask = null;
        }
        if (videoDownloadTask != null) {
            videoDownloadTask.cancel();
            videoDownloadTask = null;
        }
    }

    @Override
    public void onDetach() {
        if (isPlaying()) {
            player.stop();
        }
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu item 3 asks for confirmation, and only the positive button deletes the opened
        // alarm.
        if (item.getItemId() == 3) {
            DialogHelper.createResourceDialogWithButtons(getContext(), R.string.dlg_delete_alert, R.string.cancel, R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deleteAlarm(alarmItem);
                    }
                }
            });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isPlaying()) {
            player.stop();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppConfig.isPrimaryFlavor()) {
            UploadController.getInstance().refreshStatus();
        }
    }

    private CancellableTask saveVideoTask;
    private CancellableTask videoDownloadTask;

    /**
     * For a device that sits under a hub, the download right is checked on the hub: the user must
     * own it or hold the "vdownload" permission, otherwise a toast is shown and nothing is saved.
     */
    private void downloadWithHub(final boolean download, final AlarmItem alertItem, String hub_id) {
        if (deviceManager == null) {
            return;
        }
        deviceManager.getDeviceAsync(hub_id, new DeviceManager.DeviceItemCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem info) {
                if (info == null) {
                    return;
                }
                if (!info.isOwned() && !info.hasPermission("vdownload")) {
                    AppUtils.showLongToastRes(R.string.tip_status_video_download_limited);
                    return;
                }
                saveVideo(download, alertItem);
            }
        });
    }

    private void downloadVideo(final boolean download) {

        // Saves the alarm that is playing, or the queue entry at currentIndex when playback has
        // not started.
        final AlarmItem alertItem = playingAlarm != null ? playingAlarm : alarmItemList.get(currentIndex).alarmItem;

        if (deviceManager == null) {
            deviceManager = DeviceManager.getInstance();
        }
        if (deviceManager == null) {
            return;
        }
        deviceManager.getDeviceAsync(alertItem.from_id, new DeviceManager.DeviceItemCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem info) {
                if (info == null) {
                    return;
                }
                //hub子设备
                if (!TextUtils.isEmpty(info.hub_id)) {
                    downloadWithHub(download, alertItem, info.hub_id);
                } else {
                    if (!info.isOwned() && !info.hasPermission("vdownload")) {
                        AppUtils.showLongToastRes(R.string.tip_status_video_download_limited);
                        return;
                    }
                    saveVideo(download, alertItem);
                }
            }
        });


    }

    /**
     * With isToVideo false, an alarm whose file already exists in the gallery only shows a toast.
     * Otherwise the download reports progress through MSG_SEEK_STATE with arg1 = now × 100 /
     * total; for example, 500 of 2000 bytes gives 25, and an unknown total of 0 sends 0.
     */
    private void saveVideo(final boolean isToVideo, final AlarmItem alertItem) {


        if (!isToVideo && VideoFileManager.isPhotoExists(activityContext, alertItem.video_url)) {
            AppUtils.showShortToastRes(R.string.tip_save_image_already);
            return;
        }

        videoDownloadTask = VideoFileManager.downloadPhotoFile(activityContext, alertItem.video_url, alertItem.from_id, 1, new RequestLoader.ProgressCallback() {
            @Override
            public void onProgress(long total, long now) {
                Message message = Message.obtain();
                message.what = MSG_SEEK_STATE;
                message.obj = DownloadStatus.DOWNLOADING;
                if (0 < total) {
                    message.arg1 = (int) ((now * 100) / total);
                    uiHandler.sendMessage(message);
                } else {
                    message.arg1 = 0;
                    uiHandler.sendMessage(message);
                }
            }

            @Override
            public void onFileResult(int error, File file) {
                if (ResponseUtils.isSuccess(error)) {
                    // A successful result without a file shows no toast.
                    if (file == null) {
                        return;
                    }
                    AppUtils.showShortToastRes(R.string.tip_save_image_success_new);
                }
            }
        });

    }

    /**
     * Closes the activity only when the server reports success and returns at least one deleted
     * id; any other result shows a failure toast.
     */
    private void deleteAlarm(AlarmItem alarm) {
        alarmManager.deleteAlarm(alarm, new AlarmManager.OnAlarmIdsResultListener() {
            @Override
            public void onResult(int error, final List<String> ids) {
                if (ResponseUtils.isSuccess(error) && !SystemUtils.isListEmpty(ids)) {
                    getActivity().finish();

                } else {
                    AppUtils.showShortToastRes(R.string.tip_delete_failed);
                }
            }
        });
    }

    /**
     * With download true, the file is fetched with the pie chart showing progress, and on
     * completion playAlarm is called again, this time finding the cached file. Completions whose
     * identity differs from this alarm's URL leave the progress view as it is. With download
     * false, the cached file is handed to the player and playback is toggled.
     */
    private void loadVideo(final boolean download, final AlarmItem alertItem) {

        Logger.logInfoWithTag(LOG_TAG, "alarmItem.url:" + alertItem.video_url);
        if (download) {
            saveVideoTask = VideoFileManager.downloadVideoById(alertItem.video_url, alertItem.from_id, new RequestLoader.DownloadListener() {
                @Override
                public void onProgress(long total, long now) {
                    // Percent of bytes received, for example 750 of 3000 gives 25.
                    progressView.setProgress((int) ((now * 100) / total));
                }

                @Override
                public void onComplete(final int error, File file, final String identity) {
                    if (!ResponseUtils.isSuccess(error) || null == file) {
                        saveVideoTask = null;
                        return;
                    }
                    if (identity.equals(alertItem.video_url)) {
                        saveVideoTask = null;
                        progressView.setVisibility(View.GONE);
                        playAlarm(alertItem);
                    }
                }

                @Override
                public void onFileResult(int error, File file) {
                    Log.e("aaa", "是否成功A   " + error);
                }
            });
        } else {
            // Refreshes the play button, points the player at the cached file, then
            // switchPlayState starts it from state 0 or 2.
            updatePlayerState(1);
            playLocalFile(alertItem);
            switchPlayState();

        }
    }


    /**
     * 申请获取视频的权限
     */
    public void requestVideoPermission() {
        if (ContextCompat.checkSelfPermission(activityContext,
                "android.permission.READ_MEDIA_VIDEO") != PackageManager.PERMISSION_GRANTED) {
            Log.e("aaa", "------------------- 无权限  申请权限");
            ActivityCompat.requestPermissions(activityContext,
                    new String[]{"android.permission.READ_MEDIA_VIDEO"},
                    246);
        } else {
            Log.e("aaa", "------------------- 有权限");
        }
    }

    final int permissionRequestCode = 246;

    /**
     * 截图并保存图片
     */
    private void takeSnapshot() {
        // On API 33 and higher, READ_MEDIA_VIDEO is checked; on older versions, PermissionUtils
        // checks mask 2. If the permission is missing, it is requested and the method returns, so
        // the user has to tap snapshot again once it is granted.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(activityContext,
                    "android.permission.READ_MEDIA_VIDEO") != PackageManager.PERMISSION_GRANTED) {
                requestVideoPermission();
                return;
            }
        } else {
            if (!PermissionUtils.hasPermissions(activityContext, 2)) {
                PermissionUtils.requestActivityPermissionsByMask(activityContext, 2, 1);
                return;
            }
        }

        DeviceItem deviceItem = getCurrentDevice();
        String path = CacheFileUtils.buildSnapshotPath(deviceItem.physical_id, getPlayerChannel());
        final MediaItem mediaItem = new MediaItem(path, 0, deviceItem.device_name, deviceItem.physical_id, getPlayerChannel(), deviceItem.channelCount(), deviceItem.version());
        // Once snapshotToNetdisk reports back, the picture is copied to the photo directory
        // whatever success value it returns.
        snapshotToNetdisk(mediaItem, path, new BasePlayFragment.SaveResultCallback() {
            @Override
            public void onResult(boolean success) {
                Message msg = new Message();
                msg.obj = mediaItem;
                savePicture(mediaItem.mPicture);
            }
        });
    }


    /**
     * Loads the account's cloud devices; only when the list is not empty and the alarm's device
     * loads are the devices cached, cloudPlanType set and handleDeviceType called.
     */
    private void fetchCloudDevices() {
        CloudApi.queryCloudDeviceList(null, new CloudApi.CloudDeviceListCallback() {
            @Override
            public void onCloudDevices(int error, final List<CloudDeviceItem> devices, String nextToken) {
                if (devices != null && devices.size() > 0) {
                    deviceManager.getDeviceAsync(alarmItem.from_id, new DeviceManager.DeviceItemCallback() {
                        @Override
                        public void onDeviceLoaded(final DeviceItem info) {
                            if (info != null) {
                                CloudDeviceCache.getInstance().setDevices(devices);
                                cloudPlanType = CloudDeviceCache.getInstance().getFreePeriod(info);

                                handleDeviceType(cloudPlanType, info);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Stores the alarm, device and screen type under the keys that onCreate reads back.
     */
    public static AlarmDetailPlayFragment newInstance(AlarmItem alert, int screenType, DeviceItem cameraItem) {
        AlarmDetailPlayFragment fragment = new AlarmDetailPlayFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_alarm_item", alert);
        bundle.putSerializable("device_item", cameraItem);

        bundle.putInt("extra_screen_type", screenType);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Called on the first-frame status: makes the video surface visible and fades out the still
     * picture in front of it.
     */
    private void showPlayerAndLoad() {
        renderView.setVisibility(View.VISIBLE);
        AnimationHelper.fadeOut(pictureView, 200);
    }

    /**
     * Alarm most recently passed to playAlarm; downloadVideo saves this alarm first.
     */
    private AlarmItem playingAlarm;

    /**
     * Alarms whose URL is empty or exactly "http" are not loaded and only hide the play button. A
     * cached file plays at once; otherwise the progress view starts at 0 and loadVideo downloads
     * the file. In every case the alarm is marked read.
     */
    private void playAlarm(AlarmItem alarmItem) {
        playingAlarm = alarmItem;
        if (TextUtils.isEmpty(alarmItem.video_url)) {
            alarmItem.video_url = alarmItem.video_file_url;
        }
        if (!SystemUtils.isNullOrEmpty(alarmItem.video_url) && !"http".equals(alarmItem.video_url)) {
            if (VideoFileManager.isVideoFileExists(alarmItem.video_url)) {
                progressView.setVisibility(View.GONE);
                loadVideo(false, alarmItem);
            } else {
                videoPlayButton.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.VISIBLE);
                progressView.setProgress(0);
                loadVideo(true, alarmItem);
            }
        } else {
            videoPlayButton.setVisibility(View.INVISIBLE);
        }
        markAlarmRead(alarmItem);
    }

    /**
     * Start time, in seconds, for the next page: the create_time of the last alarm in a full page
     * divided by 1000.
     */
    private long nextStartTime = 0;

    /**
     * A first request (sync false) starts from 0; a follow-up (sync true) continues from
     * nextStartTime.
     */
    private void requestAlarmList(boolean sync) {
        long start_time = 0;
        if (sync) {
            start_time = nextStartTime;
        }
        alarmManager.queryLatestAlarmsByDevice(alarmItem.from_id, null, null, pageToken, start_time, new AlarmListCallback(sync == false));
    }

    /**
     * Queues the device's other alarms that have a video after the opened one, so they can play
     * in turn; the list holds at most maxPageSize entries.
     */
    private void loadAlarms(final boolean loadMore) {
        alarmManager.queryLatestAlarmsByDevice(alarmItem.from_id, null, null, pageToken, 0, new AlarmManager.OnAlarmListResultListener() {
            @Override
            public void onAlarmListResult(int code, List<AlarmItem> items, int total) {
                if (!ResponseUtils.isSuccess(code) || items == null) {
                    return;
                }
                // A fresh load keeps only the opened alarm at index 0 and drops the older queue
                // before appending.
                if (!loadMore) {
                    alarmItemList.subList(1, alarmItemList.size()).clear();
                }
                for (AlarmItem item : items) {
                    // Stops appending once the list holds maxPageSize (200) entries, the opened
                    // alarm included.
                    if (alarmItemList.size() >= maxPageSize) {
                        break;
                    }
                    // Skips the opened alarm itself and any alarm that has neither video_url nor
                    // video_file_url.
                    if (!TextUtils.equals(item.id, alarmItem.id)
                            && !(TextUtils.isEmpty(item.video_url) && TextUtils.isEmpty(item.video_file_url))) {
                        alarmItemList.add(new AlarmItemHolder(item));
                    }
                }
            }
        });
    }

    /**
     * Set after the first full page has been drawn, so later full pages only fetch the next page
     * until the last page redraws everything.
     */
    private boolean timelineInitialized = false;


    private String pageToken = "";

    /**
     * Collects the device's alarm pages: each page is filtered, added to alarmItems and either
     * triggers the next request or, for the last page, fills alertView and the timeline.
     */
    private class AlarmListCallback implements AlarmManager.OnAlarmListResultListener {

        boolean loadMore;

        public AlarmListCallback(boolean more) {
            loadMore = more;
        }

        @Override
        public void onAlarmListResult(int error, final List<AlarmItem> data, int total) {
            // Results that arrive after the fragment is no longer ready are dropped.
            if (!isFragmentReady()) {
                return;
            }
            Logger.logInfo("AlarmItem = " + data.size());
            // 过滤掉cloud_playback=2
            Iterator<AlarmItem> iterator = data.iterator();
            while (iterator.hasNext()) {
                AlarmItem alarm = iterator.next();
                if (alarm.cloud_playback == 2) {
                    iterator.remove();
                }
            }

            alarmItems.addAll(data);
            int PAGE_SIZE = 100;
            // A page counts as full only if 100 entries remain after filtering, so a page that
            // lost any entry to the cloud_playback filter ends the paging.
            if (data.size() == PAGE_SIZE) {
                // Converts milliseconds to seconds, for example 1,700,000,123,456 ms gives
                // 1,700,000,123.
                nextStartTime = data.get(data.size() - 1).create_time / 1000;
                Logger.logInfo("mNextStart_time =  " + nextStartTime);
                // The first full page is drawn at once so the axis is not empty while later pages
                // load.
                if (!timelineInitialized) {
                    alertView.setData(data);
                    Logger.logInfoWithTag(LOG_TAG, "-----creat time:" + alarmItem.create_time);
                    setupTimeline(data, alarmItem.create_time);
                    timelineInitialized = true;
                }
                requestAlarmList(true);
            } else {
                // On the last page the whole accumulated list is drawn and the axis rebuilt,
                // anchored on the opened alarm.
                nextStartTime = 0;
                alertView.setData(alarmItems);
                setupTimeline(alarmItems, alarmItem.create_time);
            }
        }
    }

    private void checkOrientation() {
        int ori = activityContext.getResources().getConfiguration().orientation;
    }

    /**
     * 根据告警列表设置时间轴片段
     *
     * @param alarmTimeline 告警列表
     */
    private void setupTimeline(final List<AlarmItem> alarmTimeline, long startTime) {
        if (!SystemUtils.isListEmpty(alarmTimeline)) {
            Collections.sort(alarmTimeline, new Comparator<Object>() {
                @Override
                public int compare(Object left, Object right) {
                    Long t1 = ((AlarmItem) left).create_time;
                    Long t2 = ((AlarmItem) right).create_time;
                    return t1.compareTo(t2);
                }
            });
            for (AlarmItem alarmItem : alarmTimeline) {
                int type = alarmItem.type;
                if (type != 11 && type != 24
                        && type != 25 && alarmItem.cloud_playback != 2) {
                    recordSlices.add(new RecordSlice(alarmItem.from_id, alarmItem.create_time / 1000 - 5, alarmItem.create_time / 1000 + 5L * 3, 1));
                }
            }
            if (alarmTimeline.get(0).create_time < currPlayDate.getBeginMillis()) {
                Logger.logInfoWithTag(LOG_TAG, "---2 day---");
                timeAxisView.setSectionByOfftime(null);
                timeAxisView.setTimeRange(yesterdayDate, nowDate.getEndMillis(), 0);
            } else {
                Logger.logInfoWithTag(LOG_TAG, "---1 day---");
                timeAxisView.setSectionByOfftime(null);
                timeAxisView.setTimeRange(yesterdayDate, nowDate.getEndMillis(), 0);
            }
            Logger.logInfoWithTag(LOG_TAG, "--begin time:" + timeAxisView.getTimeAxisView().getBeginTime());
            Logger.logInfoWithTag(LOG_TAG, "--end time:" + timeAxisView.getTimeAxisView().getEndTime());
            List itemList = Convertor.cloudToTime(recordSlices, timeAxisView.getTimeAxisView().getBeginTime(), timeAxisView.getTimeAxisView().getEndTime());
            Logger.logInfoWithTag(LOG_TAG, "--TimeSliceItem size:" + itemList.size());
            timeAxisView.setSectionByOfftime(itemList);
            // With no start time, the axis scrolls to the last entry, which after the ascending
            // sort is the newest alarm.
            if (startTime == 0) {
                timeAxisView.scrollToTime(alarmTimeline.get(alarmTimeline.size() - 1).create_time);
            } else {
                timeAxisView.scrollToTime(startTime);
            }
            timeAxisView.setDragEnabled(true);
        }
    }

    @Override
    protected void initViews() {
        videoPlayButton = findView(R.id.iv_video_play);
        playerContainer = findView(R.id.yuvplayer_view);
        cloudDescView = findView(R.id.cloud_desc);
        absoluteTimeView = (TextView) findView(R.id.tv_absolute_time);
        pictureView = (SimpleDraweeView) findView(R.id.sdv_picture);


        subscribeTv = (TextView) findView(R.id.mTvSubcribe);  // 云存储
        subscribeHintLayout = (RelativeLayout) findView(R.id.mRlSubcribe);

        progressView = (PieChartProgressView) findView(R.id.pie_chart_progress);

        // 订阅
        subscribeLayout = (LinearLayout) findView(R.id.ll_subscribe);
        subscribeLayout.setOnClickListener(this);
        subscribeText = (TextView) findView(R.id.txt_subscribe);
        subscribeText.setOnClickListener(this);

        // 云录视图
        alertView = (CameraPlaybackAlertView) findView(R.id.play_alert_view);
        alertView.init(getCurrentDevice(), alertEnabled, 1, alarmItem);
        alertView.setNewOnItemClickListener(new AlarmItemClickListener());

        // ImageView
        alertIcon = (ImageView) findView(R.id.item_alert);
        clipIcon = (ImageView) findView(R.id.item_clip);
        snapshotIcon = (ImageView) findView(R.id.item_snapshot);
        flashBackIcon = (ImageView) findView(R.id.item_flash_back);
        calendarIcon = (ImageView) findView(R.id.item_calendar);
        // ImageView.setAlpha(int) uses a 0 to 255 scale, so 100 dims these icons to about 40
        // percent; the calendar icon stays disabled in every flavor.
        calendarIcon.setEnabled(false);
        calendarIcon.setAlpha(100);
        flashBackIcon.setAlpha(100);
        if (AppConfig.isPrimaryFlavor()) {
            clipIcon.setEnabled(true);
            flashBackIcon.setEnabled(true);
        } else {
            clipIcon.setEnabled(false);
            flashBackIcon.setEnabled(false);
        }
        clipIcon.setAlpha(100);
        playIcon = (ImageView) findView(R.id.iv_play);
        audioIcon = (ImageView) findView(R.id.iv_audio);
        fullscreenIcon = (ImageView) findView(R.id.iv_enter_fullscreen);
        timeIndicator = (TextView) findView(R.id.tv_time_indicator);
        bottomButtons = (LinearLayout) findView(R.id.ll_bottom_button);

        audioIcon.setSelected(audioOn);

        playIcon.setOnClickListener(this);
        audioIcon.setOnClickListener(this);
        fullscreenIcon.setOnClickListener(this);
        alertIcon.setOnClickListener(this);
        clipIcon.setOnClickListener(this);
        snapshotIcon.setOnClickListener(this);
        flashBackIcon.setOnClickListener(this);
        calendarIcon.setOnClickListener(this);
        subscribeTv.setOnClickListener(this);
        findView(R.id.video_btn_save).setOnClickListener(this);

        if (AppConfig.isPrimaryFlavor()) {
            clipIcon.setEnabled(true);
            flashBackIcon.setEnabled(true);
        } else {
            clipIcon.setEnabled(false);
            flashBackIcon.setEnabled(false);
        }

        // 视图-Time
        timeAxisView = (CameraPlaybackTimeView) findView(R.id.camera_playback_time_view_port_alert);
        timeAxisView.setTimeIndicatorVisible(false);
        timeAxisView.showPlayButton();
        timeAxisView.hideAllButtons();
        timeAxisView.setSectionByOfftime(null);
        timeAxisView.setOffSetTime(getCurrentDevice().offset_seconds);
        timeAxisView.getTimeAxisView().setStretchScale(200);
        timeAxisView.setCateryVisble(false);
        Logger.logInfoWithTag(LOG_TAG, "--did:" + alarmItem.from_id + "  time:" + alarmItem.create_time);
        long nowTime = System.currentTimeMillis();
        nowDate = new TimeRange(nowTime, new SimpleTimeZone(0, "GMT"));
        Logger.logInfoWithTag(LOG_TAG, "nowDate:" + nowDate.toString());
        currPlayDate = new TimeRange(alarmItem.create_time, new SimpleTimeZone(0, "GMT"));
        Logger.logInfoWithTag(LOG_TAG, "currPlayDateDev:" + currPlayDate.toString());
        // Moves one day back from the alarm: 24 × 60 × 60 × 1000 = 86,400,000 ms.
        long bytestamp = alarmItem.create_time;
        bytestamp -= 24 * 60 * 60 * 1000;
        yesterdayDate = new TimeRange(bytestamp, new SimpleTimeZone(0, "GMT"));
        Logger.logInfoWithTag(LOG_TAG, "yestoDay:" + yesterdayDate.toString());
        long Today = currPlayDate.getBeginMillis();
        Logger.logInfoWithTag("TimeAxisView", "------TodayBeginTime:" + Today);

        requestAlarmList(false);

        alertView.setInitView();

        // The indicator time and the axis scroll in MSG_TIME_UPDATE are offsets from this value
        // until another alarm is selected.
        timelineBaseMillis = currPlayDate.getBeginMillis();


        adjustPlayerHeight();

        videoPlayButton.setOnClickListener(this);
        playerContainer.setOnClickListener(this);
        pictureView.setOnClickListener(this);

        if (deviceManager == null) {
            deviceManager = DeviceManager.getInstance();
        }
        if (deviceManager != null) {
            deviceManager.getDeviceAsync(alarmItem.from_id, new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDeviceLoaded(final DeviceItem info) {
                    if (info != null && info.isOwned()) {
                        info.type();
                    }
                }
            });
        }

        //查询云服务
        List<CloudDeviceItem> items = CloudDeviceCache.getInstance().getDevices();
        // No cached cloud device list yet triggers a fetch; otherwise cloudPlanType is read from
        // the cache once the device loads.
        if (items == null) {
            fetchCloudDevices();
        } else {
            deviceManager.getDeviceAsync(alarmItem.from_id, new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem info) {
                    if (info == null) {
                        return;
                    }
                    //查询当前设备是否支持云服务
                    cloudPlanType = CloudDeviceCache.getInstance().getFreePeriod(info);
                }
            });
        }

        if (AppConfig.isPrimaryFlavor()) {
            registerNetworkListener();
        }


    }

    /**
     * 查询云存储状态并显示时间轴引导文字
     */
    public void registerNetworkListener() {
        LoginManager.fetchCloudStatus(new LoginManager.CloudStatusListener() {
            @Override
            public void onRecv(int cloud) {
                Log.e("aaa", "-------------  " + cloud);
                if (cloud == 0) {
                    timeAxisView.showLeadText(0);
                } else if (cloud == -1 || cloud == -2 || cloud == -3) {
                    timeAxisView.showLeadText(1);
                } else {
                    timeAxisView.showLeadText(2);
                }
            }
        });
    }

    @Override
    public void onMessage(int what, Message msg) {
        if (what == 256) {
            if (alarmItems == null) {
                return;
            }
            boolean is_found = false;
            long time = (Long) msg.obj;
            timeAxisView.scrollToTime(time);
            for (AlarmItem alarm : alarmItems) {
                long temp = alarm.create_time;
                if (temp + 15000L < time || temp > time + 5000L) {
                    continue;
                }
                is_found = true;
                subscribeLayout.setVisibility(View.GONE);
                timelineBaseMillis = new TimeRange(alarm.create_time, new SimpleTimeZone(0, "GMT")).getBeginMillis();
                playAlarm(alarm);
                break;
            }
            if (!is_found) {
                subscribeLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onItemSelected(int what) {
        onMessage(what, null);
    }

    /**
     * The parameter is inverted: normal true turns the render view's fullscreen mode off.
     */
    public void setFullscreenMode(boolean normal) {
        if (renderView != null) {
            renderView.setFullscreen(!normal);
        }
    }

    @Override
    public void onCodeResult(int type, int value) {
        if (!isFragmentReady()) {
            return;
        }
        updatePlayerState(type);
    }

    @Override
    public void onErrorMessage(int flag, String content) {
        if (!isFragmentReady()) {
            return;
        }
        if (flag == 1) {
            updatePlayerState(1);
        } else if (flag == 2) {
            updatePlayerState(1);
        }
    }

    @Override
    public void onStatusChanged(int flag, boolean ok, String content) {
        if (!isFragmentReady()) {
            return;
        }
        Logger.logInfo("flag = " + flag + " -- ok = " + ok + " -- content = " + content);
        switch (flag) {
            case 1:
                if (!ok) {
                    updatePlayerState(1);
                    AppUtils.showShortToast(content);
                }
                break;
            case 16:
                if (ok) {
                    updatePlayerState(1);
                    showPlayerAndLoad();
                    if (autoPlay) {
                        if (player != null && player.getSoundState() != 3) {
                            player.openSound();
                        }
                    }
                }
                break;
            case 3:
            case 4:
                updatePlayerState(1);
                if (!ok) {
                    AppUtils.showShortToast(content);
                }
                break;
            case 7:
                autoPlay = false;
                // fall through
            case 6:
                if (flag == 6) {
                    autoPlay = true;
                }
                // 7 sets bits 1, 2 and 4, so both the play-button and the sound branches of
                // updatePlayerState run.
                updatePlayerState(7);
                if (!ok) {
                    AppUtils.showShortToast(content);
                }
                super.onStatusChanged(flag, ok, content);
                break;
            default:
                break;
        }
    }

    /**
     * type is a bit mask: bit 1 shows the play button in states 5, 4, 0 and 2 and hides it in
     * states 3, 1 and 6, while bit 2 reads the sound state. For example, type 1 only updates the
     * button.
     */
    private void updatePlayerState(int type) {
        VideoPlayer player = (AlertPlayer) getPlayer();
        if (player != null) {
            if ((type & 1) != 0) {
                int val = player.getPlayState();
                if (val == 3
                        || val == 1
                        || val == 6) {
                    videoPlayButton.setVisibility(View.INVISIBLE);
                } else if (val == 5
                        || val == 4
                        || val == 0
                        || val == 2) {
                    videoPlayButton.setVisibility(View.VISIBLE);
                }
            }
            if ((type & 2) != 0) {
                player.getSoundState();
            }

        }
    }

    /**
     * 切换播放状态
     */
    public void switchPlayState() {
        Logger.logInfo("------switchPlayState------");
        final AlertPlayer alertPlayer = (AlertPlayer) getPlayer();
        int state = alertPlayer.getPlayState();
        switch (state) {
            case 4:
                resumePlayer();
                break;
            case 3:
                pausePlayer();
                break;
            case 0:
            case 2:
                alertPlayer.startPlayback("00:00:00");
                break;
        }
    }

    @Override
    public void OnAbsoluteTime(int absoluteTime) {
        super.OnAbsoluteTime(absoluteTime);
        if (absoluteTime != lastAbsoluteTime) {
            lastAbsoluteTime = absoluteTime;
            Message message = uiHandler.obtainMessage(MSG_ABSOLUTE_TIME);
            message.arg1 = absoluteTime;
            uiHandler.sendMessage(message);
        }
    }

    @Override
    public void onMediaData(byte[] yData, byte[] uData, byte[] vData, int time) {
        super.onMediaData(yData, uData, vData, time);
        uiHandler.removeMessages(MSG_TIME_UPDATE);
        Message message = uiHandler.obtainMessage(MSG_TIME_UPDATE, Integer.valueOf(time));
        message.arg1 = time;
        uiHandler.sendMessage(message);
    }

    /**
     * Sends the read mark only for unread alarms (if_read 0), without a result listener.
     */
    private void markAlarmRead(AlarmItem alarm) {
        if (alarm.if_read == 0) {
            alarmManager.markAlarmRead(alarm, 1, null);
        }
    }

    @Override
    public void onIntArray(int[] arrs, int val) {
        super.onIntArray(arrs, val);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group) {

        View root = inflater.inflate(R.layout.fragment_alarm_detail_play_new, group, false);
        rootView = root;
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    /**
     * Points the player at the cache file named by the md5 of the URL, the same path that
     * createPlayer derives.
     */
    private void playLocalFile(AlarmItem alarmItem) {

        final String md5Name = CryptoUtil.md5(alarmItem.video_url);
        final String directory = CacheFileUtils.getDirPath("/cydedex/video/");
        final String path = new File(directory + md5Name).getAbsolutePath();
        AlertPlayer player = (AlertPlayer) getPlayer();
        if (player != null) {
            player.setPlayPath(path);
        }
    }

    /**
     * Sizes the player and the picture to the screen width divided by the ratio: for a width of
     * 1080, 16:9 gives 607, screen type 3 (4:3) gives 810 and screen type 2 (17:16) gives 1016,
     * each truncated by the int cast.
     */
    private void adjustPlayerHeight() {
        float ratio = 16f / 9f;

        switch (screenType) {
            case 3:
                ratio = 4f / 3f;
                break;
            case 2:
                ratio = 17f / 16f;
                Logger.logInfoWithTag(LOG_TAG, "width:" + DisplayUtils.getScreenWidth(getContext()) + " length:" + DisplayUtils.getScreenHeight(getContext()));
                break;
        }

        int height = (int) (DisplayUtils.getScreenWidth(getContext()) / ratio);
        ViewGroup.LayoutParams layoutParams = playerContainer.getLayoutParams();
        layoutParams.height = height;
        playerContainer.setLayoutParams(layoutParams);

        layoutParams = pictureView.getLayoutParams();
        layoutParams.height = height;
        pictureView.setLayoutParams(layoutParams);
    }

    /**
     * Devices of type 30 are not added to the cloud device cache; every other device is.
     */
    private void handleDeviceType(int type, DeviceItem info) {
        if (info.type() == 30) {
            return;
        }
        CloudDeviceCache.getInstance().addDevice(info);
        CydedexApp.getLanguageCode();

    }

    /**
     * Copies the picture to the photo directory as the md5 of its URL plus ".jpg", and does
     * nothing if that file already exists. After the load, a media-scan broadcast for the file URI
     * runs whatever the result, so the gallery can pick the file up; any exception from the
     * broadcast is caught and ignored.
     */
    private void savePicture(String url) {

        // 图片名称
        String name = CryptoUtil.md5(url);
        String realName = name + ".jpg";

        // 完整路径
        final String path = CacheFileUtils.getDirPath("/cydedex/photo/") + realName;

        // 文件不存在，则执行下载保存
        if (!new File(path).exists()) {
            ImageLoader.loadImage(UrlUtils.toFileUrl(url), path, new OnSaveListener() {
                @Override
                public void onResult(boolean result) {
                    // 最后通知图库更新
                    try {
                        Uri uri = Uri.parse("file://" + path);
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        activityContext.sendBroadcast(scanIntent);
                    } catch (Exception e) {

                    }
                }
            });

        }
    }

    public void updateControls() {
    }

}
