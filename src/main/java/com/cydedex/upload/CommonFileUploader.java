/*
 * Uploads small files one per request, in list order. withFiles stores the list in a static field,
 * and start records the target directory and callback. uploadNext then takes the head file and
 * queues a CommonUploadTask that posts it as a multipart request through OkHttp's asynchronous
 * call. Each response or failure calls uploadNext again, so the next file starts only after the
 * previous one finishes. Files accepted by the server or already on it, and non-media files, are
 * written to the backup database, and TransferState flags can halt the chain between files.
 * withFiles must come before start.
 */
package com.cydedex.upload;

import android.util.Log;

import com.cydedex.CydedexApp;
import com.cydedex.netdisk.callback.TransferProgressCallback;
import com.cydedex.netdisk.db.BackupDatabase;
import com.cydedex.netdisk.db.BackupRecord;
import com.cydedex.media.MediaUtils;
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.cloud.transfer.CloudHttpClient;
import com.cydedex.cloud.transfer.ProgressRequestBody;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.HttpRequest;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A class to upload small file
 */
public class CommonFileUploader {

    private static CommonFileUploader sInstance = new CommonFileUploader();
    private RejectedExecutionHandler rejectedHandler = new ThreadPoolExecutor.DiscardOldestPolicy(); // 拒绝策略：丢弃最旧的任务
    /**
     * A single worker with a 1,024-task queue that discards the oldest task when full; each task
     * only enqueues its call and returns, so the worker is busy only briefly.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(1024), rejectedHandler);
    private String dirId;
    /**
     * Static, so each start call replaces the callback used by every pending task and response.
     */
    private static TransferProgressCallback listener;
    /**
     * Opened once at class load with the application context and shared by every task.
     */
    private static BackupDatabase dao = new BackupDatabase(CydedexApp.getAppContext());
    /**
     * Holds the caller's own list rather than a copy, so the removals and clear in uploadNext
     * change that list.
     */
    private static ArrayList<File> files;

    public static CommonFileUploader withFiles(ArrayList<File> list) {
        files = list;
        return sInstance;
    }

    /**
     * Must follow withFiles, because uploadNext reads the static list; this call begins the chain
     * with the first file.
     */
    public void start(String dirId, TransferProgressCallback callback) {
        listener = callback;
        this.dirId = dirId;
        uploadNext();
    }

    

    /**
     * Checks run in this order: running or enabled returns silently, an empty list reports
     * completion through onCancelled, and initialized drops the remaining files without any
     * callback. Because emptiness is tested first, an empty list still reports completion when
     * initialized is set.
     */
    public void uploadNext() {

        if (TransferState.running) {
            return;
        }
        if (TransferState.enabled) {
            Log.e("aaa", "已经退出登陆 后台停止a");
            return;
        }
        if (files.isEmpty()) {
            Logger.logInfoWithTag("aaa", "上传普通文件完成   #####   第一层");
            listener.onCancelled(TransferState.TransferType.Common);
            return;
        }
        if (TransferState.initialized) {
            files.clear();
            return;
        }
        // Removing the head consumes the list, so each file is taken once.
        File file = files.remove(0);
        executor.execute(new CommonUploadTask(file, dirId));
    }

    class CommonUploadTask implements Runnable {

        private File file;
        private String dirId;

        public CommonUploadTask(File file, String dirId) {
            this.file = file;
            this.dirId = dirId;
        }

        @Override
        public void run() {

            // A file that is neither image nor video is recorded and reported through onFileError.
            // uploadNext is then called so the remaining files continue.
            if (!MediaUtils.isImageFile(file.getName()) && !MediaUtils.isVideoFile(file.getName())) {
                dao.insertBackup(new BackupRecord(CryptoUtil.md5(file.getAbsolutePath()),
                        file.getAbsolutePath(), "0", "0", "0"));
                listener.onFileError(file, TransferState.TransferType.Common);
                uploadNext();
                return;
            }

            // Upload metadata travels as URL query parameters, and the body carries only the file.
            HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_CLOUD_DISK, ApiUrls.diskUploadFilePath);
            request.addParam("token", LoginManager.getToken());
            request.addParam("dirId", dirId);

            String md5 = CryptoUtil.fileMd5(file.getAbsolutePath());
            request.addParam("MD5", md5);

            request.addLongParam("size", file.length());
            request.addParam("name", file.getName());
            request.addParam("mediaType", MediaUtils.getMimeType(file));
            // Whole seconds, as in the chunked path: 12,345 ms becomes 12.
            request.addLongParam("createTime", file.lastModified() / 1000);
            request.addLongParam("lastModifyTime", file.lastModified() / 1000);

            String filePath = file.getAbsolutePath();

            Log.e("aaa", "上传普通文件名称   " + file.getName());

            // Picks the multipart field name from the path, "image" or "video" for media files.
            String fileType;
            if (MediaUtils.isImageFile(filePath))
                fileType = "image";
            else if (MediaUtils.isVideoFile(filePath))
                fileType = "video";
            else
                fileType = "file";


            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
            MultipartBody multipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(fileType, file.getName(),
                            fileBody)
                    .build();

            try {
                final Request.Builder requestBuilder = new Request.Builder();
                // Parameters are appended as a raw query string after the built URL.
                String url = request.buildUrl() + "?" + request.rawParams();
                Request req = requestBuilder.url(url)
                        .post(new ProgressRequestBody(multipartBody, file, listener))
                        .build();
                // The call is enqueued and this task returns at once; everything after runs on
                // OkHttp's callback threads, not on the executor.
                Call call = CloudHttpClient.getInstance().httpClient.newCall(req);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("aaa", "onFailure   " + e.toString());
                        listener.onFileDone(file, TransferState.TransferType.Common);
                        uploadNext();
                    }

                    @Override
                    public void onResponse(Call call, final Response response) {
                        String body = "";
                        try {
                            body = response.body().string();
                            String result = null;
                            JSONObject json = new JSONObject(body);
                            result = json.getString("result");
                            // "ok" writes a backup record and reports onFileError, the same
                            // callback used for a skipped non-media file.
                            if (result.contentEquals("ok")) {
                                //这里保存到数据库中，修改上传状态
                                dao.insertBackup(new BackupRecord(CryptoUtil.md5(file.getAbsolutePath()),
                                        file.getAbsolutePath(), "0", "0", "0"));
                                listener.onFileError(file, TransferState.TransferType.Common);
                            } else if (result.contentEquals("101500004")) {
                                Logger.logErrorTagged("aaa", "上传普通文件已经存在x" + body);
                                // Looked up by the MD5 of getAbsolutePath and inserted under
                                // getAbsolutePath, and only when no record is found.
                                if (dao.queryBackup(CryptoUtil.md5(file.getAbsolutePath())) == null) {
                                    Logger.logErrorTagged("aaa", "插入数据库   ");
                                    dao.insertBackup(new BackupRecord(CryptoUtil.md5(file.getAbsolutePath()),
                                            file.getAbsolutePath(), "0", "0", "0"));
                                }
                                listener.onFileError(file, TransferState.TransferType.Common);
                            } else if (result.contentEquals("101500000")) {
                                Logger.logErrorTagged("aaa", "上传普通文件失败3   ." + body);
                                TransferState.resetRunning(true);
                                listener.onFileDone(file, TransferState.TransferType.Common);
                                PermissionResultPoster.postResult(new EventMessage(427));
                            } else {
                                Logger.logErrorTagged("aaa", "上传普通文件失败4   ." + body);
                                listener.onFileDone(file, TransferState.TransferType.Common);
                            }
                        } catch (Exception e) {
                            Logger.logErrorTagged("aaa", "上传普通文件失败5" + e.toString());
                            listener.onFileDone(file, TransferState.TransferType.Common);
                        } finally {
                            // Runs after every outcome, including a parse failure, so one bad
                            // response does not stop the chain.
                            uploadNext();
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }
}
