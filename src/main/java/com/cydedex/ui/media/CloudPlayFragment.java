/*
 * Runs cloud playback for one device. It asks the player for the record slices of a day, draws
 * them on both the portrait and landscape time axes, and starts playback at either a requested
 * time or the first playable point of that day. A bottom-sheet calendar dialog marks the days the
 * server reports; picking a day clears the axes, stops the player and reloads the slices for that
 * day. For the current alarm item, the video is played from a local cache file, and it is
 * downloaded first when that file is missing. The fragment keeps some state across callbacks:
 * seekTime is used once and then reset, and noRecordCloud decides whether a slice load draws its
 * results directly or re-queries through the player.
 */
package com.cydedex.ui.media;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.common.TimeRange;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.CloudVaildDay;
import com.cydedex.data.RecordSlice;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.AlertPlayer;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.http.CancellableTask;
import com.cydedex.http.RequestLoader;
import com.cydedex.http.ResponseUtils;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.VideoFileManager;
import com.cydedex.support.widget.Calendar.CustomCalendar;
import com.cydedex.support.widget.Calendar.DayInfo;
import com.cydedex.support.widget.materialshowcaseview.IShowcaseListener;
import com.cydedex.support.widget.materialshowcaseview.MaterialShowcaseView;
import com.cydedex.support.widget.timeview.Convertor;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.ui.fragment.BrowserLauncher;
import com.cydedex.ui.media.callback.CameraActionView;
import com.cydedex.ui.media.playback.CameraPlayLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;

/**
 * Overrides the playback hooks of CameraPlaybackFragment: setupPlaybackViews, bindViews,
 * loadRecordData, interceptStatus, onMessage and createContentView.
 */
public class CloudPlayFragment extends CameraPlaybackFragment {
    /**
     * Created in initView during onCreate; the calendar methods below dereference it without a
     * null check, so they depend on onCreate having run.
     */
    private CustomCalendar calendarView;
    private Dialog calendarDialog;

    private LinearLayout calendarContainer;
    private ProgressBar progressBar;
    /**
     * Handle of the alarm video download in flight; it is set to null when that download fails or
     * finishes for the current url.
     */
    private CancellableTask cloudDownloadTask;
    /**
     * The first loadRecordData call sets the axis range and flips this flag; later calls only
     * scroll the axes.
     */
    protected boolean rangeInitialized = false;

    /**
     * Set by queryRecordSlices when the player returns no slices or an error; while it is true,
     * loadPlayTimeSlices skips drawing and queries through the player again.
     */
    private boolean noRecordCloud = false;
    /**
     * Holds 31 placeholder entries built by initData, and they are applied again after every month
     * change in the calendar.
     */
    private List<DayInfo> dayInfos = new ArrayList<>();

    /**
     * Chains the guide steps by the view index reported on dismissal: 1 leads to 2, or straight to
     * 3 in brand-throw builds; 2 leads to 3, 3 leads to 4, and step 4 ends the chain.
     */
    private IShowcaseListener showcaseListener = new IShowcaseListener() {
        @Override
        public void onShowcaseDisplayed(int ui_index, int view_index, MaterialShowcaseView mQuestionShowPop) {

        }

        @Override
        public void onShowcaseDismissed(int ui_index, int view_index, MaterialShowcaseView mQuestionShowPop) {
            Logger.logInfoWithTag("Showcase", "----viewIndex--" + view_index);
            if (view_index == 1) {
                if (AppConfig.isBrandThrowBuild()) {
                    showGuide(3);
                } else {
                    showGuide(2);
                }
            } else if (view_index == 2) {
                showGuide(3);
            } else if (view_index == 3) {
                showGuide(4);
            } else if (view_index == 4) {
                // onResume reads this same key with a default of true, so writing false stops the
                // guide from starting on later resumes.
                UserPrefs.putBoolean("key_guide_play_cloud_back", false);
            }
        }
    };


    /**
     * With fromRemote set, a download of the alarm video starts and only its completion is
     * handled. Without it, the player is pointed at the cached file and then started, paused or
     * resumed according to its state.
     */
    private void switchVideoSource(boolean fromRemote) {
        if (fromRemote) {
            AlarmItem item = alarmItem;
            cloudDownloadTask = VideoFileManager.downloadVideoById(item.video_url, item.from_id, new RequestLoader.DownloadListener() {

                @Override
                public void onProgress(long currentBytes, long totalBytes) {
                }

                @Override
                public void onFileResult(int finalStatusCode, File remoteFile) {
                }

                @Override
                public void onComplete(int finalStatusCode, File resultFile, String url) {
                    if (ResponseUtils.isSuccess(finalStatusCode) && resultFile != null) {
                        // A download that finishes for a url other than the current alarm item's
                        // is ignored here, so only the current item moves on to playback.
                        if (url.equals(alarmItem.video_url)) {
                            cloudDownloadTask = null;
                            // Re-enters the check; now that the file exists, it takes the local
                            // branch and plays the file.
                            checkAlertVideo();
                        }
                    } else {
                        // A failed download only clears the handle; nothing retries it.
                        cloudDownloadTask = null;
                    }
                }
            });
        } else {
            applyPlayerAction(1);
            playDownloadedVideo();
            handleAlertPlayerStatus();
        }
    }

    /**
     * Only "device_item" is stored here. setupPlaybackViews also reads "start_time" and
     * "extra_jump_from_main" from the same argument bundle when a caller adds them.
     */
    public static CloudPlayFragment newInstance(DeviceItem deviceItem) {
        CloudPlayFragment fragment = new CloudPlayFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only marks the day in the calendar; the slices are not reloaded.
     */
    @Override
    public void onDateSelected(TimeRange range) {
        calendarView.setCircleBg(range);
    }

    /**
     * Uses VideoFileManager to decide whether the alarm url already has a local file, then plays
     * it or starts the download.
     */
    private void checkAlertVideo() {
        if (VideoFileManager.isVideoFileExists(alarmItem.video_url)) {
            switchVideoSource(false);
        } else {
            switchVideoSource(true);
        }
    }

    /**
     * endRange's begin is the reference point: it is the scroll target when there are no slices,
     * and the lower bound when searching for a default start. The callback draws the slices, picks
     * a start time and hands it to seekToTime.
     */
    private void queryRecordSlices(TimeRange beginRange, TimeRange endRange) {
        Logger.logInfoCaller();
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            player.queryLocalRecords(beginRange, endRange, new DevicePlayer.RecordSliceCallback() {
                @Override
                public void onRecordSlices(TimeRange day, List<RecordSlice> realTimeList, long offSetTime, String errMsg) {
                    if (errMsg == null) {
                        if (realTimeList.size() == 0) {
                            noRecordCloud = true;
                        } else {
                            noRecordCloud = false;
                        }
                        // The offset goes to both axes before any scroll, so the scroll targets
                        // below are read with the same offset.
                        portTimeView.setOffSetTime(offSetTime);
                        landTimeView.setOffSetTime(offSetTime);
                        // With an empty list, the axes scroll to endRange's begin and the
                        // no-record status is shown; the method returns before any seek.
                        if (SystemUtils.isListEmpty(realTimeList)) {
                            long newBeginTime = endRange.getBeginMillis();
                            portTimeView.scrollToTime(newBeginTime);
                            landTimeView.scrollToTime(newBeginTime);
                            setStatus(CameraActionView.PlayStatus.STATUS_NO_RECORD_CLOUD);
                            return;
                        }
                        //转换服务器返回片段为时间轴使用的
                        List<List<TimeSliceItem>> timeSliceList = Convertor.cloudToTime(realTimeList, portTimeView.getTimeAxisView().getBeginTime(), portTimeView.getTimeAxisView().getEndTime());
                        //给竖屏时间轴添加片段
                        portTimeView.setSectionByOfftime(timeSliceList);
                        //给横屏时间轴添加片段
                        landTimeView.setSectionByOfftime(timeSliceList);
                        // The search walks the slices in order. It takes the start of the first
                        // slice that begins at or after the reference point, or the reference
                        // point itself if a slice that began earlier still runs past it. Example:
                        // reference 00:00 with slices 23:00–00:30 and 08:00–09:00 gives 00:00;
                        // slices 07:00–07:30 only gives 07:00. If no slice qualifies, the value
                        // stays 0.
                        long definBufferBeginTime = 0; //指定开始播放点
                        if (seekTime == 0) {
                            //使用默认 时间段起点
                            for (int j = 0; j < realTimeList.size(); j++) {
                                if (realTimeList.get(j).getStartTime() >= endRange.getBeginMillis()) {
                                    definBufferBeginTime = realTimeList.get(j).getStartTime();
                                    break;
                                }
                                if (realTimeList.get(j).getEndTime() >= endRange.getBeginMillis()) {
                                    definBufferBeginTime = endRange.getBeginMillis();
                                    break;
                                }
                            }
                        } else {
                            // seekTime was stored with the device offset subtracted in
                            // setupPlaybackViews, and adding it back restores device time.
                            // Example: a start_time of 10:00 with a 3600 s offset is stored as
                            // 09:00 and becomes 10:00 again here.
                            long SeekTime = seekTime + getCurrentDevice().offset_seconds * 1000L;
                            definBufferBeginTime = ((DevicePlayer) getPlayer()).findPlayableRecordTime(SeekTime);
                            // Reset so that only the first load after launch honours the requested
                            // time; later loads use the default search.
                            seekTime = 0;
                        }
                        portTimeView.scrollToTime(definBufferBeginTime);
                        landTimeView.scrollToTime(definBufferBeginTime);
                        seekToTime(definBufferBeginTime);
                    } else {
                        // The error is toasted only while isActive() reports true; noRecordCloud
                        // is left unchanged otherwise.
                        if (isActive()) {
                            noRecordCloud = true;
                            AppUtils.showShortToast(errMsg);
                        }
                    }
                }
            });
        }
    }

    /**
     * Asks for the record list by the device's physical id. loading is true for a calendar pick:
     * the status changes to change-date and the callback always falls through to
     * queryRecordSlices. It is false on other calls, and then the result is drawn directly unless
     * noRecordCloud is set.
     */
    private void loadPlayTimeSlices(TimeRange beginRange, TimeRange endRange, final boolean loading) {
        if (loading) {
            setStatus(CameraActionView.PlayStatus.STATUS_CHANGE_DATE);
        }
        Logger.logInfoCaller();
        ((DevicePlayer) getPlayer()).queryRecordList(getCurrentDevice().physical_id, beginRange, endRange,
                new DevicePlayer.RecordSliceCallback() {
                    @Override
                    public void onRecordSlices(TimeRange day, List<RecordSlice> realTimeList, long offSetTime, String errMsg) {
                        if (!loading && !noRecordCloud) {
                            if (realTimeList != null && realTimeList.size() > 0) {
                                //转换服务器返回片段为时间轴使用的
                                List<List<TimeSliceItem>> timeSliceList = Convertor.cloudToTime(realTimeList,
                                        portTimeView.getTimeAxisView().getBeginTime(), portTimeView.getTimeAxisView().getEndTime());
                                //给竖屏时间轴添加片段
                                portTimeView.setSectionByOfftime(timeSliceList);
                                //给横屏时间轴添加片段
                                landTimeView.setSectionByOfftime(timeSliceList);

                                // When slices arrive while a no-record status is shown, the status
                                // moves to pause.
                                if (playbackController.getStatus() == CameraActionView.PlayStatus.STATUS_NO_RECORD_CLOUD
                                        || playbackController.getStatus() == CameraActionView.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW) {
                                    setStatus(CameraActionView.PlayStatus.STATUS_PAUSE_PLAYING);
                                }
                            }
                        } else {
                            // Reached when loading is true, when noRecordCloud is set, or when
                            // loading is false with a null or empty list; errMsg is not checked in
                            // this callback.
                            queryRecordSlices(beginRange, endRange);
                        }
                    }
                });
    }

    /**
     * Narrow-screen devices never get a guide. Step 1 draws a rectangle around the portrait time
     * axis. Steps 2 to 4 circle a portrait media button found by its flag, and each circle's
     * radius is half the width of that button's drawable.
     */
    private void showGuide(int step) {
        if (device.isNarrowScreenDevice()) return;
        switch (step) {
            // time axis guide
            case 1:
                // Skipped when the fragment has no activity, for example when the listener fires
                // after the fragment has detached.
                if (getActivity() != null) {
                    new MaterialShowcaseView.Builder(getActivity(), 2, 1)
                            .setForceLocation(2)
                            .setTarget(portTimeView.getTimeAxisView())
                            .setListener(showcaseListener)
                            .setDismissOnTouch(true)
                            .withRectangleShape()
                            .setMaskColour(getResources().getColor(R.color.alpha_70_black))
                            .show();
                }
                break;
            // clip button guide
            case 3:
                if (getActivity() != null) {
                    // The bitmap is decoded only to read its width; a drawable 120 px wide gives a
                    // radius of 60.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.play_clip_normal);
                    int width = bitmap.getWidth();
                    int radius = width / 2;
                    Logger.logInfo("ShowcaseView -- " + radius);
                    new MaterialShowcaseView.Builder(getActivity(), 2, 3)
                            .setTarget(portMediaView.getViewByFlag(16384))
                            .setListener(showcaseListener)
                            .setDismissOnTouch(true)
                            .withCircleShape(radius)
                            .setMaskColour(getResources().getColor(R.color.alpha_70_black))
                            .show();
                }
                break;
            // alert button guide
            case 2:
                if (getActivity() != null) {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.play_alert_normal);
                    int width = bitmap.getWidth();
                    int radius = width / 2;
                    new MaterialShowcaseView.Builder(getActivity(), 2, 2)
                            .setTarget(portMediaView.getViewByFlag(65536))
                            .setListener(showcaseListener)
                            .setDismissOnTouch(true)
                            .withCircleShape(radius)
                            .setMaskColour(getResources().getColor(R.color.alpha_70_black))
                            .show();
                }
                break;
            // flash back button guide
            case 4:
                if (getActivity() != null) {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.play_flash_back_normal);
                    int width = bitmap.getWidth();
                    int radius = width / 2;
                    new MaterialShowcaseView.Builder(getActivity(), 2, 4)
                            .setTarget(portMediaView.getViewByFlag(134217728))
                            .setListener(showcaseListener)
                            .setDismissOnTouch(true)
                            .withCircleShape(radius)
                            .setMaskColour(getResources().getColor(R.color.alpha_70_black))
                            .show();
                }
                break;

        }
    }

    /**
     * The path is the cache directory followed by the md5 of the alarm url. No existence check is
     * made here; checkAlertVideo already made one through VideoFileManager.
     */
    private void playDownloadedVideo() {
        String key = CryptoUtil.md5(alarmItem.video_url);
        String dir = CacheFileUtils.getDirPath("/cydedex/video/");
        File file = new File(dir + key);
        AlertPlayer player = (AlertPlayer) getPlayer();
        if (player != null) {
            player.setPlayPath(file.getAbsolutePath());
        }
    }

    /**
     * action is a bit set: bit 1 reads the play state and bit 2 reads the sound state, so a value
     * of 3 reads both.
     */
    private void applyPlayerAction(int action) {
        VideoPlayer player = (AlertPlayer) getPlayer();

        if (player != null) {
            if ((action & 1) != 0) {
                player.getPlayState();
            }
            if ((action & 2) != 0) {
                player.getSoundState();
            }
        }
    }

    /**
     * Each entry in result.data is split on "-" into three integers: year, month and day. An empty
     * entry, or one that doesn't split into exactly three parts, returns from the callback before
     * refrshPoint, so the calendar gets no marks at all. A part that isn't a number throws
     * NumberFormatException.
     */
    public void loadCloudDays() {
        showProgress();
        DeviceApi.getCloudDays(getCurrentDevice(), new HttpCallbacks.ParcelableObjectResultListener<CloudVaildDay>() {
            @Override
            public void onObjectResult(int finalStatusCode, CloudVaildDay result) {
                // Hidden for both success and failure, so the spinner never stays on after a
                // reply.
                hideProgress();
                if (ResponseUtils.isSuccess(finalStatusCode)) {
                    ArrayList<DayInfo> dayInfoList = new ArrayList<>();
                    for (String date : result.data) {
                        if (TextUtils.isEmpty(date)) {
                            return;
                        }
                        String[] split = date.split("-");
                        if (split.length != 3) {
                            return;
                        }
                        int y = Integer.parseInt(split[0]);
                        int m = Integer.parseInt(split[1]);
                        int d = Integer.parseInt(split[2]);
                        dayInfoList.add(new DayInfo(y, m, d));
                    }
                    // Marks are applied only after every entry has parsed.
                    calendarView.refrshPoint(dayInfoList);
                } else {
                    Logger.logError("请求失败  ==  ");
                }
            }
        });
    }

    /**
     * progressBar exists only after initView, hence the null check.
     */
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Both month arrows change the month, then wait 100 ms on a new thread before posting
     * setFirstInfo to the UI thread. If getActivity() returns null by then, the exception is
     * caught and nothing is applied.
     */
    public void initCalendarListener() {
        calendarView.setOnClickListener(new CustomCalendar.onClickListener() {
            @Override
            public void onRightRowClick() {
                calendarView.monthChange(1);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    calendarView.setFirstInfo(dayInfos);
                                }
                            });

                        } catch (Exception ex) {

                        }
                    }
                }.start();
            }

            @Override
            public void onLeftRowClick() {
                calendarView.monthChange(-1);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    calendarView.setFirstInfo(dayInfos);
                                }
                            });
                        } catch (Exception ex) {

                        }
                    }
                }.start();
            }

            // Picking a day marks it, moves the axes to it, clears the old slices, stops the
            // player and reloads slices for that day with loading set to true. Alerts are
            // refreshed if they were visible, and the dialog closes.
            @Override
            public void onChecked(int year, int month, int day) {
                TimeRange selectRange = TimeRange.fromYMD(year, month, day);
                if (selectRange != null) {
                    calendarView.setCircleBg(selectRange);
                }
                // With multi-day scrolling, the axes already span several days and only scroll;
                // otherwise each axis range is replaced by the selected day.
                if (context.getResources().getBoolean(R.bool.cloud_play_time_line_scroll_multi_days)) {
                    portTimeView.scrollToTime(selectRange.getBeginMillis());
                    landTimeView.scrollToTime(selectRange.getBeginMillis());
                } else {
                    portTimeView.setTimeRange(selectRange, selectRange.getEndMillis(), selectRange.getBeginMillis());
                    landTimeView.setTimeRange(selectRange, selectRange.getEndMillis(), selectRange.getBeginMillis());
                }

                // Shifts both the phone time and the device time back by whole days. Example: if
                // the two begin values differ by 3 × 86400000 ms, days is 3, and both moments move
                // back 259200000 ms while keeping the current time of day. The integer division
                // drops any partial day, so a 2.5-day difference moves back 2 days.
                long now = System.currentTimeMillis();
                long offsetTime = getCurrentDevice().offset_seconds * 1000L + now;
                TimeRange nowRange = new TimeRange(offsetTime, new SimpleTimeZone(0, "GMT"));
                long diff = nowRange.getBeginMillis() - selectRange.getBeginMillis();
                long days = diff / (24 * 60 * 60 * 1000);
                long distance = days * (24 * 60 * 60 * 1000);
                long imitateLocalTime = now - distance;
                long imitateServerDeviceTime = offsetTime - distance;
                // The old slices are cleared before the new query, so slices from the previous day
                // never show on the new one.
                portTimeView.setSectionByOfftime(null);
                landTimeView.setSectionByOfftime(null);
                DevicePlayer player = (DevicePlayer) getPlayer();
                if (player != null) {
                    player.stop();
                    player.preferRelayConnect();
                }

                // loading is true, so the callback always goes through queryRecordSlices, which
                // also picks the start point and seeks.
                loadPlayTimeSlices(new TimeRange(imitateLocalTime, new SimpleTimeZone(0, "GMT")),
                        new TimeRange(imitateServerDeviceTime, new SimpleTimeZone(0, "GMT")), true);
                if (portTimeView.getAlertVisibility() || landTimeView.getAlertVisibility()) {
                    portTimeView.refreshAlert();
                    landTimeView.refreshAlert();
                    setStatus(CameraActionView.PlayStatus.STATUS_SHOW_ALERT_VIEW);
                }
                calendarDialog.dismiss();
            }

            @Override
            public void onCloseClick() {
                calendarDialog.dismiss();
            }
        });
    }

    /**
     * Owners and users with the "pb" permission get the dialog; everyone else gets a toast. The
     * range argument is not read.
     */
    protected void showCalendarDialog(TimeRange range) {
        if (device.isOwned() || (!device.isOwned() && device.hasPermission("pb"))) {
            calendarDialog.setContentView(calendarContainer);
            // 设置相关位置属性
            Window dialogWindow = calendarDialog.getWindow();
            dialogWindow.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            lp.x = 0; // 新位置X坐标
            lp.y = 0; // 新位置Y坐标
            lp.width = getResources().getDisplayMetrics().widthPixels; // 宽度

            // 0 is MeasureSpec.UNSPECIFIED for both axes, so the container reports its natural
            // height, which then becomes the window height.
            calendarContainer.measure(0, 0);
            lp.height = calendarContainer.getMeasuredHeight();

            lp.alpha = 9.0f; // 透明度
            dialogWindow.setAttributes(lp);
            calendarDialog.show();
            // Old marks are cleared before loadCloudDays replies asynchronously with the new ones.
            calendarView.clearPoint();
            loadCloudDays();
        } else {
            Toast.makeText(getContext(), com.cydedex.R.string.txt_play_status_limited, Toast.LENGTH_SHORT).show();
        }
    }

    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts playback only when the player has a record at the target time; otherwise it stops the
     * player and shows the no-record-now status.
     */
    protected void seekToTime(long target) {
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            if (player.hasVideoRecordAt(target)) {
                player.startPlaybackAt(target);
            } else {
                player.stop();
                setStatus(CameraActionView.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW);
            }
        }
    }

    /**
     * Always returns false without loading anything.
     */
    @Override
    protected boolean loadDayRecords(boolean isPrevious) {
        return false;
    }

    /**
     * Acts on the alert player's state: 0 starts from "00:00:00", 3 pauses and 4 resumes; any
     * other state does nothing.
     */
    public void handleAlertPlayerStatus() {
        AlertPlayer player = (AlertPlayer) getPlayer();
        switch (player.getPlayState()) {
            // not started yet
            case 0:
                player.startPlayback("00:00:00");
                break;
            case 3:
                pausePlayer();
                break;
            case 4:
                resumePlayer();
                break;
        }
    }

    /**
     * Reads launch arguments into seekTime and playingCount, turns on auto-rotate for device types
     * 3 and 8 based on screen width, and checks the alarm video before the base setup runs.
     */
    @Override
    protected void setupPlaybackViews(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args.containsKey("start_time")) {
            long time = args.getLong("start_time", 0L);
            seekTime = time;
            // Stored without the offset; loadRecordData and queryRecordSlices add it back. For
            // example, a 28800 s offset subtracts 28800000 ms here.
            seekTime -= getCurrentDevice().offset_seconds * 1000L;
        }
        if (args.containsKey("extra_jump_from_main")) {
            playingCount = args.getInt("extra_jump_from_main", 0);
            Logger.logInfoWithTag("op_report", "---iFromMain:" + playingCount);
        }
        if (getCurrentDevice().type() == 3 || getCurrentDevice().type() == 8) {
            setAutoRotate(isWideScreenDevice(getCurrentDevice()));
        }
        checkAlertVideo();
        super.setupPlaybackViews(savedInstanceState);
    }

    @Override
    public void onMessage(int what, Message msg) {
        // The base class handles the message first; the cases below only add this fragment's
        // actions.
        super.onMessage(what, msg);
        switch (what) {
            // calendar
            case 64:
                showCalendarDialog(new TimeRange(portTimeView.getTimeAxisView().getCurrTime(), new SimpleTimeZone(0, "GMT")));
                break;
            case 16384:
                setStatus(CameraActionView.PlayStatus.STATUS_PAUSE_PLAYING);
                break;
            // alert list toggle
            case 65536:
                if (!portTimeView.getAlertVisibility() && !landTimeView.getAlertVisibility()) {
                    setStatus(CameraActionView.PlayStatus.STATUS_SHOW_ALERT_VIEW);
                } else {
                    setStatus(CameraActionView.PlayStatus.STATUS_HIDE_ALERT_VIEW);
                }
                break;
            case 262144:
                // Opens the formatted url with the device's physical id.
                BrowserLauncher.openFormattedUrl(context, getCurrentDevice().physical_id);
                break;
            // flash back
            case 134217728:
                // Flash-back uses the begin of the range built from the axis's current time. The
                // launcher receives the next record start and the record end that the player finds
                // from that point.
                long currTime = portTimeView.getTimeAxisView().getCurrTime();
                TimeRange range = new TimeRange(currTime, new SimpleTimeZone(0, "GMT"));
                long start = range.getBeginMillis();
                CameraPlayLauncher.startCloudFlashPlay(context, device, channelIndex,
                        ((DevicePlayer) getPlayer()).findNextRecordStart(start),
                        ((DevicePlayer) getPlayer()).findRecordEndTime(start));
                break;
        }
    }

    /**
     * Builds entries for days 1 to 31, all false. The current month is set on the calendar before
     * the entries are applied.
     */
    public void initData() {
        dayInfos.clear();
        for (int i = 1; i < 32; i++) {
            dayInfos.add(new DayInfo(i, false));
        }
        calendarView.setCurrentMonth();
        calendarView.setFirstInfo(dayInfos);
    }

    /**
     * The calendar layout is inflated with no parent and later becomes the dialog content in
     * showCalendarDialog; the progress bar and calendar are looked up inside it.
     */
    public void initView() {
        calendarDialog = new Dialog(getActivity(), com.cydedex.R.style.BottomDialog);
        calendarContainer = (LinearLayout) LayoutInflater.from(getActivity()).inflate(com.cydedex.R.layout.bottom_dialog_calendar, null);
        progressBar = (ProgressBar) calendarContainer.findViewById(com.cydedex.R.id.pb);
        calendarView = (CustomCalendar) calendarContainer.findViewById(com.cydedex.R.id.cal);
    }

    /**
     * Hides items by flag mask after the base binding. In portrait, brand-throw builds hide 66048
     * and others hide 512; landscape always hides 66048. Narrow-screen devices also hide 81920 on
     * both views.
     */
    @Override
    protected void bindViews() {
        super.bindViews();

        if (AppConfig.isBrandThrowBuild()) {
            portMediaView.setItemsVisibility(66048, View.GONE);
        } else {
            portMediaView.setItemsVisibility(512, View.GONE);
        }
        landMediaView.setItemsVisibility(66048, View.GONE);
        if (device.isNarrowScreenDevice()) {
            portMediaView.setItemsVisibility(81920, View.GONE);
            landMediaView.setItemsVisibility(81920, View.GONE);
        }
    }

    /**
     * The order matters: initView creates calendarView, which initData and initCalendarListener
     * then use. All three run before super.onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        initView();
        initData();
        initCalendarListener();
        super.onCreate(savedInstanceState);
    }

    /**
     * calendarView can be null if onCreate did not reach initView, hence the check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(calendarView != null){
            calendarView.clearCircleBg();
        }
    }

    /**
     * The guide starts only while the preference is still true and the screen is in portrait; the
     * listener then drives the rest of the chain.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (UserPrefs.getBoolean("key_guide_play_cloud_back", true)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                showGuide(1);
        }
    }

    /**
     * Narrow-screen devices get the doorbell layout; all others get the standard cloud layout.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        if (getCurrentDevice().isNarrowScreenDevice()) {
            return inflater.inflate(com.cydedex.R.layout.media_fragment_play_cloud_doorbell, container, false);
        }
        return inflater.inflate(com.cydedex.R.layout.media_fragment_play_cloud, container, false);
    }

    /**
     * Returns true for pause or resume requests while the current status is not-subscribed,
     * permission-limited or one of the two no-record states; every other case returns false.
     */
    @Override
    protected boolean interceptStatus(CameraActionView.PlayStatus newStatus) {
        if (newStatus == CameraActionView.PlayStatus.STATUS_PAUSE_PLAYING || newStatus == CameraActionView.PlayStatus.STATUS_RESUME_PLAYING) {
            if (status == CameraActionView.PlayStatus.STATUS_NOT_SUB_CLOUD_SERVICE || status == CameraActionView.PlayStatus.STATUS_PERMISSION_LIMITED ||
                    status == CameraActionView.PlayStatus.STATUS_NO_RECORD_CLOUD || status == CameraActionView.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the axis range from a requested seek time or, for devices with support_cvr set to 1,
     * from the current device time. With neither, the method does nothing. duration is the
     * device-time point that the axes start at or scroll to.
     */
    @Override
    protected void loadRecordData() {
        long currentTime = System.currentTimeMillis();
        DeviceItem device = getCurrentDevice();
        long now = currentTime + device.offset_seconds * 1000L;
        boolean init = false;
        TimeRange queryRange = null;
        TimeRange timeRange = null;
        long duration = 0;
        if (seekTime != 0) {
            long advice = seekTime + device.offset_seconds * 1000L;
            timeRange = new TimeRange(seekTime, new SimpleTimeZone(0, "GMT"));
            queryRange = new TimeRange(seekTime + device.offset_seconds * 1000L, new SimpleTimeZone(0, "GMT"));
            duration = advice;
            init = true;
        } else if (device.support_cvr == 1) {
            timeRange = new TimeRange(currentTime, new SimpleTimeZone(0, "GMT"));
            queryRange = new TimeRange(now, new SimpleTimeZone(0, "GMT"));
            duration = queryRange.getBeginMillis();
            init = true;
        }
        if (init) {
            if (context.getResources().getBoolean(R.bool.cloud_play_time_line_scroll_multi_days)) {
                // The axis begin moves back to cover the cloud period. Example: a cloudPeriod of 7
                // moves it back 6 × 86400000 = 518400000 ms.
                now -= (device.cloudPeriod() - 1) * 86400000L;
            } else if (seekTime != 0) {
                // Without multi-day scrolling, a seek begins the axis at the seek point in device
                // time.
                now = duration;
            }
            TimeRange timeNode = new TimeRange(now, new SimpleTimeZone(0, "GMT"));
            // Only the first call sets the range, with queryRange's end as the limit; later calls
            // keep the range and scroll to duration.
            if (!rangeInitialized) {
                rangeInitialized = true;
                portTimeView.setTimeRange(timeNode, queryRange.getEndMillis(), duration);
                landTimeView.setTimeRange(timeNode, queryRange.getEndMillis(), duration);
            } else {
                portTimeView.scrollToTime(duration);
                landTimeView.scrollToTime(duration);
            }
        }
    }
}
