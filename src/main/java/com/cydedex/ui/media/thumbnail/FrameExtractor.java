/*
 * Pulls evenly spaced frames from a video file, saves each one as a JPEG and posts its path and
 * time to a Handler. extractFrames opens the source and derives a step from the time range and the
 * count. For each index it calls extractFrame, which grabs the nearest frame and writes it through
 * saveBitmap. sendFrame then wraps the path and time in a VideoEditInfo message. Setting the
 * stopped flag or interrupting the thread ends the loop early, and the retriever is released on
 * exit.
 */
package com.cydedex.ui.media.thumbnail;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FrameExtractor {
    /**
     * Volatile, so the extraction loop sees a change made on another thread; the loop checks it
     * before each frame.
     */
    private volatile boolean stopped;
    private Handler handler;

    private int width;
    private int height;


    public FrameExtractor(int w, int h, Handler handler) {
        this.handler = handler;
        this.width   = w;
        this.height  = h;
    }

    private String extractFrame(MediaMetadataRetriever retriever, long time, String outputDir) {
        // Times are in milliseconds but getFrameAtTime takes microseconds, so 2500 ms becomes
        // 2,500,000 µs. OPTION_CLOSEST picks the nearest frame rather than only a sync frame.
        Bitmap frame = retriever.getFrameAtTime(time *1000, MediaMetadataRetriever.OPTION_CLOSEST);

        // With no frame the method returns null, and extractFrames still posts a message whose
        // path is null.
        if (frame == null) {
            return null;
        }
        // The file name is the current epoch milliseconds, then "_", the frame time and ".jpeg",
        // so repeated runs into the same folder get distinct names.
        String path = saveBitmap(frame, outputDir,System.currentTimeMillis()+"_"+time+".jpeg");

        if (frame != null && !frame.isRecycled())
            frame.recycle();
        return path;
    }

    /**
     * Returns "" for a null bitmap. mkdir creates only the last directory level. The image is JPEG
     * at quality 80. An IOException is only printed, and the absolute path is returned either way.
     */
    public static String saveBitmap(Bitmap bitmap,String path,String name){
        if (bitmap == null)
            return "";
        File file = new File(path);
        if (!file.exists())
            file.mkdir();

        File fileJpg  = new File(file,name);
        FileOutputStream fos = null;
        try {
            // 通过OutputStream写入文件
            fos = new FileOutputStream(fileJpg);
            // 利用Bitmap.compress方法保存图片到本地
            bitmap.compress(Bitmap.CompressFormat.JPEG,80,fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return fileJpg.getAbsolutePath();
    }

    private void sendFrame(String filePath, long timeMs) {
        VideoEditInfo info = new VideoEditInfo();
        info.path = filePath;
        info.time = timeMs;
        // Posts message what 0 with the VideoEditInfo as obj; the handler receives it on its own
        // thread.
        Message msg = handler.obtainMessage(0);
        msg.obj = info;
        handler.sendMessage(msg);
    }

    public void extractFrames(String src, String outputDir, long timeStartTimeMs, long endTimeMs, int thumbnailsCount) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
        retriever.setDataSource(src);
        // Integer division with count minus one steps, so thumbnailsCount must be at least 2.
        // Example: 0 to 10000 ms with 11 thumbnails gives 1000; with 4 thumbnails it gives 3333.
        long interval = (endTimeMs - timeStartTimeMs) / (thumbnailsCount - 1);
        Log.d("VideoEditActivity", "-------thumbnailsCount:" + thumbnailsCount + " interval:" + interval);
        int n = 0;
        while (n < thumbnailsCount) {
            // Checked before every frame. On stop or interrupt the retriever is released and the
            // loop breaks; the finally block releases it again, and each release swallows
            // exceptions.
            if (!stopped && !Thread.currentThread().isInterrupted()) {
                long timeUs = timeStartTimeMs + interval * n;
                // The last index ignores the step. If the step is over one second the frame is
                // taken 800 ms before the end (end 10000 gives 9200); otherwise it is taken
                // exactly at the end.
                if (n == thumbnailsCount - 1) {//最后一张
                    if (interval > 1000){
                        String path = extractFrame(retriever, endTimeMs-800, outputDir);
                        sendFrame(path, endTimeMs-800);
                    }else {
                        String path = extractFrame(retriever, endTimeMs, outputDir);
                        sendFrame(path, endTimeMs);
                    }

                } else {
                    String path = extractFrame(retriever, timeUs, outputDir);
                    // Other indexes land at start plus n steps, e.g. start 0, step 1000, n 3 gives
                    // 3000.
                    sendFrame(path, timeUs);
                }
                n++;
            } else {
                Log.d("VideoEditActivity", "-------ok-stop-stop-->>>>>>>>>");
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
                break;
            }
        }
        } finally {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
        }
    }

}
