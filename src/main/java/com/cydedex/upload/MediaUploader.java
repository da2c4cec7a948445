/*
 * Uploads images and videos to the cloud disk one at a time on a single background worker.
 * saveBitmap writes the bitmap to a file inside the worker, while uploadFile copies the video into
 * the cache on the caller's thread and only queues the upload. Both tasks end in uploadToCloud,
 * which sends the file's metadata as request parameters and its bytes as a multipart part.
 * Depending on the server's "result" value, it deletes the local file, resets the transfer state,
 * or only logs.
 */
package com.cydedex.upload;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cydedex.media.MediaUtils;
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.cloud.transfer.CloudHttpClient;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.HttpRequest;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.Logger;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class MediaUploader {

    private static MediaUploader instance = new MediaUploader();
    private ThreadPoolExecutor executor;
    private RejectedExecutionHandler rejectedHandler;

    public MediaUploader() {
        // When 1024 tasks are already waiting, a new submission discards the oldest waiting task
        // instead of throwing.
        rejectedHandler = new ThreadPoolExecutor.DiscardOldestPolicy();
        // With one core thread and a maximum of one, tasks run strictly in submission order. The
        // 5-minute keep-alive does not stop that core thread unless allowCoreThreadTimeOut is set.
        executor = new ThreadPoolExecutor(
                1,
                1,
                5,
                TimeUnit.MINUTES,
                new LinkedBlockingQueue<>(1024),
                rejectedHandler);
    }

    public static MediaUploader getInstance() {
        return instance;
    }


    public void saveBitmap(Bitmap bitmap, String filePath, String dirId) {
        if (!MediaUtils.canCache()) return;
        if (bitmap == null) return;
        if (TextUtils.isEmpty(dirId)) return;
        if (TextUtils.isEmpty(filePath)) return;
        // Takes the text after the last '/' and lowercases it, so "/sdcard/DCIM/IMG_01.JPG"
        // becomes "img_01.jpg". A path with no '/' gives lastIndexOf -1, so the whole string is
        // used.
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1).toLowerCase();
        BitmapSaveTask task = new BitmapSaveTask(bitmap, fileName, dirId);
        executor.execute(task);
    }


    public void uploadFile(String filePath, String dirId) {
        if (!MediaUtils.canCache())
            return;

        if (TextUtils.isEmpty(filePath)) {
            Logger.logInfoWithTag ( "aaa", "上传文件  aa" );
            return;
        }

        if (TextUtils.isEmpty(dirId)) {
            Logger.logInfoWithTag ( "aaa", "上传文件  bb" );
            return;
        }

        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1).toLowerCase();

        // The copy runs before queueing and blocks the calling thread, unlike the bitmap save,
        // which runs inside the worker.
        File file = MediaUtils.copyVideoToCache(filePath, fileName);
        VideoSaveTask task = new VideoSaveTask(file, dirId);
        executor.execute(task);
    }

    class BitmapSaveTask implements Runnable {
        private Bitmap bitmap;
        private String fileName;
        private String dirId;

        public BitmapSaveTask(Bitmap bitmap, String fileName, String dirId) {
            this.bitmap = bitmap;
            this.fileName = fileName;
            this.dirId = dirId;
        }

        @Override
        public void run() {
            // A null result means nothing was written, so the upload is skipped silently.
            File of = MediaUtils.saveScreenshot(bitmap, fileName);
            if (of == null) {
                return;
            }
            Logger.logInfoWithTag ( "aaa", "保存的文件   " + of.getAbsolutePath() );
            uploadToCloud(of, dirId);
        }

    }

    class VideoSaveTask implements Runnable {
        private File file;
        private String dirId;

        public VideoSaveTask(File videoFile, String dirId) {
            this.file = videoFile;
            this.dirId = dirId;
        }

        @Override
        public void run() {
            Logger.logInfoWithTag ( "aaa", "保存的视频   " + file.getAbsolutePath() );
            uploadToCloud(file, dirId);
        }
    }

    /**
     * Runs synchronously and blocks on the network, so it is meant to be called from the
     * executor's worker. Successful outcomes delete the file passed in, not a copy of it.
     */
    public void uploadToCloud(File file, String dirId) {
        if (!file.exists()) {
            Logger.logInfoWithTag ( "aaa", "上传视频  cc" );
            return;
        }

        HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_CLOUD_DISK, ApiUrls.diskUploadFilePath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("dirId", dirId);
        request.addParam("MD5", CryptoUtil.fileMd5(file.getAbsolutePath()));
        request.addLongParam("size", file.length());
        request.addParam("name", file.getName());
        request.addParam("mediaType", MediaUtils.getMimeType(file));
        // lastModified is in milliseconds and the server gets seconds, so 1700000123456 becomes
        // 1700000123. Both time fields use this same value.
        request.addLongParam("createTime", file.lastModified() / 1000);
        request.addLongParam("lastModifyTime", file.lastModified() / 1000);

        // The multipart part name depends on the file: image is checked before video, and anything
        // else falls back to "file".
        String type = "file";
        if (MediaUtils.isImageFile(file.getAbsolutePath())) {
            type = "image";
        } else if (MediaUtils.isVideoFile(file.getAbsolutePath())) {
            type = "video";
        }
        Logger.logInfoWithTag ( "aaa", "上传视频  dd  " + request.buildUrl() + "   " + request.rawParams() );
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(type, file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();


        try {
            // Any failure here is caught below and only logged, leaving the file in place. That
            // includes an I/O error, a response with no body, or JSON without a "result" string.
            String json = CloudHttpClient.getInstance().executeWithBody(request, requestBody).body().string();
            Logger.logInfoWithTag ( "aaa", "上传文件  " + json );
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.getString("result");
            // Both "ok" and "101500004" delete the local file. "101500000" keeps the file, resets
            // the running transfer state and posts event 427. Any other value keeps the file and
            // logs the response.
            if (result.contentEquals("ok")) {
                Logger.logInfoWithTag ( "aaa", "上传文件成功a   " + json );
                file.delete();
            } else if (result.contentEquals("101500004")) {
                file.delete();
            } else if (result.contentEquals("101500000")) {
                TransferState.resetRunning(true);
                PermissionResultPoster.postResult(new EventMessage(427));
            } else {
                Logger.logInfoWithTag ( "aaa", "上传文件失败b   ." + json );
            }
        } catch (Exception e) {
            Logger.logInfoWithTag ( "aaa", "上传文件失败1" + e.toString() );
        }
    }

}
