/*
 * Video editing screen. It plays a video in a VideoViewEx and reads the duration on a background
 * thread. It then builds a thumbnail strip and a range seek bar, whose pixels map to milliseconds
 * through msPerPx. Each edit (music mix, sticker or text overlay, filter, range delete) builds an
 * FFmpeg command that writes a new timestamped .mp4 in the cache photo directory. runCommand's
 * onFinish makes that file the current videoPath, reloads it and pushes it on the undo stack. A
 * handler polls playback every 500 ms to move the progress bar, time text and scroll position.
 */
package com.cydedex.ui.media;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.widget.playview.VideoViewEx;
import com.cydedex.ui.AddStickerActivity;
import com.cydedex.ui.adapter.VideoThumbAdapter;
import com.cydedex.ui.media.thumbnail.SpacingItemDecoration;
import com.cydedex.ui.media.thumbnail.ThumbnailThread;
import com.cydedex.ui.media.thumbnail.VideoEditInfo;
import com.cydedex.ui.media.thumbnail.VideoMetadataReader;
import com.cydedex.ui.media.view.AddMusicDialog;
import com.cydedex.ui.media.view.FilterBottomSheet;
import com.cydedex.ui.media.view.RangeSeekBar;
import com.cydedex.ui.media.view.TextEditDialog;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Handles clicks for every toolbar view and the callbacks of the text, music and filter dialogs,
 * each of which starts an FFmpeg edit on the current videoPath.
 */
public class VideoEditActivity extends BaseActivity implements View.OnClickListener, TextEditDialog.TextEditListener,
        AddMusicDialog.OnMusicSelectedListener, FilterBottomSheet.OnFilterSelectedListener {
    private static final String TAG = "VideoEditActivity";

    private VideoViewEx videoView;
    private ProgressBar statusProgressBar;
    private ProgressBar playProgressBar;
    private FrameLayout seekBarLayout;
    private TextView timeText;
    /**
     * Holds file paths only: the bottom entry is the intent's path, the top is the one
     * applyVideoPath or redo made current last; popped files stay on disk.
     */
    private Stack<String> undoStack = new Stack<>();
    private Stack<String> redoStack = new Stack<>();

    private int halfWidth;
    /**
     * Stays -1 until setupThumbnails sets it to the number of one-second thumbnails.
     */
    private int thumbnailsCount = -1;
    /**
     * Horizontal scroll of scrollView, updated by onScrollChange; the cut button uses it as the
     * marker's left margin and to compute the marker's time.
     */
    private int scrollX = 0;
    /**
     * True from ACTION_DOWN to ACTION_UP or ACTION_CANCEL on the thumbnail list; while set, the
     * polling handler does not auto-scroll the strip.
     */
    private boolean touching = false;
    /**
     * Millisecond positions of markers added with the cut button, in click order until the touch
     * listener sorts them.
     */
    private List<Integer> cutList = new ArrayList<>();
    /**
     * Message 5 drives the playback poll: each run updates the UI and queues another after 500 ms,
     * so playVideo starts the loop and onCompletion's removeMessages stops it.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 5) {
                try {
                    if (mediaPlayer != null) {
                        playProgressBar.setProgress(mediaPlayer.getCurrentPosition());
                        Logger.logInfoWithTag(TAG, "----current:" + mediaPlayer.getCurrentPosition() + "  Duration:" + mediaPlayer.getDuration());
                        if (!touching) {
                            scrollView.setSmoothScrollingEnabled(true);
                            // The position in ms divided by msPerPx gives pixels, plus halfWidth.
                            // Example: duration 10000 and halfWidth 540 give msPerPx about 3.7037,
                            // so position 5000 scrolls to 1350 + 540 = 1890.
                            scrollView.smoothScrollTo(
                                    (int) (mediaPlayer.getCurrentPosition() / msPerPx) + halfWidth,
                                    0);
                        }
                        timeText.setText(TimeUtils.formatMinutes(mediaPlayer.getCurrentPosition() / 1000) + "/" +
                                TimeUtils.formatMinutes(mediaPlayer.getDuration() / 1000));
                        // This repost is inside the try, so an exception thrown earlier in the
                        // block ends the polling loop; a null mediaPlayer ends it too.
                        progressHandler.sendEmptyMessageDelayed(5, 500);
                    }
                } catch (Exception e) {
                }
            }
        }
    };
    private TextView deleteText;
    private ImageView playButton;
    private ImageView textButton;
    private ImageView filterButton;
    private ImageView musicButton;
    private ImageView stickersButton;
    private ImageView cutButton;
    private TextView undoText;
    private TextView redoText;
    private TextView saveText;
    private RangeSeekBar rangeSeekBar;
    /**
     * Length in ms, rounded to whole seconds in onCreate's observer; it is 0 until that observer
     * runs.
     */
    private long duration;
    /**
     * Milliseconds per pixel of the thumbnail strip; it is 0 until setupThumbnails runs.
     */
    private float msPerPx;
    private HorizontalScrollView scrollView;
    private ThumbnailThread thumbnailTask;
    private RecyclerView thumbnailList;
    private VideoThumbAdapter thumbnailAdapter;
    private VideoMetadataReader mediaInfo;
    private LinearLayout leftLayout;
    private LinearLayout filterLayout;
    private LinearLayout textLayout;
    private LinearLayout musicLayout;
    private LinearLayout stickerLayout;
    private String videoPath;
    /**
     * The intent's path, kept so filter 0 can show the unedited video again.
     */
    private String originalPath;
    /**
     * Absolute range edges in ms: the seek bar values plus scrollOffset.
     */
    private long leftProgress;
    private long rightProgress;
    private boolean seeking;
    /**
     * Assigned in onPrepared, so it is null until the first video is prepared; the range
     * listener's ACTION_MOVE branch dereferences it.
     */
    private MediaPlayer mediaPlayer;

    // FrameHandler 已收到的缩略图帧数
    private static int frameCount;

    /**
     * Left empty: all view setup happens in onCreate.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstance) {
    }

    /**
     * Mixes a music file into the current video, writing a new file; with a null audio path no
     * command runs.
     */
    private void mixAudio(String video, String audio) {
        String outputFile = CacheFileUtils.getDirPath("/cydedex/photo/") + newFileName() + ".mp4";
        if (audio != null) {
            RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
            // The music is input 0 and the video input 1, so amix's "duration=first" follows the
            // music track and "-t" then caps the output at the video length.
            cmdlist.append("-i");
            cmdlist.append(audio);
            cmdlist.append("-i");
            cmdlist.append(video);
            cmdlist.append("-filter_complex");
            // The video's own sound is mixed in only when it has one; a silent video takes the music alone.
            String hasAudio = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(video);
                hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                retriever.release();
            } catch (Exception e) {
            }
            // inputs=2 mixes the music with the video's own track; inputs=1 uses the music alone.
            // If the metadata read throws, hasAudio stays null and 1 is used. dropout_transition=2
            // fades the volume over 2 seconds when an input ends.
            cmdlist.append("amix=inputs=" + ("yes".equals(hasAudio) ? 2 : 1) + ":duration=first:dropout_transition=2");
            cmdlist.append("-ss");
            cmdlist.append("-0");
            cmdlist.append("-t");
            // Whole seconds of the video, for example duration 12000 gives "-t 12".
            cmdlist.append("" + (duration / 1000));
            cmdlist.append("-y");
            cmdlist.append("-preset");
            cmdlist.append("superfast");
            cmdlist.append(outputFile);
            runCommand(cmdlist, outputFile);
        }
    }



    /**
     * Burns an image onto the video at preview coordinates x, y. The preview counts as screen
     * width by 260 dp. getStickerPosition picks a region, and each case offsets from the edges
     * nearest the image: left and top use x and y directly, right and bottom subtract the distance
     * from the preview's right or bottom edge from main_w or main_h.
     */
    private void overlaySticker(String video, String sticker, int x, int y) {
        int width = DisplayUtils.getScreenWidth(this);
        int height = DisplayUtils.dpToPx(this, 260);
        int pos = getStickerPosition(x, y);
        Logger.logInfoWithTag(TAG, "pos:" + pos + "  w:" + x + "  h:" + y + " mainW:" + width + " mainH:" + height);
        String outFile = CacheFileUtils.getDirPath("/cydedex/photo/") + newFileName() + ".mp4";
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i");
        cmdlist.append(video);
        cmdlist.append("-i");
        cmdlist.append(sticker);
        cmdlist.append("-filter_complex");
        switch (pos) {
            case 0:
                // Left-top region: the image is centred on (x, y).
                cmdlist.append("overlay=" + x + "-overlay_w/2:" + y + "-overlay_h/2");
                break;
            case 1:
                // Left-bottom region. Example: height 780 px and y 600 give 180, so the image's
                // top edge sits at main_h-180.
                int bsaeH = height - y;
                cmdlist.append("overlay=" + x + "-overlay_w/2:main_h" + "-" + bsaeH);
                break;
            case 2:
                int baseW = width - x;
                // Right-top region. Example: width 1080 and x 900 give 180, so the image is
                // centred 180 px in from the video's right edge.
                cmdlist.append("overlay=main_w-overlay_w/2-" + baseW + ":" + y + "-overlay_h/2");
                break;
            case 3:
                baseW = width - x;
                bsaeH = height - y;
                cmdlist.append("overlay=main_w-overlay_w/2-" + baseW + ":main_h-" + bsaeH);
                break;
            case 4:
                // Centre region: the image is centred in the video whatever x and y were.
                cmdlist.append("overlay=main_w/2-overlay_w/2:main_h/2-overlay_h/2");
                break;
            case 5:
                cmdlist.append("overlay=main_w/2-overlay_w/2:" + y + "-overlay_h/2");
                break;
            case 6:
                bsaeH = height - y;
                cmdlist.append("overlay=main_w/2-overlay_w/2:main_h-" + bsaeH);
                break;
            case 7:
                break;
            case 8:
                break;
            default:
                cmdlist.append("overlay=" + x + ":" + y);
        }
        // Only video is re-encoded to draw the overlay; audio is copied and the x264 superfast
        // preset favours encode speed.
        cmdlist.append("-codec:a");
        cmdlist.append("copy");
        cmdlist.append("-preset");
        cmdlist.append("superfast");
        cmdlist.append(outFile);
        Logger.logInfo("--dir:" + CacheFileUtils.getDirPath("/cydedex/photo/"));

        runCommand(cmdlist, outFile);
    }

    /**
     * Deletes the range [leftPos, rightPos) seconds by keeping 0..leftPos and rightPos..end, then
     * concatenating them. This command writes the head, TrimSubscriber writes the tail,
     * ConcatSubscriber joins both, and runCommand applies the result.
     */
    private void cutVideo(String inputFile, int leftPos, int rightPos, int leng) {
        String outputFile = CacheFileUtils.getDirPath("/cydedex/photo/") + newFileName() + ".mp4";
        // The list file has its own extension, so it stays apart from the .mp4 even when both
        // names come from the same millisecond.
        String concatListPath = CacheFileUtils.getDirPath("/cydedex/photo/") + newFileName() + ".txt";

        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-ss");
        cmdlist.append("0");
        cmdlist.append("-t");
        // Example: leftPos 5 keeps the first 5 seconds as the head segment.
        cmdlist.append("" + leftPos);
        cmdlist.append("-accurate_seek");
        cmdlist.append("-i");
        cmdlist.append(inputFile);
        cmdlist.append("-codec");
        cmdlist.append("copy");
        cmdlist.append("-avoid_negative_ts");
        cmdlist.append("1");
        cmdlist.append(outputFile);

        // This dialog receives progress from all three stages and is closed by runCommand's
        // subscriber or on an error.
        progressDialog = DialogHelper.createDefaultLoadingDialog(mContext);
        // rightPos becomes the tail's start second and leng its totalSec.
        RxFFmpegSubscriber subscriber = new TrimSubscriber(this, outputFile, concatListPath, rightPos, leng, inputFile);
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(cmdlist.build())
                .subscribe(subscriber);
    }

    /**
     * Runs an FFmpeg command whose result becomes the current video. Only onFinish changes state;
     * cancel and error close the loading dialog, leaving videoPath and the undo stack as they were.
     */
    final void runCommand(RxFFmpegCommandList list, final String outputTmpFile) {
        // Progress goes to whatever dialog is in the shared progressDialog field at callback time.
        RxFFmpegSubscriber subscriber = new RxFFmpegSubscriber() {
            @Override
            public void onFinish() {
                Logger.logInfo("-------onFinish------");
                applyVideoPath(outputTmpFile);
            }

            @Override
            public void onProgress(int progress, long progressTime) {
                Logger.logInfo("-------onProgress:" + progress);
                if (progressDialog != null) {
                    progressDialog.setTitle("waiting...." + progress + "%");
                }
            }

            @Override
            public void onCancel() {
                Logger.logInfo("-------onCancel------");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError(String message) {
                Logger.logInfo("-------onError------" + message);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                AppUtils.showShortToast("edit failed");
            }
        };
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(list.build())
                .subscribe(subscriber);
    }

    /**
     * Builds a name from a 14-digit local date-time plus the epoch millisecond count, so calls
     * within the same millisecond return the same name.
     */
    final String newFileName() {
        Calendar calendar = new GregorianCalendar();
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(calendar.getTime()) + System.currentTimeMillis();
    }

    /**
     * Maps a point in a screen-width by 250 dp area to a region code. Points within 50 px of the
     * vertical centre line give 4 (centre), 5 (above) or 6 (below); the rest give 0 to 3 for
     * left-top, left-bottom, right-top and right-bottom. Example: width 1080 and mainH 750 put the
     * centre at (540, 375), so (560, 100) returns 5. A point exactly on x 540 or y 375 outside the
     * 50 px band matches no quadrant and falls to 0.
     */
    private int getStickerPosition(int x, int y) {
        int mainW = DisplayUtils.getScreenWidth(this);
        int mainH = DisplayUtils.dpToPx(this, 250);
        int half = mainW / 2;
        int diff = x - half;
        if ((Math.abs(diff) <= 50) && (Math.abs(y - mainH / 2) <= 50)) {
            return 4;
        }
        //top
        if ((Math.abs(diff) <= 50) && (mainH / 2 - y) > 50) {
            return 5;
        }
        //bottom
        if ((Math.abs(diff) <= 50) && (y - mainH / 2) > 50) {
            return 6;
        }
        //left + top
        if (x < half && y < mainH / 2) {
            return 0;
        }
        //left + bottom
        if (x < half && y > mainH / 2) {
            return 1;
        }
        //right + top
        if (x > half && y < mainH / 2) {
            return 2;
        }
        //right + bottom
        if (x > half && y > mainH / 2) {
            return 3;
        }
        return 0;
    }


    /**
     * Returns small_video/thumb under the external cache dir when external storage is mounted, or
     * under the internal cache dir otherwise, creating the folders if they are missing.
     */
    public static String getThumbDir(Context context) {
        String outputImgDirPath = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // SD卡目录
            File fileExternalCacheDir = context.getExternalCacheDir();
            outputImgDirPath = fileExternalCacheDir.getAbsolutePath() + File.separator + "small_video" + File.separator + "thumb";
            File fileDir = new File(outputImgDirPath);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
        } else {
            File cacheDir = context.getCacheDir();
            outputImgDirPath = cacheDir.getAbsolutePath() + File.separator + "small_video" + File.separator + "thumb";
            File fileDir = new File(outputImgDirPath);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
        }
        return outputImgDirPath;
    }

    /**
     * Pixels scrolled are the first visible index times that item's width, minus its left edge.
     * Example: index 3, width 270, left -100 gives 810 + 100 = 910. Every item counts as being as
     * wide as the first visible one.
     */
    private int getScrollOffset() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) thumbnailList.getLayoutManager();
        int pos = layoutManager.findFirstVisibleItemPosition();
        Logger.logInfoWithTag(TAG, "get position:" + pos);
        View itemView = layoutManager.findViewByPosition(pos);
        return pos * itemView.getWidth() - itemView.getLeft();
    }

    /**
     * Builds the thumbnail strip from the rounded duration: one item and label per second, and a
     * range seek bar spanning 0..duration ms. It sets msPerPx and starts the thread that extracts
     * frames.
     */
    private void setupThumbnails() {
        int veg = halfWidth / 4; // 一格的宽度
        int height = DisplayUtils.dpToPx(this, 62);
        // duration/4000*4 is one thumbnail per second. Example: 10000 ms gives 10.
        int num = (int) ((duration * 1.0f / 4000) * 4);//缩略图数量
        thumbnailsCount = num;
        // 270 px per second when halfWidth is 540, so 10 seconds make a 2700 px strip.
        int width = halfWidth * 2 / 4 * num;
        Log.d(TAG, "-------thumbnailsCount--->>>>" + thumbnailsCount);
        Log.d(TAG, "-------width--->>>>" + DisplayUtils.getScreenWidth(this));

        thumbnailList.addItemDecoration(new SpacingItemDecoration(DisplayUtils.getScreenWidth(this) / 2, num));
        List<String> labels = new ArrayList<>();
        // Labels are mm:ss of each second. Example: 7 gives "00:07" and 75 gives "01:15".
        for (int i = 0; i < num; i++) {
            if (i < 10) {
                labels.add("00:0" + i);
            } else if (i < 60) {
                labels.add("00:" + i);
            } else {
                int M = i % 60;
                labels.add("0" + (i / 60) + ":" + (M < 10 ? "0" + M : "" + M));
            }
        }
        thumbnailAdapter.addLabels(labels);

        // The bar is added hidden; tv_delete acts only while it is visible.
        rangeSeekBar = new RangeSeekBar(this, 0L, duration, halfWidth);
        rangeSeekBar.setSelectedMinValue(0L);
        rangeSeekBar.setSelectedMaxValue(duration);

        rangeSeekBar.setMin_cut_time(2000);//设置最小裁剪时间
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(rangeListener);
        seekBarLayout.addView(rangeSeekBar);
        rangeSeekBar.setVisibility(View.GONE);

        //每像素对应的毫秒数
        msPerPx = (duration * 1.0f / width * 1.0f);

        // Thumbnail frames are written under this directory by the thread below.
        outputDir = getThumbDir(this);
        Log.d(TAG, "-------rangeWidth--->>>>" + width);
        Log.d(TAG, "-------localMedia.getDuration()--->>>>" + duration);
        Log.d(TAG, "-------averageMsPx--->>>>" + msPerPx);
        Log.d(TAG, "-------OutPutFileDirPath--->>>>" + outputDir);

        //开启线程取视频缩略图
        thumbnailTask = new ThumbnailThread(veg, height,
                frameHandler, videoPath, outputDir, 0, duration, num);
        // The thread posts frames to frameHandler as what 0; onDestroy interrupts it.
        thumbnailTask.start();
    }

    private String outputDir;

    /**
     * Makes an FFmpeg output current. Clearing redoStack drops the undone branch once a new edit
     * lands, and undo is enabled as soon as an earlier path sits below this one.
     */
    private void applyVideoPath(String outputTmpFile) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        videoPath = outputTmpFile;
        loadVideo(videoPath);
        undoStack.push(videoPath);
        redoStack.clear();
        redoText.setEnabled(false);
        if (undoStack.size() > 1) {
            undoText.setEnabled(true);
        }
    }

    /**
     * canPause guards the pause, but the icon is reset to "play" either way.
     */
    private void pauseVideo() {
        if (videoView.canPause()) {
            videoView.pause();
        }
        playButton.setImageResource(R.drawable.flash_back_play);
    }

    /**
     * A missing file only shows a toast, so the previous video and listeners stay in place.
     * Otherwise the listeners are set again for each load and playback starts right away.
     */
    private void loadVideo(String path) {
        if (!new File(path).exists()) {
            AppUtils.showShortToastRes(R.string.file_not_exist);
            return;
        }
        Logger.logInfoCaller();
        videoView.setVideoPath(path);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                // The progress bar's range is the player's duration in ms, matching the positions
                // the polling handler writes.
                playProgressBar.setMax(mp.getDuration());
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    if (mediaPlayer != null) {
                        playProgressBar.setProgress(mediaPlayer.getDuration());
                    }
                } catch (Exception e) {
                }
                playButton.setImageResource(R.drawable.flash_back_play);
                progressHandler.removeMessages(5);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AppUtils.showCenteredToastRes(R.string.tip_media_play_failed);
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own and does not call the completion listener.
                return true;
            }
        });
        // Runs before preparation; setVideoVolume swallows any failure, so volume may stay at its
        // default.
        setVideoVolume(0.8F, videoView);
        playVideo();
    }

    private void playVideo() {
        // Polling starts half a second after start(); each call queues another message 5.
        progressHandler.sendEmptyMessageDelayed(5, 500);
        videoView.start();
        playButton.setImageResource(R.drawable.flash_back_pause);
    }

    /**
     * Milliseconds the thumbnail strip has scrolled, added to the seek bar's window-relative
     * values.
     */
    private long scrollOffset = 0;
    /**
     * The seek bar reports min and max relative to the visible window; adding scrollOffset makes
     * them absolute. Example: offset 3000, min 1000, max 6000 give 4000..9000. Down pauses, move
     * shows the frame under the dragged thumb, and up seeks back to the left edge.
     */
    private final RangeSeekBar.ValueChangeListener rangeListener = new RangeSeekBar.ValueChangeListener() {
        @Override
        public void onValuesChanged(RangeSeekBar rangeSeekBar, long min, long max, int status, boolean fromUser, RangeSeekBar.Thumb thumb) {
            Log.d(TAG, "SeekBar-----minValue----->>>>>>" + min);
            Log.d(TAG, "SeekBar-----maxValue----->>>>>>" + max);

            leftProgress = min + scrollOffset;
            rightProgress = max + scrollOffset;
            Log.d(TAG, "SeekBar-----leftProgress----->>>>>>" + leftProgress);
            Log.d(TAG, "SeekBar-----rightProgress----->>>>>>" + rightProgress);
            switch (status) {
                case MotionEvent.ACTION_DOWN:
                    Log.d(TAG, "SeekBar-----ACTION_DOWN---->>>>>>");
                   seeking = false;
                    pauseVideo();
                    break;
                case MotionEvent.ACTION_UP:
                    Log.d(TAG, "SeekBar-----ACTION_UP--leftProgress--->>>>>>" + leftProgress);
                    seeking = false;
                    videoView.seekTo((int) leftProgress);
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.d(TAG, "SeekBar-----ACTION_MOVE---->>>>>>");
                    seeking = true;
                    // Seeking to the dragged thumb's edge lets the preview show the frame at that
                    // cut point.
                    mediaPlayer.seekTo((int) (thumb == RangeSeekBar.Thumb.MIN ? leftProgress : rightProgress));
                    break;

                default:
                    break;
            }
        }
    };

    private int lastScrollX;//存储上一次滑动的X距离
    /**
     * Filled in onCreate from ViewConfiguration; it is 0 before that.
     */
    private int touchSlop;//判定为拖动的最小移动像素数

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        /**
         * 滚动状态改变时调用
         * 0 手指完全离开RecyclerView，且界面已滚动完毕
         * 1 正在拖拽
         * 2 界面在滚动中
         * @param recyclerView
         * @param newState
         */
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            Log.d(TAG, "RV-------newState:>>>>>" + newState);
            // State 0 is idle. While dragging or settling, playback pauses only if the last
            // onScrolled counted as real movement.
            if (newState == 0) {
                seeking = false;
            }else {
                seeking = true;
                if (scrollChanged) {
                    pauseVideo();
                }
            }
        }

        /**
         * 滚动时调用
         * dx X轴移动的距离
         * dy Y轴移动的距离
         * @param recyclerView
         * @param dx
         * @param dy
         */
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            seeking = false;
            int scrollX = getScrollOffset();
            // lastScrollX is not updated on this early return, so several small steps add up until
            // they pass touchSlop.
            if (Math.abs(lastScrollX - scrollX) < touchSlop) { //当移动距离小于touchSlop时判定为没移动
                scrollChanged = false;
                return;
            }
            scrollChanged = true;
            Log.d(TAG, "RV-------scrollX:>>>>>" + scrollX);
            //视频裁剪起点位置信息 单位：ms
            if (scrollX == -(DisplayUtils.getScreenWidth(VideoEditActivity.this) / 2)) {
                scrollOffset = 0;
            } else {
                pauseVideo();
                seeking = true;
                // Pixels times msPerPx gives milliseconds. Example: 540 px at about 3.7037 ms/px
                // gives 2000 ms.
                scrollOffset = (long) (msPerPx * (scrollX + 0));
                Log.d(TAG, "RV-------scrollPos:>>>>>" + scrollOffset);

                leftProgress = scrollOffset + rangeSeekBar.getSelectedMinValue();
                rightProgress = scrollOffset + rangeSeekBar.getSelectedMaxValue();
                Log.d(TAG, "RV-------leftProgress:>>>>>" + leftProgress);
                Log.d(TAG, "RV-------rightProgress:>>>>>" + rightProgress);

                cutButton.setImageResource(R.drawable.video_cut_white);
                cutButton.setEnabled(true);
                // The preview jumps to the new absolute start of the selection.
                videoView.seekTo((int) leftProgress);
            }
            lastScrollX = scrollX;
        }
    };

    /**
     * Set by onScrolled when movement passes touchSlop; read by onScrollStateChanged to decide on
     * pausing.
     */
    private boolean scrollChanged;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logInfoWithTag(TAG, "requestCode:"+ requestCode + "  resultCode:" + resultCode);
        // 200 is the sticker picker's request code; only the code and non-null data are checked,
        // and missing extras default to 0.
        if (requestCode == 200 && data != null) {
            int index = data.getIntExtra("external_sticker_pos", 0);
            int x = data.getIntExtra("external_sticker_w", 0);
            int y = data.getIntExtra("external_sticker_h", 0);
            Logger.logInfoWithTag(TAG, "pos:"+ index + "  w:" + x + " h:" + y);
            addSticker(index, x, y);
        }
    }

    private FilterBottomSheet filterFragment;

    private AddMusicDialog musicFragment;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_play:
                if (!videoView.isPlaying()) {
                    playVideo();
                } else {
                    pauseVideo();
                }
                break;
            case R.id.iv_text:
            case R.id.ll_text:
                textFragment = TextEditDialog.newInstance(videoPath);
                textFragment.setListener(this);
                textFragment.show(getSupportFragmentManager(), TextEditDialog.class.getName());
                break;
            case R.id.iv_filter:
            case R.id.ll_filter:
                filterFragment = FilterBottomSheet.newInstance(videoPath);
                filterFragment.setListener(this);
                filterFragment.show(getSupportFragmentManager(), FilterBottomSheet.class.getName());
                break;
            case R.id.iv_music:
            case R.id.ll_music:
                videoView.stopPlayback();
                musicFragment = AddMusicDialog.newInstance(videoPath);
                musicFragment.setListener(this);
                musicFragment.show(getSupportFragmentManager(), AddMusicDialog.class.getName());
                break;
            case R.id.iv_stickers:
            case R.id.ll_sticker:
                startActivityForResult(new Intent(this, AddStickerActivity.class), 200);
                return;
            case R.id.text_save:
                AppUtils.showShortToast(getText(R.string.ve_save));
                // Saving copies nothing: it asks the media scanner to index videoPath where it
                // already is.
                CydedexApp.getAppContext().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + videoPath)));
                return;
            case R.id.tv_undo:
                // Example: undo [orig, A, B] becomes [orig, A] with redo [B], and A is loaded. At
                // size 1 the button is disabled, so the intent's path is never popped through it.
                if (undoStack.size() >= 1) {
                    redoStack.push(undoStack.pop());
                    if (redoStack.size() > 0) {
                        redoText.setEnabled(true);
                    }
                    videoPath = undoStack.peek();
                    loadVideo(videoPath);
                    if (undoStack.size() == 1) {
                        undoText.setEnabled(false);
                    }
                }
                return;
            case R.id.tv_redo:
                //前进
                if (redoStack.size() > 0) {
                    // Example: redo [B] moves B back onto undo and loads it; undo gets enabled
                    // because there is now an earlier entry.
                    videoPath = redoStack.peek();
                    redoStack.pop();
                    undoStack.push(videoPath);
                    undoText.setEnabled(true);
                    loadVideo(videoPath);
                    if (redoStack.size() == 0) {
                        redoText.setEnabled(false);
                    }
                }
                return;
            case R.id.tv_delete:
                if (rangeSeekBar.getVisibility() == View.VISIBLE) {
                    Logger.logInfoWithTag(TAG, "duration:" + duration + "  leftProgress:" + leftProgress + " rightProgress:" + rightProgress);
                    // Whole seconds, truncated: 12999 ms gives 12.
                    int leng = (int) duration / 1000;
                    int left = 0;
                    // A leftProgress down to -20 ms is accepted and treated as 0. Edges are
                    // truncated to seconds: 4500..9800 ms removes seconds 4 to 9 from both the
                    // thumbnails and the video.
                    if (rightProgress <= duration && leftProgress >= -20L) {
                        if (leftProgress >= 0) {
                            left = (int) leftProgress / 1000;
                        }
                        int right = (int) rightProgress / 1000;
                        Logger.logInfoWithTag(TAG, "leng:" + leng + "  leftpos:" + left + " rightpos:" + right);
                        thumbnailAdapter.removeRange(left, right);
                        cutVideo(videoPath, left, right, leng);
                    }else {
                        AppUtils.showShortToast("please choose the right position");
                    }
                } else {
                    AppUtils.showShortToast("click clip button to select the region you want to delete");
                }
                return;
            case R.id.iv_cut:
                // Draws a 5 px gray marker at the current scroll position and records that
                // position in ms. Example: scrollX 540 at about 3.7037 ms/px stores 2000.
                LinearLayout seekPos = new LinearLayout(this);
                LinearLayout.LayoutParams seekParam = new LinearLayout.LayoutParams(5, seekBarLayout.getHeight());
                seekParam.leftMargin = scrollX;
                cutList.add((int) (scrollX * msPerPx));
                seekPos.setLayoutParams(seekParam);
                seekPos.setBackgroundColor(Color.GRAY);
                seekBarLayout.addView(seekPos);
                break;
            default:
        }
    }

    /**
     * Indexed in step with AddStickerActivity.stickerResIds; each name becomes the cached PNG's
     * file name.
     */
    private String[] stickerNames = {
            "stickers_1",
            "stickers_2",
            "stickers_3",
            "stickers_4",
            "stickers_5",
            "stickers_6",
            "stickers_7",
            "stickers_8",
            "stickers_9",
            "stickers_10",
            "stickers_11",
            "stickers_12"
    };

    /**
     * Reuses a PNG already written for this index. Otherwise it writes the drawable's bitmap at
     * full quality, and returns null if writing fails.
     */
    private String saveStickerImage(int index) {
        Bitmap mFinalBitmap = ((BitmapDrawable) getResources().getDrawable(AddStickerActivity.stickerResIds[index])).getBitmap();
        String tmp = stickerNames[index] + ".png";
        String path = CacheFileUtils.getDirPath("/cydedex/photo/")+ File.separator + tmp;
        File f = new File(path);
        if (f.exists()) {
            return path;
        }
        try {
            OutputStream outStream = new FileOutputStream(path);
            mFinalBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.close();
            return path;
        } catch (Exception exception) {
            Logger.logInfoWithTag("TAG", exception.toString());
            return null;
        }
    }

    /**
     * The loading dialog is created before the image is written; a null path starts no FFmpeg
     * command.
     */
    private void addSticker(int index, int x, int y) {
        progressDialog = DialogHelper.createDefaultLoadingDialog(mContext);
        String path = saveStickerImage(index);
        if (path != null) {
            overlaySticker(videoPath, path, x, y);
        }
    }

    /**
     * Overlays an image file, here the rendered text from the text dialog, through the same
     * position logic as stickers.
     */
    private void overlayImage(String stickerImagePath, int x, int y) {
        progressDialog = DialogHelper.createDefaultLoadingDialog(mContext);
        overlaySticker(videoPath, stickerImagePath, x, y);
    }

    //锐化
    public void sharpenVideo(String inputFile) {
        // Re-encodes with an unsharp mask on luma only: a 7x7 matrix at strength 2.5.
        String outputFilePath = CacheFileUtils.getDirPath("/cydedex/photo/") + newFileName() + ".mp4";
        RxFFmpegCommandList list = new RxFFmpegCommandList();
        list.append("-i");
        list.append(inputFile);
        list.append("-vf");
        list.append("unsharp=luma_msize_x=7:luma_msize_y=7:luma_amount=2.5");
        list.append(outputFilePath);
        runCommand(list, outputFilePath);
    }

    //调整视频亮度
    public void adjustBrightness(String inputPath) {
        // eq keeps contrast at 1 and raises brightness by 0.2 on FFmpeg's -1..1 scale.
        String outFilePath = CacheFileUtils.getDirPath("/cydedex/photo/") + newFileName() + ".mp4";
        RxFFmpegCommandList list = new RxFFmpegCommandList();
        list.append("-i");
        list.append(inputPath);
        list.append("-vf");
        list.append("eq=contrast=1:brightness=0.2");//brightness
        list.append(outFilePath);
        runCommand(list, outFilePath);
    }

    /**
     * Opens the list in append mode, so each call adds one "file '<path>'" line in call order.
     * Write errors are printed, not thrown, so the concat still runs on whatever was written.
     */
    public void appendToConcatList(String concatTxt, String inputPath) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(concatTxt, true)));
            String fileTxt = "file " + "'" + inputPath + "'" ;

            bw.write(fileTxt + "\r\n");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    // 通过反射取得VideoView内部的MediaPlayer来设置音量
    public void setVideoVolume(float volume, Object target) {
        try {
            // Reaches VideoView's private player field; any failure, such as a missing field or a
            // player not yet created, returns silently.
            Field field = Class.forName("android.widget.VideoView").getDeclaredField("mMediaPlayer");
            field.setAccessible(true);
            ((MediaPlayer) field.get(target)).setVolume(volume, volume);
            return;
        } catch (Exception exception) {
            return;
        }
    }



    /**
     * Thumbnails handler which receives event from {ThumbnailThread}
     */
    private final FrameHandler frameHandler = new FrameHandler(this);

    /**
     * Holds the activity weakly, so frames still queued from the thumbnail thread do not keep a
     * destroyed screen alive. Messages other than what 0, or arriving before the adapter exists,
     * are dropped.
     */
    private static class FrameHandler extends Handler {
        private final WeakReference<VideoEditActivity> activityWeakReference;

        FrameHandler(VideoEditActivity editActivity) {
            activityWeakReference = new WeakReference<>(editActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoEditActivity editActivity = activityWeakReference.get();
            if (editActivity == null || msg.what != 0 || editActivity.thumbnailAdapter == null) {
                return;
            }
            VideoEditInfo videoEditInfo = (VideoEditInfo) msg.obj;
            // Static, so the count is shared across instances until onDestroy resets it.
            frameCount++;
            Logger.logInfoWithTag(TAG, "VideoEditInfo ----:" + videoEditInfo.toString() + " CurFrameCount:" + frameCount);
            editActivity.thumbnailAdapter.addItem(videoEditInfo);
        }
    }

    private TextEditDialog textFragment;
    /**
     * Package-visible so TrimSubscriber and ConcatSubscriber can update and dismiss it; each edit
     * entry point puts a new dialog here.
     */
    Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_video_edit_new);
        videoPath = getIntent().getStringExtra("video_edit_path");
        Logger.logInfoWithTag(TAG, "---mVideoPath:" + videoPath);
        originalPath = videoPath;
        // The unedited path is the undo stack's base entry.
        undoStack.push(videoPath);
        halfWidth = DisplayUtils.getScreenWidth(this) / 2;

        videoView = (VideoViewEx)findViewById(R.id.video_edit_view);
        videoView.setVisibility(View.VISIBLE);
        statusProgressBar = (ProgressBar) findViewById(R.id.status_progressbar);
        statusProgressBar.setVisibility(View.GONE);
        seekBarLayout = (FrameLayout) findViewById(R.id.id_seekBarLayout);
        playProgressBar = (ProgressBar) findViewById(R.id.progress_bar_play);
        timeText = (TextView) findViewById(R.id.tv_time);

        //播放视频
        playButton = (ImageView) findViewById(R.id.item_play);
        //播放
        playButton.setOnClickListener(this);
        //添加文字
        textButton = (ImageView) findViewById(R.id.iv_text);
        textButton.setOnClickListener(this);
        filterButton = (ImageView) findViewById(R.id.iv_filter);
        filterButton.setOnClickListener(this);
        musicButton = (ImageView) findViewById(R.id.iv_music);
        musicButton.setOnClickListener(this);
        //添加贴纸
        stickersButton = (ImageView) findViewById(R.id.iv_stickers);
        stickersButton.setOnClickListener(this);
        cutButton = (ImageView) findViewById(R.id.iv_cut);
        cutButton.setOnClickListener(this);
        cutButton.setEnabled(true);

        undoText = (TextView) findViewById(R.id.tv_undo);
        undoText.setOnClickListener(this);
        undoText.setEnabled(false);
        redoText = (TextView) findViewById(R.id.tv_redo);
        redoText.setOnClickListener(this);
        saveText = (TextView) findViewById(R.id.text_save);
        saveText.setOnClickListener(this);
        deleteText = (TextView) findViewById(R.id.tv_delete);
        deleteText.setOnClickListener(this);

        leftLayout = (LinearLayout) findViewById(R.id.ll_left);
        filterLayout = (LinearLayout) findViewById(R.id.ll_filter);
        filterLayout.setOnClickListener(this);

        textLayout = (LinearLayout) findViewById(R.id.ll_text);
        textLayout.setOnClickListener(this);

        musicLayout = (LinearLayout) findViewById(R.id.ll_music);
        musicLayout.setOnClickListener(this);

        stickerLayout = (LinearLayout) findViewById(R.id.ll_sticker);
        stickerLayout.setOnClickListener(this);

        LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
        // The left panel takes half the screen minus 36 px.
        leftParams.width = halfWidth - 36;
        leftLayout.setLayoutParams(leftParams);


        scrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        scrollView.setHorizontalScrollBarEnabled(false);
        // This listener exists only on API 23 and up; on earlier versions scrollX stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldX, int oldY) {

                    VideoEditActivity.this.scrollX = scrollX;
                    if (scrollX > 0 && scrollX != oldX) {
                        if (frameCount == thumbnailsCount) {
                            // 缩略图已全部加载
                        }
                    } else if (scrollX == 0) {
                        // Scrolled back to 0: cutting is disabled and the range bar hidden.
                        cutButton.setImageResource(R.drawable.video_edit_cut);
                        cutButton.setEnabled(false);
                        rangeSeekBar.setVisibility(View.GONE);
                    }
                }
            });
        }
        thumbnailList = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        thumbnailList.setLayoutManager(linearLayoutManager);
        // Each thumbnail item is a quarter of the screen wide.
        thumbnailAdapter = new VideoThumbAdapter(this, halfWidth / 2);
        thumbnailList.setAdapter(thumbnailAdapter);
        thumbnailList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Logger.logInfoWithTag(TAG, " --touch me--");
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    //当手指按下的时候
                    case MotionEvent.ACTION_DOWN:
                        touching = true;
                        // Touch x is measured from the screen centre and turned into ms.
                        int t = (int) ((event.getX() - halfWidth) * msPerPx);
                        Logger.logInfoWithTag(TAG, " --touch me  t:" + t);
                        Collections.sort(cutList);
                        Logger.logInfoWithTag(TAG, " --cutList:" + cutList.toString());
                        if (cutList.size() < 1) {
                            break;
                        }
                        int target = 0;
                        int min = 0, max = 0;
                        // Finds the marker interval around t. Example: markers [2000, 5000, 8000]
                        // and t 6000 give index 2, so min 5000 and max 8000. A t at or before 2000
                        // gives 0..2000, and one at or past 8000 gives 8000..duration.
                        if (t <= cutList.get(0)) {
                            min = 0;
                            max = cutList.get(0);
                        } else if (t < cutList.get(cutList.size() - 1)) {
                            // 找到第一个大于t的分割点
                            for (int i = 0; i < cutList.size(); i++) {
                                if (t < cutList.get(i)) {
                                    target = i;
                                    break;
                                }
                            }
                            min = cutList.get(target - 1);
                            max = cutList.get(target);
                        } else {
                            min = cutList.get(cutList.size() - 1);
                            max = (int) duration;
                        }
                        Logger.logInfoWithTag(TAG, " --touch me  target:" + target);
                        Logger.logInfoWithTag(TAG, " --min:" + min + " max:" + max);

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        touching = false;
                        break;
                }
                // Returning false lets the RecyclerView also handle the event and scroll.
                return false;
            }
        });

        // Playback starts before the duration read finishes; the thumbnails come later in onNext.
        loadVideo(videoPath);
        RxFFmpegInvoke.getInstance().setDebug(false);
        mediaInfo = new VideoMetadataReader(videoPath);
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        io.reactivex.Observable<String> rsObt = io.reactivex.Observable.create(new io.reactivex.ObservableOnSubscribe<String>() {

            @Override
            public void subscribe(final io.reactivex.ObservableEmitter<String> e) {
                e.onNext(mediaInfo.readDuration());
                e.onComplete();
            }
        });
        // The metadata read runs on an io thread and the result comes back on the main thread,
        // where the views can be touched.
        rsObt.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<String>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable disposable) {

                    }

                    @Override
                    public void onNext(String s) {
                        duration = Long.valueOf(mediaInfo.readDuration());
                        mediaInfo.release();
                        float dd = duration / 1000.0F;
                        BigDecimal b = new BigDecimal(dd);
                        // Rounds half up to whole seconds, then back to ms: 12499 ms gives 12000,
                        // 12500 gives 13000. This gives setupThumbnails a whole number of
                        // one-second items.
                        duration = b.setScale(0, BigDecimal.ROUND_HALF_UP).intValue() * 1000;
                        Log.e(TAG, "视频总时长 duration：" + duration);

                        setupThumbnails();// 获取并添加缩略图
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The reader is released on failure too, but duration stays 0 and no
                        // thumbnails are built.
                        mediaInfo.release();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (thumbnailTask != null) {
            thumbnailTask.interrupt();
        }
        // Reset because the count is static and would carry over to the next instance.
        frameCount = 0;
    }

    @Override
    public void onTextReady(String path, int x, int y) {
       // The text dialog supplies a rendered image path and its preview position.
       overlayImage(path, x, y);
    }

    @Override
    public void onFileChosen(String audioPath) {
        // The dialog comes before mixAudio, which closes it through runCommand when the mix ends.
        progressDialog = DialogHelper.createDefaultLoadingDialog(mContext);
        mixAudio(videoPath, audioPath);
    }

    @Override
    public void onFilterSelected(int pos) {
        progressDialog = DialogHelper.createDefaultLoadingDialog(mContext);
        switch (pos){
            case 0:
                // Filter 0 only shows the original file: videoPath and the undo stack stay
                // unchanged, so the next edit still starts from the current file.
                loadVideo(originalPath);
                progressDialog.cancel();
                break;
            case 1:
                // Filters 1 to 4 each re-encode the current videoPath into a new file applied
                // through runCommand.
                applyDesaturate(videoPath);
                break;
            case 2:
                sharpenVideo(videoPath);
                break;
            case 3:
                adjustBrightness(videoPath);
                break;
            case 4:
                applyBlur(videoPath);
                break;
        }
    }

    //均值模糊
    public void applyBlur(String inputPath) {
        String outFile = CacheFileUtils.getDirPath("/cydedex/photo/") + newFileName() + ".mp4";
        RxFFmpegCommandList list = new RxFFmpegCommandList();
        list.append("-i");
        list.append(inputPath);
        list.append("-vf");
        // Box blur of radius 5, applied once, on luma; chroma and alpha radius 0 leaves them
        // untouched.
        list.append("boxblur=5:1:cr=0:ar=0");
        list.append(outFile);
        runCommand(list, outFile);
    }

    //灰度滤镜
    public void applyDesaturate(String inputPath) {
        String outFile = CacheFileUtils.getDirPath("/cydedex/photo/") + newFileName() + ".mp4";
        RxFFmpegCommandList list = new RxFFmpegCommandList();
        list.append("-i");
        list.append(inputPath);
        list.append("-vf");
        // Setting both chroma planes to 128, the neutral value for 8-bit video, removes all colour
        // and leaves the luma as a grayscale image.
        list.append("lutyuv=u=128:v=128");//黑白
        list.append(outFile);
        runCommand(list, outFile);
    }
}
