/*
 * Sends cloud-disk requests that each carry the token as tokenid and use the caller's baseUrl. One
 * uploads a file from a start offset through FileUploader, one reports a file's status, and one
 * adds files to a folder. Without a valid token nothing is built: the upload returns null and the
 * other two return false.
 */
package com.cydedex.api;

import android.text.TextUtils;

import com.cydedex.cloud_memory.upload.FileUploader;
import com.cydedex.cloud_memory.upload.FileUploader.ProgressListener;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ApiUrls.HostType;
import com.cydedex.http.CancellableTask;
import com.cydedex.http.FileRequest;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestManager;
import com.cydedex.session.LoginManager;

public class CloudDiskApi extends HttpCallbacks {

    /**
     * 上传文件
     *
     * @param baseUrl  文件上传的base url
     * @param fileId   文件Id
     * @param fileType 文件扩展名。如：jpg / png等
     * @param path     文件路径
     * @param start    断点开始位置
     * @param count    每包数据大小
     * @param callback 回调
     */
    public static CancellableTask uploadCloudFile(String baseUrl, String fileId, String fileType, String path, long start,
            long count, ProgressListener callback) {
        if (!LoginManager.isTokenValid()) { return null; }

        FileRequest httpParams = new FileRequest(HostType.HOST_TYPE_CLOUD_DISK, ApiUrls.cloudDiskUploadPath);
        httpParams.addParam("tokenid", LoginManager.getToken());
        httpParams.addParam("file_id", fileId);
        // setFileAndTag must run before the next line, which reads getFile() to send the file's
        // bare name as file_name.
        httpParams.setFileAndTag("file_name", path, fileType);
        httpParams.addParam("file_name", httpParams.getFile().getName());
        httpParams.setBaseUrl(baseUrl);
        // start and count go to FileUploader together with fileId, and the CancellableTask it
        // returns is passed straight back to the caller.
        return FileUploader.upload(httpParams, fileId, start, count, callback);
    }



    public static boolean setFileStatus(String baseUrl, String fileId, int status, RequestManager.HttpResultListener callback) {
        if (!LoginManager.isTokenValid()) { return false; }

        HttpRequest httpParams = new HttpRequest(HostType.HOST_TYPE_CLOUD_DISK, ApiUrls.cloudDiskUploadReportPath);
        httpParams.addParam("tokenid", LoginManager.getToken());
        httpParams.addParam("file_id", fileId);
        httpParams.addIntParam("status", status);
        httpParams.setBaseUrl(baseUrl);
        // The callback goes to RequestManager unwrapped, so its onHttpResult gets the error code
        // and JSON object directly.
        return RequestManager.sendRequest(httpParams, callback);
    }

    public static boolean addFilesToFolder(String baseUrl, String folder_id, String files, RequestManager.HttpResultListener callback) {
        if (!LoginManager.isTokenValid()) { return false; }

        HttpRequest httpParams = new HttpRequest(HostType.HOST_TYPE_CLOUD_DISK, ApiUrls.cloudDiskUploadApplyPath);
        httpParams.addParam("tokenid", LoginManager.getToken());
        // An empty folder_id is left out, while files is sent exactly as passed.
        if (!TextUtils.isEmpty(folder_id)) {
            httpParams.addParam("folder_id", folder_id);
        }
        httpParams.addParam("files", files);
        httpParams.setBaseUrl(baseUrl);
        return RequestManager.sendRequest(httpParams, callback);
    }
}
