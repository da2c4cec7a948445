/*
 * Fragment that plays a recorded video file with LocalPlayer, showing a preview picture until
 * playback reports its first progress. Time values from onIntArray and onMediaData go through
 * progressHandler to the UI thread, where they are mapped between startTime and endTime from
 * loadRecordInfo. Status, code and error callbacks feed updatePlayerState, which toggles the play
 * mark and forwards play or sound state to the ProgressListener. onCreate must set mediaItem
 * before createView and createPlayer read it. takeSnapshot builds a new item and saves it through
 * SnapshotResultListener and saveSnapshot.
 */
package com.cydedex.ui.event.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;
import com.cydedex.R;
import com.cydedex.common.ClockTime;
import com.cydedex.data.MediaItem;
import com.cydedex.engine.LocalPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.BaseDaoManager;
import com.cydedex.session.MediaDao;
import com.cydedex.support.util.AnimationHelper;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.playback.BasePlayFragment;

/**
 * 文件浏览
 */
@SuppressLint({ "ValidFragment", "HandlerLeak" })
public class VideoBrowseFragment extends BasePlayFragment implements View.OnClickListener
{
    // The message "what" used for progress updates; the handler ignores any other value.
    private final int                          messageWhat      = 1;

    /** 进度条 */
    ProgressBar                                progressBar;

    private ProgressListener                   listener;
    // Last time value posted to the handler, so frames that repeat the same time send no new
    // message.
    private int                                lastProgress     = 0;

    private View                               rootView;
    private View                               markImage;

    // Makes the preview picture fade out only on the first progress message.
    private boolean                            firstShowPending = true;

    SimpleDraweeView                           pictureView;

    // Created with the no-argument constructor, so it is bound to the looper of the thread that
    // constructs the fragment, and messages run there.
    private Handler                            progressHandler  = new Handler() {

                                                                    @Override
                                                                    public void handleMessage(Message msg) {
                                                                        if (msg.what == messageWhat) {
                                                                            int max = progressBar.getMax();
                                                                            int start = startTime.getSeconds();
                                                                            int duration = endTime.getSeconds() - start;

                                                                            // Integer math, multiplied before dividing: with max
                                                                            // 100, start 3600, end 3660 and arg1 3630 this gives
                                                                            // 100*30/60 = 50; a duration of zero or less gives 0
                                                                            // instead of dividing by zero.
                                                                            int now = duration > 0 ? max * (msg.arg1 - start) / duration : 0;
                                                                            progressBar.setProgress(now);
                                                                            if (firstShowPending) {
                                                                                firstShowPending = false;
                                                                                showPictureView();
                                                                            }
                                                                        }
                                                                    };
                                                                };

    /** 文件浏览开始时间 */
    private ClockTime                          startTime;

    /** 文件浏览结束时间 */
    private ClockTime                          endTime;

    private TextView                           startTimeText;
    private TextView                           endTimeText;

    MediaItem                                  mediaItem;

    // Saves started but not yet reported by the DAO; it is raised in saveSnapshot and lowered in
    // the DAO callback, never below zero.
    int                                        snapshotCount    = 0;

    // The item is stored under "device_item", the key onCreate reads it back from.
    public static VideoBrowseFragment newInstance(MediaItem item) {
        VideoBrowseFragment fragment = new VideoBrowseFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", item);
        fragment.setArguments(args);
        return fragment;
    }

    private void showPictureView() {
        renderView.setVisibility(View.VISIBLE);
        AnimationHelper.fadeOut(pictureView, 200);
    }

    // Returns silently until both pictureView and mediaItem exist; it is called from setMediaItem
    // and from initViews, so whichever of them runs last actually loads the picture.
    private void loadPicture() {
        try {
            if (pictureView == null || mediaItem == null) {
                return;
            }
            ImageLoader.loadImage(UrlUtils.toFileUrl(mediaItem.mPicture), new SimpleImageLoadingListener() {
                @Override
                public void onSuccess(final Bitmap result) {
                    if (result == null) {
                        return;
                    }

                    // Posted through the progress bar so the layout change and the bitmap are
                    // applied on the UI thread.
                    progressBar.post(new Runnable() {

                        @Override
                        public void run() {
                            android.view.ViewGroup.LayoutParams param = pictureView.getLayoutParams();
                            param.width = DisplayUtils.getScreenWidth(context);
                            // Keeps the bitmap's aspect ratio at full screen width: a 640x360
                            // bitmap on a 1080-wide screen gets height 1080*360/640 = 607.
                            param.height = param.width * result.getHeight() / result.getWidth();
                            pictureView.requestLayout();

                            pictureView.setImageBitmap(result);
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void saveSnapshot(final MediaItem item, Bitmap bitmap) {
        // A null bitmap is dropped before it is counted, so snapshotCount is unchanged.
        if (null == bitmap) {
            return;
        }

        snapshotCount++;

        MediaDao dao = MediaDao.getInstance();
        if (null == dao) {
            return;
        }
        dao.saveMediaWithBitmap(item, bitmap, new BaseDaoManager.OnItemUpdatedListener<MediaItem>() {

            @Override
            public void onItemUpdated(int status, MediaItem item) {
                // The guard keeps the count from going negative.
                if (snapshotCount > 0) {
                    snapshotCount--;
                }

                // The shutter sound and toast appear only when the save succeeded and the fragment
                // is still active.
                if (ResponseUtils.isSuccess(status) && isActive()) {
                    playSnapSound();
                    AppUtils.showShortToastRes(R.string.tip_snapshot_save_success);
                }
            }
        });
    }

    private void setMediaItem(MediaItem item) {
        // Compares references, so passing the same item again does not reload the picture.
        if (item != mediaItem) {
            mediaItem = item;
            loadPicture();
        }
    }

    // code is a bit mask: 0x01 refreshes the play state and 0x02 the sound state, so 3 or 7 does
    // both and 1 only the first; the listener receives flag 1 or 2 to tell them apart.
    private void updatePlayerState(int code) {
        LocalPlayer player = (LocalPlayer) getPlayer();
        // 播放状态
        if ((code & 0x01) != 0) {
            int state = player.getPlayState();

            // States 0 and 4 show the play mark, and state 0 also resets the progress bar to zero.
            if (state == 0 || state == 4) {
                markImage.setVisibility(View.VISIBLE);
                if (state == 0) {
                    progressBar.setProgress(0);
                }
            } else {
                markImage.setVisibility(View.INVISIBLE);
            }

            if (listener != null) {
                listener.onProgress(state, 1);
            }
        }

        // 声音状态
        if ((code & 0x02) != 0) {
            int state = player.getSoundState();
            if (listener != null) {
                listener.onProgress(state, 2);
            }
        }
    }

    // Reads the player field directly, while the other methods cast getPlayer() to LocalPlayer.
    public int getPlaybackState() {
        return player.getPlayState();
    }

    @Override
    public YuvPlayView createRenderView(View root) {
        YuvPlayView yuvRenderView = (YuvPlayView) root.findViewById(R.id.yuvplayer_view);
        yuvRenderView.setOnClickListener(this);
        return yuvRenderView;
    }

    @SuppressWarnings("unused")
    public void clearListener() {
        listener = null;
    }

    // Builds a fresh item under a new snapshot path from the device id and channel, copying name,
    // channel count and version; the save outcome arrives in SnapshotResultListener.
    public void takeSnapshot() {
        if (mediaItem == null) {
            return;
        }

        String path = CacheFileUtils.buildSnapshotPath(mediaItem.mDevId, mediaItem.mCurrChannel);
        MediaItem item = new MediaItem(path, 0, mediaItem.mName, mediaItem.mDevId, mediaItem.mCurrChannel, mediaItem.mChannelNum, mediaItem.device_version);
        snapshotWithResult(item, new SnapshotResultListener(this, item));
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    // State 0 starts the file at startTime, which is set only after loadRecordInfo succeeds, and
    // without it a toast is shown instead; state 4 resumes, state 3 pauses, and other states are
    // ignored.
    public void onPlayClicked() {
        LocalPlayer player = (LocalPlayer) getPlayer();
        switch (player.getPlayState()) {
            case 0:
                Logger.logInfo("mStartTime = " + startTime);
                if (startTime != null) {
                    player.playFile(startTime.toString());
                } else {
                    AppUtils.showShortToastRes(R.string.tip_record_file_open_failed);
                }
                break;
            case 4:
                resumePlayer();
                break;
            case 3:
                pausePlayer();
                break;
            default:
                break;
        }
    }

    @Override
    public void onIntResult(int width, int height) {
        super.onIntResult(width, height);
        if (null != renderView) {
            renderView.setViewRatio((float) width / (float) height);
        }
    }

    @Override
    public VideoPlayer createPlayer(Bundle savedInstanceState) {
        LocalPlayer player;
        // A restored instance takes its path from the saved "video_path", but both branches read
        // mediaItem.vType, so mediaItem must already be set.
        if (savedInstanceState != null) {
            String videoPath = savedInstanceState.getString("video_path");
            player = new LocalPlayer(videoPath, mediaItem.vType);
        } else {
            player = new LocalPlayer(mediaItem.mVideo, mediaItem.vType);
        }
        return player;
    }

    @Override
    public void onErrorMessage(int msgId, final String errorMsg) {
        if (!isActive()) {
            return;
        }
        switch (msgId) {
            // msgId 2 also clears lastProgress, so the next time value is posted even if it equals
            // the last one.
            case 2:
                updatePlayerState(3);
                lastProgress = 0;
                break;
            case 1:
                updatePlayerState(3);
                break;
            default:
                break;
        }

    }

    @Override
    public void loadRecordInfo(Bundle savedInstanceState) {
        Logger.logInfoWithCaller();
        // Whatever arrives as duration is stored as endTime, and the handler subtracts start from
        // it, so it is treated as an end time.
        LocalPlayer.requestVideoInfo(mediaItem.mVideo, new LocalPlayer.VideoInfoCallback() {

            @Override
            public void onVideoInfo(boolean success, ClockTime start, ClockTime duration) {
                if (!success) {
                    return;
                }
                // Either value missing leaves the previous times and labels in place.
                if (start == null || duration == null) {
                    return;
                }

                startTime = start;
                endTime = duration;

                startTimeText.setText(start.toString());
                endTimeText.setText(duration.toString());

            }
        });
    }

    @Override
    public void onIntArray(int[] data, int time) {
        super.onIntArray(data, time);
        // Same posting step as onMediaData; both share lastProgress, so a time already posted by
        // one is skipped by the other.
        if (lastProgress != time) {
            Message msg = progressHandler.obtainMessage(messageWhat);
            msg.arg1 = time;
            lastProgress = time;
            progressHandler.sendMessage(msg);
        }
    }

    @Override
    protected void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.video_progressbar);
        startTimeText = (TextView) findViewById(R.id.video_starttime);
        endTimeText = (TextView) findViewById(R.id.video_endtime);
        pictureView = (SimpleDraweeView) findViewById(R.id.imageview_picture);
        markImage = findViewById(R.id.video_mark_image);
        pictureView.setOnClickListener(this);
        markImage.setOnClickListener(this);
        // pictureView now exists, so this load goes through, whereas the call made from onCreate
        // returned early.
        loadPicture();
    }

    @Override
    public void pausePlayer() {
        // Forwards to the base pause only in states 1, 3 and 6; onPause calls this, so leaving the
        // screen pauses only a player that is in one of those states.
        switch (player.getPlayState()) {
            case 1:
            case 3:
            case 6:
                super.pausePlayer();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        // The preview picture, the play mark and the render view all toggle playback the same way.
        switch (v.getId()) {
        case R.id.imageview_picture:
        case R.id.video_mark_image:
        case R.id.yuvplayer_view:
            onPlayClicked();
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before createView and createPlayer, which both read mediaItem.
        setMediaItem((MediaItem) serializeFromArguments("device_item"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressHandler != null) {
            // Drops queued progress messages so the handler does not touch views after the
            // fragment is destroyed.
            progressHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDetach() {
        // Cleared first so the listener gets no state callbacks during teardown; the player is
        // stopped only if it is still playing.
        listener = null;

        // 停止播放
        if (isPlaying()) {
            player.stop();
        }

        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayer();
    }

    @Override
    public void onMediaData(byte[] videoData, byte[] audioData, byte[] snapshot, int time) {
        super.onMediaData(videoData, audioData, snapshot, time);
        if (lastProgress != time) {
            Message msg = progressHandler.obtainMessage(messageWhat);
            msg.arg1 = time;
            lastProgress = time;
            progressHandler.sendMessage(msg);
        }
    }

    @Override
    public void onStatusChanged(int status, boolean success, String msgString) {
        if (!isActive()) {
            return;
        }
        // The default label sits in the middle, but cases 16, 3, 4, 6 and 7 below it are still
        // matched by value; only 6 and 7 refresh both state bits and also pass on to the base
        // class.
        switch (status) {
        case 1:
            if (!success) {
                updatePlayerState(1);
                AppUtils.showShortToast(msgString);
            }
            break;
        default:
            break;

        case 16:
            if (success) {
                updatePlayerState(1);
            }
            break;
        case 3:
            updatePlayerState(1);
            if (!success) {
                AppUtils.showShortToast(msgString);
            }
            break;
        case 4:
            updatePlayerState(1);
            if (!success) {
                AppUtils.showShortToast(msgString);
            }
            break;
        case 6:
        case 7:
            updatePlayerState(7);
            if (!success) {
                AppUtils.showShortToast(msgString);
            }
            super.onStatusChanged(status, success, msgString);
            break;
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // screen_type 1 selects the alternate layout; any other value uses the standard one.
        if (mediaItem.screen_type == 1)
            rootView = inflater.inflate(R.layout.fragment_browse_video2, container, false);
        else
            rootView = inflater.inflate(R.layout.fragment_browse_video, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return rootView;
    }

    @Override
    public void onCodeResult(int code, int arg) {
        if (!isActive()) {
            return;
        }
        updatePlayerState(code);
    }

    // Despite its name, curPosition carries a player state, and flag is 1 for the play state or 2
    // for the sound state.
    public interface ProgressListener {
        public void onProgress(int curPosition, int flag);
    }

}
