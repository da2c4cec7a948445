/*
 * Uploads a file as a multipart/form-data POST on a worker from the inherited request pool,
 * reporting progress and a parsed JSON result through callbacks. upload gets the lazily created
 * singleton and posts an UploadTask, which serves as the pool callback. Its process method runs
 * doRequest once per attempt, up to the host count for the request's host type, and stops early
 * unless checkResponse flagged a retry. onResult turns the returned string into JSON and hands the
 * error code and field name to the caller. Cancel and stop only set volatile flags, which
 * doRequest checks between steps; when one is set it returns the -5 error JSON.
 */
package com.cydedex.cloud_memory.upload;

import com.cydedex.http.ApiUrls;
import com.cydedex.http.Cancelable;
import com.cydedex.http.CancellableTask;
import com.cydedex.http.FileRequest;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestThreadPool;
import com.cydedex.http.ResponseCallback;
import com.cydedex.http.ResponseUtils;
import com.cydedex.http.Stoppable;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploader extends RequestThreadPool {
    protected static volatile FileUploader instance;
    /**
     * Generated once when the class loads and shared by every request and part, so the
     * Content-Type header and each part delimiter always agree.
     */
    private static final String boundary = UUID.randomUUID().toString();

    public interface ResultCallback {
        void onResult(int errId, String fieldName, JSONObject json);
    }

    public interface ProgressListener extends ResultCallback {
        void onProgress(String fieldName, long total, long upload);
    }

    private FileUploader() {
    }

    /**
     * resumeOffset and baseSeconds are passed along, but the UploadTask constructor overwrites
     * both with zero, so every upload starts at byte 0; returns null when request is null.
     */
    public static CancellableTask upload(FileRequest request, String fieldName, long resumeOffset, long baseSeconds, ProgressListener l) {
        return getInstance2().startUpload(request, fieldName, resumeOffset, baseSeconds, l);
    }

    private CancellableTask startUpload(FileRequest request, String fieldName, long resumeOffset, long baseSeconds, ResultCallback l) {
        if (request != null) {
            return acquireWorker().postLast(0, request, new UploadTask(fieldName, resumeOffset, baseSeconds, l));
        }
        return null;
    }

    /**
     * Double-checked locking: the volatile field makes the fully constructed instance visible to
     * threads that skip the synchronized block.
     */
    protected static FileUploader getInstance2() {
        if (instance == null) {
            synchronized (FileUploader.class) {
                if (instance == null) {
                    instance = new FileUploader();
                }
            }
        }
        return instance;
    }

    /**
     * The flags do not interrupt a blocking connect or read; they only take effect at the next
     * check in doRequest.
     */
    abstract class CancelableTask implements ResponseCallback, Cancelable, Stoppable {
        volatile boolean cancelled = false;
        volatile boolean stopped = false;

        @Override
        public boolean cancel() {
            cancelled = true;
            return true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStopped() {
            return stopped;
        }

        @Override
        public boolean stop() {
            stopped = true;
            return true;
        }
    }

    class UploadTask extends CancelableTask {
        final String fieldName;
        final ResultCallback callback;
        final ProgressListener progressListener;
        final boolean isProgressListener;
        /**
         * Reset to false by process before each attempt and set only by checkResponse.
         */
        private boolean needRetry = false;
        private int retryTimes = 1;
        /**
         * Stays -1 unless the callback is a ProgressListener, because doRequest fills it only in
         * that case.
         */
        protected long fileLength = -1;
        protected long resumeOffset = 0;
        protected long baseTime = 0;
        protected long startSeconds = 0;

        public UploadTask(String fieldName, long resumeOffset, long baseTime, ResultCallback callback) {
            this.fieldName = fieldName;
            this.resumeOffset = resumeOffset;
            // 不使用断点续传，偏移量与基准时间均置为0
            this.resumeOffset = 0;
            this.baseTime = baseTime;
            this.baseTime = 0;
            this.callback = callback;
            this.progressListener = callback instanceof ProgressListener ? (ProgressListener) callback : null;
            this.isProgressListener = this.progressListener != null;
        }

        private void writeFilePart(DataOutputStream ds, String fieldName, File uploadFile, int fileType, String tag) {
            String fName = uploadFile.getName();
            String name = fName;
            String contentType = tag;
            // A non-null tag is used verbatim as the part's Content-Type. Otherwise type 3 gives
            // image/jpeg, type 0 gives audio/wav and anything else gives octet-stream. An
            // extension is appended only when the name has no dot, so "photo" becomes "photo.jpg"
            // while "photo.png" keeps its name.
            if (tag == null) {
                if (fileType == 3) {
                    // .jpg
                    if (!name.contains(".")) {
                        name += ".jpg";
                    }

                    contentType = "image/jpeg";
                } else if (fileType == 0) {
                    // .wav
                    if (!name.contains(".")) {
                        name += ".wav";
                    }
                    contentType = "audio/wav";
                } else {
                    contentType = "application/octet-stream";
                }
            }
            StringBuffer stringBuffer = new StringBuffer();
            // The blank line ends the part headers; the file bytes, the trailing CRLF and the
            // closing boundary are written afterwards by doRequest.
            stringBuffer.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition:form-data; name=\"" + fieldName + "\"; filename=\"" + name + "\"\r\n")
                    .append("Content-Type:" + contentType + "\r\n")
                    .append("\r\n");
            try {
                // Write errors are only printed, so doRequest goes on to write file bytes after a
                // failed header.
                ds.write(stringBuffer.toString().getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void notifyProgress(long currentBytes) {
            if (progressListener != null) {
                progressListener.onProgress(fieldName, fileLength, currentBytes);
            }
        }

        /**
         * Old host types never retry. For the others, a negative local code (-2 timeout, -3 other
         * failure) or an HTTP status of 400 or more refreshes the host and asks for another
         * attempt. Statuses 1 to 399 other than 200 leave needRetry as process set it.
         */
        private void checkResponse(ApiUrls.HostType hostType, int resultCode) {
            boolean isOldUrl = hostType == ApiUrls.HostType.HOST_TYPE_OLD_MISC
                    || hostType == ApiUrls.HostType.HOST_TYPE_OLD_APP || hostType == ApiUrls.HostType.HOST_TYPE_OLD_UPGRADE
                    || hostType == ApiUrls.HostType.HOST_TYPE_NULL;

            // 判断一种网络错误或不可知错误要主动切换域名然后重请求的情况
            // 再判断是否需要重请求
            // 如果是3个老url，不需要重请求
            if (isOldUrl) {
                needRetry = false;
            } else {
                if (resultCode < 0 || resultCode >= 400) {
                    // 标记需要切换域名
                    ApiUrls.refreshHost(hostType);
                    // 切换到备用域名并且重请求
                    needRetry = true;
                }
            }
        }

        private String doRequest(FileRequest request) {
            long start = System.currentTimeMillis();
            startSeconds = start / 1000;
            // Default result, returned at every cancel or stop checkpoint and when no file bytes
            // were sent.
            String result = errorJson(-5);
            if (isStopped() || isCancelled()) {
                return result;
            }

            HttpURLConnection con = null;
            DataOutputStream ds = null;
            InputStream in = null;
            RandomAccessFile file = null;

            try {
                con = (HttpURLConnection) (new URL(request.buildUrl())).openConnection();
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);
                con.setRequestMethod("POST");
                con.setRequestProperty("Charset", "UTF-8");
                con.setRequestProperty("connection", "keep-alive");
                con.setReadTimeout(request.getReadTimeout());
                con.setConnectTimeout(request.getConnectTimeout());
                // With resumeOffset at 0 and a 1048576-byte file, this sends "byte=0-1048576".
                con.setRequestProperty("Range", "byte=" + resumeOffset + "-" + request.getFile().length());
                con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                // Opening the output stream connects, so connection failures land in the catch
                // blocks below.
                ds = new DataOutputStream(con.getOutputStream());
                if (isStopped() || isCancelled()) {
                    return result;
                }
                // 先写入其他参数
                writeParams(ds, request);
                File uploadFile = request.getFile();
                file = new RandomAccessFile(uploadFile, "r");
                // Skips bytes that were already uploaded; with the offset forced to 0 reading
                // starts at the beginning.
                file.seek(resumeOffset);
                if (isStopped() || isCancelled()) {
                    return result;
                }

                if (uploadFile != null) {
                    String fieldName = request.getFieldName();
                    int fileType = request.getFileType();
                    String tag = request.getTag();
                    writeFilePart(ds, fieldName, uploadFile, fileType, tag);
                    if (isProgressListener) {
                        // Only a listener needs the total; for a plain callback fileLength stays
                        // -1, so the completion check below never fires.
                        fileLength = uploadFile.length();
                    }

                    long current = resumeOffset;
                    byte[] buffer = new byte[2048];
                    int length;
                    // Sends 2048-byte chunks, checking the flags before each read and reporting
                    // the running total after each write.
                    while (!isStopped() && !isCancelled() && (length = file.read(buffer)) != -1) {
                        ds.write(buffer, 0, length);
                        current += length;
                        notifyProgress(current);
                    }

                    if (isStopped() || isCancelled()) {
                        return result;
                    }

                    // An empty file (no bytes past the offset) returns -5 without finishing the
                    // body or reading a response.
                    if (current > resumeOffset) {
                        ds.write("\r\n".getBytes());
                        ds.write(("--" + boundary + "--\r\n").getBytes());
                        ds.flush();

                        // Blocks until the server replies; a read timeout here is caught as
                        // SocketTimeoutException and gives -2.
                        int responseCode = con.getResponseCode();
                        if (isStopped() || isCancelled()) {
                            return result;
                        }

                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // Forces a final 100% report when the loop's count stopped short of
                            // the length taken at start.
                            if (current < fileLength) {
                                notifyProgress(fileLength);
                            }
                            in = con.getInputStream();
                            result = readStream(in);
                        } else {
                            checkResponse(request.getHostType(), responseCode);
                            result = errorJson(responseCode);
                        }
                    } else {
                        return result;
                    }
                }
            } catch (java.net.SocketTimeoutException e) {
                result = errorJson(-2);
                checkResponse(request.getHostType(), -2);
            } catch (Exception e) {
                result = errorJson(-3);
                checkResponse(request.getHostType(), -3);
            } finally {
                closeQuietly(file);
                closeQuietly(ds);
                closeQuietly(in);
                if (con != null) {
                    con.disconnect();
                }
            }
            // Logging is reached only when doRequest runs to the end, not after an early return.
            Logger.logInfo("==============================================");
            Logger.logInfo("url = " + request.buildUrl());
            Logger.logInfo("params = " + request.encodedParams());
            long end = System.currentTimeMillis();
            Logger.logInfo("request time = " + (end - start));
            Logger.logInfo("result = " + result);

            return result;
        }

        /**
         * Each parameter becomes its own part (boundary, name header, blank line, value, CRLF)
         * written before the file part; the value goes through string conversion and the platform
         * default charset.
         */
        private void writeParams(DataOutputStream ds, HttpRequest request) {
            List<HttpRequest.Param> params = request.getParams();
            if (!SystemUtils.isListEmpty(params)) {
                StringBuffer stringBuffer = null;
                for (HttpRequest.Param p : params) {
                    stringBuffer = new StringBuffer();
                    stringBuffer.append("--").append(boundary).append("\r\n")
                            .append("Content-Disposition: form-data; name=\"" + p.name + "\"")
                            .append("\r\n")
                            .append("\r\n").append(p.value).append("\r\n");
                    try {
                        ds.write(stringBuffer.toString().getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        @Override
        public void onResult(Object result) {
            if (callback != null) {
                try {
                    JSONObject root = new JSONObject((String) result);
                    int errorCode = ResponseUtils.parseResultCode(root);
                    callback.onResult(errorCode, fieldName, root);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Example: with a host count of 2, a first attempt answered with 500 refreshes the host
         * and runs again; if the second also fails, its error JSON is returned. With a host count
         * of 0 the loop never runs and null is returned.
         */
        @Override
        public Object process(int action, Object input) {
            FileRequest r = (FileRequest) input;
            Logger.logInfo(String.format("start web request: is old platform = %b, url = %s", r.oldPlatform, r.buildUrl()));

            String order = null;
            retryTimes = ApiUrls.getHostCount(r.getHostType());
            for (int i = 0; i < retryTimes; i++) {
                needRetry = false;
                order = doRequest(r);
                Logger.logInfo(String.format("requestAgainTimes =  %d -- needRequestAgain = %b", retryTimes, needRetry));

                if (!needRetry) {
                    break;
                }
            }

            return order;
        }

        /**
         * baseTime is always 0 after construction, so this is whole seconds since the latest
         * attempt began: started at second 1000, read at 1012, it returns 12. It returns 0 before
         * the first attempt.
         */
        public long getElapsedTime() {
            if (startSeconds == 0) {
                return baseTime;
            }

            return baseTime + System.currentTimeMillis() / 1000 - startSeconds;
        }
    }
}
