/*
 * Plays a public device's live stream full screen and lets the viewer record, snapshot, toggle
 * sound and like the device. onCreate turns the serialized PublicDeviceItem into the DeviceItem
 * that createPlayer hands to a DevicePlayer; onResume starts the live stream and onPause and
 * onStop stop it. The player callbacks onCodeResult, onStatusChanged and onErrorMessage all funnel
 * into updatePlayerState's bitmask, which refreshes the buttons, the record timer and the loading
 * shade. A recording is tracked in pendingSnapshot from prepareSnapshot until finishRecording
 * hands its bitmap to MediaDao; saved videos are then converted to MP4 and announced to the media
 * scanner.
 */
package com.cydedex.ui.discovery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.fresco.helper.ImageLoader;
import com.draralia.ClientCore;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.R;
import com.cydedex.common.ClockTime;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.ImageCache;
import com.cydedex.session.MediaDao;
import com.cydedex.session.RequestManager;
import com.cydedex.session.BaseDaoManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.playback.BasePlayFragment;
import com.cydedex.ui.media.playback.PlaybackFragment;

import java.io.File;

@SuppressLint("ValidFragment")
public class DiscoveryPlayFragment extends PlaybackFragment implements View.OnClickListener {

    protected static final float LN2 = (float) Math.log(2);

    /**
     * Set in onCreate from the fragment arguments; like, click and is_like are updated in place by
     * CountUpdateListener and returned by finishWithResult.
     */
    private PublicDeviceItem deviceItem = null;

    private TextView locationView;
    private TextView recordTimeView;
    private View videoShadeLayer;
    private View loadingContainer;
    private View statusContainer;
    private ImageView statusIcon;
    private TextView statusText;
    private LoadingSwitch loadingSwitch;
    private View buttonsContainer;
    private View countContainer;
    private ImageView recordButton;
    private ImageView snapshotButton;
    private ImageView soundButton;
    private ImageView exitFullscreenButton;
    private ImageView likeButton;
    private TextView likeCountView;
    private TextView clickCountView;
    private Animation fadeInAnim;  // 渐显动画
    private Animation fadeOutAnim; // 渐隐动画
    private RequestManager deviceController;
    private YuvImgView playImageView = null;    // 用于展示图片
    /**
     * The recording in progress: created by prepareSnapshot when a recording starts, given its
     * thumbnail on status 13, and cleared by finishRecording or onDestroy, which are responsible
     * for recycling its bitmap.
     */
    private ThumbnailItem pendingSnapshot = null;
    /**
     * Created when the record state reads 3 and set back to null when recording ends, so
     * timerListener ticks arriving after that change nothing.
     */
    private ClockTime recordTimer = null;
    /**
     * Last media type reported by the player under bit 8 of updatePlayerState; it stays -1 until
     * then, and in that case onPlayStarted requests type 2.
     */
    private int resumeState = -1;

    protected int savedFlags = 0;

    /**
     * Used only for the delayed auto-hide of the control bar; onDestroy removes its pending
     * messages.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            // Message 0x01 is posted 3000 ms after playback leaves the loading states; it hides
            // the controls only if they are still showing, so a bar the user already hid is not
            // faded out again.
            if (msg.what == 0x01) {
                if (countContainer.getVisibility() == View.VISIBLE)
                    hideControls();
            }
        }
    };

    /**
     * Registered with a 1000 ms period while recording; each tick adds one second to recordTimer
     * and ignores the seconds argument, so 90 ticks add 90 seconds to the label.
     */
    final CountdownTimer.TimerListener timerListener = new CountdownTimer.TimerListener() {

        @Override
        public void onTimer(int seconds) {
            if (recordTimer != null) {
                recordTimer.addSeconds(1);
                recordTimeView.setText(recordTimer.toString());
            }
        }
    };

    /**
     * 视频录制落盘结果回调
     */
    class ThumbnailUpdateListener implements BaseDaoManager.OnItemUpdatedListener<MediaItem> {

        /**
         * The initializer runs when finishRecording constructs the listener. It captures the
         * current pendingSnapshot before that field is set to null, so the callback can still
         * recycle that item's bitmap later.
         */
        private final ThumbnailItem snapshotItem = pendingSnapshot;

        @Override
        public void onItemUpdated(int status, MediaItem mediaItem) {
            if (ResponseUtils.isSuccess(status)) {
                if (mediaItem.isVideo()) {
                    AppUtils.showShortToastRes(R.string.tip_record_save_success);
                } else {
                    AppUtils.showShortToastRes(R.string.tip_record_saved_as_image);
                }

                // Runs after every successful save, whatever the media type; saveVideoToGallery
                // acts only on video items, so an item saved as an image goes no further.
                saveVideoToGallery(mediaItem);
            } else {
                // 保存失败
                AppUtils.showShortToastRes(R.string.tip_record_save_failed);
            }

            // 释放 bitmap
            snapshotItem.thumbnail.recycle();
            snapshotItem.thumbnail = null;
        }

    }

    /**
     * 显示控制栏
     */
    private synchronized void showControls() {
        // Clearing first cancels a fade still running from the previous toggle, so rapid taps
        // start each fade from a clean state.
        clearControlAnimations();

        buttonsContainer.startAnimation(fadeInAnim);
        countContainer.startAnimation(fadeInAnim);
        exitFullscreenButton.startAnimation(fadeInAnim);

        buttonsContainer.setVisibility(View.VISIBLE);
        countContainer.setVisibility(View.VISIBLE);
        exitFullscreenButton.setVisibility(View.VISIBLE);


    }

    /**
     * 隐藏控制栏
     */
    private synchronized void hideControls() {
        clearControlAnimations();
        buttonsContainer.startAnimation(fadeOutAnim);
        countContainer.startAnimation(fadeOutAnim);
        exitFullscreenButton.startAnimation(fadeOutAnim);

        // INVISIBLE rather than GONE keeps the bar's layout space reserved while it is hidden.
        buttonsContainer.setVisibility(View.INVISIBLE);
        countContainer.setVisibility(View.INVISIBLE);
        exitFullscreenButton.setVisibility(View.INVISIBLE);
    }

    private void clearControlAnimations() {
        buttonsContainer.clearAnimation();
        countContainer.clearAnimation();
        exitFullscreenButton.clearAnimation();
    }

    /**
     * 刷新视频列表
     *
     * @param mediaItem MediaItem
     */
    final void refreshMediaItem(MediaItem mediaItem) {
        // When getInstance returns null the update is skipped; the update's result is only logged.
        MediaDao mediaDao = MediaDao.getInstance();
        if (mediaDao != null) {
            mediaDao.updateItem(mediaItem, new BaseDaoManager.OnSimpleResultListener() {

                @Override
                public void onResult(boolean isSuccess) {
                    Logger.logInfo("---is ok:" + isSuccess);
                }
            });


        }
    }

    private void finishWithResult() {
        // Toggles the orientation lock before leaving when one is present.
        if (orientationLock != null) {
            orientationLock.toggleOrientationLock();
        }
        Intent intent = new Intent();
        // Hands the device id and the latest click and like totals back to the launching activity.
        intent.putExtra("physical_id", deviceItem.physical_id);
        intent.putExtra("clickCount", deviceItem.click);
        intent.putExtra("like", deviceItem.like);
        setActivityResult(Activity.RESULT_OK, intent);
        finishActivity();
    }

    public static DiscoveryPlayFragment newInstance(PublicDeviceItem item) {
        DiscoveryPlayFragment fragment = new DiscoveryPlayFragment();
        Bundle bundle = new Bundle();
        // Fragments must be built here: onCreate reads the item back under this key, and
        // initDeviceItem dereferences it.
        bundle.putSerializable("extra_device_item_discovery", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Copies a snapshot image into the photo directory, named by the MD5 of its source path plus
     * .jpg; video items are left to saveVideoToGallery.
     */
    private void savePicture(final View view, final MediaItem bean) {
        if (!PermissionUtils.hasPermissions(hostActivity, 2)) {
            PermissionUtils.requestFragmentPermissionsByMask(DiscoveryPlayFragment.this, 2, 1);
        }

        if (!bean.isVideo()) {
            Logger.logError("bean.mPicture=" + bean.mPicture);

            // Nothing is written when CacheFileUtils already knows the photo or when the target
            // file exists. Only a fresh download ends in SaveResultListener, which triggers the
            // media scan.
            if (CacheFileUtils.hasPhoto(hostActivity, bean.mPicture)) {
                AppUtils.showShortToastRes(R.string.tip_save_image_already);
            } else {
                if (TextUtils.isEmpty(bean.mPicture)) {
                    return;
                }

                String name = CryptoUtil.md5(bean.mPicture) + ".jpg";

                String filePath = CacheFileUtils.getDirPath("/cydedex/photo/") + name;
                File f = new File(filePath);
                if (!f.exists()) {
                    ImageLoader.loadImage(UrlUtils.toFileUrl(bean.mPicture), filePath, new SaveResultListener(this, view, filePath, bean));
                }
            }
        }
    }

    /**
     * 保存录像结果，未成功录像时按图片保存
     */
    private void finishRecording(boolean record) {
        // Without a captured thumbnail nothing is saved, but pendingSnapshot is still cleared
        // below so the next recording starts fresh.
        if (pendingSnapshot != null && pendingSnapshot.thumbnail != null) {
            if (!record) {
                // Media type 0 marks the item as an image, which is how a recording that did not
                // complete is kept.
                pendingSnapshot.setMediaType(0);
            }

            MediaDao mediaDao = MediaDao.getInstance();
            // When saveMediaWithBitmap accepts the item, ThumbnailUpdateListener recycles the
            // bitmap in its callback; a false return is treated as a failure, and the bitmap is
            // recycled here instead.
            if (mediaDao != null && !mediaDao.saveMediaWithBitmap(pendingSnapshot.mediaItem, pendingSnapshot.thumbnail, new ThumbnailUpdateListener())) {
                // 更新失败，释放bitmap
                pendingSnapshot.thumbnail.recycle();
                pendingSnapshot.thumbnail = null;
            }
        }

        pendingSnapshot = null;
    }

    /**
     * 将录制或快照的视频文件保存到相册中
     *
     * @param bean MediaItem
     */
    private void saveVideoToGallery(final MediaItem bean) {
        if (!PermissionUtils.hasPermissions(hostActivity, 2)) {
            PermissionUtils.requestFragmentPermissionsByMask(DiscoveryPlayFragment.this, 2, 2);
        }

        if (bean.isVideo()) {
            DeviceManager dm = DeviceManager.getInstance();
            if (dm != null) {
                // Device settings decide whether the video may be exported. If hub_id is set,
                // nothing happens. If the device is not owned and lacks the vdownload permission,
                // a limit toast is shown. Otherwise, including when no device is found, conversion
                // proceeds.
                dm.getDeviceAsync(bean.mDevId,new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem device) {
                        // 联网机不处理
                        if (device != null && (!TextUtils.isEmpty(device.hub_id))) {
                        } else if (device != null
                                && !device.isOwned()
                                && !(device.hasPermission("vdownload"))) {
                            AppUtils.showShortToastRes(R.string.tip_status_video_download_limited);
                        } else {
                            String videoFilePath = bean.mVideo;
                            Logger.logInfoWithTag("h624FilePath", "h624FilePath:" + videoFilePath);

                            String tempName;
                            // The name is taken between the last '/' and the codec extension. For
                            // example, ".../ab12.h264" gives "ab12" and the output
                            // ".../cydedex/photo/ab12.mp4". mVideo must contain ".h264" or
                            // ".h265"; otherwise indexOf returns -1 and substring throws.
                            if (videoFilePath.endsWith("h265")) {
                                tempName = videoFilePath.substring(videoFilePath.lastIndexOf("/") + 1, videoFilePath.indexOf(".h265"));
                            } else {
                                tempName = videoFilePath.substring(videoFilePath.lastIndexOf("/") + 1, videoFilePath.indexOf(".h264"));
                            }
                            String mp4FilePath = CacheFileUtils.getDirPath("/cydedex/photo/") + tempName + ".mp4";

                            // 已经存在，不再进行转换
                            File file = new File(mp4FilePath);
                            // An MP4 with the same base name is taken as already exported, so the
                            // conversion is skipped.
                            if (file.exists()) {
                                AppUtils.showShortToastRes(R.string.tip_save_image_already);
                            } else {
                                String inPath = bean.mVideo;
                                String outPath = CacheFileUtils.getDirPath("/cydedex/photo/") + tempName + ".mp4";
                                // The observer is registered before the conversion starts so that
                                // it is already listening when the result arrives; it removes
                                // itself on failure or on a success for its own path.
                                ServerEngine.getInstance().addObserver(new ConvertObserver(outPath,bean));

                                // H264转换到MP4视频格式文件后，需要更新相册信息
                                ClientCore.H264ToMP4(bean.mVideo, outPath);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 转换视频观察者
     */
    class ConvertObserver implements GlobalObserver.OnServerObserver {
        /**
         * Output path of this one conversion; success events whose file_path differs are not
         * treated as this conversion's.
         */
        String convertedPath = null;
        MediaItem convertItem;

        public ConvertObserver(String convertedPath,MediaItem media){
            this.convertedPath = convertedPath;
            convertItem = media;
        }

        @Override
        public void onEvent(ZEventCode zEventCode, String value) {
            switch (zEventCode) {
                case Z_H264_TO_MP4_OK:
                    String path = JsonUtil.getString(value, ("file_path"));
                    // The comparison ignores case. A match unregisters the observer and asks the
                    // media scanner to index the new MP4.
                    if (convertedPath.equalsIgnoreCase(path)) {
                        ServerEngine.getInstance().removeObserver(this);

                        hostActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + convertedPath)));
                    } else {
                        AppUtils.showShortToastRes(R.string.txt_download_failed);
                    }
                    break;
                case Z_H264_TO_MP4_FAILED:
                    ServerEngine.getInstance().removeObserver(this);
                    AppUtils.showShortToastRes(R.string.txt_download_failed);
                    break;
            }
            // Runs after every event this observer receives, whatever its code, and persists
            // convertItem through MediaDao.
            refreshMediaItem(convertItem);
        }
    }

    /**
     * Controls are enabled only by status 16 with true; loading play states, playback failures,
     * errors 1 and 2, and setupViews disable them.
     */
    private void setControlsEnabled(boolean enabled) {
        recordButton.setEnabled(enabled);
        snapshotButton.setEnabled(enabled);
        soundButton.setEnabled(enabled);
        likeButton.setEnabled(enabled);
    }

    /**
     * Builds the DeviceItem used by the player and the image cache from the public listing:
     * channel argument 0, with the name, time zone, key, image URL and capacity fields copied
     * over.
     */
    private void initDeviceItem() {
        device = DeviceItem.newInstance(deviceItem.physical_id, 0);
        device.device_name = deviceItem.device_name;
        device.time_zone = deviceItem.time_zone;
        device.aes_key = deviceItem.aes_key;
        device.image_url = deviceItem.toJsonUrl();
        device.device_extend_capacity = deviceItem.device_extend_capacity;
        device.device_supply_capacity = deviceItem.device_supply_capacity;
    }

    private void prepareSnapshot() {
        // Without the permission it only asks for it and returns, so the user has to tap again
        // once it is granted.
        if (!PermissionUtils.hasPermissions(hostActivity, 2)) {
            PermissionUtils.requestActivityPermissionsByMask(hostActivity, 2, 1);
            return;
        }

        final DevicePlayer player = (DevicePlayer) getPlayer();
        // A recording starts only when the record state reads 0. pendingSnapshot pairs a .jpg
        // thumbnail path with the video file path so finishRecording can save both together.
        if (player.getRecordState() == 0) {
            String filePath = CacheFileUtils.buildVideoPathH264(player.getDeviceId(), player.getChannel());
            pendingSnapshot = new ThumbnailItem(filePath + ".jpg", filePath, deviceItem.device_name, deviceItem.physical_id,
                            getPlayerChannel(), device.channelCount(), device.version());
            // 启动录像
            player.startRecord(filePath);
        }
    }

    /**
     * 关闭录像
     */
    private void stopRecording() {
        final VideoPlayer player = (DevicePlayer) getPlayer();
        // Only state 3, the recording state, is stopped; in any other state this does nothing.
        if (player.getRecordState() == 3) {
            player.stopRecord();
        }
    }

    /**
     * 发送请求：点赞和点击
     *
     * @param operateType int
     * @return boolean
     */
    private boolean sendLikeOrClick(int operateType) {
        // operateType 1 counts a view and 2 counts a like, matching CountUpdateListener's
        // branches, which receive the server's new total. Callers ignore the boolean result.
        return deviceController.discover(operateType, deviceItem.physical_id, new CountUpdateListener());
    }

    private class CountUpdateListener implements RequestManager.CodeCallback {

        @Override
        public void onResult(int operateType, int totalNum) {
            // A like also marks the item as liked, which makes onClick ignore further like taps.
            if (operateType == 2) {
                deviceItem.is_like = 1;
                deviceItem.like = totalNum;
                likeButton.setSelected(true);
                likeCountView.setText(SystemUtils.formatCount(totalNum));

            } else if (operateType == 1) {
                deviceItem.click = totalNum;
                clickCountView.setText(SystemUtils.formatCount(totalNum));
            }

        }
    }

    /**
     * Returns 1 when offline and 2 when online but isDeviceon is false; otherwise it returns 0.
     * Offline is checked first, so an offline device reports 1 regardless of isDeviceon.
     */
    public int getDeviceStatus(){
        if (!device.isOnline()) {
            return 1;
        } else if (!device.isDeviceon()) {
            return 2;
        }
        return 0;
    }

    protected void toggleSound() {
        togglePlay();
    }

    @Override
    protected YuvPlayView createRenderView(View view) {
        // Both the video surface and the still preview send taps to onClick, where they toggle the
        // control bar.
        YuvPlayView mRenderView = (YuvPlayView) view.findViewById(R.id.yuv_play_view);
        playImageView = (YuvImgView) view.findViewById(R.id.yuv_play_image);
        playImageView.setOnClickListener(this);
        mRenderView.setOnClickListener(this);
        return mRenderView;
    }

    @Override
    public void initPlayerView() {
    }

    /**
     * Acts as a toggle. When the record state reads 3, prepareSnapshot does nothing and
     * stopRecording stops the recording. When it reads 0, prepareSnapshot starts one.
     */
    protected void onRecordClick() {
        prepareSnapshot();
        stopRecording();
    }

    protected void onSnapshotClick(final View view) {
        if (!PermissionUtils.hasPermissions(hostActivity, 2)) {
            PermissionUtils.requestActivityPermissionsByMask(hostActivity, 2, 1);
            return;
        }

        // Builds a media item of type 0 at the snapshot path; when the snapshot callback fires,
        // savePicture copies the image into the photo directory.
        String filePath = CacheFileUtils.buildSnapshotPath(deviceItem.physical_id, getPlayerChannel());
        snapshot(new MediaItem(filePath, 0, deviceItem.device_name, deviceItem.physical_id,
                getPlayerChannel(), device.channelCount(), device.version()), new BasePlayFragment.SnapshotCallback() {

            @Override
            public void onSnapshot(boolean success, MediaItem mediaItem) {
                savePicture(view, mediaItem);
            }
        });
    }

    protected void showLoading(boolean isShow){
        // The status widgets are always hidden and the loading container is always shown; only the
        // shade layer over the video follows isShow.
        loadingSwitch.setVisibility(View.GONE);
        statusIcon.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        statusContainer.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);
        videoShadeLayer.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    protected void setFullscreen(boolean full) {
        // The flag is inverted on its way to the views. onStart passes true in portrait, so the
        // views get setFullscreen(false); a change to landscape passes false, so they get
        // setFullscreen(true).
        renderView.setFullscreen(!full);
        playImageView.setFullscreen(!full);
    }

    /**
     * 开始直播，优先使用上次的多媒体类型
     */
    protected void onPlayStarted(int channel, long time) {
        // Called from onResume with the current channel and time 0. showLoading(true) covers the
        // video until updatePlayerState sees a play state other than 1 or 6.
        switchChannel(channel);
        getDeviceStatus();
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player == null) {
            return;
        }

        showLoading(true);
        // After a pause, the media type last reported under bit 8 is reused; when none has been
        // seen yet, type 2 is requested.
        if (resumeState != -1) {
            player.startLiveStream(resumeState);
        } else {
            player.startLiveStream(2);
        }
    }

    protected void updatePlayerState(int playerState) {
        DevicePlayer devicePlayer = (DevicePlayer) getPlayer();
        if (devicePlayer == null) {
            return;
        }

        // playerState is a bitmask: 0x10 is record, 2 is sound, 8 is media type and 1 is play
        // state. For example, 31 (0x1F) refreshes all four, while 0x10 touches only the record
        // button and timer.
        if ((playerState & 0x10) != 0) {
            final int recordState = devicePlayer.getRecordState();
            // 正在录像中
            if (recordState == 3) {
                if (recordTimer == null) {
                    recordTimer = new ClockTime();
                }
                recordButton.setSelected(true);
                recordTimeView.setVisibility(View.VISIBLE);
                addTimerCallback(timerListener, 1000);
            } else {
                // Outside recording the tick callback is removed, the label is reset and hidden,
                // and recordTimer is dropped, so the next recording counts from zero.
                removeTimerCallback(timerListener);
                recordTimeView.setText(R.string.txt_player_init_recording_time);
                recordTimeView.setVisibility(View.GONE);
                recordButton.setSelected(false);
                recordTimer = null;
            }
        }

        // 更新声音状态
        if ((playerState & 2) != 0) {
            // Sound state 3 selects the sound button; any other value deselects it.
            if (devicePlayer.getSoundState() == 3) {
                soundButton.setSelected(true);
            } else {
                soundButton.setSelected(false);
            }
        }

        // 更新多媒体类型
        if ((playerState & 8) != 0) {
            resumeState = devicePlayer.getMediaType();
        }

        // 更新播放状态
        if ((playerState & 1) != 0) {
            final int playState = devicePlayer.getPlayState();
            // Play states 1 and 6 keep the loading shade up and the controls disabled. Any other
            // state removes the shade and the still preview, then schedules the controls to
            // auto-hide 3000 ms later. Controls are re-enabled by status 16, not here.
            if (playState == 1
                    || playState == 6
                     ) {
                showLoading(true);
                setControlsEnabled(false);
            } else {
                showLoading(false);
                playImageView.setVisibility(View.GONE);
                handler.sendEmptyMessageDelayed(0x01, 3000);
            }
        }
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        int playType, devChannel;
        // Saved state takes precedence over arguments. newInstance stores neither play_type nor
        // dev_channel, so a fresh fragment gets type 0 and channel 0 from the defaults.
        if (savedInstanceState != null) {
            playType = savedInstanceState.getInt("play_type");
            devChannel = savedInstanceState.getInt("dev_channel");
        } else if (getArguments() != null){
            playType = getArguments().getInt("play_type", 0);
            devChannel = getArguments().getInt("dev_channel", 0);
        } else {
            playType = 0;
            devChannel = 0;
        }

        return new DevicePlayer(device, playType, devChannel);
    }

    @Override
    public void onErrorMessage(int errorId, String info) {
        // Callbacks that arrive after the fragment is no longer alive are dropped, since the
        // handling touches views.
        if (!isAlive()) {
            return;
        }

        switch (errorId) {
            // Errors 1 and 2 run the same steps. Each refreshes the record button and saves
            // whatever was recorded without the image fallback. Each then stops and resets the
            // record timer, re-reads the play state and disables the controls. Error 3 only
            // refreshes the record button and saves the recording.
            case 1: {
                updatePlayerState(0x10);
                finishRecording(true);
                removeTimerCallback(timerListener);
                recordTimeView.setText(R.string.txt_player_init_recording_time);
                recordTimeView.setVisibility(View.GONE);
                updatePlayerState(1);
                setControlsEnabled(false);
            }
            break;
            case 2: {
                updatePlayerState(0x10);
                finishRecording(true);
                removeTimerCallback(timerListener);
                recordTimeView.setText(R.string.txt_player_init_recording_time);
                recordTimeView.setVisibility(View.GONE);
                updatePlayerState(1);
                setControlsEnabled(false);
            }
            break;
            case 3: {
                updatePlayerState(0x10);
                finishRecording(true);
            }
            default:break;
        }
    }

    @Override
    protected void setupViews(Bundle savedInstanceState) {

        // Uses the views bound in bindViews. The fade animations loaded below are needed by
        // showControls and hideControls. sendLikeOrClick(1) reports one view each time the views
        // are set up, and the controls stay disabled until status 16.
        recordButton.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        exitFullscreenButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        locationView.setText(deviceItem.device_name);
        clickCountView.setText(SystemUtils.formatCount(deviceItem.click));
        likeCountView.setText(SystemUtils.formatCount(deviceItem.like));
        Logger.logInfoWithTag("Discovery", "is like:" + deviceItem.is_like);
        if (deviceItem.is_like == 1) {
            likeButton.setSelected(true);
        }

        // Shows the cached still for this device and channel in playImageView until playback hides
        // it.
        ImageCache.showImage(playImageView,device,getPlayerChannel());
        fadeInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_in);

        fadeOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_out);
        sendLikeOrClick(1);
        setControlsEnabled(false);
    }

    @Override
    public void onIntArray(int[] header, int codec) {
        super.onIntArray(header, codec);
    }

    @Override
    protected void bindViews() {
        locationView = (TextView)findView(R.id.tv_public_device_location);
        recordTimeView = (TextView) findView(R.id.player_statusbar_tv_record_time);
        videoShadeLayer = findView(R.id.video_shade_layer);
        loadingContainer = findView(R.id.loading_container);
        statusContainer = findView(R.id.status_container);
        statusIcon = (ImageView) findView(R.id.iv_dev_status);
        statusText = (TextView) findView(R.id.tv_dev_status);
        loadingSwitch = (LoadingSwitch) findView(R.id.status_switch);
        buttonsContainer = findView(R.id.container_buttons);
        countContainer = findView(R.id.container_count);
        recordButton = (ImageView) findView(R.id.btn_record);
        snapshotButton = (ImageView) findView(R.id.btn_snapshot);
        soundButton = (ImageView) findView(R.id.btn_sound);
        exitFullscreenButton = (ImageView) findView(R.id.player_statusbar_iv_exit_fullscreen);
        likeButton = (ImageView) findView(R.id.btn_like);
        likeCountView = (TextView) findView(R.id.discovery_tv_like_count);
        clickCountView = (TextView)findView(R.id.discovery_tv_click_count);

        // The exit button starts visible; this button and handleBack both leave through
        // finishWithResult.
        exitFullscreenButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Every tap is ignored until a player exists.
        if (player == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_like:
                // Liking is one-way: once is_like is 1, whether from the listing or from
                // CountUpdateListener, taps do nothing.
                if (deviceItem.is_like != 1) {
                    sendLikeOrClick(2);
                }
                break;
            case R.id.btn_record:
                onRecordClick();
                break;
            case R.id.btn_snapshot:
                onSnapshotClick(v);
                break;
            case R.id.btn_sound:
                toggleSound();
                break;
            case R.id.player_statusbar_iv_exit_fullscreen:
                finishWithResult();
                break;
            case R.id.yuv_play_image:
            case R.id.yuv_play_view:
                // countContainer's visibility stands for the whole control bar, because
                // showControls and hideControls change all three views together.
                if (countContainer.getVisibility() == View.VISIBLE)
                    hideControls();
                else
                    showControls();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a switch to landscape is handled; it calls setFullscreen(false), which the
        // inversion turns into full-screen rendering.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullscreen(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupViews, createPlayer, initDeviceItem and the click handlers all dereference
        // deviceItem or device, so both are set here.
        deviceItem = (PublicDeviceItem) serializeFromArguments("extra_device_item_discovery");
        deviceController = RequestManager.getInstance();
        initDeviceItem();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending auto-hide so the handler does not touch views after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // A recording still pending at destruction is dropped without saving, and its bitmap is
        // recycled here.
        if (pendingSnapshot != null) {
            if (pendingSnapshot.thumbnail != null) {
                pendingSnapshot.thumbnail.recycle();
                pendingSnapshot.thumbnail = null;
            }
            pendingSnapshot = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DevicePlayer devicePlayer = (DevicePlayer) getPlayer();
        if (devicePlayer != null) {
            // Stopping here and restarting in onResume through onPlayStarted limits streaming to
            // the foreground; the shade covers the video in between.
            showLoading(true);
            devicePlayer.stop();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        onPlayStarted(getPlayerChannel(), 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Portrait passes true, which setFullscreen inverts into non-full-screen views.
        setFullscreen((getResources().getConfiguration().orientation) == android.content.res.Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onStop() {
        if (getPlayer() != null) {
            getPlayer().stop();
        }
        super.onStop();
    }

    @Override
    public void onMediaData(byte[] buffer, byte[] header, byte[] signatrue, int dataSize){
        super.onMediaData(buffer, header, signatrue, dataSize);
    }

    @Override
    protected View createView (LayoutInflater inflater, ViewGroup container)
    {
        setAutoRotate(false);
        return inflater.inflate(R.layout.media_fragment_play_live_discovery, container, false);
    }

    @Override
    public boolean handleBack() {
        // Returns true so the back press is consumed; the result intent carries the updated
        // counts.
        finishWithResult();
        return true;
    }

    @Override
    public void onCodeResult(int type,int code){
        if (!isAlive()) {
            return;
        }

        // type is used directly as the updatePlayerState bitmask; code is not used.
        updatePlayerState(type);
    }

    @Override
    public void onStatusChanged(int type, boolean value, String info) {
        if (!isAlive()) {
            return;
        }

        switch (type) {
            // With value false, any recording is stopped, the controls are disabled and the play
            // state is re-read. The offline toast is shown only when info equals Device is
            // offline, ignoring case; any other text gives the timeout toast.
            case 1: {
                // 回调设备播放异常信息
                if (!value) {
                    // 错误提示：停止录像
                    stopRecording();
                    setControlsEnabled(value);
                    updatePlayerState(1);
                    if (!TextUtils.isEmpty(info) && info.equalsIgnoreCase("Device is offline")) {
                        AppUtils.showShortToastRes(R.string.tip_device_offline);
                    } else {
                        AppUtils.showShortToastRes(R.string.tip_play_connection_timeout);
                    }
                }
            }
            break;
            case 6:
            // Success refreshes only the sound button (bit 2); failure shows info as a toast.
            case 7: {
                if (value) {
                    updatePlayerState(2);
                } else {
                    AppUtils.showShortToast(info);
                }
            }
            break;
            case 13:{
                if(value){
                    // On success the record button is refreshed and, if a recording is pending,
                    // the current frame is captured as its thumbnail; finishRecording later saves
                    // or recycles it.
                    updatePlayerState(0x10);
                    if (pendingSnapshot != null) {
                        pendingSnapshot.thumbnail = getSnapBitmap(-1,-1);
                    }
                }else{
                    AppUtils.showShortToast(info);
                }
                break;
            }
            case 14: {
                // value decides how the pending recording is kept: true keeps its type, false
                // saves it as an image.
                updatePlayerState(0x10);
                finishRecording(value);
                break;
            }
            case 16: {
                // On true the controls are enabled and all state bits are refreshed (31 = 0x1F);
                // on false the controls are only disabled.
                setControlsEnabled(value);
                if (value) {
                    updatePlayerState(31);
                }
                break;
            }
            case 17: {
                // 是否成功保存
                if (!value) {
                    // Inside this branch value is false, so finishRecording always receives true
                    // and keeps the recording without the image fallback.
                    finishRecording(!value);
                }
                break;
            }
            default:
                break;
        }
    }
}
