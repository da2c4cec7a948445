/*
 * Downloads one URL into a file in two parallel byte ranges and reports progress, pause, cancel or
 * completion to a TransferListener. start sends a plain GET only to read the content length,
 * pre-sizes a ".tmp" file and calls downloadRange for each range. Each range request writes its
 * slice on an OkHttp thread, saves its absolute offset in its own ".cache" file so a later start
 * resumes there, and posts messages to this Handler. handleMessage sums per-range progress, and
 * once every range has posted a final message it reports one outcome, renaming the temp file to
 * the target name after a full completion.
 */
package com.cydedex.cloud_memory.transfer;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cydedex.cloud_memory.CloudFile;
import com.cydedex.support.util.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Built with the no-argument Handler constructor, so it uses the Looper of the constructing
 * thread, and handleMessage runs there while the range loops post from OkHttp threads.
 */
public class DownloadTask extends Handler {

    /**
     * Number of ranges; it sizes threadProgress and threadFiles and is the count of final messages
     * handleMessage waits for.
     */
    private final int threadCount = 2;
    private TaskInfo taskInfo;
    private CloudFile downloadItem;
    private TransferListener listener;
    private ItemListener callback;
    private boolean running = false;
    /**
     * Volatile because pause and cancel set these on the caller's thread while the range loops
     * read them on OkHttp threads.
     */
    private volatile boolean canceled;
    private volatile boolean paused;

    private DownloadClient httpClient;
    /**
     * Bytes each range has covered, measured from that range's own start offset, indexed by range.
     */
    private long[] threadProgress;
    private long totalLength;
    private final int progressMessage = 0x01;
    private final int completeMessage = 0x02;
    private final int pauseMessage = 0x03;
    private final int cancelMessage = 0x04;
    /**
     * Final messages received in the current run; start resets them to zero.
     */
    private int completeCount;
    private int pauseCount;
    private int cancelCount;
    private File tempFile;
    private File[] threadFiles;

    DownloadTask(TaskInfo download, CloudFile item, TransferListener listener,ItemListener itemListener) {
        this.taskInfo = download;
        this.downloadItem = item;
        this.listener = listener;
        this.callback = itemListener;
        threadProgress = new long[threadCount];
        threadFiles = new File[threadCount];
        httpClient = DownloadClient.getInstance();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * 开始下载数据
     */
    public synchronized void start() {
        try {
            // keeps the IOException handler below legal
            if (false) {
                throw (IOException) null;
            }
            Logger.logInfo("start: " + running + "\t" + taskInfo.getUrl());
            // A second start while a run is active is ignored; resetState clears running after
            // each outcome.
            if (running) {
                return;
            }
            running = true;
            completeCount = 0;
            pauseCount = 0;
            cancelCount = 0;

            httpClient.get(taskInfo.getUrl(), new okhttp3.Callback() {

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // Any status other than 200 marks the item with state 8 and ends the run
                    // without touching any file.
                    if (response.code() != 200) {
                        closeAll(response.body());
                        downloadItem.setState(8);
                        callback.onItemChanged(downloadItem);
                        resetState();
                        return;
                    }

                    // OkHttp gives -1 when the length is unknown, and the split needs a known
                    // size, so that case fails the same way.
                    totalLength = response.body().contentLength();
                    if (totalLength < 0) {
                        closeAll(response.body());
                        downloadItem.setState(8);
                        callback.onItemChanged(downloadItem);
                        resetState();
                        return;
                    }
                    // Only the length and headers of this response are used; its body is closed
                    // before the ranges are requested.
                    closeAll(response.body());
                    // The extension is swapped for ".tmp"; a name without a '.' gets it appended.
                    // For example "video.mp4" becomes "video.tmp" and "notes" becomes "notes.tmp".
                    String fileName = taskInfo.getFileName();
                    String tempFileName = (fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName) + ".tmp";
                    tempFile = new File(taskInfo.getFilePath(), tempFileName);
                    if (!tempFile.getParentFile().exists()) {
                        tempFile.getParentFile().mkdirs();
                    }

                    // Integer division gives each range the same block and the last range takes
                    // the remainder; for 1001 bytes block is 500, range 0 covers 0-499 and range 1
                    // covers 500-1000.
                    long block = totalLength / threadCount;
                    downloadItem.setMime(response.header("Content-Type"));
                    downloadItem.setSize(totalLength);
                    downloadItem.setPath(tempFile.getParent().toString());
                    downloadItem.setCreateTime(System.currentTimeMillis() / 1000);
                    downloadItem.setHandleTime(System.currentTimeMillis() / 1000);

                    // The temp file is sized to the full length first so each range can seek to
                    // its own offset and write independently.
                    RandomAccessFile raf = new RandomAccessFile(tempFile, "rw");
                    raf.setLength(totalLength);
                    raf.close();

                    for (int index = 0; index < threadCount; index++) {
                        long start = index * block;
                        long end = (index + 1) * block - 1;
                        if (index == (threadCount - 1)) {
                            end = totalLength - 1;
                        }
                        downloadRange(start, end, index);
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    downloadItem.setState(8);
                    callback.onItemChanged(downloadItem);
                    resetState();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            downloadItem.setState(2);
            resetState();
        }
    }

    /**
     * Called on every final outcome so a later start is accepted and stale pause or cancel flags
     * do not stop the next run.
     */
    private void resetState() {
        paused = false;
        canceled = false;
        running = false;
    }

    /**
     * 暂停下载
     */
    public void pause() {
        // Only sets the flag; each range stops before writing its next buffer and posts
        // pauseMessage, and its progress file stays so a later start resumes from the saved
        // offset.
        paused = true;
    }

    /**
     * 取消下载
     */
    public void cancel() {
        canceled = true;
        
        // The partial temp file is deleted at once, even while ranges may still be writing to it.
        deleteFiles(tempFile);
        
        // With nothing running no range will post a cancel message, so the progress files are
        // removed and onCancel is sent here.
        if (!running && listener != null) {
            deleteFiles(threadFiles);
            resetState();
            listener.onCancel();
        }
    }

    public void downloadRange(final long start, final long end, final int index) throws IOException {

        String fileName = taskInfo.getFileName();
        String tempFileName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
        // For "video.mp4", range 0 keeps its offset in "thread0_video.cache" in the target
        // directory.
        final File progressFile = new File(taskInfo.getFilePath(), "thread" + index + "_" + tempFileName + ".cache");
        threadFiles[index] = progressFile;

        // Mode "rwd" creates the file when missing and writes content straight to storage, so the
        // saved offset survives an abrupt stop.
        final RandomAccessFile raf = new RandomAccessFile(progressFile, "rwd");
        long threadProgressStart = start;
        if (progressFile.exists()) {
            // The file holds one decimal absolute offset into the temp file; an empty new file or
            // unparsable text leaves the range starting at start.
            String startValue = raf.readLine();
            if (!TextUtils.isEmpty(startValue)) {
                try {
                    threadProgressStart = Long.parseLong(startValue);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        final long startOffset = threadProgressStart;

        httpClient.getRange(taskInfo.getUrl(), startOffset, end, new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only 206 Partial Content means the range was honoured; a 200 would carry the
                // whole body from offset 0.
                if (response.code() != 206) {
                    closeAll(raf, response.body());
                    resetState();
                    downloadItem.setState(8);
                    callback.onItemChanged(downloadItem);
                    return;
                }

                downloadItem.setState(1);
                InputStream inputStream = response.body().byteStream();
                RandomAccessFile threadRaf = null;
                try {
                    // Each range opens its own handle on the temp file so its seek position does
                    // not move the other range's.
                    threadRaf = new RandomAccessFile(tempFile, "rw");
                    threadRaf.seek(startOffset);

                    int count = 0;
                    long progress = startOffset;
                    byte buf[] = new byte[4096];
                    while ((count = inputStream.read(buf)) > 0) {
                        // The flags are checked after a read and before its bytes are written, so
                        // that buffer is dropped; cancel also deletes the progress file so the
                        // next run starts from zero, while pause keeps it.
                        if (canceled) {
                            closeAll(raf, inputStream, response.body());
                            deleteFiles(progressFile);
                            threadRaf.close();
                            sendEmptyMessage(cancelMessage);
                            return;
                        }

                        if (paused) {
                            closeAll(raf, inputStream, response.body());
                            threadRaf.close();
                            sendEmptyMessage(pauseMessage);
                            return;
                        }

                        threadRaf.write(buf, 0, count);
                        progress += count;
                        // Rewriting from position 0 needs no truncation because progress only
                        // grows, so the new number is never shorter than the old one.
                        raf.seek(0);
                        raf.write((progress + "").getBytes("UTF-8"));

                        // Measured from start, not startOffset, so bytes saved by an earlier run
                        // still count; with start 500 resumed at 700, after 100 more bytes
                        // progress is 800 and this entry is 300.
                        threadProgress[index] = progress - start;
                        sendEmptyMessage(progressMessage);
                    }

                    threadRaf.close();
                    closeAll(raf, inputStream, response.body());
                } catch (IOException e) {
                    closeAll(threadRaf, raf, inputStream, response.body());
                    throw e;
                }
                // Reached only after the stream ends; the range's progress file is removed since
                // its slice is complete.
                deleteFiles(progressFile);
                sendEmptyMessage(completeMessage);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                closeAll(raf);
                // Clears running directly rather than through resetState and posts no message to
                // the handler.
                running = false;
                downloadItem.setState(8);
                callback.onItemChanged(downloadItem);
                e.printStackTrace();
            }
        });
    }

    private void deleteFiles(File... file) {
        for (File f : file) {
            if (f != null) {
                f.delete();
            }
        }
    }

    private void closeAll(Closeable... closeables) {
        try {
            for (Closeable closeable : closeables) {
                if (closeable != null) {
                    closeable.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Only the varargs array's slots are nulled; the caller's own variables still refer to
            // the closed objects.
            for (int i = 0; i < closeables.length; i++) {
                closeables[i] = null;
            }
        }

    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (listener == null) {
            return;
        }
        switch (msg.what) {
            // The sum is the bytes of the whole file covered so far; ranges at 300 and 450 give
            // 750.
            case progressMessage:
                long totalProgress = 0;
                for (long progress : threadProgress) {
                    totalProgress += progress;
                }
                listener.onProgress(totalProgress);
                break;

            case completeMessage:
                // Each range posts one message, so once the three counters add up to threadCount
                // every range has stopped. start() resets these counters.
                ++completeCount;
                if (completeCount + pauseCount + cancelCount < threadCount) {
                    return;
                }
                // When the last message is a completion, cancel outranks pause and pause outranks
                // success: one range paused and one completed reports onPause.
                if (cancelCount > 0) {
                    resetState();
                    // Progress is cleared so a cancelled run reports from zero when started again.
                    threadProgress = new long[threadCount];
                    listener.onCancel();
                    break;
                }
                if (pauseCount > 0) {
                    resetState();
                    listener.onPause();
                    break;
                }

                tempFile.renameTo(new File(taskInfo.getFilePath(), taskInfo.getFileName()));

                resetState();
                listener.onFinished();
                break;

            case pauseMessage:
                ++pauseCount;
                // A pause arriving last reports onPause without looking at cancelCount.
                if (completeCount + pauseCount + cancelCount < threadCount) {
                    return;
                }

                resetState();
                listener.onPause();
                break;

            case cancelMessage:
                ++cancelCount;
                // A cancel arriving last always reports onCancel.
                if (completeCount + pauseCount + cancelCount < threadCount) {
                    return;
                }

                resetState();
                threadProgress = new long[threadCount];
                listener.onCancel();
                break;

            default:
                break;
        }
    }

}
