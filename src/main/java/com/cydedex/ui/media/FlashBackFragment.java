/*
 * Plays a single cloud recording between a start and an end time taken from the fragment
 * arguments. onCreate reads those times and shifts them by the device's time zone offset into the
 * seek window. initData then hands that window to a FastCloudNewPlayer, which caches the stream at
 * a path built from the device, channel and date. Player callbacks update the play button, the
 * connecting overlay and the cover picture, and post progress and save-state messages to
 * progressHandler. Saving converts the cached stream to MP4 through ClientCore. An
 * Mp4ConvertObserver registered on ServerEngine handles the result: it copies the file into the
 * gallery, uploads it, deletes the temporary MP4 and re-enables the save button.
 */
package com.cydedex.ui.media;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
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
import com.cydedex.common.TimeRange;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.FastCloudNewPlayer;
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
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.upload.MediaUploader;
import com.cydedex.media.MediaUtils;
import com.cydedex.ui.media.playback.PlaybackFragment;
import com.cydedex.ui.media.view.VideoControls;

import java.util.SimpleTimeZone;

/**
 * Cloud Flash Back
 */
public class FlashBackFragment extends PlaybackFragment implements View.OnClickListener
{

    /**
     * Overlay play button. updatePlayButton shows it only for the play-state group that also gets
     * the play icon, and hides it for the pause-icon group.
     */
    private View playButton;

    private SimpleDraweeView coverPicture;

    private VideoControls controlView;
    private View connectingView;
    private Dialog progressDialog;

    /**
     * startTime and endTime are used as given for the header text, the cache file date and the
     * progress bar. The seek values are the same times minus the device offset and are what the
     * player receives. All four stay 0 when the arguments carry no "start_time".
     */
    private long startTime = 0, endTime = 0, seekStartMillis = 0, seekEndMillis = 0;

    private ProgressBar progressBar;
    private TextView curTimeText;
    private TextView timeText;
    private TextView deviceNameText;

    /**
     * New instance of FlashBackFragment
     */
    public static FlashBackFragment newInstance(DeviceItem deviceItem)
    {
        // Only the device is stored here. start_time, end_time and dev_channel must be added to
        // the same arguments bundle before the fragment is created, or the times fall back to 0.
        FlashBackFragment fragment = new FlashBackFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // end_time is read only when start_time is present. Example: offset_seconds 3600 and
        // startTime 10,000,000 give seekStartMillis 6,400,000.
        if (args.containsKey("start_time"))
        {
            startTime = args.getLong("start_time", 0L);
            endTime = args.getLong("end_time", 0L);
        }
        // play times are shifted by the device's time zone offset
        seekStartMillis = startTime - getCurrentDevice().offset_seconds * 1000L;
        seekEndMillis = endTime - getCurrentDevice().offset_seconds * 1000L;
    }

    /**
     * updateCode is a bit mask and only bit 0 triggers a refresh. States 5, 4, 0 and 2 show the
     * play icon and the overlay button. States 3, 1 and 6 show the pause icon and hide the
     * overlay. Any other state leaves both unchanged.
     */
    private void updatePlayButton(int updateCode) {
        FastCloudNewPlayer player = (FastCloudNewPlayer) getPlayer();
        if (null == player) {
            return;
        }

        if((updateCode & 1) != 0 ) {
            int state = player.getPlayState();
            if ((state == 5)
                    || (state == 4)
                    || (state == 0)
                    || (state == 2))
            {
                controlView.setPlayIcon(R.drawable.flash_back_play);
                playButton.setVisibility(View.VISIBLE);
            }else if ((state == 3)
                    || (state == 1)
                    || (state == 6) )
            {
                controlView.setPlayIcon(R.drawable.flash_back_pause);
                playButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The channel comes from saved state first and then from the arguments. With neither, it keeps
     * the value already held in channelIndex. getInt on saved state yields 0 when the key is
     * absent.
     */
    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            channelIndex = savedInstanceState.getInt("dev_channel");
        }
        else if (getArguments() != null)
        {
            channelIndex = getArguments().getInt("dev_channel", channelIndex);
        }

        FastCloudNewPlayer player = null;
        // Types 1 and 2 play through the child device for the channel, or through the parent with
        // channelIndex if no child exists. Type 65535 plays the current device on channel 0. Every
        // other type plays the device itself on channel 0.
        switch (device.type())
        {
            case 1:
            case 2:
                DeviceItem childItem = getNvrChildDevice(channelIndex);
                if (childItem == null)
                {
                    player = new FastCloudNewPlayer(device, channelIndex, buildH264Path());
                }
                else
                {
                    player = new FastCloudNewPlayer(childItem, 0, buildH264Path());
                }
                break;
            case 65535:
                player = new FastCloudNewPlayer(getCurrentDevice(), 0,buildH264Path());
                break;
            default:
                player = new FastCloudNewPlayer(device, 0,buildH264Path());
                break;
        }

        return player;
    }

    @Override
    protected void initViews()
    {
        View controlContainer = findView(R.id.control_container_media_port);

        View normalScreenButton = findView(R.id.video_btn_normal_screen);

        controlView = new VideoControls(controlContainer, null, normalScreenButton);
        coverPicture = (SimpleDraweeView) findView(R.id.sdv_picture);
        connectingView = findView(R.id.rl_start_connect);

        // The cover image stays visible until status flag 16 succeeds, when hidePicture fades it
        // out.
        ImageCache.getInstance().displayInView(coverPicture, device, 0);

        playButton = findView(R.id.iv_video_play);
        playButton.setOnClickListener(this);

        progressBar = (ProgressBar)findView(R.id.video_progressbar);
        curTimeText = (TextView)findView(R.id.tv_cur_time);
        timeText = (TextView)findView(R.id.tv_time);
        deviceNameText = (TextView) findView(R.id.tv_device_name);
        // Narrow-screen devices get no fullscreen button; createContentView also turns auto-rotate
        // off for them.
        if(getCurrentDevice().isNarrowScreenDevice()){
            controlView.setFullscreenVisibility(View.GONE);
        }

        // Save stays disabled until progressHandler receives message 2 (error restart) or 3
        // (conversion finished).
        controlView.setSaveEnabled(false);
        controlView.setPlayClickListener(this);
        controlView.setShareAndAudioListener(this);
        controlView.setSaveClickListener(this);
        controlView.setFullscreenClickListener(this);

    }

    private void toggleFullscreen()
    {
        if (orientationLock != null)
        {
            orientationLock.toggleOrientationLock();
        }
    }

    /**
     * A new loading dialog is built only when none is showing, so repeated save taps do not stack
     * dialogs.
     */
    private void showProgressDialog()
    {
        if (progressDialog == null || !progressDialog.isShowing())
        {
            progressDialog = DialogHelper.createDefaultLoadingDialog(activity);
        }
    }

    private void dismissProgressDialog()
    {
        // The reference is cleared after dismissal so the next showProgressDialog builds a fresh
        // dialog.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private String buildH264Path()
    {
        // The date is formatted in GMT from the unshifted startTime, so it matches the date shown
        // in the header.
        String date_str = TimeUtils.formatGmt("yyyy-MM-dd", startTime);
        String fileName;
        // Extended flag 24 selects ".h265", otherwise ".h264". The name has the form
        // physical_id_channel_date.ext, for example "abc_0_<date>.h264". The player, saveVideo and
        // Mp4ConvertObserver all rebuild this same path, so they must agree on it.
        if (device.isExtendValid(24, false)) {
            fileName = device.physical_id + "_" + channelIndex + "_" + date_str + ".h265";
            Logger.logInfoWithTag("h264Path","support h265:");
        }else {
            fileName = device.physical_id + "_" + channelIndex + "_" + date_str + ".h264" ;
        }
        String path = CacheFileUtils.getDirPath("/cydedex/flashback/") + fileName;
        return path;
    }

    @Override
    protected AbsPlayView createRenderView(View rootView) {
        AbsPlayView renderView = (YuvPlayView) rootView.findViewById(R.id.yuvplayer_view);
        return renderView;
    }

    @Override
    public void initPlayerView() {

    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        // Types 3 and 8 auto-rotate only when the device is wide-screen; other types keep the
        // inherited setting.
        if (getCurrentDevice().type() == 3 || getCurrentDevice().type() == 8) {
            setAutoRotate(isWideScreenDevice(getCurrentDevice()));
        }
        timeText.setText(String.format("%s %s - %s", TimeUtils.formatGmtValue("MMM dd, yyyy", startTime),TimeUtils.formatGmtValue("hh:mm:ss a", startTime), TimeUtils.formatGmtValue("hh:mm:ss a", endTime)));
        deviceNameText.setText(getCurrentDevice().device_name);
        // Playback starts as soon as data is initialised, covering the seek window from start to
        // end.
        seekTo(seekStartMillis);

    }

    @Override
    public void onClick(View v)
    {
        // The overlay button and the control bar's play item share onPlayClick. Both fullscreen
        // buttons toggle the orientation lock.
        switch (v.getId())
        {
            case R.id.iv_video_play:
            case R.id.item_play:
                onPlayClick();
                break;
            case R.id.video_btn_normal_screen:
                toggleFullscreen();
                break;
            case R.id.item_save:
                saveVideo();
                break;
            case R.id.item_fullscreen:
                toggleFullscreen();
                break;
            case R.id.item_share:
                onShareClick();
                break;
        }
    }

    private void onShareClick() {
    }

    private void saveVideo()
    {
        // Below Android 13 the storage permission (mask 2) is checked. If it is missing, it is
        // requested and the save stops here, so the user has to tap save again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && !PermissionUtils.hasPermissions(activity, 2)) {
            PermissionUtils.requestActivityPermissionsByMask(activity, 2, 1);
            return;
        }
        showProgressDialog();
        // Save is disabled until the conversion observer posts message 3, which blocks a second
        // conversion of the same file.
        controlView.setSaveEnabled(false);
        String h264Path = buildH264Path();

        Logger.logInfoWithTag("h264Path","h264Path:"+h264Path);
        // The observer is registered before conversion starts so that the result event cannot
        // arrive with nobody listening.
        ServerEngine.getInstance().addObserver(new Mp4ConvertObserver(h264Path));
        ClientCore.H264toMP4(h264Path);
    }

    private boolean restartPlayer()
    {
        // The old player is released before the replacement is built. createPlayer(null) reads the
        // channel from the arguments, and create(this) registers this fragment for the new
        // player's callbacks. The method returns true in every path.
        FastCloudNewPlayer player = (FastCloudNewPlayer) getPlayer();
        if (player != null)
        {
            player.release();
        }
        this.player = createPlayer(null);
        this.player.create(this);
        return true;
    }

    @Override
    public void onCodeResult(int what, int result)
    {
        // Callbacks that arrive after the fragment is no longer active are dropped.
        if (!isActive())
        {
            return;
        }

        updatePlayButton(what);
    }

    @Override
    public void onMediaData(byte[] vframe, byte[] aframe, byte[] audio, int vheader_info)
    {
        super.onMediaData(vframe, aframe, audio, vheader_info);
        // Progress is posted only for a non-empty window. This also keeps updateProgress from
        // dividing by zero, because seekEnd <= seekStart exactly when endTime <= startTime.
        // vheader_info travels in arg1 and updateProgress reads it as seconds.
        if(seekEndMillis <= seekStartMillis){
            return;
        }

        Message message = progressHandler.obtainMessage(1);
        message.arg1 = vheader_info;
        progressHandler.sendMessage(message);
    }

    @Override
    public void onErrorMessage(int errorCode, String content) {
        if (!isActive())
        {
            return;
        }
        // Only error code 2 is handled. It rebuilds the player, hides the connecting view,
        // refreshes the button and sends message 2 to re-enable save. All other codes are ignored.
        if (errorCode == 2) {
            Logger.logInfo("flash back content:" + content);
            restartPlayer();
            connectingView.setVisibility(View.GONE);
            updatePlayButton(1);
            progressHandler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait passes true. setFullscreenMode negates it, so portrait sets renderView
        // fullscreen false and playback mode false, and landscape sets both true.
        setFullscreenMode(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    public void setFullscreenMode(boolean isFullscreen) {
        if (renderView != null) {
            renderView.setFullscreen(!isFullscreen);
        }
        controlView.setPlaybackMode(!isFullscreen);
    }

    @Override
    public void onStatusChanged(int flag, boolean ret, String content)
    {
        if (!isActive())
        {
            return;
        }

        Logger.logInfo("flag = "+flag+" -- ok = "+ret+" -- content = "+content);
        // Flag 16 with success hides the connecting view and fades the cover. Flags 3 and 4
        // refresh the button and toast the content on failure. Flag 1 acts only on failure.
        switch (flag)
        {
            case 16: {
                if(ret){
                    updatePlayButton(1);
                    connectingView.setVisibility(View.GONE);
                    hidePicture();
                }
                break;
            }
            case 3: {
                updatePlayButton(1);
                if (!ret) {
                    AppUtils.showShortToast(content);
                }
                break;
            }
            case 4: {
                updatePlayButton(1);
                if (!ret) {
                    AppUtils.showShortToast(content);
                }
                break;
            }
            case 1: {
                if (!ret) {
                    // Each of the three content branches hides the connecting view and toasts
                    // content, so matching on the text changes nothing visible.
                    if (!TextUtils.isEmpty(content) && content.equalsIgnoreCase("Final timeout")) {
                        connectingView.setVisibility(View.GONE);
                        AppUtils.showShortToast(content);
                    } else if (!TextUtils.isEmpty(content) && content.equalsIgnoreCase("Connect cvr failed")) {
                        connectingView.setVisibility(View.GONE);
                        AppUtils.showShortToast(content);
                    } else {
                        connectingView.setVisibility(View.GONE);
                        AppUtils.showShortToast(content);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    //class for processing converted mp4 file

    class Mp4ConvertObserver implements GlobalObserver.OnServerObserver
    {
        String sourcePath = null;

        public Mp4ConvertObserver(String sourcePath)
        {
            this.sourcePath = sourcePath;
        }

        @Override
        public void onEvent(ZEventCode code, String json)
        {
            switch (code)
            {
                case Z_GET_MP4_NAME_OK:
                    String mp4FilePath = JsonUtil.getString(json, "file_path");
                    // Example: "/dir/abc_0_d.mp4" yields "/dir/abc_0_d". It is compared
                    // case-insensitively with sourcePath minus its extension, so the MP4 must sit
                    // in the same directory with the same base name.
                    String mp4name = mp4FilePath.substring(0, mp4FilePath.indexOf(".mp4"));
                    Logger.logInfoWithTag("h264Path","mp4FilePath:"+mp4FilePath);
                    Logger.logInfoWithTag("h264Path","mp4Name:"+mp4name);
                    String h264Name;
                    if (device.isExtendValid(24, false)) {
                         h264Name = sourcePath.substring(0, sourcePath.indexOf(".h265"));
                    }else {
                         h264Name = sourcePath.substring(0, sourcePath.indexOf(".h264"));
                    }
                    Logger.logInfoWithTag("h264Path","h264Name:"+h264Name);
                    // Events for other conversions fall through and leave the observer registered.
                    if (mp4name.equalsIgnoreCase(h264Name))
                    {
                        ServerEngine.getInstance().removeObserver(this);
                        String toPath = CacheFileUtils.getDirPath("/cydedex/photo/") + mp4FilePath.substring(mp4FilePath.lastIndexOf("/") + 1, mp4FilePath.length());
                        Logger.logInfoWithTag("h264Path","toPath:"+toPath);
                        // Above Android 10 the MP4 goes to the gallery through saveVideoToGallery.
                        // Otherwise it is copied into the photo folder and a media-scan broadcast
                        // makes it visible. In the gallery branch the upload and delete happen
                        // whether or not the save succeeded; in the copy branch they happen only
                        // after a successful copy.
                        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
                            boolean isSuccess = CacheFileUtils.saveVideoToGallery(mp4FilePath);
                            if (isSuccess) {
                                // The success message depends on MediaUtils.canCache, which
                                // selects the variant mentioning the network disk.
                                int msg_success = MediaUtils.canCache() ? R.string.device_updating_downloaded_netdisk : R.string.device_updating_downloaded;
                                AppUtils.showShortToastRes(msg_success);
                            }else {
                                AppUtils.showShortToastRes(R.string.txt_download_failed);
                            }
                            MediaUploader.getInstance().uploadFile(mp4FilePath, TransferState.currentPath);

                            CacheFileUtils.deleteFileAt(mp4FilePath);
                        }else {
                            boolean isSuccess = CacheFileUtils.copyFile(toPath, mp4FilePath);
                            if (isSuccess)
                            {
                                MediaUploader.getInstance().uploadFile(mp4FilePath, TransferState.currentPath);
                                CacheFileUtils.deleteFileAt(mp4FilePath);
                                Intent media_intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.parse("file://" + toPath));
                                activity.sendBroadcast(media_intent);
                                int msg_success = MediaUtils.canCache() ? R.string.device_updating_downloaded_netdisk : R.string.device_updating_downloaded;
                                AppUtils.showShortToastRes(msg_success);
                            } else {
                                AppUtils.showShortToastRes(R.string.txt_download_failed);
                            }
                        }
                    }
                    break;
                case Z_GET_MP4_NAME_FAILED:
                    ServerEngine.getInstance().removeObserver(this);
                    AppUtils.showShortToastRes(R.string.txt_download_failed);
                    break;
                default:
                    break;
            }
            // Message 3 is sent after every event, matched or not, so it dismisses the dialog and
            // re-enables save.
            progressHandler.sendEmptyMessage(3);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View v;
        // Narrow-screen devices lock rotation and use the doorbell layout; all others use the
        // standard flash-back layout.
        if(getCurrentDevice().isNarrowScreenDevice()){
            setAutoRotate(false);
            v = inflater.inflate(R.layout.media_fragment_play_cloud_doorbell_flash, container, false);
        } else {
            v = inflater.inflate(R.layout.media_fragment_play_cloud_flash, container, false);
        }
        return v;
    }

    private void hidePicture() {
        AnimationHelper.fadeOut(coverPicture,200);

    }
    private void onPlayClick() {
        int state = ((FastCloudNewPlayer) getPlayer()).getPlayState();
        // State 0 shows the connecting view and replays from the window start. State 3 pauses,
        // state 4 resumes, and other states do nothing.
        switch (state) {
            case 0:{
                connectingView.setVisibility(View.VISIBLE);
                seekTo(seekStartMillis);
            }break;
            case 3:{
                pausePlayer();
            }break;
            case 4:{
                resumePlayer();
            }break;
        }
    }
    protected void seekTo(long time) {
        FastCloudNewPlayer player = (FastCloudNewPlayer) getPlayer();
        if (player == null) {
            return;
        }
        // The end is always seekEndMillis, so any seek plays up to the end of the window.
        player.playTimeRange(time, seekEndMillis);
    }
    /**
     * Message 1 updates progress, 2 re-enables save, and 3 also dismisses the loading dialog.
     */
    private Handler progressHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    int videoInfo = msg.arg1;
                    updateProgress(videoInfo);
                    break;
                case 2:
                    controlView.setSaveEnabled(true);
                    break;
                case 3:
                    dismissProgressDialog();
                    controlView.setSaveEnabled(true);
                    break;
                default:
                    break;
            }
        }
    };
    private void updateProgress(long videoTime) {
        TimeRange timeRange = new TimeRange(startTime, new SimpleTimeZone(0,
                "GMT"));
        long begin = timeRange.getBeginMillis();
        // curTime is the begin of the range built from startTime plus videoTime seconds. Example:
        // curTime 30,000 ms past startTime in a 60,000 ms window gives progress 50.
        long curTime = begin + videoTime * 1000;
        int progress = (int) ((curTime - startTime) * 100 / (endTime - startTime));
        progressBar.setProgress(progress);
        CharSequence curTimeStr = TimeUtils.formatGmtValue("M/d hh:mm:ss a", curTime);
        curTimeText.setText(curTimeStr);
    }
}
