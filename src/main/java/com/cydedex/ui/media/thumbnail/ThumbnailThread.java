/*
 * Runs frame extraction off the main thread. The constructor stores the source path, output
 * folder, time range and count, and builds a FrameExtractor around the handler. run passes them
 * all to extractFrames, which posts one message per thumbnail. Interrupting the thread stops
 * extraction before the next frame.
 */
package com.cydedex.ui.media.thumbnail;

import android.os.Handler;

public class ThumbnailThread extends Thread {

    private int thumbnailCount;
    private long endTime;
    private long startTime;
    private String outputDir;
    private String path;
    private FrameExtractor extractor;

    public ThumbnailThread(int width,int height, Handler handler, String path, String outputDir, long startTime, long endTime, int thumbnailCount) {
        this.path = path;
        this.outputDir = outputDir;
        this.startTime = startTime;
        this.endTime = endTime;
        this.thumbnailCount = thumbnailCount;

        extractor = new FrameExtractor(width,height,handler);
    }

    @Override
    public void run() {
        super.run();
        extractor.extractFrames(path, outputDir, startTime, endTime, thumbnailCount);
    }
}
