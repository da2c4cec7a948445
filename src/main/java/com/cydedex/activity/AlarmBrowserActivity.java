/*
 * Shows a swipeable set of alarm records from the launching intent, one alarm per page, with its
 * title, time and details, a row of five dots for multi-image alarms, and delete, download and
 * play actions. onCreate reads the extras, wires the views, builds the dots and the pager, then
 * starts a one-second periodic task. showAlarm is the common step that sets currentIndex and
 * refreshes the info bar and delete button for a page. The click handler reads currentIndex and
 * currentFrame to pick the alarm and image it acts on. Bars and dots are toggled together through
 * barsVisible, and the executor is shut down in onDestroy.
 */
package com.cydedex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.device.AlarmController;
import com.cydedex.device.DeviceManager;
import com.cydedex.network.DownloadCallback;
import com.cydedex.network.VideoDownloader;
import com.cydedex.support.util.DateUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.NetworkUtils;
import com.cydedex.support.util.ToastUtils;
import com.cydedex.support.util.VideoFileUtils;
import com.cydedex.support.widget.HProgressDlg;
import com.cydedex.support.widget.ImagesViewPager;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Activity for browsing alarm review.
 */
public class AlarmBrowserActivity extends ActbarActivity implements View.OnClickListener {

    private LinearLayout dotsContainer;
    private ImageView[] dotIndicators;
    private ImageView dotView;
    private ViewPager viewPager;

    /**
     * Index into alarmList of the page last shown by showAlarm; stays -1 until the first showAlarm
     * call, and every onClick case reads alarmList at this index.
     */
    int currentIndex = -1;

    ImagesViewPager imagesPager;
    AlarmController alarmController;
    AlarmPagerAdapter pagerAdapter;
    List<AlarmItem> alarmList = null;

    private TextView dateTimeText = null;
    private TextView titleText = null;
    private TextView detailText = null;

    private View bottomBar;
    private View infoBar;
    private ImageButton deleteButton;
    private ImageButton downloadButton;

    /**
     * True only while the current alarm has more than one image and the bars are visible; cleared
     * in onDestroy before the executor stops.
     */
    boolean controlsVisible = true;
    /**
     * Image shown within a multi-image alarm; highlightDot and the download button read it, and
     * showAlarm resets it to 0 for each multi-image page.
     */
    public int currentFrame = 0;
    /**
     * Device from the "device_item" extra; when it is null or a group, the permission checks look
     * up the alarm's own device instead.
     */
    DeviceItem device = null;

    public static int defaultPage = 1;

    @SuppressLint("HandlerLeak")
    final Handler timerHandler = new AlarmTimerHandler(this);

    /**
     * Shared visibility of the action bar, bottom bar, info bar and, for multi-image alarms, the
     * dots; starts true and is flipped by toggleControls.
     */
    private boolean barsVisible = true;
    /**
     * Milliseconds used both as the first delay and as the gap between runs of refreshTask.
     */
    private final long refreshInterval = 1000;
    private ScheduledThreadPoolExecutor scheduledExecutor;

    /**
     * Starts the periodic refresh task
     */
    private void startRefreshTimer() {
        try {
            if (scheduledExecutor == null) {
                scheduledExecutor = new ScheduledThreadPoolExecutor(1);
            }

            if (scheduledExecutor != null) {
                // With a fixed delay, each run starts 1000 ms after the previous one finished, so
                // a slow run postpones the next instead of overlapping it; the first run comes
                // 1000 ms after this call. A RejectedExecutionException from an executor that is
                // already shut down is a RuntimeException and is caught below.
                scheduledExecutor.scheduleWithFixedDelay(refreshTask, refreshInterval, refreshInterval,
                    TimeUnit.MILLISECONDS);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Task run every refreshInterval milliseconds
     */
    private TimerTask refreshTask = new RefreshTimerTask(this);

    /**
     * Updates the dot indicator based on the current frame
     * 
     * @param imageCount number of images in the alarm
     */
    final void highlightDot(int imageCount) {
        // Only the dot at currentFrame becomes selected, and the dot before it, (i + 4) % 5 over
        // the five dots, is cleared; for example currentFrame 0 clears dot 4 and currentFrame 3
        // clears dot 2. If currentFrame is not below imageCount, no dot changes.
        for (int i = 0; i < imageCount; i++) {
            if (i == currentFrame) {
                dotIndicators[i].setBackgroundResource(R.drawable.setting_selected);
                dotIndicators[(i + 4) % 5].setBackgroundResource(R.drawable.setting_unselected);
                break;
            }
        }
    }

    /**
     * Toggles the visibility of UI controls
     * 
     * @param alarm current alarm item
     */
    final void toggleControls(AlarmItem alarm) {
        // Bars and dots flip together, but dots appear only for alarms with more than one image; a
        // single-image alarm always keeps them hidden and controlsVisible false.
        barsVisible = !barsVisible;
        if (alarm.getImageCount() > 1) {
            controlsVisible = barsVisible;
            dotsContainer.setVisibility(barsVisible ? View.VISIBLE : View.INVISIBLE);
        } else {
            controlsVisible = false;
            dotsContainer.setVisibility(View.INVISIBLE);
        }

        setActbarVisibility(barsVisible ? View.VISIBLE : View.INVISIBLE);
        bottomBar.setVisibility(barsVisible ? View.VISIBLE : View.INVISIBLE);
        infoBar.setVisibility(barsVisible ? View.VISIBLE : View.INVISIBLE);

        // Black background while the bars are hidden, the content colour while they show.
        if (barsVisible) {
            viewPager.setBackgroundColor(getResources().getColor(R.color.alarm_content_bg));
        } else {
            viewPager.setBackgroundColor(getResources().getColor(R.color.common_black));
        }
    }

    /** Video download task */
    VideoDownloader downloadTask = null;
    /** Progress dialog during download */
    HProgressDlg progressDlg = null;

    /** Download completion listener */
    DownloadCallback downloadCallback = new DownloadProgressListener(this);

    /** Handler for download messages */
    @SuppressLint("HandlerLeak")
    Handler handler = new VideoDownloadHandler(this);

    /**
     * Downloads the specified video file
     * 
     * @param url video file URL
     * @param showToast when false, an already downloaded file is only reported by a toast
     */
    final void downloadVideo(String url, boolean showToast) {
        // An existing local file stops the call only when showToast is false; with true the
        // download starts even if the file exists. The progress dialog is built once and cannot be
        // dismissed except through its cancel button, whose listener gets the url passed on the
        // call that built it.
        if (!showToast && VideoFileUtils.fileExists(this, url)) {
            ToastUtils.showToast(this, R.string.common_download_exist);
        } else {
            if (progressDlg == null) {
                progressDlg =
                    (HProgressDlg) DialogUtils.with(this).setCancelable(false).setNegativeButton(R.string.common_cancel,
                        R.string.loading_abort, new DownloadCancelListener(this, url)).create();
            }

            // The task returned by VideoFileUtils is kept in downloadTask, and progress reports
            // come back through downloadCallback.
            downloadTask = VideoFileUtils.startDownload(this, url, downloadCallback);
        }
    }

    /**
     * Initializes UI controls
     * 
     * @param showFooter not used
     */
    private void initViews(boolean showFooter) {
        setActbarClickable(true);
        viewPager = (ViewPager) findViewById(R.id.alarm_pager);
        bottomBar = findViewById(R.id.alarm_action_bar);
        infoBar = findViewById(R.id.alarm_info_bar);

        deleteButton = (ImageButton) bottomBar.findViewById(R.id.img_delete);
        downloadButton = (ImageButton) bottomBar.findViewById(R.id.img_download);
        dateTimeText = (TextView) infoBar.findViewById(R.id.alarm_time);
        titleText = (TextView) infoBar.findViewById(R.id.alarm_title);
        detailText = (TextView) infoBar.findViewById(R.id.alarm_details);


        // Both buttons go to onClick, which tells them apart by view id.
        deleteButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
    }

    /**
     * Sets up the view pager
     * 
     * @param selectIndex initial page to display
     */
    private void setupPager(int selectIndex) {
        // Adapter and listener are set before setCurrentItem, and false jumps to the requested
        // page without a scroll animation.
        pagerAdapter = new AlarmPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener(this));
        viewPager.setCurrentItem(selectIndex, false);

        // ViewPager does not report a selection when the requested item equals its current item,
        // which is 0 on a fresh pager, so page 0 is shown here directly.
        if (selectIndex == 0) {
            showAlarm(selectIndex);
        }
    }

    /**
     * Deletes the specified alarm item
     * 
     * @param alarm alarm item to delete
     */
    final void deleteAlarm(final AlarmItem alarm) {
        // Deletion goes through the shared AlarmController, and the result arrives in
        // DeleteResultListener rather than here.
        alarmController.deleteAlarm(alarm, new DeleteResultListener(this));
    }

    /**
     * Creates dot indicators for the page
     * 
     * @param count number of dots to create
     */
    private void createDots(int count) {
        // Dots are 24 by 24 pixels with 10-pixel side margins, because LayoutParams take pixels,
        // not dp. Dot 0 starts selected to match currentFrame 0. onCreate passes 5, the count that
        // highlightDot's modulo and the download frame check rely on.
        dotsContainer = (LinearLayout) findViewById(R.id.dots);
        dotIndicators = new ImageView[count];

        for (int i = 0; i < count; i++) {
            dotView = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(24, 24);
            params.setMargins(10, 0, 10, 0);
            dotView.setLayoutParams(params);
            dotIndicators[i] = dotView;
            if (i == 0) {
                dotIndicators[i].setBackgroundResource(R.drawable.setting_selected);
            } else {
                dotIndicators[i].setBackgroundResource(R.drawable.setting_unselected);
            }
            dotsContainer.addView(dotIndicators[i]);
        }
    }

    /**
     * Plays the video for the specified alarm
     * 
     * @param currentAlarm alarm item containing video
     */
    private void playVideo(AlarmItem currentAlarm) {
        // Alarms without a videoPath do nothing. If VideoFileUtils finds a downloaded copy, its
        // local path is played; otherwise the remote path is passed under the "video_url" extra
        // that AlarmPlayMp4Activity reads.
        if (currentAlarm.videoPath != null) {
            try {
                Intent intent = new Intent(this, AlarmPlayMp4Activity.class);
                String videoPath = currentAlarm.videoPath;
                if (VideoFileUtils.fileExists(this, currentAlarm.videoPath)) {
                    videoPath = VideoFileUtils.getLocalPath(currentAlarm.videoPath);
                }
                intent.putExtra("video_url", videoPath);
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Displays the alarm at the specified index
     * 
     * @param index alarm index to show
     */
    final void showAlarm(int index) {
        // An empty list or an index past its end leaves the screen and currentIndex unchanged.
        if (NetworkUtils.isEmpty(alarmList) || alarmList.size() <= index) {
            return;
        }

        currentIndex = index;
        AlarmItem alarm = alarmList.get(index);

        // Each multi-image page restarts at frame 0. Dots show only when the bars are visible, so
        // changing page while the bars are hidden keeps the dots hidden.
        if (alarm.getImageCount() > 1) {
            currentFrame = 0;
            if (barsVisible) {
                controlsVisible = true;
                dotsContainer.setVisibility(View.VISIBLE);
            }
        } else {
            controlsVisible = false;
            dotsContainer.setVisibility(View.INVISIBLE);
        }
        
        try {
            titleText.setText(alarm.getTitle(this));
            // Date and time are formatted separately from the same timestamp and joined by two
            // spaces.
            String day = DateUtils.formatTime("MMM dd, yyyy", alarm.timestamp, null);
            String hour = DateUtils.formatTime("hh:mm:ss a", alarm.timestamp, null);
            dateTimeText.setText(day + "  " + hour);
            String details = alarm.getDetail();
            detailText.setText(details);

            updateDeviceButtons(alarm);

        } catch (Exception e) {
            // An exception while filling the info bar blanks all three texts, and the skipped
            // updateDeviceButtons call leaves the delete button in its previous state.
            dateTimeText.setText("");
            titleText.setText("");
            detailText.setText("");
        }
    }

    /**
     * Updates button enabled states based on device permissions
     * 
     * @param alarm current alarm item
     */
    private void updateDeviceButtons(final AlarmItem alarm) {
        // A group device is resolved to the alarm's own device through deviceId; delete is enabled
        // only when that device exists and the user owns it.
        DeviceItem curDevice = device;
        if (curDevice == null || curDevice.isGroup()) {
            curDevice = DeviceManager.getDevice(alarm.deviceId);
        }

        if (curDevice != null && curDevice.isOwner()) {
            deleteButton.setEnabled(true);
        } else {
            deleteButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Returns early on an empty list, because every case below indexes alarmList with
        // currentIndex.
        if (NetworkUtils.isEmpty(alarmList)) {
            return;
        }

        switch (v.getId()) {
            // Play launches only for video alarms; other alarms ignore the tap.
            case R.id.action_bar_btn_right_img: { // play
                AlarmItem currentAlarm = alarmList.get(currentIndex);
                if (currentAlarm.isVideo()) {
                    playVideo(currentAlarm);
                }
                break;
            }

            case R.id.img_download:
                // Clicks on the download button are ignored unless it is visible.
                if (v.getVisibility() == View.VISIBLE) {
                    AlarmItem alarm = alarmList.get(currentIndex);
                    int imageIndex = currentFrame;
                    String url = "";

                    // For a multi-image alarm the url is the image at currentFrame, falling back
                    // to image 0 from frame 5 on; for a single image it is image 0; for a video it
                    // is videoPath. Both image cases pass 1 as the first argument.
                    if (alarm.getImageCount() > 1) {
                        if (currentFrame >= 5) {
                            imageIndex = 0;
                        }
                        url = alarm.getImageUrl(1, imageIndex);
                    } else if (!alarm.isVideo()) {
                        url = alarm.getImageUrl(1, 0);
                    } else {
                        url = alarm.videoPath;
                    }

                    // A video download is allowed when the device cannot be found, when the user
                    // owns it, or when it grants "vdownload". downloadVideo gets false, so an
                    // existing local copy only shows a toast.
                    if (alarm.isVideo()) {
                        DeviceItem curDevice = device;
                        if (curDevice == null || curDevice.isGroup()) {
                            curDevice = DeviceManager.getDevice(alarm.deviceId);
                        }

                        if (curDevice == null || curDevice.isOwner() || curDevice.hasPermission("vdownload")) {
                            downloadVideo(url, false);
                        } else {
                            ToastUtils.showToastLong(this, R.string.common_no_permission);
                        }
                    } else {
                        // For images this branch only reports state through a toast: already
                        // saved, still downloading, or saving.
                        if (alarmController.isDownloaded(this, url)) {
                            ToastUtils.showToast(this, R.string.common_download_exist);
                        } else if (alarmController.isDownloading(this, url)) {
                            ToastUtils.showToast(this, R.string.alarm_download_progress);
                        } else {
                            ToastUtils.showToast(this, R.string.alarm_toast_img_save);
                        }
                    }
                }
                break;

            case R.id.img_delete:
                // The dialog text depends on whether the alarm is a video or a picture; the delete
                // itself is left to DeleteConfirmListener.
                final AlarmItem alarm = alarmList.get(currentIndex);
                DialogUtils.showConfirm(this, alarm.isVideo() ? R.string.alarm_delete_video
                    : R.string.alarm_delete_picture, R.string.common_cancel, R.string.common_delete,
                    new DeleteConfirmListener(this, alarm));
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActbarStyle(1);
        setContentView(R.layout.alarm_browser);
        setTitle(R.string.alarm_title);

        // Extras are read before initViews and setupPager because showAlarm needs alarmList and
        // device. createDots must run before setupPager because showAlarm touches dotsContainer.
        // "select_index" defaults to 0.
        alarmController = AlarmController.getInstance();
        int alarmIndex = getIntFromExtra("select_index", 0);
        alarmList = (List<AlarmItem>) getSerializeFromExtra("alarm_list");
        device = (DeviceItem) getSerializeFromExtra("device_item");

        initViews(false);
        createDots(5);
        setupPager(alarmIndex);
        startRefreshTimer();
    }

    @Override
    protected void onDestroy() {
        if (scheduledExecutor != null) {
            try {
                // controlsVisible is cleared first, then shutdownNow stops later refresh runs and
                // interrupts a run in progress.
                controlsVisible = false;
                scheduledExecutor.shutdownNow();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }
}
