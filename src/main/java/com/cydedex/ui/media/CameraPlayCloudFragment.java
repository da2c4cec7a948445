/*
 * Plays a camera's cloud recordings on a timeline that is shown in both a portrait and a landscape
 * view. initPlayerData checks cloud support, share permission and subscription state through
 * checkPlayPermission and checkCloudSubscription, and these lead into setupPlaybackRange.
 * setupPlaybackRange sets the timeline range in the device's time zone and calls
 * loadRecordsFromNet, whose callback fills recordSlices, draws the sections, computes playEndTime
 * and calls seekToRecord. updateFrameTime watches playback against playEndTime and triggers
 * loadLocalRecords. A bottom calendar dialog, an event-type filter popup, first-run guides and
 * toolbar messages trigger further reloads or seeks. Those messages cover previous or next slice,
 * flashback, clip and alert toggling. The callbacks share startTime, playEndTime, recordSlices and
 * the timeline views, and timeRangeInitialized lets only the first of loadInitData or
 * setupPlaybackRange set the axis range.
 */
package com.cydedex.ui.media;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.CloudApi;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.common.TimeRange;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.CloudVaildDay;
import com.cydedex.data.RecordSlice;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.event.EventMessage;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.Calendar.CustomCalendar;
import com.cydedex.support.widget.Calendar.DayInfo;
import com.cydedex.support.widget.materialshowcaseview.IShowcaseListener;
import com.cydedex.support.widget.materialshowcaseview.MaterialShowcaseView;
import com.cydedex.support.widget.timeview.Convertor;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.ui.adapter.EventFilterAdapter;
import com.cydedex.ui.fragment.BrowserLauncher;
import com.cydedex.ui.media.callback.CameraActionView.PlayStatus;
import com.cydedex.ui.media.playback.CameraPlayLauncher;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraPlayCloudFragment extends CameraPlaybackFragment2 {
    private final String tag = "CameraPlayCloudFragment";
    /** 时间轴是否初始化 */
    protected boolean timeRangeInitialized = false;
    private View filterBackground;
    private ProgressBar progressBar;
    /** 当前没有录像标志  */
    private boolean noRecordFlag = false;
    private CustomCalendar calendar;
    private LinearLayout calendarView;
    private TextView doneButton;
    private TextView cancelButton;
    private TextView alarmFilterTitle;
    private EventFilterAdapter filterAdapter;
    private GridView filterGrid;
    /**底部弹出日历组件*/
    private Dialog calendarDialog;
    /**
     * Lets the first seekToRecord call start playback even when the player reports no record at
     * the target. createView sets it back to true each time the view is rebuilt, and the first
     * miss sets it to false.
     */
    boolean firstSeek = true;
    /**
     * Last frame time handled by updateFrameTime. Starting at -1 means the first reported frame,
     * including 0, is always processed.
     */
    private int lastFrameTime = -1;
    /**
     * Request code sent with the READ_MEDIA_VIDEO request in requestVideoPermission.
     */
    final int permissionRequestCode=246;
    /**
     * Placeholder entries for days 1 to 31, built by initData and applied to the calendar again
     * after each month change.
     */
    private List<DayInfo> dayInfos = new ArrayList<DayInfo>();
    /**
     * Slices that overlap endRange, kept in the order the server returned them. Each non-empty
     * network result replaces the whole list, and previous/next navigation reads it.
     */
    private List<RecordSlice> recordSlices = new ArrayList<>();
    /**
     * Event type picked in the filter popup. It reaches the portrait timeline only when Done is
     * tapped.
     */
    private String alarmType;
    private int clipStatus;
    private String clipId;
    private String clipPhysicalId;
    private String clipPictureUrl;
    private String clipVideoUrl;
    private String clipName;
    /**
     * Query ranges from the last setupPlaybackRange call. Both stay null until that call, which
     * keeps updateFrameTime from reloading.
     */
    private TimeRange startRange;
    private TimeRange endRange;
    /**
     * Counts how many times loadLocalRecords has extended a slice end, and that extension grows by
     * 10 seconds per call.
     */
    private int endTimeCounter = 0;
    /**
     * Highest record end, which loadRecordsFromNet rebases to seconds after the timeline's begin
     * time. updateFrameTime reloads once a frame time passes it.
     */
    private long playEndTime = 0 ;//秒
    /**
     * Chains the first-run guides. Dismissing step 1 or 2 opens step 3, dismissing step 3 opens
     * step 4, and dismissing step 4 clears the preference that onResume checks, so the sequence is
     * not shown again.
     */
    private IShowcaseListener showcaseListener = new IShowcaseListener() {
        @Override
        public void onShowcaseDisplayed(int id, int viewIndex, MaterialShowcaseView showcaseView) {
        }

        @Override
        public void onShowcaseDismissed(int id, int viewIndex, MaterialShowcaseView showcaseView) {
            Logger.logInfoWithTag("Showcase","----viewIndex--" + viewIndex);
            if (viewIndex == 1) {
                if(AppConfig.isBrandBuild()){
                    showGuide( 3);
                }else{
                    showGuide( 3);
                }
            } else if (viewIndex == 2) {
                showGuide( 3);
            }else if (viewIndex == 3) {
                showGuide( 4);
            }else if(viewIndex == 4){
                UserPrefs.putBoolean("key_guide_play_cloud_back",false);
            }
        }
    };

    /**
     * 查询云存储订阅状态并据此设置播放状态
     */
    private boolean checkCloudSubscription(final DeviceItem deviceItem, final boolean validDisplaying) {
        // Returns CloudApi.queryCloudDeviceList's own result. The subscription decision is made in
        // the callback below rather than reflected in this boolean.
        return CloudApi.queryCloudDeviceList(deviceItem.physical_id, new CloudApi.CloudDeviceListCallback(){
            @Override
            public void onCloudDevices(int resultCode, List<CloudDeviceItem> items, String errorMsg) {

                Bundle bundle = new Bundle();
                bundle.putString("user", LoginManager.getLoginName());
                bundle.putLong("time", System.currentTimeMillis());
                if(items != null){
                    bundle.putInt("arrsize", items.size());
                }else {
                    bundle.putString("arrsize", "null");
                }

                //云订阅服务是否过期
                if (items != null && items.size() > 0) {
                    // Only the first cloud device entry is examined. Status 2 or 7 stops the
                    // player and shows the expired state, unless pendingIndex (read from
                    // cloud_play_type in readArguments) is 2. Status 0 shows not-subscribed. Any
                    // other status loads the range only when validDisplaying is true and
                    // hasCvrPermission agrees.
                    int state = items.get(0).status;
                    if((state == 2 || state ==7) && pendingIndex != 2){
                        VideoPlayer player = getPlayer();
                        if (player != null) {
                            player.stop();
                        }
                        setPlaybackStatus(PlayStatus.STATUS_SUB_CLOUD_SERVICE_EXPIRED);
                        return;
                    }

                    if (state == 0) {
                        setPlaybackStatus(PlayStatus.STATUS_NOT_SUB_CLOUD_SERVICE);
                    } else {
                        if (validDisplaying && hasCvrPermission()) {
                            setupPlaybackRange();
                        }
                    }
                } else {
                    //有权限
                    if (validDisplaying && !deviceItem.isOwned() && deviceItem.hasPermission("pb")) {
                        // Reached when the cloud list is null or empty and the device is a shared
                        // one with pb permission and validDisplaying is true. An owned device with
                        // no entries gets no status change here.
                        setupPlaybackRange();
                    }
                }
            }
        });
    }
    /**
     * 检查是否需要设置播放权限
     *
     * @param deviceItem 设备对象
     * @param validDisplaying  为true时直接加载播放范围
     * @return 0 没权限 1 有权限 及无效权限 -1 未检测到此权限
     */
    private int checkPlayPermission(DeviceItem deviceItem, boolean validDisplaying) {
        // Owned devices always fall through to -1, so initPlayerData goes on to the subscription
        // check. A shared device without pb gets the limited status and 0. A shared device with pb
        // loads the range and returns 1 only when validDisplaying is true; otherwise it also
        // returns -1.
        if (!deviceItem.isOwned() && !deviceItem.hasPermission("pb")) {
            setPlaybackStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
            return 0;
        } else if (!deviceItem.isOwned() && validDisplaying) {
            setupPlaybackRange();
            return 1;
        }
        return -1;
    }

    /**
     * Finds the slice in recordSlices that contains the timeline's current position, or -1 when
     * none does. Example: a slice with start_time 1000 and end_time 1600 matches any current
     * second from 995 to 1605.
     */
    private int currentRecordIndex(){
        long currtime =  portTimeView.getTimeAxisView().getCurrTime()/1000;
        for (int i = 0;i<recordSlices.size();i++){
            // Times are compared in seconds with a 5-second margin on each side, and the first
            // matching slice wins. recordSlices stays empty until loadRecordsFromNet gets a
            // non-empty result.
            if(currtime >= recordSlices.get(i).start_time - 5 && currtime <= recordSlices.get(i).end_time + 5){
                return i;
            }
        }
        return -1;
    }

    /**
     * Passes the device through the fragment arguments under device_item. readArguments later
     * reads the optional start_time, extra_jump_from_main and cloud_play_type keys from the same
     * bundle.
     */
    public static CameraPlayCloudFragment newInstance(DeviceItem _deviceItem) {
        CameraPlayCloudFragment fragment = new CameraPlayCloudFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", _deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 设置播放时间轴范围
     */
    private void setupPlaybackRange() {
        Bundle bundle = new Bundle();
        bundle.putLong("click_time", System.currentTimeMillis());  // unix timestamp of button click
        bundle.putString("user", LoginManager.getLoginName());

        // Builds two ranges. todayBeginEnd comes from the raw current time, and
        // deviceTodayBeginEnd from that time shifted by the device's offset_seconds. Both use a
        // zero-offset GMT zone, so the shift alone carries the device's time zone. Example:
        // offset_seconds 28800 moves the instant forward by 28,800,000 ms before the range is
        // built.
        long nowdate = System.currentTimeMillis();   // milliseconds since 1970-01-01 UTC
        DeviceItem deviceItem = getCurrentDevice();
        // adjust to device timezone
        long theMidnightTime = nowdate + 1000L * deviceItem.offset_seconds;
        //today time range
        TimeRange todayBeginEnd = new TimeRange(nowdate, new SimpleTimeZone(0, "GMT"));  // GMT+0, UTC, no DST
        TimeRange deviceTodayBeginEnd = new TimeRange(theMidnightTime, new SimpleTimeZone(0, "GMT"));
        long centerTime = deviceTodayBeginEnd.getBeginMillis();
        // A requested start overrides today. readArguments subtracted offset_seconds from
        // startTime, so adding it back here yields the device-local instant that becomes the
        // timeline center.
        if(startTime != 0){
            Logger.logInfoWithTag(tag,"mStartTime != 0");
            long theMidnightTime2 = startTime + 1000L * deviceItem.offset_seconds;
            centerTime = theMidnightTime2;
            //today time range
            todayBeginEnd = new TimeRange(startTime, new SimpleTimeZone(0, "GMT"));  // GMT+0, UTC, no DST
            deviceTodayBeginEnd = new TimeRange(theMidnightTime2 , new SimpleTimeZone(0, "GMT"));
        }else{
            if(deviceItem.support_cvr == 1){
                Logger.logInfoWithTag(tag,"mStartTime == 0");
                //today time range
                todayBeginEnd = new TimeRange(nowdate, new SimpleTimeZone(0, "GMT"));  // GMT+0, UTC, no DST
                deviceTodayBeginEnd = new TimeRange(theMidnightTime, new SimpleTimeZone(0, "GMT"));
                centerTime = deviceTodayBeginEnd.getBeginMillis();
            }
        }

        //calc start play time
        long playStartTime = theMidnightTime;
        // With multi-day scrolling, the axis starts cloudPeriod()-1 days before today. Example: a
        // cloudPeriod of 7 gives validDays 6 and a start 518,400,000 ms earlier. The product is a
        // long because 86400000L is long.
        if (context.getResources().getBoolean(R.bool.cloud_play_time_line_scroll_multi_days)) {//支持滑动回放多天
            int validDays = deviceItem.cloudPeriod() - 1;
            playStartTime = theMidnightTime - validDays * 86400000L;
        } else if(startTime != 0){//指定了开始时间,从该时间开始
            playStartTime = centerTime;
        }

        //初始化开始,结束时间
        TimeRange playTodayBeginEnd = new TimeRange(playStartTime, new SimpleTimeZone(0, "GMT"));
        // Only the first caller, this method or loadInitData, sets the axis range on both views.
        // Later calls just scroll both views to the center time.
        if (!timeRangeInitialized) {
            timeRangeInitialized = true;
            portTimeView.setTimeRange(playTodayBeginEnd, deviceTodayBeginEnd.getEndMillis(), centerTime);
            landTimeView.setTimeRange(playTodayBeginEnd, deviceTodayBeginEnd.getEndMillis(), centerTime);
        } else {
            portTimeView.scrollToTime(centerTime);
            landTimeView.scrollToTime(centerTime);
        }

        // Saved so that updateFrameTime can repeat a device-side record query over the same
        // ranges.
        startRange = todayBeginEnd;
        endRange = deviceTodayBeginEnd;
        loadRecordsFromNet(todayBeginEnd, deviceTodayBeginEnd, false);
    }

    /**
     * Queries records stored on the device over the given ranges and redraws the timeline from
     * them. A null player makes this a no-op.
     */
    private void loadLocalRecords(TimeRange beginRange, final TimeRange endRange) {
        Logger.logInfoWithCaller();
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            player.queryLocalRecords(beginRange, endRange, new DevicePlayer.RecordSliceCallback() {
                @Override
                public void onRecordSlices(TimeRange begin_end, List<RecordSlice> arr, long offset_time, String errorMsg) {
                    Logger.logInfoWithTag(tag,"----loadRecordListFromLocale = arr size:" + arr.size() + "  offset_time:" + offset_time);
                    //获取最大录像结束时间
                    long maxtime = 0;
                    int index = -1;
                    // Scans only normal-record slices and keeps the one with the largest end_time.
                    // Because the test is >=, the later index wins a tie. index stays -1 when
                    // there is no normal slice, and then nothing is extended.
                    for(int i = 0 ; i< arr.size();i++){
                        if(arr.get(i).isTypeNormalRecord()){
                                Logger.logInfoWithTag(tag,"i=" + i + "   arr.end_time: " + arr.get(i).end_time);
                                if (arr.get(i).end_time >= maxtime){
                                    maxtime = arr.get(i).end_time;
                                    index = i;
                                }
                        }
                    }

                    Logger.logInfoWithTag(tag,"end_time --maxtime:" + maxtime + "  index:" + index);
                    if(index >= 0){
                        //给录像设定播放结束时间
                        endTimeCounter ++;
                        Logger.logInfoWithTag(tag,"end_time :" + arr.get(index).end_time + "  mPlayEndTime:" + playEndTime);
                        // The chosen slice's end is pushed out by 10 seconds times the running
                        // counter, while playEndTime advances by a fixed 10. Example: on the third
                        // call, the slice end grows by 30 and playEndTime by 10.
                        arr.get(index).end_time = arr.get(index).end_time  + endTimeCounter * 10;
                        playEndTime = playEndTime + 10;
                        Logger.logInfoWithTag(tag,"end_time :" + arr.get(index).end_time + "  mPlayEndTime:" + playEndTime);
                    }

                    // On success, an empty list sets noRecordFlag, scrolls both timelines to the
                    // start of endRange and shows the no-cloud-record status. A non-empty list
                    // redraws the sections.
                    if (errorMsg == null){
                        if(arr.size() == 0){
                            noRecordFlag = true;
                        }else{
                            noRecordFlag = false;
                        }
                        //返回录像为空,回到当天开始并提示无录像
                        if (SystemUtils.isListEmpty(arr)) {
                            long beginMillis = endRange.getBeginMillis();
                            portTimeView.scrollToTime(beginMillis);
                            landTimeView.scrollToTime(beginMillis);
                            setPlaybackStatus(PlayStatus.STATUS_NO_RECORD_CLOUD);
                            return;
                        }
                        // Converts the slices into timeline sections bounded by the portrait axis
                        // begin and end, and gives the same list to both views.
                        List<List<TimeSliceItem>> timelist = Convertor.cloudToTime(arr, portTimeView.getTimeAxisView().getBeginTime(), portTimeView.getTimeAxisView().getEndTime());
                        portTimeView.setSectionByOfftime(timelist);
                        landTimeView.setSectionByOfftime(timelist);

                        long key_time = startTime;
                        if(key_time == 0){
                            for (int i = 0; i < arr.size(); i++) {
                                if(arr.get(i).getStartTime() >= endRange.getBeginMillis()){
                                    long recordStartTime = arr.get(i).getStartTime();
                                    break;
                                }else if(arr.get(i).getEndTime() >= endRange.getBeginMillis()){
                                    long recordStartTime = endRange.getBeginMillis();
                                    break;
                                }
                            }
                        }else{
                            long startPlayTime = (key_time + 1000L * getCurrentDevice().offset_seconds) ;
                            DevicePlayer player = (DevicePlayer) getPlayer();
                            long playTime = player.findPlayableRecordTime(startPlayTime);
                            startTime = 0;
                        }
                    } else {
                        // On an error, the toast and flag change happen only while the view is
                        // alive, so a callback arriving after the view is gone changes nothing.
                        if (isViewAlive()) {
                            noRecordFlag = true;
                            AppUtils.showShortToast(errorMsg);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches cloud record slices for the device's physical_id over the two ranges. dateChanged is
     * true only when a calendar day is picked, and it first switches the UI to the date-changing
     * status. The player is cast and used directly, so it must exist before this is called.
     */
    private void loadRecordsFromNet(final TimeRange beginRange, final TimeRange endRange, boolean dateChanged) {
        if (dateChanged) {
            setPlaybackStatus(PlayStatus.STATUS_CHANGE_DATE);
        }

        Logger.logInfoWithTag(tag,"---loadRecordListFromNet---1");

        DevicePlayer player = (DevicePlayer) getPlayer();
        player.queryRecordList(getCurrentDevice().physical_id, beginRange, endRange, new DevicePlayer.RecordSliceCallback() {

            @Override
            public void onRecordSlices(TimeRange begin_end, List<RecordSlice> arr, long offset_time, String errorMsg) {

                Bundle bundle = new Bundle();
                bundle.putString("user", LoginManager.getLoginName());
                bundle.putLong("time", System.currentTimeMillis());
                bundle.putInt("arrsize", arr.size());
                if(errorMsg != null){
                    bundle.putString("error", errorMsg);
                }

                Logger.logInfoWithTag(tag,"----loadRecordListFromNet = arr size:" + arr.size() + " offset_time:" + offset_time);


                noRecordFlag = false;
                if(noRecordFlag){
                    loadLocalRecords(beginRange,endRange);
                }else{
                    //返回录像不空,设置时间点
                    if (arr.size() > 0) {
                        // A new list replaces recordSlices rather than clearing the old one in
                        // place.
                        recordSlices = new ArrayList<>();
                        int index = 0;
                        //筛选当天范围内的录像并记录最大结束时间
                        for (RecordSlice item : arr) {
                            // Keeps a slice only if it overlaps endRange: it must end after the
                            // range begins and start before the range ends, both strictly. A slice
                            // ending exactly at the range begin is dropped. playEndTime is raised
                            // to the largest kept end_time without being reset first.
                            if(endRange.getBeginMillis() < item.getEndTime() && endRange.getEndMillis() > item.getStartTime()){
                                recordSlices.add(item);
                                Logger.logInfoWithTag(tag,"index:" + index + " start_time:" + item.start_time + "  end_time:" + item.end_time);
                                index++;
                                if(item.end_time > playEndTime){
                                    playEndTime =  item.end_time;
                                }
                            }
                        }

                        List<List<TimeSliceItem>> timelist = Convertor.cloudToTime(recordSlices, portTimeView.getTimeAxisView().getBeginTime(), portTimeView.getTimeAxisView().getEndTime());
                        portTimeView.setSectionByOfftime(timelist);
                        landTimeView.setSectionByOfftime(timelist);
                        Logger.logInfoWithTag(tag,"--mPlayEndTime:" + playEndTime + "  begintime:" + portTimeView.getTimeAxisView().getBeginTime());
                        // Rebases playEndTime from an absolute second count to seconds after the
                        // timeline's begin time; getBeginTime is divided by 1000 to match.
                        // Example: end_time 1,700,003,600 with a begin of 1,700,000,000,000 ms
                        // gives 3600.
                        playEndTime = playEndTime - portTimeView.getTimeAxisView().getBeginTime()/1000;
                        // Moving out of a no-record status to pause matters because
                        // shouldSkipStatus blocks pause and resume while either no-record status
                        // is current.
                        if (viewController.getStatus() == PlayStatus.STATUS_NO_RECORD_CLOUD ||
                                viewController.getStatus() == PlayStatus.STATUS_NO_RECORD_CLOUD_NOW) {
                            setPlaybackStatus(PlayStatus.STATUS_PAUSE_PLAYING);
                        }
                        long key_time = startTime;
                        long time = 0;
                        // Without a requested start, the first kept slice decides the target. Its
                        // start is used when it begins inside the day; otherwise the day's begin
                        // is used, since every kept slice ends after that begin. If every slice
                        // was filtered out, the loop never runs and time stays 0.
                        if(key_time == 0){
                            for (int i = 0; i < recordSlices.size(); i++) {
                                if(recordSlices.get(i).getStartTime() >= endRange.getBeginMillis()){
                                    time = recordSlices.get(i).getStartTime();
                                    break;
                                }else if(recordSlices.get(i).getEndTime() >= endRange.getBeginMillis()){
                                    time = endRange.getBeginMillis();
                                    break;
                                }
                            }
                        }else{
                            // Adds back the offset removed in readArguments, asks the player for a
                            // playable time near it, then clears startTime so the requested start
                            // is used only once.
                            long startPlayTime = (key_time + 1000L * getCurrentDevice().offset_seconds) ;
                            DevicePlayer player = (DevicePlayer) getPlayer();
                            time = player.findPlayableRecordTime(startPlayTime);
                            startTime = 0;
                        }
                        Logger.logInfoWithTag(tag,"--targetTime:" + time);
                        seekToRecord(time);
                    } else {
                        // An empty result leaves recordSlices from the previous load in place, so
                        // previous/next navigation still uses it.
                        setPlaybackStatus(PlayStatus.STATUS_NO_RECORD_CLOUD_NOW);
                    }
                }
            }
        });

    }

    /**
     * Shows one step of the first-run guide over the timeline or a toolbar button. Narrow-screen
     * devices get no guide, and each step needs an attached activity. Button steps use half the
     * width of the button's normal drawable as the circle radius.
     */
    private void showGuide(int viewIndex) {
        if(device.isNarrowScreenDevice()){
            return;
        }

        switch (viewIndex){
            case 1:
                // 时间轴引导
                if(getActivity() != null) {
                    new MaterialShowcaseView.Builder(getActivity(), 2,1)
                            .setForceLocation(2)
                            .setTarget(portTimeView.getTimeAxisView())
                            .setListener(showcaseListener)
                            .setDismissOnTouch(true)
                            .withRectangleShape()
                            .setMaskColour(getResources().getColor(R.color.alpha_70_black))
                            .show();
                }
                break;
            case 2:
                // 告警按钮引导
                if(getActivity() != null) {
                    int temp = BitmapFactory.decodeResource(getResources(), R.drawable.play_alert_normal).getWidth() / 2;
                    new MaterialShowcaseView.Builder(getActivity(), 2,2)
                            .setTarget(portMediaView.getViewByFlag(65536))
                            .setListener(showcaseListener)
                            .setDismissOnTouch(true)
                            .withCircleShape(temp)
                            .setMaskColour(getResources().getColor(R.color.alpha_70_black))
                            .show();
                }
                break;
            case 3:
                // 剪辑按钮引导
                if(getActivity() != null){
                    int temp = BitmapFactory.decodeResource(getResources(), R.drawable.play_clip_normal).getWidth()/2;
                    Logger.logInfo("ShowcaseView -- " + temp);
                    new MaterialShowcaseView.Builder(getActivity(), 2,3)
                            .setTarget(portMediaView.getViewByFlag(16384))
                            .setListener(showcaseListener)
                            .setDismissOnTouch(true)
                            .withCircleShape(temp)
                            .setMaskColour(getResources().getColor(R.color.alpha_70_black))
                            .show();

                }
                break;
            case 4:
                // 闪回按钮引导
                if(getActivity() != null) {
                    int temp = BitmapFactory.decodeResource(getResources(), R.drawable.play_flash_back_normal).getWidth() / 2;
                    new MaterialShowcaseView.Builder(getActivity(), 2, 4)
                            .setTarget(portMediaView.getViewByFlag(134217728))
                            .setListener(showcaseListener)
                            .setDismissOnTouch(true)
                            .withCircleShape(temp)
                            .setMaskColour(getResources().getColor(R.color.alpha_70_black))
                            .show();
                }
                break;
        }
    }

    /**
     * Skips repeated frame times, then reloads device-side records over the saved ranges whenever
     * the frame time has passed playEndTime. Before setupPlaybackRange has run, both ranges are
     * null and nothing reloads.
     */
    @Override
    public void updateFrameTime(int frame_time) {
        if (frame_time == lastFrameTime) return;
        lastFrameTime = frame_time;
        Logger.logInfo("out  refreshTimeline frame_time:" + frame_time + "  mPlayEndTime:" + playEndTime);
        if(endRange != null && startRange != null && playEndTime < frame_time){
            Logger.logInfo("int refreshTimeline frame_time:" + frame_time + "  mPlayEndTime:" + playEndTime);
            loadLocalRecords(startRange,endRange);
        }
    }


    /**
     * Only highlights the picked day; the reload itself happens in onChecked of the calendar
     * listener.
     */
    @Override
    public void onDateSelected(TimeRange beginEnd) {
        calendar.setCircleBg(beginEnd);
    }

    /**
     * Shows the spinner, fetches the dates that have cloud footage and marks them on the calendar.
     * Each entry must have three dash-separated numeric parts, year first. An empty or differently
     * shaped entry returns from the whole callback, so no day gets a mark, and a non-numeric part
     * makes Integer.parseInt throw.
     */
    public void loadCloudValidDays() {
        showLoading();
        DeviceApi.getCloudDays(getCurrentDevice(), new HttpCallbacks.ParcelableObjectResultListener<CloudVaildDay>() {
            @Override
            public void onObjectResult(int result, CloudVaildDay data) {
                // The spinner is hidden before the result is checked, so it goes away on both
                // success and failure.
                hideLoading();
                if (ResponseUtils.isSuccess(result)) {
                    List<DayInfo> dayDetails = new ArrayList<DayInfo>();
                    for (String day : data.data) {
                        if (TextUtils.isEmpty(day)) return;
                        String[] ymd = day.split("-");
                        if (ymd.length != 3) return;
                        dayDetails.add(new DayInfo(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2])));
                    }
                    calendar.refrshPoint(dayDetails);
                } else {
                    Logger.logError("请求失败  ==  ");
                }
            }
        });
    }

    /**
     * Current timeline position in milliseconds, read from the portrait view.
     */
    public long getCurrentTime() {
        return portTimeView.getTimeAxisView().getCurrTime();
    }

    /**
     * Reads the optional arguments and then delegates to the superclass. start_time is stored with
     * the device offset removed, and the range setup adds it back; a value of 0 means no requested
     * start.
     */
    @Override
    protected void readArguments(Bundle _args) {
        Bundle args = getArguments();
        if (args.containsKey("start_time")) {
            startTime = args.getLong("start_time", 0);
            startTime = startTime - (long)getCurrentDevice().offset_seconds * 1000;
            Logger.logInfoWithTag(tag,"mStartTime----" + startTime);
        }

        if(args.containsKey("extra_jump_from_main")){
            reportType = args.getInt("extra_jump_from_main",0);
            Logger.logInfoWithTag("op_report","---iFromMain:" + reportType);
        }

        if(args.containsKey("cloud_play_type")){
            pendingIndex =  args.getInt("cloud_play_type",0);
            Logger.logInfoWithTag("op_report","---iCloud_play:" + pendingIndex);
        }


        // Device types 3 and 8 follow auto-rotation only when isWideScreenDevice says so; other
        // types leave the setting as it is.
        DeviceItem deviceItem = getCurrentDevice();
        if(deviceItem.type() == 3 || deviceItem.type() == 8) {
            boolean wideScreen = isWideScreenDevice(deviceItem);
            setAutoRotate(wideScreen);
        }

        super.readArguments(_args);
    }

    /**
     * The null check covers calls made before initView has created the progress bar.
     */
    public void hideLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Wires the calendar callbacks. The month arrows change the month, wait 100 ms on a background
     * thread, and then apply dayInfos again on the UI thread. Any exception in that thread,
     * including one from a null activity after detach, is caught and dropped.
     */
    public void setupCalendarListener() {
        calendar.setOnClickListener(new CustomCalendar.onClickListener() {

            @Override
            public void onLeftRowClick() {
                calendar.monthChange(-1);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(100);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    calendar.setFirstInfo(dayInfos);
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                }.start();
            }

            @Override
            public void onRightRowClick() {
                calendar.monthChange(1);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(100);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    calendar.setFirstInfo(dayInfos);
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                }.start();
            }

            @Override
            public void onCloseClick() {
                calendarDialog.dismiss();
            }

            @Override
            public void onChecked(int year, int month, int day) {
                TimeRange beginEnd = TimeRange.fromYMD(year, month, day);
                if (beginEnd != null) {
                    calendar.setCircleBg(beginEnd);
                }

                // With multi-day scrolling, the existing axis just scrolls to the picked day;
                // otherwise both views are narrowed to that day.
                if (context.getResources().getBoolean(R.bool.cloud_play_time_line_scroll_multi_days)) {
                    portTimeView.scrollToTime(beginEnd.getBeginMillis());
                    landTimeView.scrollToTime(beginEnd.getBeginMillis());
                } else {
                    portTimeView.setTimeRange(beginEnd, beginEnd.getEndMillis(), beginEnd.getBeginMillis());
                    // Note: call setSectionByOfftime() after setTimeRange()
                    landTimeView.setTimeRange(beginEnd, beginEnd.getEndMillis(), beginEnd.getBeginMillis());
                }

                long nowdate = System.currentTimeMillis();   // milliseconds since 1970-01-01 UTC
                DeviceItem deviceItem = getCurrentDevice();
                long devicedate = nowdate + 1000L * deviceItem.offset_seconds;
                TimeRange deviceTodayBeginEnd = new TimeRange(devicedate, new SimpleTimeZone(0, "GMT"));
                //位移时间
                long dayOffset = (deviceTodayBeginEnd.getBeginMillis() - beginEnd.getBeginMillis()) / 86400000L * 86400000L;
                long startTime = nowdate - dayOffset;
                long endTime = devicedate - dayOffset;

                // The old sections are cleared before the new query, so the previous day's slices
                // do not stay visible while loading.
                portTimeView.setSectionByOfftime(null);
                landTimeView.setSectionByOfftime(null);


                // Stops current playback and asks the player to prefer a relay connection before
                // the new day's records are fetched.
                DevicePlayer player = (DevicePlayer) getPlayer();
                if (player != null) {
                    player.stop();
                    player.preferRelayConnect();
                }

                loadRecordsFromNet(new TimeRange(startTime, new SimpleTimeZone(0, "GMT")),
                        new TimeRange(endTime, new SimpleTimeZone(0, "GMT")), true);

                // If alerts are showing, both views refresh them for the new day and the alert
                // view status is applied again.
                if(portTimeView.getAlertVisibility() || landTimeView.getAlertVisibility()){
                    portTimeView.refreshAlert();
                    landTimeView.refreshAlert();
                    setPlaybackStatus(PlayStatus.STATUS_SHOW_ALERT_VIEW);
                }

                calendarDialog.dismiss();
            }
        });
    }

    /**
     * Runs after the superclass has handled the same message.
     */
    @Override
    public void onMessage(int msg, Message message) {
        super.onMessage(msg, message);
        switch (msg) {
            case 65536: // 告警显示切换
                if (portTimeView.getAlertVisibility() || landTimeView.getAlertVisibility()) {
                    setPlaybackStatus(PlayStatus.STATUS_HIDE_ALERT_VIEW);
                } else {
                    setPlaybackStatus(PlayStatus.STATUS_SHOW_ALERT_VIEW);
                }
                break;
            case 64: // 选择日期
                showCalendarPopup(new TimeRange(portTimeView.getTimeAxisView().getCurrTime(), new SimpleTimeZone(0, "GMT")));
                break;
            case 262144: // 云服务帮助
                BrowserLauncher.openFormattedUrl(context, getCurrentDevice().physical_id);
                break;
            case 16777217: // 事件类型筛选
                Logger.logInfo("--ITEM_CATERY--");
                showEventFilter();
                break;
            case 16777218: // 上一段录像
                Logger.logInfo("--ITEM_PLAY_PRE-- index:"+currentRecordIndex() + "size:" +recordSlices.size());
                // Going to the previous slice needs a current index of at least 1. The player is
                // stopped before seeking to that slice's start. currentRecordIndex reads the
                // timeline position again on each of its uses here.
                if(currentRecordIndex() >= 1){
                    getPlayer().stop();
                    Logger.logInfo("ITEM_PLAY_NEXT- " + recordSlices.get(currentRecordIndex() -1).start_time);
                    seekToRecord(recordSlices.get(currentRecordIndex() -1 ).getStartTime());
                }
                break;
            case 16777220: // 下一段录像
                int index = currentRecordIndex();
                Logger.logInfo("--ITEM_PLAY_NEXT-- index:"+index + " size:" +recordSlices.size());
                // Going to the next slice needs a valid current index with one more slice after
                // it. Example: with 4 slices, index 2 moves to slice 3, while index 3 or -1 does
                // nothing.
                if(index >= 0 && index + 1 < recordSlices.size() ){
                    getPlayer().stop();
                    Logger.logInfo("ITEM_PLAY_NEXT- " + recordSlices.get(index + 1).start_time);
                    seekToRecord(recordSlices.get(index + 1).getStartTime());
                }
                break;
            case 134217728: // 闪回播放
                // Low-power devices need a received alarm (event 424 in handleEvent) before
                // flashback runs. On API 33 and above, a missing READ_MEDIA_VIDEO permission
                // triggers the request and stops here, so the user must tap again after granting
                // it.
                if(alarm == null && device.isLowpowerDevice()){
                    break;
                }

                if (Build.VERSION.SDK_INT >= 33) {
                    if (ContextCompat.checkSelfPermission(context, "android.permission.READ_MEDIA_VIDEO") != PackageManager.PERMISSION_GRANTED) {
                        requestVideoPermission();
                        break;
                    }
                }

                // When if_cvr is 2 and the alarm has view_type 3, a tip is shown instead of
                // flashback. The tip text differs for low-power devices in the alternate brand
                // build.
                if(device.if_cvr == 2 && alarm != null && alarm.view_type == 3){
                    // 此情况下不支持闪回,给出提示
                    if(device.isLowpowerDevice() && AppConfig.isAltBrandBuild()){
                        AppUtils.showLongToastRes(R.string.txt_cloud_alarm_flashback_tip_lowpower);
                    }else {
                        AppUtils.showLongToastRes(R.string.txt_cloud_alarm_flashback_tip);
                    }
                    return;
                }
                // The flashback window runs from the next record start to that record's end. Both
                // are looked up from the begin of the range built around the current axis time and
                // passed to a separate flashback screen.
                long currtime =  portTimeView.getTimeAxisView().getCurrTime();
                TimeRange beginEnd = null;
                beginEnd = new TimeRange(currtime, new SimpleTimeZone(0, "GMT"));

                 long startTime = ((DevicePlayer)getPlayer()).findNextRecordStart(beginEnd.getBeginMillis());
                 long endTime =((DevicePlayer)getPlayer()).findRecordEndTime(beginEnd.getBeginMillis());
                CameraPlayLauncher.startCloudFlashPlay(context, device, channelIndex, startTime, endTime);
                break;
            case 16384: // 剪辑
                // Clipping also requires READ_MEDIA_VIDEO on API 33 and above; once it is granted,
                // this case only pauses playback.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (ContextCompat.checkSelfPermission(context, "android.permission.READ_MEDIA_VIDEO") != PackageManager.PERMISSION_GRANTED) {
                        //没有权限 申请权限
                         requestVideoPermission();
                        break;
                    }else {
                        Log.e("aaa","--------------------------clip have");
                    }
                }
                Log.e("aaa","--------------------------clip");
                setPlaybackStatus(PlayStatus.STATUS_PAUSE_PLAYING);
                break;
        }
    }

    /**
     * Fills dayInfos with 31 unmarked placeholder days and points the calendar at the current
     * month.
     */
    public void initData() {
        dayInfos.clear();
        for (int i = 1; i < 32; i++) {
            dayInfos.add(new DayInfo(i, false));
        }
        calendar.setCurrentMonth();
        calendar.setFirstInfo(dayInfos);
    }

    /**
     * Builds the calendar dialog and its content once, and showCalendarPopup attaches calendarView
     * to the dialog on every opening. An attached activity is needed, which onCreate provides.
     */
    public void initView() {
        calendarDialog = new Dialog(getActivity(), R.style.BottomDialog);
        calendarView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.bottom_dialog_calendar, null);
        progressBar = (ProgressBar) calendarView.findViewById(R.id.pb);
        calendar = (CustomCalendar) calendarView.findViewById(R.id.cal);
    }

    /**
     * 申请读取视频权限
     */
    public void requestVideoPermission() {
        // Asks for READ_MEDIA_VIDEO only when it is not yet granted, and the result goes to the
        // hosting activity with permissionRequestCode. context is passed where ActivityCompat
        // expects an Activity.
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_MEDIA_VIDEO")
                != PackageManager.PERMISSION_GRANTED) {
            Log.e("aaa","------------------- 无权限  申请权限");
            ActivityCompat.requestPermissions(
                    context,
                    new String[]{"android.permission.READ_MEDIA_VIDEO"},
                    permissionRequestCode);
        } else {
            Log.e("aaa","------------------- 有权限");
        }
    }

    /**
     * After the superclass builds the views, hides toolbar items by flag mask. The portrait mask
     * depends on the brand build, landscape always uses 66048, and narrow-screen devices hide
     * further items in both orientations.
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        if(AppConfig.isBrandBuild()) {
            portMediaView.setItemsVisibility(66048, View.GONE);
        }else{
            portMediaView.setItemsVisibility(512, View.GONE);
        }
        landMediaView.setItemsVisibility(66048, View.GONE);

        if(device.isNarrowScreenDevice()) {
            portMediaView.setItemsVisibility(16384,View.GONE);
            landMediaView.setItemsVisibility(81920, View.GONE);
        }
    }

    /**
     * Opens the calendar only for owned devices or for shares with pb permission; others see a
     * toast. The dialog sits at the bottom at full screen width, with its height from measuring
     * calendarView unconstrained, since measure specs of 0 are UNSPECIFIED. Each opening clears
     * the old marks and fetches the valid days again.
     */
    protected void showCalendarPopup(TimeRange begin_end) {
        if (device.isOwned()
                || (!device.isOwned() && device.hasPermission("pb"))) {
            calendarDialog.setContentView(calendarView);
            Window window = calendarDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.width = getResources().getDisplayMetrics().widthPixels;
            calendarView.measure(0, 0);
            layoutParams.height = calendarView.getMeasuredHeight();
            layoutParams.alpha = 9;
            window.setAttributes(layoutParams);
            calendarDialog.show();//显示对话框
            calendar.clearPoint();
            loadCloudValidDays();//在列表上对点进行操作
        } else {
            Toast.makeText(getContext(), R.string.txt_play_status_limited, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the calendar views, placeholder days and listeners before super.onCreate, so the
     * calendar exists before setupCalendarListener and later callbacks use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        initView();
        initData();
        setupCalendarListener();
        super.onCreate(savedInstanceState);
    }

    /**
     * Clears the highlighted day; the null check covers a destroy that happens before initView
     * ran.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(calendar != null)
        calendar.clearCircleBg();
    }

    /**
     * Shows the first guide step in portrait while the guide preference is still true, then
     * requests the alert view status on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (UserPrefs.getBoolean("key_guide_play_cloud_back", true) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            showGuide( 1);
        }
        setPlaybackStatus(PlayStatus.STATUS_SHOW_ALERT_VIEW);
    }

    public void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new full-screen popup on each call but keeps one filterAdapter for the fragment, so
     * its state carries over between openings. Choosing an item only stores alarmType. Cancel and
     * background taps close the popup without applying the type, and Done applies it to the
     * portrait timeline's alerts.
     */
    public void showEventFilter() {
        View popView = LayoutInflater.from(getContext()).inflate(R.layout.popup_event_filter_new, null);
        final PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(popView, Gravity.BOTTOM,0,0);

        filterGrid = (GridView) popView.findViewById(R.id.gv_event_filter_category);
        alarmFilterTitle = (TextView) popView.findViewById(R.id.tv_alarm_filter_title);
        alarmFilterTitle.setText(R.string.txt_home_events_alerts_filter_alarm_type);

        filterBackground = (View) popView.findViewById(R.id.event_filter_background);
        filterBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        if (filterAdapter == null) {
            filterAdapter = new EventFilterAdapter(context, device);
        }
        filterAdapter.setOnFilterChangedListener(new EventFilterAdapter.OnFilterChangedListener() {
            @Override
            public void onFilterChanged(String alarmType) {
                Logger.logInfo("alarmType-:"+alarmType);
                CameraPlayCloudFragment.this.alarmType = alarmType;
            }
        });
        filterGrid.setAdapter(filterAdapter);

        cancelButton =  (TextView) popView.findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        doneButton =  (TextView) popView.findViewById(R.id.tv_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                Logger.logInfo("---tvDone---mAItype:" + alarmType);
                portTimeView.setAlertVisibility(true,alarmType);
            }
        });
    }
    /**
     * seek到指定录像时间
     */

    protected void seekToRecord(long ofttime) {

        // Starts playback at the given time when the player reports a record there, or whenever
        // if_cvr is 2. Otherwise, the first seek since the view was created still starts playback,
        // while later seeks stop the player and show the no-record-now status.
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            boolean isRecordExist = player.hasVideoRecordAt(ofttime);
            if (!isRecordExist && device.if_cvr != 2) {
                if(firstSeek){
                    firstSeek = false;
                    player.startPlaybackAt(ofttime);
                }else{
                    Logger.logInfoWithTag(tag,"----isRecordExist--false---");
                    player.stop();
                    setPlaybackStatus(PlayStatus.STATUS_NO_RECORD_CLOUD_NOW);
                }
            } else {
                Logger.logInfoWithTag(tag,"----isRecordExist--true---");
                player.startPlaybackAt(ofttime);
            }
        }
    }

    /**
     * Resets firstSeek for each new view and picks the doorbell layout for narrow-screen devices.
     */
    @Override
    protected View createView(LayoutInflater _inflater, ViewGroup _container) {
        firstSeek = true;
        Logger.logInfoWithTag(tag,"simple doolbell:" +getCurrentDevice().isNarrowScreenDevice() + " " + getCurrentDevice().is_9vs16_Device());
        if(getCurrentDevice().isNarrowScreenDevice()){
            return _inflater.inflate(R.layout.media_fragment_play_cloud_doorbell, _container, false);
        }else{
            return _inflater.inflate(R.layout.media_fragment_play_cloud, _container, false);
        }
    }

    /**
     * Decides whether cloud playback can start. A non-NVR device with support_cvr 0 stops at
     * not-subscribed. An NVR is permission-checked on the fragment's device, and anything else on
     * getCurrentDevice(). A permission result of 0 stops, 1 means the range is already loading,
     * and -1 defers to the subscription query.
     */
    @Override
    protected boolean initPlayerData(boolean validDisplay) {
        DeviceItem deviceItem = getCurrentDevice();
        if ((device != null && !device.isNvr() && deviceItem.support_cvr == 0)) {
            setPlaybackStatus(PlayStatus.STATUS_NOT_SUB_CLOUD_SERVICE);  //未开通云服务
            return false;
        }

        int playPermission = checkPlayPermission(device.isNvr() ? device : deviceItem, validDisplay);
        if (playPermission == 0) {
            return false;
        }else if(playPermission == 1)return true;

        return checkCloudSubscription(deviceItem, validDisplay);
    }

    /**
     * Event 326 copies the clip result out of a JSONObject. A missing or mistyped key throws
     * JSONException, so fields read before it are updated and the rest keep their old values.
     * Event 424 stores the alarm that the flashback case checks.
     */
    @Override
    protected  void handleEvent(EventMessage msg) {
        super.handleEvent(msg);
        switch (msg.what) {
            case 326: // 剪辑完成
                Logger.logInfo("Constants.EVENT_MSG_CLIP_FINISHED");
                try{
                    JSONObject jsonObject = (JSONObject)msg.obj;
                    clipId = jsonObject.getString("clip_id");
                    clipStatus = jsonObject.getInt("status");
                    clipPhysicalId =  jsonObject.getString("physical_id");
                    clipPictureUrl = jsonObject.getString("picture_url");
                    clipVideoUrl = jsonObject.getString("video_url");
                    clipName = jsonObject.getString("clip_name");
                }catch (JSONException e){
                    e.printStackTrace();
                }
                break;
            case 424: // 收到告警信息
                alarm = (AlarmItem) msg.obj;
                Logger.logInfo("gAlarmItem: view_type:"+alarm.view_type);
                break;
        }
    }

    /**
     * Drops pause and resume requests while the current status is one of the four listed, so those
     * messages stay on screen.
     */
    @Override
    protected boolean shouldSkipStatus(PlayStatus _status){
        if(_status == PlayStatus.STATUS_PAUSE_PLAYING || _status == PlayStatus.STATUS_RESUME_PLAYING){
            if (status == PlayStatus.STATUS_NOT_SUB_CLOUD_SERVICE
                    || status == PlayStatus.STATUS_PERMISSION_LIMITED
                    || status == PlayStatus.STATUS_NO_RECORD_CLOUD
                    || status == PlayStatus.STATUS_NO_RECORD_CLOUD_NOW
                    ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets up the axis at startup without fetching records. With no requested start and
     * support_cvr other than 1, flag stays false and the axis is left alone; otherwise the range
     * and center are computed as in setupPlaybackRange.
     */
    @Override
    protected void loadInitData() {

        // milliseconds since 1970-01-01 UTC
        long nowdate = System.currentTimeMillis();
        DeviceItem deviceItem = getCurrentDevice();
        // adjust to device timezone
        long theMidnightTime = nowdate + 1000L * deviceItem.offset_seconds;
        //today time range
        TimeRange todayBeginEnd = null ;  // GMT+0, UTC, no DST
        TimeRange deviceTodayBeginEnd = null;
        boolean flag = true;
        long centerTime = 0;
        // A requested start becomes the center once the offset that readArguments removed is added
        // back.
        if(startTime!=0){
            long theMidnightTime2 = startTime + 1000L *deviceItem.offset_seconds;
            centerTime = theMidnightTime2;
            //today time range
            todayBeginEnd = new TimeRange(startTime, new SimpleTimeZone(0, "GMT"));  // GMT+0, UTC, no DST
            deviceTodayBeginEnd = new TimeRange(theMidnightTime2 , new SimpleTimeZone(0, "GMT"));
        }else{
            if(deviceItem.support_cvr == 1){
                todayBeginEnd = new TimeRange(nowdate, new SimpleTimeZone(0, "GMT"));  // GMT+0, UTC, no DST
                deviceTodayBeginEnd = new TimeRange(theMidnightTime, new SimpleTimeZone(0, "GMT"));
                centerTime = deviceTodayBeginEnd.getBeginMillis();
            }else{
                flag = false;
            }
        }

        if(flag){
            //calc start play time
            long playStartTime = theMidnightTime;

            int validDays = 0;
            if (context.getResources().getBoolean(R.bool.cloud_play_time_line_scroll_multi_days)) {
                validDays = deviceItem.cloudPeriod() - 1;
                playStartTime = theMidnightTime - validDays * 86400000L;
            }else if(startTime!=0){
                playStartTime = centerTime;
            }

            //设置开始播放时间点
            TimeRange playTodayBeginEnd =  new TimeRange(playStartTime, new SimpleTimeZone(0, "GMT"));
            // Shares timeRangeInitialized with setupPlaybackRange, so whichever of the two runs
            // first sets the range and the other only scrolls.
            if (!timeRangeInitialized) {
                timeRangeInitialized = true;

                //初始化开始,结束时间
                portTimeView.setTimeRange(playTodayBeginEnd, deviceTodayBeginEnd.getEndMillis(), centerTime);
                landTimeView.setTimeRange(playTodayBeginEnd, deviceTodayBeginEnd.getEndMillis(), centerTime);
            } else {
                portTimeView.scrollToTime(centerTime);
                landTimeView.scrollToTime(centerTime);
            }
        }
    }

    /**
     * Returns mode 4 when the key_use_private_cloud_play preference is exactly 1; any other value,
     * including the default 0, gives 2.
     */
    @Override
    protected int getPlayMode(){
        if(CommonPrefs.getInt("key_use_private_cloud_play",0) == 1){
            return 4;
        }else{
            return 2;
        }
    }

    /**
     * Always true for this fragment, telling the superclass that playback here comes from cloud
     * storage.
     */
    @Override
    protected boolean isCloudPlay(){
        return true;
    }
    
}
