/*
 * Bottom action bar for device playback: it shows clip, record, snapshot, alert, calendar and
 * flash-back buttons, and turns their taps into recordings, snapshots, clip dialogs or item
 * selections sent to the bound ActionListener. bindPlayer must run before any tap or status
 * callback, because nearly every path reads the bound PlaybackFragment, DevicePlayer or
 * controller. Buttons are addressed by bit masks, and the same bit picks the same button in every
 * setItems method and in getViewByFlag. A recording starts in startRecord, which creates
 * pendingCapture. Later status callbacks fill in its thumbnail, and saveCurrentMedia stores it and
 * starts the H.264-to-MP4 conversion. Playback status events enable or disable groups of buttons,
 * and orientation changes decide whether the portrait or landscape bar is visible.
 */
package com.cydedex.ui.media.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.draralia.ClientCore;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.ServerEngine;
import com.cydedex.http.ResponseUtils;
import com.cydedex.media.MediaUtils;
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.upload.MediaUploader;
import com.cydedex.session.BaseDaoManager;
import com.cydedex.session.MediaDao;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.ui.media.CameraPlayCloudFragment;
import com.cydedex.ui.media.ClipPlayFragment;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraActionView;
import com.cydedex.ui.media.playback.BasePlayFragment;
import com.cydedex.ui.media.playback.PlaybackFragment;

import java.io.File;

/**
 * 設備回放界面下方操作欄
 */
public class CameraPlaybackMediaView extends LinearLayout implements View.OnClickListener, CameraActionView

{
    /**
     * Set by bindPlayer; gives the current device, alarm state, snapshot bitmaps and the child
     * fragment manager for the clip dialog.
     */
    private PlaybackFragment playbackFragment;
    private DevicePlayer devicePlayer;
    /**
     * Gets item-selection and result messages; onClick does nothing while it is null.
     */
    private ActionListener controller;
    private Context context;
    /**
     * 临时媒体 item，用于保存截图信息
     */
    private PlaybackFragment.ThumbnailItem pendingCapture = null;

    /**
     * Read once from the styled attributes in the constructor; picks the layout and the
     * orientation in which this bar is shown.
     */
    private boolean isPortrait = true;
    /**
     * Wrapper layouts around the buttons; they are null-checked in setItemsVisibility because an
     * inflated layout may not contain them.
     */
    private LinearLayout llRecord, llRecordOut;
    private LinearLayout llSnapshot, llSnapshotOut;
    private LinearLayout llClip, llClipOut;
    private LinearLayout llCalendar, llCalendarOut;
    private LinearLayout llFlash, llFlashOut;


    /**
     * Waits for the native H.264-to-MP4 conversion of one output file, then publishes the result.
     * It handles only the event whose file path matches its own.
     */
    class H264ConvertObserver implements GlobalObserver.OnServerObserver {
        String filePath = null;

        public H264ConvertObserver(String saveFile) {
            filePath = saveFile;
        }

        @Override
        public void onEvent(ZEventCode code, String deviceId) {
            switch (code) {
                case Z_H264_TO_MP4_OK: {
                    // The event's second argument holds JSON here, and its "file_path" value names
                    // the converted file.
                    String inputFile = JsonUtil.getString(deviceId, "file_path");
                    // Many conversions can run at once, each with its own observer, so the path
                    // check keeps each observer on its own file. The match ignores case.
                    if (filePath.equalsIgnoreCase(inputFile)) {
                        // The observer unregisters itself only after a matching success event.
                        ServerEngine.getInstance().removeObserver(this);
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
                    // 存到公共相册
                    if (Build.VERSION.SDK_INT > 29){
                        CacheFileUtils.saveVideoToGallery(inputFile);
                    }
                    File outFile = new File(filePath);
                    // Uploads only when caching to the net disk is allowed and the MP4 really
                    // exists on disk.
                    if (MediaUtils.canCache() && outFile.exists()) {
                        MediaUploader.getInstance().uploadFile(inputFile, TransferState.currentUser);
                    }
                    }
                }
                break;

            }
        }
    }

    /**
     * Keeps the record button's selected state (bit 0x200 = 512) in step with the player: it is
     * selected exactly when the record state is 3, and cleared for any other state.
     */
    private void updatePlaySelected() {
        if (devicePlayer.getRecordState() == 3) {
            setItemsSelected(512, true);
        } else {
            setItemsSelected(512, false);
        }
    }

    /**
     * Copies a snapshot into the shared photo directory under the MD5 of its source path plus
     * ".jpg". The same source therefore always maps to the same file, and an existing copy is not
     * written again.
     */
    private void saveSnapshot(String path) {
        String saveFile = CryptoUtil.md5(path) + ".jpg";
        final String filePath = CacheFileUtils.getDirPath("/cydedex/photo/") + saveFile;
        File outFile = new File(filePath);
        if (!outFile.exists()){
            ImageLoader.loadImage(UrlUtils.toFileUrl(path), filePath, new OnSaveListener() {
                @Override
                public void onResult(boolean isSuccess) {
                    try {
                        Uri uri = Uri.parse("file://" + filePath);
                        Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        context.sendBroadcast(scannerIntent);
                    } catch (Exception e) {
                    }

                }
            });
        }

    }

    /**
     * The MP4 name is the source file name between the last slash and ".h264". For example,
     * /a/b/cam1.h264 becomes cam1.mp4 in the photo directory. The path must contain ".h264" after
     * its last slash, otherwise substring throws.
     */
    private void convertH264ToMp4(String path) {
        String saveFile = path.substring(path.lastIndexOf("/") + 1, path.indexOf(".h264")) + ".mp4";
        String mp4File = CacheFileUtils.getDirPath("/cydedex/photo/") + saveFile;
        // The observer is registered before the conversion starts so that its completion event
        // cannot be missed.
        ServerEngine.getInstance().addObserver(new H264ConvertObserver(mp4File));
        ClientCore.H264ToMP4(path, mp4File);
    }

    /**
     * Toggles recording. On API 33 and above it needs READ_MEDIA_VIDEO, and below that it needs
     * permission mask 2. If permission is missing it only asks for it and returns, so the user
     * must tap again once it is granted.
     */
    private void startRecord() {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if(ContextCompat.checkSelfPermission((Activity) context, Manifest.permission.READ_MEDIA_VIDEO) !=  PackageManager.PERMISSION_GRANTED){
                // 未授予，申请权限
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.READ_MEDIA_VIDEO},248);
                return;
            }
        }else {
            if (!PermissionUtils.hasPermissions(context, 2)) {
                PermissionUtils.requestActivityPermissionsByMask((Activity) context, 2, 1);
                return;
            }
        }
        DeviceItem device = playbackFragment.getCurrentDevice();
        // Record state 0 starts a new recording and state 3 stops the current one. Any other state
        // is ignored, so repeated taps during a transition do nothing.
        if (devicePlayer.getRecordState() == 0) {
            String saveFile = CacheFileUtils.buildVideoPath(devicePlayer.getDeviceId(), devicePlayer.getChannel(), 0);
            // The thumbnail path is the video path plus ".jpg". The bitmap itself is attached
            // later in onStatusChanged.
            pendingCapture = new PlaybackFragment.ThumbnailItem(saveFile + ".jpg", saveFile,
                    device.device_name, device.physical_id, devicePlayer.getChannel(),
                    device.channelCount(), device.version());
            devicePlayer.startRecord(saveFile);
        } else if (devicePlayer.getRecordState() == 3) {
            devicePlayer.stopRecord();
        }
    }

    /**
     * Stores the pending recording with its thumbnail in MediaDao. It does nothing unless both the
     * pending capture and its thumbnail are present. On failure the media type is set to 0 before
     * saving, and the result toast then reports the item as saved as an image rather than as a
     * video.
     */
    private void saveCurrentMedia(boolean success, final boolean notify) {
        if (pendingCapture != null && pendingCapture.thumbnail != null) {
            if (!success) {
                pendingCapture.setMediaType(0);
            }
            MediaDao dao = MediaDao.getInstance();
            if (dao != null) {
                // saveMediaWithBitmap reports its result through the listener. When it returns
                // false, the thumbnail is recycled right away in the branch below.
                if (!dao.saveMediaWithBitmap(pendingCapture.mediaItem, pendingCapture.thumbnail, new BaseDaoManager.OnItemUpdatedListener<MediaItem>() {
                    @Override
                    public void onItemUpdated(int code, MediaItem item) {
                        if (ResponseUtils.isSuccess(code)) {
                            if (item.isVideo()) {
                                AppUtils.showShortToastRes(MediaUtils.canCache() ? R.string.tip_record_save_success_netdisk : R.string.tip_record_save_success);
                            } else {
                                AppUtils.showShortToastRes(R.string.tip_record_saved_as_image);
                            }
                            // Only status 14 passes notify=true. That sends message 512, carrying
                            // the saved item, to the controller.
                            if (notify) {
                                Message message = new Message();
                                message.obj = item;
                                controller.onMessage(512, message);
                            }

                            // Only video items are converted to MP4. Conversion and upload
                            // continue in H264ConvertObserver.
                            if (item.isVideo()) {
                                convertH264ToMp4(item.mVideo);
                            }
                        } else {
                            AppUtils.showShortToastRes(R.string.tip_record_save_failed);
                        }
                        pendingCapture.thumbnail.recycle();
                        pendingCapture.thumbnail = null;
                    }
                })) {
                    pendingCapture.thumbnail.recycle();
                    pendingCapture.thumbnail = null;
                }
            }
        }
        // Cleared on every call, whether or not anything was saved, so a recording can be stored
        // at most once.
        pendingCapture = null;
    }

    /**
     * Takes a snapshot behind the same permission gate as startRecord, saves it through the
     * fragment to the net disk, then copies the picture into the photo directory.
     */
    private void takeSnapshot() {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if(ContextCompat.checkSelfPermission((Activity) context, Manifest.permission.READ_MEDIA_VIDEO) !=  PackageManager.PERMISSION_GRANTED){
                // 未授予，申请权限
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.READ_MEDIA_VIDEO},248);
                return;
            }
        }else {
            if (!PermissionUtils.hasPermissions(context, 2)) {
                PermissionUtils.requestActivityPermissionsByMask((Activity) context, 2, 1);
                return;
            }
        }
        DeviceItem device = playbackFragment.getCurrentDevice();
        String path = CacheFileUtils.buildSnapshotPath(device.physical_id, devicePlayer.getChannel());
        final MediaItem mediaItem = new MediaItem(path, 0, device.device_name,
                device.physical_id, devicePlayer.getChannel(), device.channelCount(), device.version());
        playbackFragment.snapshotToNetdisk(mediaItem, path, new BasePlayFragment.SaveResultCallback() {
            @Override
            public void onResult(boolean success) {
                Message message = new Message();
                message.obj = mediaItem;
                controller.onMessage(1024, message);
                saveSnapshot(mediaItem.mPicture);
            }
        });
    }

    /**
     * OSD flag set from outside and passed to the clip dialog when it opens.
     */
    private boolean osdState = false;
    /**
     * Kept so that applyOrientation can dismiss an open clip dialog.
     */
    private ClipDialogFragment saveDialog;

    public void setOSDState(boolean imageOSDShowFlag) {
        this.osdState = imageOSDShowFlag;
    }

    /**
     * Opens the clip player at the playback time. The offset in seconds is turned into
     * milliseconds and the length in minutes into seconds: a 2-minute clip with an 8 s offset
     * gives 8000 ms and 120 s. The fragment must be a CameraPlayCloudFragment, otherwise the cast
     * throws.
     */
    private ClipDialogFragment.ClipListener dialogListener = new ClipDialogFragment.ClipListener() {
        @Override
        public void onClipConfirmed(int minute, boolean isQuality) {
            DeviceItem device = playbackFragment.getCurrentDevice();
            ClipPlayFragment.start(getContext(), device.physical_id, device.getDeviceName(),
                    ((CameraPlayCloudFragment) playbackFragment).getCurrentTime(), 1000L * playbackFragment.getCurrentDevice().offset_seconds,
                     minute * 60, isQuality);

        }
    };

    @Override
    public void onClick(View v) {
        if (controller == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.item_clip: {
                Logger.logInfoWithCaller();
                // When if_cvr is 2 and the shown alarm has view_type 3, clipping is refused with a
                // tip toast, which has a separate text for low-power devices on the custom flavor.
                if (playbackFragment.device.if_cvr == 2 && playbackFragment.alarm != null &&
                        playbackFragment.alarm.view_type == 3) {
                    if (playbackFragment.device.isLowpowerDevice() && AppConfig.isCustomFlavor()) {
                        AppUtils.showLongToastRes(R.string.txt_cloud_alarm_clip_tip_lowpower);
                    } else {
                        AppUtils.showLongToastRes(R.string.txt_cloud_alarm_clip_tip);
                    }
                    break;
                }
                // 16384 is bit 0x4000, the clip button's flag. The alert, calendar and flash-back
                // cases below likewise send their own button bits.
                controller.onItemSelected(16384);
                saveDialog = ClipDialogFragment.newInstance(isPortrait, ((CameraPlayCloudFragment) playbackFragment).getCurrentTime(), getOsdState())
                        .setClipListener(dialogListener);
                saveDialog.show(playbackFragment.getChildFragmentManager(), ClipDialogFragment.class.getName());
            }
            break;

            case R.id.item_record: {
                Logger.logInfoWithCaller();
                Log.e("aaa", "------------------------------------  onRecordClick");
                startRecord();
            }
            break;
            case R.id.item_snapshot: {
                Logger.logInfoWithCaller();
                Log.e("aaa", "------------------------------------  onSnapshotClick");
                //截图处理手机相册
                takeSnapshot();
            }
            break;
            case R.id.item_alert:
                controller.onItemSelected(65536);
                break;
            case R.id.item_calendar:
                controller.onItemSelected(64);
                break;
            case R.id.item_flash_back:
                controller.onItemSelected(134217728);
                break;
        }
    }

    @Override
    public void onSignalChanged(int signal) {
    }

    @Override
    public void onDeviceChanged(DeviceItem item) {

    }

    /**
     * Replaces only the player. The fragment and controller stay as bindPlayer set them.
     */
    @Override
    public void setPlayer(DevicePlayer player) {
        this.devicePlayer = player;
    }

    /**
     * Maps playback status to button masks. 134235648 covers clip, record, snapshot and
     * flash-back, and 1536 covers record and snapshot. For example, when playing starts the full
     * set is enabled, and pause disables record and snapshot while clip and flash-back (134234112)
     * stay usable.
     */
    @Override
    public void setActionListener(PlayStatus event) {
        switch (event) {
            case STATUS_INITIAL:
            		// The calendar (64) is enabled at start only for play type 1.
            		if(devicePlayer.getPlayType() == 1) {
            			setItemsEnable(64, true);
            		}
                setItemsEnable(134235648, false);
                break;

            case STATUS_CHANGE_DATE:
                setItemsEnable(134235648, false);
                break;

            case STATUS_START_PLAY:
                setItemsEnable(134235648, false);
                break;

            case STATUS_DO_PLAYING:
                // 播放提示框隐藏时，播放工具条可以使用，而且可录像，截图按钮变可用状态
                setItemsEnable(134235648, true);
                //设置当前选择的按钮
                updatePlaySelected();
                break;
            case STATUS_PAUSE_PLAYING:
                setItemsEnable(1536, false);
                setItemsEnable(134234112, true);
                break;
            case STATUS_RESUME_PLAYING: {
                // 状态切换为播放，播放提示框隐藏时，播放工具条可以使用，而且可录像，截图按钮变可用状态
                setItemsEnable(1536, true);
            }
            break;
            case STATUS_STOP_PLAYING: {
                updatePlaySelected();
            }
            break;

            case STATUS_NO_RECORD_CLOUD_NOW:
            case STATUS_NO_RECORD_CLOUD:
                // 17408 covers clip and snapshot.
                setItemsEnable(17408, false);
                break;

            case STATUS_NO_RECORD:
                setItemsEnable(134235648, false);
                break;
            case STATUS_OFFLINE:
                if(devicePlayer.getPlayType() == 1) {
                    // For play type 1, going offline also disables the calendar (1600 = record,
                    // snapshot, calendar). Other play types keep it.
                    setItemsEnable(1600, false);
                } else {
                    setItemsEnable(1536, false);
                }
                break;
            case STATUS_CAMERA_OFF:
            case STATUS_CAMERA_OPEN_FAILED:
            case STATUS_PLAY_FAILED:
            case STATUS_SLEEP:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_CONNECTION_BROKEN:
            case STATUS_WAKE_UP_FAILED:
                setItemsEnable(1536, false);
                break;
            case STATUS_PERMISSION_LIMITED:
                // 17984 covers clip, record, snapshot and calendar.
                setItemsEnable(17984, false);
                break;

            case STATUS_SHOW_ALERT_VIEW: {
                // On narrow-screen devices only the portrait bar stays visible while the alert
                // view is shown.
                if(playbackFragment.getCurrentDevice().isNarrowScreenDevice()){
                    setVisibility(isPortrait ? View.VISIBLE:View.GONE);
                }

                setItemsImageRes(65536, R.drawable.play_alert_selected);
            }
            break;

            case STATUS_HIDE_ALERT_VIEW: {
                if(playbackFragment.getCurrentDevice().isNarrowScreenDevice()){
                    if(isPortrait){
                        setVisibility(View.VISIBLE);
                    }else{
                        setVisibility(View.GONE);
                    }
                }else{
                    // On other devices the bar is visible only when the current screen orientation
                    // matches its own: the portrait bar in portrait, the landscape bar in
                    // landscape.
                    boolean isPor = (context.getResources().getConfiguration().orientation ==
                            Configuration.ORIENTATION_PORTRAIT) ? true : false;
                    if(isPor){
                        setVisibility(isPortrait ? View.VISIBLE:View.GONE);
                    }else{
                        setVisibility(!isPortrait ? View.VISIBLE:View.GONE);
                    }
                }
                setItemsImageRes(65536, R.drawable.play_alert);
            }
            break;
        }
    }

    public boolean getOsdState() {
        return osdState;
    }

    @Override
    public void onStatusChanged(int msgId, boolean resultOk, String arg2) {
        switch (msgId) {

            case 13:
                if (resultOk) {
                    updatePlaySelected();
                    if(pendingCapture != null){
                        pendingCapture.thumbnail = playbackFragment.getSnapBitmap(-1, -1);
                    }
                } else {
                    AppUtils.showShortToast(arg2);
                }
                break;

            case 17:
                if(!resultOk) {
                    // Runs only when resultOk is false, so the pending capture is saved with
                    // success=true and no controller message, and the record button is deselected.
                    saveCurrentMedia(!resultOk, false);
                    setItemsSelected(512, false);
                }
                break;

            case 14:
                updatePlaySelected();
                // An unsuccessful result is still saved, and saveCurrentMedia then marks it with
                // media type 0.
                saveCurrentMedia(resultOk, true);
                if(!resultOk){
                    AppUtils.showShortToast(getResources().getString(R.string.tip_record_save_failed));
                }
                break;
        }
    }

    @Override
    public void onViewReset() {
        if (pendingCapture != null) {
            if (pendingCapture.thumbnail != null) {
                pendingCapture.thumbnail.recycle();
                pendingCapture.thumbnail = null;
            }
            pendingCapture = null;
        }
    }

    @Override
    public void onErrorMessage(int code, String arg) {
        switch (code) {
            case 1:
                setItemsEnable(1536, false);
                break;
            case 2:
                updatePlaySelected();
                saveCurrentMedia(true, false);
                setItemsEnable(1536, false);
                break;
            case 3:
                updatePlaySelected();
                saveCurrentMedia(true, false);
                break;
        }

    }

    @Override
    public void onCodeResult(int msgId, int code) {
        switch (msgId) {
            case 16:
                //恢复录像，截图按钮
                updatePlaySelected();
                break;
        }
    }

    public CameraPlaybackMediaView(Context context) {
        this(context, null);
    }

    public CameraPlaybackMediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Styled attribute index 0 chooses portrait (the default) or landscape. The layout is inflated
     * for that choice, and the bar is given at least the screen width in portrait or the screen
     * height in landscape.
     */
    public CameraPlaybackMediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewPlayBackMediaBar);
        isPortrait = typedArray.getBoolean(0, isPortrait);
        typedArray.recycle();
        this.context = context;
        final boolean iSland = !isPortrait;

        if (iSland) {
            View.inflate(context, R.layout.media_view_camera_playback_media_land, this);
            setMinimumHeight(DisplayUtils.getScreenHeight(context));

        } else {
            View.inflate(context, R.layout.media_view_camera_playback_media_port, this);
            setMinimumWidth(DisplayUtils.getScreenWidth(context));
        }


        clipView = (ImageView) findViewById(R.id.item_clip);
        recordView = (ImageView) findViewById(R.id.item_record);
        snapshotView = (ImageView) findViewById(R.id.item_snapshot);
        alertView = (ImageView) findViewById(R.id.item_alert);
        calendarView = (ImageView) findViewById(R.id.item_calendar);
        flashBackView = (ImageView) findViewById(R.id.item_flash_back);

        llCalendar = (LinearLayout) findViewById(R.id.ll_calendar);
        llClip = (LinearLayout) findViewById(R.id.ll_clip);
        llFlash = (LinearLayout) findViewById(R.id.ll_flash);
        llRecord = (LinearLayout) findViewById(R.id.ll_record);
        llSnapshot = (LinearLayout) findViewById(R.id.ll_snapshot);

        llCalendarOut = (LinearLayout) findViewById(R.id.ll_calendar_out);
        llClipOut = (LinearLayout) findViewById(R.id.ll_clip_out);
        llFlashOut = (LinearLayout) findViewById(R.id.ll_flash_out);
        llRecordOut = (LinearLayout) findViewById(R.id.ll_record_out);
        llSnapshotOut = (LinearLayout) findViewById(R.id.ll_snapshot_out);

        // All six buttons share onClick, which tells them apart by view id.
        clipView.setOnClickListener(this);
        recordView.setOnClickListener(this);
        snapshotView.setOnClickListener(this);
        alertView.setOnClickListener(this);
        calendarView.setOnClickListener(this);
        flashBackView.setOnClickListener(this);
    }

    /**
     * 绑定Fragment,以控制其切换界面
     */
    @Override
    public void bindPlayer(PlaybackFragment fragment, DevicePlayer player, ActionListener con) {
        this.playbackFragment = fragment;
        this.devicePlayer = player;
        this.controller = con;
        setItemsEnable(1, fragment.getCurrentDevice().isOwned());
        if(!isPortrait){
            setItemsVisibility(134217792, GONE);
        }
    }

    private final int autoHideDelay = 2500;
    /**
     * Built without an explicit Looper, so it uses the looper of the thread that creates the view.
     * Message 2 hides the bar.
     */
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2) {
                setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onMessage(int msgId, Message message) {
        if (msgId == 4096) {
            hideHandler.removeMessages(2);
            if(isPortrait){
                if(playbackFragment.isNineToSixteenDevice()){
                    setVisibility(message.what);
                }
            }else{
                if(!AppUtils.isPortrait()){
                    setVisibility(message.what);
                }
            }
        }
    }

    @Override
    public void applyOrientation(Configuration config) {
        boolean isPor = (config.orientation == Configuration.ORIENTATION_PORTRAIT) ? true : false;
        if(isPortrait){
            setVisibility(isPor ? VISIBLE:GONE);
        }else{
            setVisibility(isPor ? GONE:VISIBLE);
        }
        if(!isPortrait && !isPor){
            hideHandler.removeMessages(2);
            hideHandler.sendEmptyMessageDelayed(2, autoHideDelay);
        }
        if(saveDialog != null){
            saveDialog.dismiss();
        }
    }

    @Override
    public void setBarMode(int mode) {
    }

    private ImageView alertView;
    private ImageView recordView;
    private ImageView snapshotView;
    private ImageView clipView;
    private ImageView calendarView;
    private ImageView flashBackView;
    final int defaultWidth = 248;

    /**
     * Returns the first matching button in the order clip, record, snapshot, alert, calendar,
     * flash-back, or null if no bit matches. For example, 0x600 returns recordView, because record
     * is checked before snapshot.
     */
    public ImageView getViewByFlag(int flag) {
        if ((flag & 0x4000) != 0) {
            return clipView;
        }
        if ((flag & 0x200) != 0) {
            return recordView;
        }
        if ((flag & 0x400) != 0) {
            return snapshotView;
        }
        if ((flag & 0x10000) != 0) {
            return alertView;
        }
        if ((flag & 0x40) != 0) {
            return calendarView;
        }
        if ((flag & 0x8000000) != 0) {
            return flashBackView;
        }

        return null;
    }

    /**
     * Applies the selected state to every button whose bit is set in the mask. Bits outside the
     * six flags are ignored.
     */
    public void setItemsSelected(int items, boolean select) {
            if ((items & 0x4000) != 0) {
                clipView.setSelected(select);
            }
            if ((items & 0x200) != 0) {
                recordView.setSelected(select);
            }
            if ((items & 0x400) != 0) {
                snapshotView.setSelected(select);
            }
            if ((items & 0x10000) != 0) {
                alertView.setSelected(select);
            }
            if ((items & 0x40) != 0) {
                calendarView.setSelected(select);
            }
            if ((items & 0x8000000) != 0) {
                flashBackView.setSelected(select);
            }
    }

    /**
     * Only the alert bit has any effect here.
     */
    public void setItemsImageRes(int items, int resId) {
        if ((items & 0x10000) != 0) {
            alertView.setImageResource(resId);
        }
    }

    /**
     * Enables or disables each masked button and sets its alpha as well.
     */
    public void setItemsEnable(int items, boolean enable) {
        if ((items & 0x4000) != 0) {
            clipView.setEnabled(enable);
            clipView.setAlpha(enable?255:100);
        }
        if ((items & 0x200) != 0) {
            recordView.setEnabled(enable);
            recordView.setAlpha(enable?255:100);
        }
        if ((items & 0x400) != 0) {
            snapshotView.setEnabled(enable);
            snapshotView.setAlpha(enable?255:100);
        }
        if ((items & 0x10000) != 0) {
            alertView.setEnabled(enable);
            alertView.setAlpha(enable?255:100);
        }
        if ((items & 0x40) != 0) {
            calendarView.setEnabled(enable);
            calendarView.setAlpha(enable?255:100);
        }
        if ((items & 0x8000000) != 0) {
            flashBackView.setEnabled(enable);
            flashBackView.setAlpha(enable?255:100);
        }

    }

    /**
     * Also hides or shows the optional wrapper layouts of each button. The alert button has no
     * wrappers.
     */
    public void setItemsVisibility(int items, int visibility) {
        if ((items & 0x4000) != 0) {
            clipView.setVisibility(visibility);
            if (llClip != null) {
                llClip.setVisibility(visibility);
            }

            if (llClipOut != null) {
                llClipOut.setVisibility(visibility);
            }
        }
        if ((items & 0x200) != 0) {
            recordView.setVisibility(visibility);
            if (llRecord != null) {
                llRecord.setVisibility(visibility);
            }

            if (llRecordOut != null) {
                llRecordOut.setVisibility(visibility);
            }
        }
        if ((items & 0x400) != 0) {
            snapshotView.setVisibility(visibility);
            if (llSnapshot != null) {
                llSnapshot.setVisibility(visibility);
            }

            if (llSnapshotOut != null) {
                llSnapshotOut.setVisibility(visibility);
            }
        }
        if ((items & 0x10000) != 0) {
            alertView.setVisibility(visibility);
        }

        if ((items & 0x40) != 0) {
            calendarView.setVisibility(visibility);
            if (llCalendar != null) {
                llCalendar.setVisibility(visibility);
            }

            if (llCalendarOut != null) {
                llCalendarOut.setVisibility(visibility);
            }
        }
        if ((items & 0x8000000) != 0) {
            flashBackView.setVisibility(visibility);
            if (llFlash != null) {
                llFlash.setVisibility(visibility);
            }

            if (llFlashOut != null) {
                llFlashOut.setVisibility(visibility);
            }
        }
    }
}
