/*
 * Plays back one device channel's cloud recording between a start and end time taken from the
 * fragment arguments, and can save that clip as an MP4. The player reports back through
 * onMediaData, onErrorMessage, onStatusChanged and onCodeResult; these update the connecting
 * overlay, the play icons and, through the handler, the progress bar and clock. A stream timeout
 * restarts playback from the position reached so far, using the shared elapsedMillis and
 * dataLength counters. Saving builds the same H264 cache path given to the player, registers a
 * FlashDownloadObserver, then asks ClientCore to convert it; the observer moves the resulting MP4
 * into the photo folder and announces it to the media scanner.
 */
package com.cydedex.ui.media;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.draralia.ClientCore;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.FastCloudPlayer;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.session.ImageCache;
import com.cydedex.support.util.AnimationHelper;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.playback.PlaybackFragment;
import com.cydedex.ui.media.view.VideoControls;

/**
 * Callers should create it with newInstance and add "start_time" and "end_time" to the arguments;
 * without them both times stay 0 and no progress is shown.
 */
public class CloudFlashPlaybackFragment extends PlaybackFragment implements View.OnClickListener {

    private SimpleDraweeView picture;
    private View playButton;
    private VideoControls controlView;
    private View connectingLayout;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView deviceNameText;
    private ProgressBar progressBar;

    private Dialog loadingDialog;
    /**
     * startTime and endTime are the argument values; playStartMillis and playEndMillis are the
     * same times minus the device's offset_seconds, and are the values handed to the player.
     */
    private long startTime = 0;
    private long endTime = 0;
    private long playStartMillis = 0;
    private long playEndMillis = 0;

    /**
     * dataLength holds the last info value from onMediaData; elapsedMillis adds those values up
     * across timeout restarts. The arithmetic multiplies both by 1000 before mixing them with
     * millisecond times, so it treats them as seconds.
     */
    private long dataLength = 0;
    private long elapsedMillis = 0;

    /**
     * Message 1 carries a playback position in arg1 and refreshes progress; 2 enables saving; 3
     * closes the loading dialog and enables saving. The handler is created without a looper
     * argument, so it runs these on the thread that constructed the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    long current = msg.arg1;
                    updateProgress(current);
                    break;
                case 2:
                    controlView.setSaveEnabled(true);
                    break;
                case 3:
                    dismissLoadingDialog();
                    controlView.setSaveEnabled(true);
                    break;
                default:
                    break;
            }
        }
    };

    private void toggleFullscreen() {
        if (orientationLock != null) {
            orientationLock.toggleOrientationLock();
        }
    }

    private void showLoadingDialog() {
        // A new dialog is made only when none exists or the current one is hidden, so repeated
        // save taps do not stack dialogs.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
        }
    }

    private void updateProgress(long current) {
        // Percent of the range played. Example: a 60000 ms range, elapsedMillis 0 and current 15
        // gives 15*100*1000/60000 = 25. Callers only post this when playEndMillis >
        // playStartMillis, which keeps the divisor above zero.
        long progress = (elapsedMillis + current) * 100l * 1000l / (playEndMillis - playStartMillis);
        progressBar.setProgress((int) progress);

        // Adding the device offset back cancels the shift made in onCreate, so this equals
        // startTime plus the position in milliseconds, which is then formatted with a GMT
        // formatter.
        long timestamp = (playStartMillis + (elapsedMillis + current) * 1000l + getCurrentDevice().offset_seconds * 1000l);
        String timeStr = TimeUtils.formatGmtValue("M/d hh:mm:ss a", timestamp);
        currentTimeText.setText(timeStr);
    }

    private void updatePlayButton(int disc) {
        FastCloudPlayer player = (FastCloudPlayer) getPlayer();
        // Only acts when bit 0 of disc is set; onCodeResult passes the player's value through, and
        // every other caller passes 1.
        if (player != null && (disc & 1) != 0) {
            int state = player.getPlayState();

            // Running states show the pause icon and hide the large centre button; stopped or
            // paused states show the play icon and the centre button. Any other state leaves the
            // controls unchanged.
            if (state == 3 || state == 1 || state == 6) {
                controlView.setPlayIcon(R.drawable.flash_back_pause);
                playButton.setVisibility(View.INVISIBLE);
            } else if (state == 5 || state == 4 || state == 0 || state == 2) {
                controlView.setPlayIcon(R.drawable.flash_back_play);
                playButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private String buildFilePath() {
        // The date comes from startTime formatted in GMT, so the path depends on startTime and
        // channelIndex being set before this runs. createPlayer and saveVideo must compute the
        // same name, since the converter is given the player's file.
        String s = TimeUtils.formatGmt("yyyy-MM-dd", startTime);
        String fileName = device.physical_id + "_" + channelIndex + "_" + s + ".H264";
        return CacheFileUtils.getDirPath("/cydedex/flashback/") + fileName;
    }

    public static CloudFlashPlaybackFragment newInstance(DeviceItem deviceItem) {
        final CloudFlashPlaybackFragment fragment = new CloudFlashPlaybackFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    private void fadeOutPicture() {
        AnimationHelper.fadeOut(picture, 200);
    }

    private void togglePlayback() {
        FastCloudPlayer player = (FastCloudPlayer) getPlayer();

        // State 4 resumes, state 3 pauses, and state 0 starts again from the beginning of the
        // range; all other states ignore the tap.
        int state = player.getPlayState();
        if (state == 4) {
            resumePlayer();
        } else if (state == 3) {
            pausePlayer();
        } else if (state == 0) {
            connectingLayout.setVisibility(View.VISIBLE);
            seekTo(playStartMillis);
        }
    }

    private void saveVideo() {
        // Without the permission the request is raised and this tap ends; the conversion is only
        // started by a later tap once permission is held.
        if (!PermissionUtils.hasPermissions(context, 2)) {
            PermissionUtils.requestActivityPermissionsByMask(context, 2, 1);
            return;
        }
        showLoadingDialog();
        // Saving stays disabled until the observer posts message 3.
        controlView.setSaveEnabled(false);

        String h264FileName = buildFilePath();
        // The observer is registered before the conversion call so the result events reach it.
        ServerEngine.getInstance().addObserver(new FlashDownloadObserver(h264FileName));
        ClientCore.H264toMP4(h264FileName);
    }

    public void setFullscreenMode(boolean portrait) {
        if (renderView != null) {
            renderView.setFullscreen(!portrait);
        }
        // Portrait means normal size, so both the render view and the controls get the inverse
        // flag.
        controlView.setPlaybackMode(!portrait);
    }

    protected void seekTo(long millis) {
        FastCloudPlayer player = (FastCloudPlayer) getPlayer();
        if (player != null) {
            (player).startPlayback(millis, playEndMillis);
        }
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        // A saved state takes priority over the arguments; with neither, channelIndex keeps its
        // existing value.
        if (savedInstanceState != null) {
            channelIndex = savedInstanceState.getInt("dev_channel");
        } else if (getArguments() != null) {
            channelIndex = getArguments().getInt("dev_channel", channelIndex);
        }

        FastCloudPlayer player;
        int type = device.type();
        // For device types 1 and 2 a per-channel child device is used when one exists, and is then
        // addressed as channel 0; otherwise the parent device is used with the chosen channel.
        if (type == 1 || type == 2) {
            DeviceItem child_device = getNvrChildDevice(channelIndex);
            if (child_device != null) {
                player = new FastCloudPlayer(child_device, 0, buildFilePath());
            } else {
                player = new FastCloudPlayer(device, channelIndex, buildFilePath());
            }
        } else if (type != 65535) {
            player = new FastCloudPlayer(device, 0, buildFilePath());
        } else {
            // Type 65535 plays from getCurrentDevice() rather than the device field.
            player = new FastCloudPlayer(getCurrentDevice(), 0, buildFilePath());
        }

        return player;
    }

    @Override
    public void onErrorMessage(int code, String msg) {
        if (!isActive()) {
            return;
        }

        switch (code) {
            case 1:
                // On a "Recv stream timeout" the last reported position is added to elapsedMillis
                // and playback restarts from there. Example: elapsedMillis 0 and dataLength 42
                // restarts at playStartMillis + 42000. Other code-1 messages only refresh the play
                // button.
                if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("Recv stream timeout")) {
                    elapsedMillis = elapsedMillis + dataLength;
                    connectingLayout.setVisibility(View.VISIBLE);
                    seekTo(playStartMillis + elapsedMillis * 1000l);
                } else {
                    updatePlayButton(1);
                }
                break;
            case 2:
                // Code 2 resets both counters so the next playback starts from zero, hides the
                // overlay and enables saving.
                dataLength = 0;
                elapsedMillis = 0;
                connectingLayout.setVisibility(View.GONE);
                updatePlayButton(1);
                handler.sendEmptyMessage(2);
                break;
            default:
                break;
        }
    }

    @Override
    protected void bindDeviceInfo(Bundle savedInstanceState) {
        // Only device types 3 and 8 change auto-rotation here, following whether the device is
        // wide-screen.
        if (getCurrentDevice().type() == 3 || getCurrentDevice().type() == 8) {
            setAutoRotate(isWideScreenDevice(getCurrentDevice()));
        }
        // The header shows the unshifted startTime and endTime, as date, start clock time and end
        // clock time.
        totalTimeText.setText(String.format("%s %s - %s", TimeUtils.formatGmtValue("MMM dd, yyyy", startTime),
                TimeUtils.formatGmtValue("hh:mm:ss a", startTime),
                TimeUtils.formatGmtValue("hh:mm:ss a", endTime)));
        deviceNameText.setText(getCurrentDevice().device_name);
        // Playback starts as soon as the device info is bound.
        seekTo(playStartMillis);
    }

    @Override
    protected void initViews() {
        View portraitContainer = findView(R.id.control_container_media_port);
        View landscapeNormalScreenButton = findView(R.id.video_btn_normal_screen);
        controlView = new VideoControls(portraitContainer, null, landscapeNormalScreenButton);

        picture = (SimpleDraweeView) findView(R.id.sdv_picture);
        connectingLayout = findView(R.id.rl_start_connect);
        ImageCache.getInstance().displayInView(picture, device, 0);

        playButton = findView(R.id.iv_video_play);
        playButton.setOnClickListener(this);
        progressBar = (ProgressBar) findView(R.id.video_progressbar);
        currentTimeText = (TextView) findView(R.id.tv_cur_time);
        totalTimeText = (TextView) findView(R.id.tv_time);
        deviceNameText = (TextView) findView(R.id.tv_device_name);

        // Narrow-screen devices get no fullscreen button; createContentView also turns
        // auto-rotation off for them.
        if (getCurrentDevice().isNarrowScreenDevice()) {
            controlView.setFullscreenVisibility(View.GONE);
        }
        // Saving stays disabled until the player reports code 2 or a save attempt finishes.
        controlView.setSaveEnabled(false);
        controlView.setPlayClickListener(this);
        controlView.setShareAndAudioListener(this);
        controlView.setSaveClickListener(this);
        controlView.setFullscreenClickListener(this);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Narrow-screen devices use the doorbell layout; all others use the standard layout.
        if (getCurrentDevice().isNarrowScreenDevice()) {
            setAutoRotate(false);
            return inflater.inflate(R.layout.media_fragment_play_cloud_doorbell_flash, container, false);
        }
        return inflater.inflate(R.layout.media_fragment_play_cloud_flash, container, false);
    }

    @Override
    protected AbsPlayView createRenderView(View decorView) {
        // The layout is expected to hold a YuvPlayView under this id.
        return (YuvPlayView) decorView.findViewById(R.id.yuvplayer_view);
    }

    @Override
    public void initPlayerView() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_play:
            case R.id.iv_video_play:
                togglePlayback();
                break;
            case R.id.item_save:
                saveVideo();
                break;
            case R.id.video_btn_normal_screen:
            case R.id.item_fullscreen:
                toggleFullscreen();
                break;
            case R.id.item_share:
                onShareClicked();
                break;
            default:
                break;
        }
    }

    private void onShareClicked() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The render mode follows the new orientation.
        final boolean portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        setFullscreenMode(portrait);
    }


    @Override
    public void onCodeResult(int disc, int result) {
        if (!isActive()) {
            return;
        }
        updatePlayButton(disc);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Expects arguments to be set, as newInstance does; the times are read only when
        // "start_time" is present.
        if (bundle.containsKey("start_time")) {
            startTime = bundle.getLong("start_time", 0);
            endTime = bundle.getLong("end_time", 0);
        }
        // Example: startTime 1,000,000 and offset_seconds 100 gives playStartMillis 900,000.
        playStartMillis = startTime - getCurrentDevice().offset_seconds * 1000l;
        playEndMillis = endTime - getCurrentDevice().offset_seconds * 1000l;
    }


    @Override
    public void onMediaData(byte[] data, byte[] data1, byte[] data2, int info) {
        super.onMediaData(data, data1, data2, info);
        // Each callback overwrites dataLength, so a timeout restart resumes from the most recent
        // value only.
        dataLength = info;
        // No progress is posted for an empty or reversed range, which would divide by zero or give
        // a negative percent in updateProgress.
        if (playEndMillis > playStartMillis) {
            Message m = handler.obtainMessage(1);
            m.arg1 = info;
            handler.sendMessage(m);
        }
    }

    @Override
    public void onStatusChanged(int type, boolean ok, String info) {
        if (!isActive()) {
            return;
        }
        Logger.logInfo("flag = " + type + " -- ok = " + ok + " -- content = " + info);
        switch (type) {
            case 1:
                if (!ok) {
                    // All three failure branches hide the overlay and show the status text as a
                    // toast.
                    if (!TextUtils.isEmpty(info) && info.equalsIgnoreCase("Final timeout")) {
                        connectingLayout.setVisibility(View.GONE);
                        AppUtils.showShortToast(info);
                    } else if (!TextUtils.isEmpty(info) && info.equalsIgnoreCase("Connect cvr failed")) {
                        connectingLayout.setVisibility(View.GONE);
                        AppUtils.showShortToast(info);
                    } else {
                        connectingLayout.setVisibility(View.GONE);
                        AppUtils.showShortToast(info);
                    }
                }
                break;
            case 16:
                // A successful type-16 status hides both the connecting overlay and the preview
                // picture, then refreshes the play controls.
                if (ok) {
                    updatePlayButton(1);
                    connectingLayout.setVisibility(View.GONE);
                    fadeOutPicture();
                }
                break;
            case 3:
                updatePlayButton(1);
                if (!ok) {
                    AppUtils.showShortToast(info);
                }
                break;
            case 4:
                updatePlayButton(1);
                if (!ok) {
                    AppUtils.showShortToast(info);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Follows a single conversion; it matches result events to its own H264 path and removes
     * itself once a matching success or any failure event arrives.
     */
    class FlashDownloadObserver implements GlobalObserver.OnServerObserver {
        String h264FileName = null;

        public FlashDownloadObserver(String h264FileName) {
            this.h264FileName = h264FileName;
        }

        @Override
        public void onEvent(ZEventCode zCode, String params) {
            switch (zCode) {
                case Z_GET_MP4_NAME_OK: {
                    String filePath = JsonUtil.getString(params, "file_path");
                    // Paths are compared without their extensions and ignoring case. Example:
                    // "dir/cam_1_day.mp4" matches "dir/cam_1_day.H264". Success events for other
                    // files are ignored and the observer stays registered.
                    if (filePath.substring(0, filePath.indexOf(".mp4"))
                            .equalsIgnoreCase(h264FileName.substring(0, h264FileName.indexOf(".H264")))){
                        // Removed on a match so later conversions do not trigger this copy again.
                        ServerEngine.getInstance().removeObserver(this);
                        // The MP4 keeps its file name and moves into the photo folder.
                        String photoPath = CacheFileUtils.getDirPath("/cydedex/photo/") + filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
                        // The source is deleted only after a successful copy. The media scan then
                        // makes the copy visible to gallery apps. Above API 29 the photo folder is
                        // the folder that the MP4 is written to, and the MP4 stays where it is.
                        boolean inPlace = photoPath.equals(filePath);
                        if (inPlace || CacheFileUtils.copyFile(photoPath, filePath)) {
                            if (!inPlace) CacheFileUtils.deleteFileAt(filePath);
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + photoPath)));
                            AppUtils.showShortToastRes(R.string.device_updating_downloaded);
                        } else {
                            AppUtils.showShortToastRes(R.string.txt_download_failed);
                        }
                    }
                }
                break;
                case Z_GET_MP4_NAME_FAILED:
                    // Any failure event ends the wait, whatever file it concerns.
                    ServerEngine.getInstance().removeObserver(this);
                    AppUtils.showShortToastRes(R.string.txt_download_failed);
                    break;
                default:
                    break;
            }
            // Every event this observer receives, including unrelated ones, closes the loading
            // dialog and enables saving again.
            handler.sendEmptyMessage(3);
        }
    }
}
