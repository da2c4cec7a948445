/*
 * Downloads a URL into a local file on a worker obtained from the inherited acquireWorker, and
 * reports progress and a result code through callbacks. The static download method goes through a
 * lazily created shared instance. Its enqueue wraps the save path and callback in a DownloadTask
 * and posts it together with the URL. DownloadTask.process does the blocking HTTP request and file
 * write, polling a volatile cancel flag between steps, and returns a DownloadResult that onResult
 * hands to the DownloadCallback. stopAll shuts the shared instance down and clears it, so the next
 * download builds a fresh one.
 */
package com.cydedex.http;

import android.text.TextUtils;

import com.cydedex.support.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.UUID;

/**
 * 网络下载器
 */
public class FileDownloader extends RequestThreadPool {
    private static final String sessionId;
    /**
     * Shared instance, created by getInstance and reset to null by stopAll. It is volatile so that
     * the unsynchronized first check in getInstance sees a fully built object.
     */
    protected static volatile FileDownloader instance;

    static {
        sessionId = UUID.randomUUID().toString();
    }

    private FileDownloader() {
    }

    public interface DownloadCallback {

        /**
         * resultCode is 0 on success, the HTTP status for a non-200 reply, -2 on a socket timeout,
         * -3 on other exceptions, and -5 when cancelled or when the file could not be prepared.
         * saveFile is set on success, and may also be set with code -5 when a cancel is seen just
         * after the file was created.
         */
        void onComplete(int resultCode, File saveFile);
    }

    /**
     * The callback travels on as a plain DownloadCallback, and DownloadTask checks for the
     * ProgressCallback type again to enable progress reports. Holding the class lock stops stopAll
     * from clearing the instance between getInstance and enqueue. Returns null for an empty or
     * null URL.
     */
    public static CancellableTask download(String url, String savePath, ProgressCallback callback) {
        Logger.logInfo("url = " + url + " -- savePath = " + savePath);
        synchronized (FileDownloader.class) {
            return getInstance().enqueue(url, savePath, callback);
        }
    }

    public static FileDownloader getInstance() {
        if (instance == null) {
            synchronized (FileDownloader.class) {
                if (instance == null)
                    instance = new FileDownloader();
            }
        }
        return instance;
    }

    /**
     * Uses the same class lock as download, so a shutdown cannot interleave with an enqueue.
     */
    public static synchronized void stopAll() {
        Logger.logInfo("LoadRequest -- stopAllTask()");
        if (instance != null) {
            instance.shutdown();
            instance = null;
        }
    }

    /**
     * The URL is posted as the data argument, which process later casts to String. A null or empty
     * URL posts nothing.
     */
    protected CancellableTask enqueue(String url, String savePath, DownloadCallback callback) {
        if (!TextUtils.isEmpty(url))
            return acquireWorker().postLast(0, url, new DownloadTask(savePath, callback));
        return null;
    }

    class DownloadTask extends CancelableCallback {
        final DownloadCallback callback;
        final ProgressCallback progressListener;
        final boolean hasProgress;
        final String savePath;
        /**
         * Expected total passed to onProgress. It stays -1 without a progress listener, and
         * getContentLength also returns -1 when the reply carries no length.
         */
        protected long expectedLength = -1L;

        public DownloadTask(String savePath, DownloadCallback callback) {
            this.savePath = savePath;
            this.callback = callback;
            if (callback instanceof ProgressCallback) {
                this.progressListener = (ProgressCallback) callback;
            } else {
                this.progressListener = null;
            }
            this.hasProgress = progressListener != null;
        }

        /**
         * Creates any missing parent directories, plus an empty file if none exists; an existing
         * file is kept and truncated later by FileOutputStream. Any exception yields null,
         * including a path with no parent directory, where dir is null. process then returns code
         * -5.
         */
        private File prepareFile(String savePath) {
            try {
                File aFile = new File(savePath);
                File dir = aFile.getParentFile();
                if (!dir.exists())
                    dir.mkdirs();
                if (!aFile.exists())
                    aFile.createNewFile();
                return aFile;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Passes the expected total first and the bytes written so far second.
         */
        private void notifyProgress(long readedBytes) {
            if (progressListener != null)
                progressListener.onProgress(expectedLength, readedBytes);
        }

        /**
         * Expects the DownloadResult returned by process. Exceptions thrown by the callback are
         * caught and printed so they do not propagate.
         */
        @Override
        public void onResult(Object result) {
            try {
                if (callback != null)
                    callback.onComplete(((DownloadResult) result).code, ((DownloadResult) result).file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Cancellation is checked before connecting, after the response code, after opening the
         * stream, after preparing the file, and before each read. Each check returns whatever
         * result holds at that point.
         */
        @Override
        public Object process(int requestId, Object data) {
            DownloadResult result = new DownloadResult();
            if (isCancelled())
                return result;

            HttpURLConnection connection = null;
            BufferedInputStream bufferedInputStream = null;
            FileOutputStream fout = null;
            try {
                URL url = new URL((String) data);
                // Open a connection to that URL.
                connection = (HttpURLConnection) url.openConnection();
                // A stall of 60 s while reading, or 8 s while connecting, throws
                // SocketTimeoutException, which becomes code -2.
                connection.setReadTimeout(60 * 1000);
                connection.setConnectTimeout(8 * 1000);
                int responseCode = connection.getResponseCode();
                if (isCancelled())
                    return result;
                // Any status other than 200, e.g. 404, becomes the result code itself, and no file
                // is created.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    result.code = responseCode;
                    return result;
                }
                InputStream inputStream = connection.getInputStream();
                bufferedInputStream = new BufferedInputStream(inputStream);

                if (isCancelled())
                    return result;

                result.file = prepareFile(savePath);
                // A cancel seen here returns the freshly created file with code still -5.
                if (isCancelled())
                    return result;

                if (result.file == null) {
                    return result;
                }
                if (hasProgress)
                    expectedLength = connection.getContentLength();
                // Convert the BufferedInputStream to a file Output.
                fout = new FileOutputStream(result.file);
                long totalWriteBytes = 0;
                byte buffer[] = new byte[2048];
                int toWriteBytes;
                // Read bytes to the Buffer until there is nothing more
                // to read(-1).
                while (!isCancelled() && (toWriteBytes = bufferedInputStream.read(buffer)) != -1) {
                    fout.write(buffer, 0, toWriteBytes);
                    totalWriteBytes += toWriteBytes;
                    notifyProgress(totalWriteBytes);
                }
                // A cancelled download deletes the partial file and leaves code at -5.
                if (isCancelled()) {
                    if (result.file.exists())
                        result.file.delete();
                    result.file = null;
                } else {
                    fout.flush();
                    // Example: a 5000-byte body with no length ends the loop with the report (-1,
                    // 5000). This branch sets expectedLength to 5000 and reports (5000, 5000).
                    // Without a listener the extra call does nothing.
                    if (0 < totalWriteBytes && expectedLength < 0) {
                        // 未知文件长度时以已写入的字节数为准
                        expectedLength = totalWriteBytes;
                        notifyProgress(totalWriteBytes);
                    }
                    // 0 is the value ResponseUtils.isSuccess tests for.
                    result.code = 0;
                }
            } catch (SocketTimeoutException e1) {
                e1.printStackTrace();
                //code = -2 -- 请求超时
                result.code = -2;
                result.file = null;
            } catch (Exception e1) {
                e1.printStackTrace();
                //code = -3 -- 请求异常
                result.code = -3;
                result.file = null;
            } finally {
                // Runs on every return path, including the early cancel returns. It closes
                // whichever streams were opened and the connection.
                closeQuietly(bufferedInputStream);
                closeQuietly(fout);
                if (connection != null)
                    connection.disconnect();
            }
            return result;
        }


        /**
         * Carries code and file from process to onResult. -5 remains for any path that never
         * assigns code.
         */
        class DownloadResult {
            public File file = null;
            public int code = -5;
        }
    }

    /**
     * The flag is volatile so that a cancel from another thread is seen by the worker's read loop.
     * cancel returns true even if the task already finished.
     */
    abstract static class CancelableCallback implements ResponseCallback, Cancelable {
        volatile boolean cancelled = false;

        @Override
        public boolean cancel() {
            cancelled = true;
            return true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    public interface ProgressCallback extends DownloadCallback {
        /**
         * progressSize receives the expected total (-1 if unknown), and destSize receives the
         * bytes written so far.
         */
        void onProgress(long progressSize, long destSize);
    }
}
