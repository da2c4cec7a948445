/*
 * Runs file downloads and multipart file uploads on a lazily created singleton pool, and gives
 * each caller a CancellableTask. A static entry point wraps the callback in a DownloadTask or a
 * MultipartUploadTask and posts it to a worker along with the request. The task's process method
 * does the blocking HttpURLConnection work and returns a DownloadResult or a JSON string, which
 * onResult turns into a FileCallback or JsonCallback call with a result code. Cancelling sets a
 * volatile flag that each task checks between steps.
 */
package com.cydedex.http;

import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestLoader extends RequestThreadPool {
    /**
     * Volatile so the double-checked read in getInstance never sees a half-built loader; cancelAll
     * sets it back to null.
     */
    protected static volatile RequestLoader instance;
    /**
     * Generated once per class load and shared by every upload; the Content-Type header and every
     * part delimiter must use this same value, or the server cannot split the body.
     */
    private static final String boundary = UUID.randomUUID().toString();

    private RequestLoader() {
    }

    /**
     * Logs the URL and encoded parameters, then queues a download; a null request skips the
     * logging and returns null instead of a task handle.
     */
    public static CancellableTask downloadFile(HttpRequest request, String savePath, FileCallback callback) {
        if (request != null) {
            Logger.logInfo("url = " + request.buildUrl() + " -- savePath = " + savePath);
            Logger.logInfo("params = " + request.encodedParams());
        }
        return getInstance().startDownload(request, savePath, callback);
    }

    /**
     * Takes the same path as downloadFile; a ProgressCallback is also a FileCallback, and
     * DownloadTask spots it with instanceof to report byte progress.
     */
    public static CancellableTask downloadFileWithProgress(HttpRequest request, String savePath, ProgressCallback callback) {
        if (request != null) {
            Logger.logInfo("url = " + request.buildUrl() + " -- savePath = " + savePath);
            Logger.logInfo("params = " + request.encodedParams());
        }
        return getInstance().startDownload(request, savePath, callback);
    }

    public static CancellableTask upload(FileRequest request, JsonCallback callback) {
        return getInstance().startUpload(request, callback);
    }

    /**
     * Each call wraps the callback in a new task, so tasks never share progress or cancel state;
     * process casts the posted request back, so a download takes any HttpRequest while an upload
     * needs a FileRequest.
     */
    private CancellableTask startDownload(HttpRequest request, String savePath, FileCallback callback) {
        if (request != null) {
            return acquireWorker().postLast(0, request, new DownloadTask(savePath, callback));
        }
        return null;
    }

    private CancellableTask startUpload(FileRequest request, JsonCallback callback) {
        if (request != null) {
            return acquireWorker().postLast(0, request, new MultipartUploadTask(callback));
        }
        return null;
    }

    /**
     * Double-checked locking: the fast path reads the volatile field once into a local, and the
     * second check inside the lock stops two threads that both passed the first check from each
     * building a loader.
     */
    public static RequestLoader getInstance() {
        RequestLoader loader = instance;
        if (loader == null) {
            synchronized (RequestLoader.class) {
                loader = instance;
                if (loader == null) {
                    loader = new RequestLoader();
                    instance = loader;
                }
            }
        }
        return loader;
    }

    /**
     * Shuts the current pool down and drops it, so the next getInstance builds a new one; if no
     * loader exists yet, this only logs.
     */
    public static void cancelAll() {
        Logger.logInfoMessage("NewLoadRequest -- stopAllTask()");
        if (instance != null) {
            instance.shutdown();
            instance = null;
        }
    }

    public interface DownloadListener extends FileCallback {
        void onProgress(long total, long current);

        void onComplete(int code, File file, String message);
    }

    public interface FileCallback {
        void onFileResult(int code, File file);
    }

    public interface JsonCallback {
        void onJsonResult(int code, JSONObject json);
    }

    public interface ProgressCallback extends FileCallback {
        void onProgress(long total, long current);
    }

    public interface ProgressListener extends JsonCallback {
        void onProgress(long total, long current);
    }

    /**
     * Shared cancel state for both tasks; cancelling only sets a flag, so a transfer stops at its
     * next check, after any read or write already in progress.
     */
    abstract class BaseTask implements ResponseCallback, Cancelable {
        volatile boolean cancelled = false;

        BaseTask() {
        }

        /**
         * Always returns true, even when the task has already finished.
         */
        @Override
        public boolean cancel() {
            this.cancelled = true;
            return true;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

    }

    /**
     * Uploads one file plus form parameters as multipart/form-data, retrying across hosts, and
     * passes the server's JSON or an error JSON to the callback.
     */
    class MultipartUploadTask extends BaseTask {
        final JsonCallback callback;
        /**
         * Set by checkResponseRetry during an attempt and read by process to decide whether to try
         * again; cleared before each attempt.
         */
        private boolean needRequestAgain = false;
        private int requestAgainTimes = 1;
        final ProgressListener progressListener;
        /**
         * Holds the file's length as the progress total; it is only filled in when the callback is
         * a ProgressListener, and stays -1 otherwise.
         */
        protected long resumeOffset = -1;

        final boolean hasProgressListener;

        public MultipartUploadTask(JsonCallback callback) {
            super();
            boolean hasListener = false;
            this.callback = callback;
            if (callback instanceof ProgressListener) {
                this.progressListener = (ProgressListener) callback;
            } else {
                this.progressListener = null;
            }
            if (this.progressListener != null) {
                hasListener = true;
            }
            this.hasProgressListener = hasListener;
        }

        /**
         * Makes up to ApiUrls.getHostCount attempts and returns the JSON string from the last one.
         * For example, with a count of 3, a first attempt answered with 503 on a new-platform host
         * refreshes the host and loops, and a second attempt answered with 200 ends the loop with
         * the server's body.
         */
        @Override
        public Object process(int what, Object extra) {
            FileRequest request = (FileRequest) extra;
            String requestResult = null;

            Logger.logInfo(String.format("start web request: is old platform = %b, url = %s", new Object[]{Boolean.valueOf(request.oldPlatform), request.buildUrl()}));
            this.requestAgainTimes = ApiUrls.getHostCount(request.getHostType());
            //判断需要请求的次数，如果每个host访问失败，则重新尝试，直到所有的host都访问完毕
            for (int i = 0; i < this.requestAgainTimes; i++) {
                // Cleared first, so a flag left by a failed attempt cannot force another try after
                // a success or a cancellation.
                this.needRequestAgain = false;
                requestResult = doUpload(request);
                Logger.logInfo(String.format("requestAgainTimes =  %d -- needRequestAgain = %b", new Object[]{Integer.valueOf(this.requestAgainTimes), Boolean.valueOf(this.needRequestAgain)}));
                if (!this.needRequestAgain) {
                    break;
                }
            }
            return requestResult;
        }

        /**
         * Sends one multipart POST: the parameter parts, then the file part's header, the file
         * bytes, a CRLF and the closing delimiter, then reads the reply. An early exit for
         * cancellation or for a missing or empty file returns the -5 error JSON and does not ask
         * for a retry.
         */
        private String doUpload(FileRequest request) {
            String jsonString;
            HttpURLConnection conn = null;
            DataOutputStream outputStream = null;
            FileInputStream fileInputStream = null;
            InputStream in = null;
            long startTime = System.currentTimeMillis();
            jsonString = RequestThreadPool.errorJson(-5);
            String endLine;
            if (isCancelled()) {
                return jsonString;
            }
            //这里是从调用的主流程从开始的
            try {
                //封装请求，
                conn = (HttpURLConnection) new URL(request.buildUrl()).openConnection();
                //上传机制的协议头
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("connection", "keep-alive");
                conn.setReadTimeout(request.readTimeout);
                conn.setConnectTimeout(request.connectTimeout);
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                //建立输出流
                outputStream = new DataOutputStream(conn.getOutputStream());
                if (isCancelled()) {
                    return jsonString;
                }
                writeParams(outputStream, request);
                File file = request.getFile();
                if (isCancelled() || file == null) {
                    return jsonString;
                }
                writeFilePart(outputStream, request.getFieldName(), file, request.getFileType());
                if (this.hasProgressListener) {
                    // Set before the copy, so every onProgress call below reports the full file
                    // length as its total.
                    this.resumeOffset = file.length();
                }
                fileInputStream = new FileInputStream(file);
                endLine = "--" + boundary + "--\r\n";
                byte[] bytes = new byte[2048];
                long totalWritten = 0;
                // Copies 2048 bytes at a time, checking the cancel flag before each read and
                // reporting the running total after each write.
                while (!isCancelled()) {
                    int len = fileInputStream.read(bytes);
                    if (len == -1) {
                        break;
                    }
                    outputStream.write(bytes, 0, len);
                    totalWritten += len;
                    reportProgress(totalWritten);
                }
                // A zero-length file counts as a failure: the closing delimiter is never written
                // and the -5 error JSON is returned.
                if (isCancelled() || totalWritten <= 0) {
                    return jsonString;
                }
                outputStream.write("\r\n".getBytes());
                outputStream.write(endLine.getBytes());
                outputStream.flush();
                int requestResult = conn.getResponseCode();
                if (isCancelled()) {
                    return jsonString;
                }
                if (requestResult == 200) {
                    // Can only be true with a ProgressListener, since resumeOffset is otherwise
                    // -1; if the copy ended below the length taken at the start, say 4096 of 5000
                    // bytes, one final onProgress(5000, 5000) is sent.
                    if (totalWritten < this.resumeOffset) {
                        reportProgress(this.resumeOffset);
                    }
                    in = conn.getInputStream();
                    jsonString = RequestThreadPool.readStream(in);
                } else {
                    // Any code other than 200, including other 2xx and 3xx codes, becomes an error
                    // JSON carrying that code; only codes of 400 or more ask for a retry.
                    checkResponseRetry(request.getHostType(), requestResult);
                    jsonString = RequestThreadPool.errorJson(requestResult);
                }
            } catch (SocketTimeoutException pEx) {
                // Timeouts map to -2 and any other failure to -3; on new-platform hosts both count
                // as retryable.
                jsonString = RequestThreadPool.errorJson(-2);
                checkResponseRetry(request.getHostType(), -2);
            } catch (Exception e) {
                jsonString = RequestThreadPool.errorJson(-3);
                checkResponseRetry(request.getHostType(), -3);
            } finally {
                RequestThreadPool.closeQuietly(fileInputStream);
                RequestThreadPool.closeQuietly(outputStream);
                RequestThreadPool.closeQuietly(in);
                if (conn != null) {
                    conn.disconnect();
                }
            }
            Logger.logInfo("==============================================");
            Logger.logInfo("url = " + request.buildUrl());
            Logger.logInfo("params = " + request.encodedParams());
            Logger.logInfo("request time = " + (System.currentTimeMillis() - startTime));
            Logger.logInfo("result = " + jsonString);
            return jsonString;
        }

        /**
         * Writes one form-data part per parameter; a failed write is printed and skipped, so later
         * parameters are still tried. For name a with value 1, the part is the delimiter line, a
         * Content-Disposition line naming a, a blank line, then 1 and a CRLF.
         */
        private void writeParams(DataOutputStream outputStream, HttpRequest request) {
            List<HttpRequest.Param> params = request.getParams();
            if (!SystemUtils.isListEmpty(params)) {
                for (HttpRequest.Param param : params) {
                    try {
                        String spliteString = "--" + boundary + "\r\n";
                        StringBuffer buff = new StringBuffer();
                        spliteString = buff.append(spliteString).append("Content-Disposition: form-data; name=\"" + param.name + "\"").append("\r\n").append("\r\n").append(param.value).append("\r\n").toString();
                        outputStream.write(spliteString.getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Writes only the file part's header; doUpload sends the bytes afterwards. Type 3 sends
         * image/jpeg and type 0 sends audio/wav, adding .jpg or .wav only when the name has no
         * dot, so photo becomes photo.jpg but photo.png stays as it is; any other type sends
         * application/octet-stream with the name unchanged.
         */
        private void writeFilePart(DataOutputStream outputStream, String fieldName, File file, int fileType) {
            String contentType;
            String fileName = file.getName();
            if (fileType == 3) {
                int index = fileName.indexOf(".");
                if (index < 0) {
                    fileName = fileName + ".jpg";
                }
                contentType = "image/jpeg";
            } else if (fileType == 0) {
                int i = fileName.indexOf(".");
                if (i < 0) {
                    fileName = fileName + ".wav";
                }
                contentType = "audio/wav";
            } else {
                contentType = "application/octet-stream";
            }
            try {
                StringBuffer localStringBuffer = new StringBuffer();
                outputStream.write(localStringBuffer.append("--").append(boundary).append("\r\n").append("Content-Disposition:form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"\r\n").append("Content-Type:" + contentType + "\r\n").append("\r\n").toString().getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Passes the file length as the total and the bytes sent so far as the current count; does
         * nothing without a ProgressListener.
         */
        private void reportProgress(long j) {
            if (this.progressListener != null) {
                this.progressListener.onProgress(this.resumeOffset, j);
            }
        }

        // 新平台的 host 请求失败时刷新 host，并标记需要重新请求
        private void checkResponseRetry(ApiUrls.HostType hostType, int resultCode) {
            // Old-platform and null host types never retry; other types retry on negative codes,
            // which the catch blocks use for timeouts and other failures, or on codes of 400 and
            // up, so 404 refreshes the host but 304 leaves the flag false.
            if (hostType == ApiUrls.HostType.HOST_TYPE_OLD_MISC || hostType == ApiUrls.HostType.HOST_TYPE_OLD_APP || hostType == ApiUrls.HostType.HOST_TYPE_OLD_UPGRADE || hostType == ApiUrls.HostType.HOST_TYPE_NULL) {
                this.needRequestAgain = false;
            } else if (resultCode < 0 || resultCode >= 400) {
                ApiUrls.refreshHost(hostType);
                this.needRequestAgain = true;
            }
        }

        @Override
        public void onResult(Object obj) {
            // If the result does not parse as JSON, the exception is logged and the callback is
            // called with code -3 and an empty object.
            if (this.callback != null) {
                try {
                    JSONObject json = new JSONObject((String) obj);
                    // The code passed on comes from parsing the body, not from the HTTP status.
                    this.callback.onJsonResult(ResponseUtils.parseResultCode(json), json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.callback.onJsonResult(-3, new JSONObject());
                }
            }
        }
    }

    /**
     * Downloads one URL into savePath and reports a result code and the file: 0 on success, the
     * HTTP status on a reply other than 200, -2 on a timeout, -3 on other failures, and -5 when
     * cancelled or when the file cannot be created.
     */
    class DownloadTask extends BaseTask {
        final ProgressCallback progressCallback;
        final boolean hasProgressCallback;
        final FileCallback callback;
        final String savePath;
        /**
         * Progress total: stays -1 without a ProgressCallback; otherwise it is the server's
         * Content-Length, which HttpURLConnection gives as -1 when unknown.
         */
        protected long contentLength = -1;

        public DownloadTask(String savePath, FileCallback callback) {
            super();
            this.savePath = savePath;
            this.callback = callback;
            if (callback instanceof ProgressCallback) {
                this.progressCallback = (ProgressCallback) callback;
            } else {
                this.progressCallback = null;
            }
            this.hasProgressCallback = this.progressCallback != null;
        }

        @Override
        public Object process(int what, Object extra) {
            DownloadResult result = new DownloadResult();
            if (isCancelled()) {
                return result;
            }
            long startTime = System.currentTimeMillis();
            InputStream in = null;
            FileOutputStream fos = null;
            HttpURLConnection conn = null;

            HttpRequest request = (HttpRequest) extra;
            try {
                HttpRequest.HttpMethod method = request.getMethod();
                conn = (HttpURLConnection) new URL(request.buildUrl()).openConnection();
                conn.setDoInput(method.doInput);
                conn.setDoOutput(method.doOutput);
                conn.setUseCaches(method.useCaches);
                conn.setRequestMethod(method.name);
                conn.setReadTimeout(request.readTimeout);
                conn.setConnectTimeout(request.connectTimeout);
                // Written before connect, because HttpURLConnection accepts no request headers or
                // body once the request has been sent.
                if (method.doOutput) {
                    writeBody(conn, request);
                }
                conn.connect();
                int resultCode = conn.getResponseCode();
                // A reply other than 200 returns its status with no file, and the body is never
                // read.
                if (resultCode != 200) {
                    result.resultCode = resultCode;
                } else {
                    in = conn.getInputStream();
                    if (isCancelled() || in == null) {
                        return result;
                    }
                    // Created only after a 200 reply, so earlier failures leave nothing on disk;
                    // an existing file at savePath is reused and truncated by the output stream.
                    result.file = createFile(this.savePath);
                    if (isCancelled() || result.file == null) {
                        return result;
                    }
                    if (this.hasProgressCallback) {
                        this.contentLength = conn.getContentLength();
                    }
                    fos = new FileOutputStream(result.file);
                    long totalRead = 0;
                    byte[] bytes = new byte[2048];
                    while (!isCancelled()) {
                        int len = in.read(bytes);
                        if (len <= 0) {
                            break;
                        }
                        fos.write(bytes, 0, len);
                        totalRead += len;
                        reportProgress(totalRead);
                    }
                    // A cancelled download deletes the partial file and reports no file with the
                    // default -5 code.
                    if (isCancelled()) {
                        if (result.file.exists()) {
                            result.file.delete();
                        }
                        result.file = null;
                    } else {
                        fos.flush();
                        // When the length was unknown, the byte count becomes the total and one
                        // more report is sent, so a 3000-byte reply without a Content-Length goes
                        // from onProgress(-1, 2048) to a final onProgress(3000, 3000).
                        if (0 < totalRead && this.contentLength < 0) {
                            this.contentLength = totalRead;
                            reportProgress(totalRead);
                        }
                        result.resultCode = 0;
                    }
                }
            } catch (SocketTimeoutException pEx) {
                pEx.printStackTrace();
                result.resultCode = -2;
                result.file = null;
            } catch (Exception e) {
                e.printStackTrace();
                result.resultCode = -3;
                result.file = null;
            } finally {
                RequestThreadPool.closeQuietly(in);
                RequestThreadPool.closeQuietly(fos);
                if (conn != null) {
                    conn.disconnect();
                }
            }
            Logger.logInfo("==============================================");
            Logger.logInfo("url = " + request.buildUrl());
            Logger.logInfo("params = " + request.encodedParams());
            Logger.logInfo("request time = " + (System.currentTimeMillis() - startTime));
            Logger.logInfo("result = " + result.resultCode);
            return result;
        }

        /**
         * Sends the encoded parameters as a UTF-8 form body with an exact Content-Length; an empty
         * body sends nothing, and write errors are printed rather than thrown, so the response
         * code is still read.
         */
        private void writeBody(HttpURLConnection conn, HttpRequest request) {
            String body = request.encodedParams();
            if (!SystemUtils.isNullOrEmpty(body)) {
                OutputStream out = null;
                try {
                    byte[] postData = body.getBytes("UTF-8");
                    conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
                    conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
                    out = conn.getOutputStream();
                    out.write(postData);
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    RequestThreadPool.closeQuietly(out);
                }
            }
        }

        /**
         * Creates any missing parent directories and an empty file, keeping a file that already
         * exists; returns null when an IOException occurs.
         */
        private File createFile(String path) {
            File file = null;
            try {
                file = new File(path);
                File parentFile = file.getParentFile();
                if (parentFile != null && !parentFile.exists()) {
                    parentFile.mkdirs();
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return file;
        }

        /**
         * Reports contentLength as the total and the bytes read so far as the current count; does
         * nothing without a ProgressCallback.
         */
        private void reportProgress(long progress) {
            if (this.progressCallback != null) {
                this.progressCallback.onProgress(this.contentLength, progress);
            }
        }

        /**
         * Passes the result's code and file to the callback; if that call throws, the callback is
         * called again with the same code and a null file.
         */
        @Override
        public void onResult(Object obj) {
            try {
                if (this.callback != null) {
                    DownloadResult result = (DownloadResult) obj;
                    this.callback.onFileResult(result.resultCode, result.file);
                }
            } catch (Exception e) {
                if (this.callback != null) {
                    this.callback.onFileResult(((DownloadResult) obj).resultCode, null);
                }
                e.printStackTrace();
            }
        }

        /**
         * Starts as -5 with no file, which is what the caller receives for a cancelled or
         * abandoned download.
         */
        class DownloadResult {
            public File file = null;
            public int resultCode = -5;

            DownloadResult() {
            }

        }

    }

}
