/*
 * Downloads alert videos and photos through RequestLoader into cache folders, naming each file by
 * the MD5 hash of its URL so later calls can find it again. Video calls go through
 * downloadVideoFile, which saves under /cydedex/video/ and reports progress and completion to a
 * DownloadListener. Photo calls go through downloadPhotoFile, which saves under /cydedex/photo/
 * and, on success, makes the file visible to the device gallery before passing the result on. Each
 * request carries the login token from LoginManager, the URL and, where given, a physical id.
 */
package com.cydedex.support.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.cydedex.http.ApiUrls;
import com.cydedex.http.CancellableTask;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestLoader;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.LoginManager;

import java.io.File;

/**
 * video and photo file download
 *
 */
public class VideoFileManager {

    /**
     *         download video file
     * @param url string resource path
     * @param physicalId id
     * @param extName suffix
     * @param listener download listener
     * @return
     */
    public static CancellableTask downloadVideo(String url, String physicalId, String extName,final RequestLoader.DownloadListener listener) {
        // Uses the ApiUrls.getFilePath endpoint as the request method.
        return  downloadVideoFile(url,physicalId,extName, ApiUrls.getFilePath,listener);
    }

    public static void deletePhotoFile(final String url){
        // Photos are stored under /cydedex/photo/ as the URL hash plus ".mp4". deletePhotoFile,
        // isPhotoExists, getPhotoPath and downloadPhotoFile must agree on this name, or lookups
        // miss.
        String photo = CryptoUtil.md5(url)+".mp4";
        String photoPath= CacheFileUtils.getDirPath("/cydedex/photo/");
        File photoFile=new File(photoPath+photo);
        if (photoFile.exists())
        {
            photoFile.delete();
        }

    }

    /**
     *          download video file
     * @param url string resource path
     * @param physicalId id
     * @param extName suffix
     * @param listener download listener
     * @return
     */
    public static CancellableTask downloadVideoFile(final String url, String physicalId, final String extName,String intenfaceMethod
            ,final RequestLoader.DownloadListener listener){

        // extName is appended as given, so callers must include any dot themselves; a null or
        // empty extName leaves the bare hash, which is the name isVideoFileExists checks.
        final String fileName = CryptoUtil.md5(url) + (TextUtils.isEmpty(extName) ? "" : extName);
        final String videoPath = CacheFileUtils.getDirPath("/cydedex/video/");
        Logger.logInfo("save path = " +videoPath + fileName);

        HttpRequest getVideoRequse = new HttpRequest(ApiUrls.HostType.HOST_TYPE_ALERT, intenfaceMethod);
        getVideoRequse.addParam("token", LoginManager.getToken());
        getVideoRequse.addParam("physical_id", physicalId);
        getVideoRequse.addParam("url", url);
        // Reads may take up to 60 seconds, while connecting gives up after 8 seconds.
        getVideoRequse.setReadTimeout(60 * 1000);
        getVideoRequse.setConnectTimeout(8 *1000);
        return RequestLoader.downloadFileWithProgress(getVideoRequse, videoPath + fileName, new RequestLoader.ProgressCallback() {
            @Override
            public void onProgress(long progress, long total) {
                if (listener != null)
                    listener.onProgress(progress, total);
            }

            @Override
            public void onFileResult(int code, File file) {
                // On success the listener gets a File built from the requested path rather than
                // the File the loader returned; on failure it gets the loader's File unchanged,
                // which may be null.
                if (ResponseUtils.isSuccess(code) && file != null) {
                    File videoFile = new File(videoPath + fileName);
                    if (listener != null) {
                        listener.onComplete(code, videoFile, url);
                    }
                } else {
                    if (listener != null) {
                        listener.onComplete(code, file, url);
                    }
                }
            }
        });
    }

    public static boolean isPhotoExists(Context context,String filePath){
        String photo = CryptoUtil.md5(filePath)+".mp4";
        String photoPath= CacheFileUtils.getDirPath("/cydedex/photo/");
        File photoFile=new File(photoPath+photo);
        if (photoFile.exists())
        {
            return true;
        }
        return false;
    }

    public static CancellableTask downloadPhoto(Context context,final String url,final RequestLoader.ProgressCallback listener){
        // Passing null and -1 keeps both physical_id and transcoding out of the request.
        return downloadPhotoFile(context, url, null, -1, listener);
    }

    public static String getPhotoPath(String url){
        String photo = CryptoUtil.md5(url)+".mp4";
        String photoPath= CacheFileUtils.getDirPath("/cydedex/photo/");
        return photoPath+photo;
    }

    public static boolean isVideoFileExists(final String url){
        Logger.logInfo("url = "+url);
        final String videoPath = CacheFileUtils.getDirPath("/cydedex/video/");
        // Looks for the hash with no extension, so it finds only videos saved with a null or empty
        // extName, such as those from downloadVideoById.
        File videoFile =new File(videoPath+CryptoUtil.md5(url));
        Logger.logInfo("file.exists() = "+videoFile.exists()+" -- file path = "+videoFile.getAbsolutePath());
        return videoFile.exists();
    }
    public static CancellableTask downloadPhotoFile(final Context context,final String url,String physicalId,int transcoding,final RequestLoader.ProgressCallback listener){
        final String photo = CryptoUtil.md5(url)+".mp4";
        final String photoPath=CacheFileUtils.getDirPath("/cydedex/photo/");
        final String data=photoPath+photo;
        HttpRequest getVideoRequse=new HttpRequest(ApiUrls.HostType.HOST_TYPE_ALERT, ApiUrls.getFilePath);
        getVideoRequse.addParam("token", LoginManager.getToken());
        getVideoRequse.addParam("url", url);
        if (!SystemUtils.isNullOrEmpty(physicalId))
        {
            getVideoRequse.addParam("physical_id", physicalId);
        }

        // -1 means no transcoding parameter
        if (transcoding != -1)
        {
            getVideoRequse.addIntParam("transcoding", transcoding);
        }
        getVideoRequse.setReadTimeout(60*1000);
        getVideoRequse.setConnectTimeout(8*1000);
        return RequestLoader.downloadFileWithProgress(getVideoRequse, data, new RequestLoader.ProgressCallback() {
            @Override
            public void onProgress(long progress, long total) {
                // Unlike downloadVideoFile, this callback calls listener without a null check, so
                // a non-null listener is required.
                listener.onProgress(progress,total);
            }

            @Override
            public void onFileResult(int code, File file) {
                if (ResponseUtils.isSuccess(code) && file != null){
                    // On API level 30 and above the file is copied to the gallery through
                    // CacheFileUtils; below that, a media-scanner broadcast on the file URI makes
                    // it visible.
                    if(Build.VERSION.SDK_INT> 29) {
                        CacheFileUtils.saveVideoToGallery(file.getAbsolutePath());
                    } else {
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.parse("file://"+photoPath+photo)));
                    }
                }
                // Runs for every result code, after any gallery step.
                listener.onFileResult(code,file);
            }
        });
    }

    public static CancellableTask downloadVideoById(final String entityId,final String alertValue,final RequestLoader.DownloadListener listener)
    {
        // entityId is sent as the url and alertValue as the physical id, with no extension on the
        // saved file.
        return downloadVideo(entityId,alertValue,null,listener);
    }
}
