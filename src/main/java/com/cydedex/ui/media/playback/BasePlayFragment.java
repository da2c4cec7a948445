/*
 * Builds a player and a render view through subclass factory methods and feeds decoded frames,
 * size reports and raw bytes arriving on the ExtendedCallback and PcmListener methods into the
 * render view and an AudioPlayer. initPlayer runs from onActivityCreated, and stopSaving undoes it
 * from both onDestroyView and onDestroy. Snapshots come from the render view and are stored
 * through MediaDao or, on newer SDKs, MediaStore plus MediaUploader. Each store path ends with a
 * sound and a toast. When a debug preference is set, the data callbacks queue copies of incoming
 * bytes, and a background thread takes them off the queue and appends them to a cache file until
 * stopSaving ends it.
 */
package com.cydedex.ui.media.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.audio.AudioPlayer;
import com.cydedex.callback.ExtendedCallback;
import com.cydedex.session.BaseDaoManager;
import com.cydedex.session.MediaDao;
import com.cydedex.data.MediaItem;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.http.ResponseUtils;
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.upload.MediaUploader;
import com.cydedex.media.MediaUtils;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.playview.AbsPlayView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

@SuppressLint("HandlerLeak")
public abstract class BasePlayFragment extends BaseFragment2 implements ExtendedCallback,AudioPlayer.PcmListener{

    /**
     * One queued unit for the dump thread. The callers always wrap a fresh copy, so a queued chunk
     * does not depend on the array the callback received.
     */
    public class FrameChunk {
        public byte[] data;
        public FrameChunk(byte[] buf) {
            data = buf;
        }
    }

    public static interface SnapshotCallback {
        /**
         * The item is the one reported back by MediaDao after the stored picture is updated.
         */
        public void onSnapshot(boolean successed, MediaItem item);
    }
    public static interface SaveCallback {
        /**
         * Internal result hook for the capture paths; saveScreenshot passes a null item.
         */
        public void onSaved(boolean successed, MediaItem item);
    }
    public static interface SaveResultCallback {
        public void onResult(boolean successed);
    }

    //** members **
    protected AbsPlayView renderView = null;
    /**
     * Created by the subclass in initPlayer and may be null there; it is released and nulled in
     * releasePlayer.
     */
    protected VideoPlayer player = null;
    /**
     * Plays the PCM passed to onBytes; it is stopped in releasePlayer but kept, so it stays
     * non-null afterwards.
     */
    protected AudioPlayer recorder = null;

    /**
     * Grows by len in both onDataBlock and onBytes; nothing shown here resets it.
     */
    protected long totalBytes = 0;
    /**
     * Time of the last snapshot that got past the 200 ms throttle in getSnapBitmap.
     */
    protected long lastSnapTime = 0;

    /**
     * Read by initPlayer for setDecodeMode. onActivityCreated sets it to false just before that,
     * so a value set earlier never reaches the player on that path.
     */
    private boolean backToLive = false;
    /**
     * Counts captures handed to MediaDao whose listener has not fired yet; captureSnapshot refuses
     * new ones at 2.
     */
    private int pendingSnapshots = 0;
    /**
     * Zero means no sound is loaded; both initSoundPool and playSnapSound test it.
     */
    private int soundId = 0;

    private SoundPool soundPool = null;
    //save y raw data
    private static boolean saveEnabled = false;
    /**
     * When both debug preferences are on, initPlayer checks the Y preference last, so mode 2 wins.
     */
    private int saveMode = 0;  //0不保存，1保存raw，2保存y

    //** protected methods **
    protected void setBackToLive(boolean backToLive) {
        this.backToLive = backToLive;
    }

    /**
     * initPlayer passes null here and copes with a null result.
     */
    protected abstract VideoPlayer createPlayer(Bundle savedInstanceState);
    /**
     * Receives mRootView from initPlayer and becomes the target of every frame, size and snapshot
     * call.
     */
    protected abstract AbsPlayView createRenderView(View root);

    //** Life Cycle **

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setLoadingEnabled(false);

        setBackToLive(false);

        // The player, render view and recorder are built before the superclass step runs, and the
        // sound pool is built after it.
        initPlayer();

        super.onActivityCreated(savedInstanceState);
        initSoundPool(mContext);
    }

    @Override
    public void onDestroyView() {
        // stopSaving is also called from onDestroy. On that second call the player, sound pool and
        // dump thread are already null, so only the recorder's stop runs again.
        stopSaving();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        stopSaving();
        super.onDestroy();
    }
    //** Life Cycle **

    //** public methods call **
    public AbsPlayView getRenderView() {
        return renderView;
    }

    public void pausePlayer() {
        if (player != null) {
            player.pause();
        }
    }

    public void resumePlayer() {
        if (player != null) {
            player.resume();
        }
    }

    public void togglePlay() {
        // Calls closeSound when getSoundState returns 3, and openSound for any other value.
        int state = player.getSoundState();
        if (state == 3) {
            player.closeSound();
        } else {
            player.openSound();
        }
    }

    /**
     * The return value only says whether a MediaDao save was started. The outcome arrives later
     * through the callback.
     */
    public boolean snapshot(MediaItem mediaItem, final SnapshotCallback callback) {
        return captureDefault(mediaItem, new SaveCallback() {
            @Override
            public void onSaved(boolean successed, MediaItem item) {
                // If the fragment is gone, this returns before the caller's callback, so that
                // callback never fires.
                if (!isFragmentValid()) {
                    return;
                }
                if (successed) {
                    playSnapSound();
                    Logger.logInfoWithTag("MediaItem", "pic:"+item.mPicture);
                    AppUtils.showLongToastRes(R.string.tip_snapshot_save_success);
                } else {
                    AppUtils.showShortToastRes(R.string.tip_snapshot_save_failed);
                }

                if (callback != null) {
                    callback.onSnapshot(successed, item);
                }
            }
        });
    }
    //下载到网盘
    public boolean snapshotToNetdisk(MediaItem mediaItem, final String path, final SaveResultCallback callback) {
        // Above SDK 29 the frame goes to MediaStore and the uploader instead of MediaDao, and the
        // reported item is null. canDownload only chooses which success toast is shown.
        if (Build.VERSION.SDK_INT > 29){
            return saveScreenshot(path, new SaveCallback() {
                @Override
                public void onSaved(boolean successed, MediaItem item) {
                    if (!isFragmentValid()) {
                        return;
                    }
                    if (successed) {
                        playSnapSound();
                        if (MediaUtils.canDownload()){
                            AppUtils.showLongToastRes(R.string.tip_snapshot_save_success_netdisk);
                        }else{
                            AppUtils.showLongToastRes(R.string.tip_snapshot_save_success);
                        }
                    } else {
                        AppUtils.showShortToastRes(R.string.tip_snapshot_save_failed);
                    }

                    if (callback != null) {
                        callback.onResult(successed);
                    }
                }
            });
        }else{
            return captureDefault(mediaItem, new SaveCallback() {
                @Override
                public void onSaved(boolean successed, MediaItem item) {
                    if (!isFragmentValid()) {
                        return;
                    }
                    if (successed) {
                        playSnapSound();
                        Logger.logInfoWithTag("MediaItem", "pic:"+item.mPicture);
                        if (MediaUtils.canDownload()){
                            AppUtils.showLongToastRes(R.string.tip_snapshot_save_success_netdisk);
                        }else{
                            AppUtils.showLongToastRes(R.string.tip_snapshot_save_success);
                        }
                    } else {
                        AppUtils.showShortToastRes(R.string.tip_snapshot_save_failed);
                    }

                    if (callback != null) {
                        callback.onResult(successed);
                    }
                }
            });
        }
    }

    /**
     * Same flow as snapshot, but the caller gets only the success flag.
     */
    public boolean snapshotWithResult(MediaItem mediaItem, final SaveResultCallback callback) {
        return captureDefault(mediaItem, new SaveCallback() {
            @Override
            public void onSaved(boolean successed, MediaItem item) {
                if (!isFragmentValid()) {
                    return;
                }
                if (successed) {
                    playSnapSound();
                    Logger.logInfoWithTag("MediaItem", "pic:"+item.mPicture);
                    AppUtils.showLongToastRes(R.string.tip_snapshot_save_success);
                } else {
                    AppUtils.showShortToastRes(R.string.tip_snapshot_save_failed);
                }

                if (callback != null) {
                    callback.onResult(successed);
                }
            }
        });
    }

    private boolean captureDefault(MediaItem item, SaveCallback callback) {
        // Passes -1 for both size arguments, which reach renderView.getSnapBitmap unchanged.
        return captureSnapshot(item, -1, -1, callback);
    }

    /**
     * Returns false when two saves are pending, when the 200 ms throttle or the render view yields
     * no bitmap, when mPicture is empty, when there is no MediaDao, or when MediaDao rejects the
     * save. It returns true only when the save was accepted and the listener will report later.
     */
    private boolean captureSnapshot(MediaItem mediaItem, final int width, final int height, final SaveCallback callback) {
        if (pendingSnapshots >= 2) {
            return false;
        }

        final Bitmap bitmap = getSnapBitmap(width, height);
        if (TextUtils.isEmpty(mediaItem.mPicture) || bitmap == null) {
            return false;
        }

        pendingSnapshots++;
        MediaDao mediaDao = MediaDao.getInstance();
        // If saveMediaWithBitmap returns false, the bitmap is recycled here. Otherwise the listener
        // recycles it after reporting.
        if (mediaDao != null && !mediaDao.saveMediaWithBitmap(mediaItem, bitmap, new BaseDaoManager.OnItemUpdatedListener<MediaItem>() {
            @Override
            public void onItemUpdated(int code, MediaItem item) {
                // The guard keeps the counter from going below zero if listeners fire more often
                // than saves were counted.
                if (pendingSnapshots > 0) {
                    pendingSnapshots--;
                }
                if (callback != null) {
                    callback.onSaved(ResponseUtils.isSuccess(code), item);
                }
                bitmap.recycle();
            }
        })) {
            bitmap.recycle();
            return false;
        }
        return mediaDao != null;
    }

    private boolean saveScreenshot(String path,final SaveCallback callback) {
        // Uses the size last stored by onIntResult, which is 0 before the first report.
        final Bitmap bitmap = getSnapBitmap(videoWidth, videoHeight);
        if (bitmap == null) {
            callback.onSaved(false, null);
            return false;
        }
        // The path is used as both the image title and its description.
        MediaStore.Images.Media.insertImage(CydedexApp.getAppContext().getContentResolver(), bitmap, path, path);
        Logger.logInfoWithTag("netdisk", "uplaod screenshoot");
        MediaUploader.getInstance().saveBitmap(bitmap, path, TransferState.currentUser);
        // Success is reported as soon as both calls return, and the item is always null on this
        // path.
        callback.onSaved(true,null);
        return true;
    }

    public Bitmap getSnapBitmap(int width, int height) {
        // Throttle: with a call at t=1000 ms, a call at 1150 returns null and leaves lastSnapTime
        // at 1000, while a call at 1250 passes. The time is updated even when renderView is null.
        if ((System.currentTimeMillis() - lastSnapTime) < 200) {
            //ignore
            return null;
        }
        lastSnapTime = System.currentTimeMillis();
        if (renderView != null) {
            return renderView.getSnapBitmap(width, height);
        }
        return null;
    }

    /**
     * Skips the throttle and does not touch lastSnapTime.
     */
    public Bitmap getSnapBitmapNow(int width, int height) {
        if (renderView != null) {
            return renderView.getSnapBitmap(width, height);
        }
        return null;
    }

    protected <T extends VideoPlayer> T getPlayer() {
        // Unchecked cast: a wrong T fails with ClassCastException at the caller's assignment, not
        // here.
        return (T)player;
    }

    public boolean isPlaying() {
        // True only when a player exists and getPlayState returns 3.
        return player != null && player.getPlayState() == 3;
    }
    //** public methods call **

    //** private methods **
    protected void initPlayer() {
        player = createPlayer(null);
        renderView = createRenderView(mRootView);
        recorder = new AudioPlayer();

        // The fragment itself is passed to create, before the decode mode is set.
        if (player != null) player.create(this);

        if (recorder != null) {
            recorder.setPcmListener(this);
            recorder.play();
        }

        if (player != null) {
            player.setDecodeMode(backToLive, 0);
        }

        // Both preferences are read on every init; each one only turns saving on and never off.
        if (CommonPrefs.getBoolean("key_is_save_raw_data", false))
        {
            saveEnabled = true;
            saveMode = 1;
        }
        if (CommonPrefs.getBoolean("key_is_save_y_data", false))
        {
            saveEnabled = true;
            saveMode = 2;
        }
        // An existing queue is reused, but a new dump thread is started on each call.
        if (saveEnabled)
        {
            if (mDataBufs == null)
            {
                mDataBufs = new LinkedBlockingQueue<FrameChunk>();
            }
            startSaveThread();
        }
    }

    private void startSaveThread()
    {
        saveThread = new Thread(new Runnable() {
            @Override
            public void run() {

                String filePath = null;
                // The file name is fixed when the thread starts. In mode 2 it holds the size
                // onIntResult stored at that moment, giving for example
                // test_y_datas_0_0_<millis>.y before any size has been reported.
                if (saveMode == 2)
                {
                    filePath = CacheFileUtils.getDirPath("/cydedex/photo/") + "test_y_datas_" + videoWidth + "_" + videoHeight
                            + "_" + System.currentTimeMillis() + ".y";
                }
                else
                {
                    filePath = CacheFileUtils.getDirPath("/cydedex/photo/") + "test_raw_datas_" + System.currentTimeMillis() + ".h264";
                }

                Logger.logInfo("file path = " + filePath);

                try {
                    // If the queue was cleared and nulled before the thread ran, no file is
                    // created.
                    if (mDataBufs != null)
                    {
                        FileOutputStream writer = new FileOutputStream(filePath);
                        FrameChunk chunk = null;

                        try {
                        // take blocks until a chunk arrives. stopSaving sets saveMode to 0 and
                        // then interrupts, so the caught InterruptedException leads back to this
                        // test and ends the loop, and the finally block closes the file.
                        while(saveMode > 0)
                        {
                            if (mDataBufs != null)
                            {
                                try {
                                    chunk = mDataBufs.take();
                                    if (chunk != null)
                                    {
                                        if (chunk.data != null)
                                        {
                                            writer.write(chunk.data);
                                        }
                                    }

                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        } finally {
                        writer.close();
                        }
                    }
                } catch (FileNotFoundException e) {
                    Logger.logInfo("file not found");
                } catch (IOException e) {
                    Logger.logInfo("io exception");
                }

            }
        });

        saveThread.start();
    }

    /**
     * Besides ending the dump, this also releases the sound pool and the player, so it serves as
     * the fragment's full teardown.
     */
    public void stopSaving()
    {
        releaseSoundPool();
        releasePlayer();
        if (saveEnabled)
        {
            if (saveThread != null)
            {
                // The mode is cleared before the interrupt so that the woken loop sees its exit
                // condition.
                saveMode = 0;
                saveThread.interrupt();
                saveThread = null;
                mDataBufs.clear();
                mDataBufs = null;
            }
        }
    }

    protected void initSoundPool(Context context) {
        // Loading is skipped when a sound is already loaded, which makes repeated calls cheap.
        if (soundPool != null && soundId != 0) {
            return;
        }

        // Up to 3 simultaneous streams on the music stream.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(context, R.raw.sound_snap, 1);
    }

    protected void playSnapSound() {
        // Rebuilds the pool if releaseSoundPool ran earlier, using the current activity as
        // context.
        initSoundPool(getActivity());
        if (soundPool != null && soundId != 0) {
            // Full volume on both channels, priority 0, no loop, normal rate.
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }

    protected void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }

        // The recorder is stopped but not nulled, so a later stop or write call still reaches it.
        if (recorder != null) {
            recorder.stop();
        }
    }

    protected void releaseSoundPool() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
            soundId = 0;
        }
    }

    @Override
    public void onStatusChanged(int status, boolean flag, String arg2) {
        // Status 6 enables the recorder and 7 disables it; every other status is ignored.
        switch (status) {
            case 6:
                if (recorder != null) {
                    recorder.setEnabled(true);
                }
                break;

            case 7:
                if (recorder != null) {
                    recorder.setEnabled(false);
                }
                break;
        }
    }

    @Override
    public void onMediaData(byte[] yData,byte[] uData,byte[] vData,int videoResolution) {
        if (renderView != null) {
            renderView.setVideoData(yData,uData,vData);
        }
        if (saveEnabled && saveMode ==2) {
            synchronized (saveThread) {
                // The copy is exactly yData.length bytes, so each queued chunk is one whole Y
                // plane.
                byte[] bufs = new byte[yData.length];
                int len = yData.length;
                System.arraycopy(yData, 0, bufs, 0, len);
                mDataBufs.add(new FrameChunk(bufs));
                saveThread.notify();
            }
        }
    }

    private LinkedBlockingQueue<FrameChunk> mDataBufs;

    private Thread saveThread;
    private int videoWidth = 0;
    private int videoHeight = 0;


    @Override
    public void onDataBlock(byte[] data, int len, int flag) {
        // len is the byte count taken from the start of data.
        totalBytes += len;
        // Mode 1 queues a copy of only the first len bytes; for example, a 4096-byte array with
        // len 1500 yields a 1500-byte chunk.
        if (saveEnabled && saveMode == 1)
        {
            synchronized (saveThread)
            {
                byte[] bufs = new byte[len];
                System.arraycopy(data, 0, bufs, 0, len);
                mDataBufs.add(new FrameChunk(bufs));
                saveThread.notify();
            }
        }
    }

    /**
     * Drops whatever the recorder has queued, but does not stop it.
     */
    public void stopRecord() {
        if (recorder != null) {
            recorder.clearQueue();
        }
    }

    @Override
    public void onBytes(byte[] pcm, int len) {
        totalBytes += len;
        if (recorder != null) {
            recorder.write(pcm, len);
        }
    }

    @Override
    public void onIntResult(int result, int param) {
        if (renderView != null) {
            // result and param are used as width and height. They are also kept for the
            // dump file name and saveScreenshot.
            renderView.setVideoSize(result, param);
        }
        // The stored size is read later by startSaveThread for the mode 2 file name and by
        // saveScreenshot for the capture size.
        videoWidth = result;
        videoHeight = param;
        if (saveEnabled && saveMode ==2)
        {
            Logger.logInfo("width = " + result + " -- height = " + param);
        }
    }

    @Override
    public void onIntArray(int[] arg0, int arg1) {
        if (renderView != null) {
            // Passes the int array straight to the render view's RGB path.
            renderView.setRenderRgb(arg0);
        }
    }

    @Override
    public void OnAbsoluteTime(int arg0) {

    }

    @Override
    public void onErrorMessage(int arg0, String arg1) {

    }

    @Override
    public void onPcmData(byte[] pcm, int len) {

    }

    @Override
    public void onCodeResult(int arg0, int arg1) {

    }
}
