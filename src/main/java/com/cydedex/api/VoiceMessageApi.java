/*
 * Manages device voice messages over HTTP: uploading a recorded file, registering it with a
 * device, listing, deleting, reordering and setting the chime. It also fetches audio files into a
 * local cache. Uploading takes two steps: uploadVoiceMessage posts the file to the alert host and,
 * on success, calls sendVoiceMessage with the returned url as mid. loadVoiceFile returns the
 * cached path at once when the CacheFileUtils path for the url exists. Otherwise it downloads to
 * that same path, so the next call finds the file.
 */
package com.cydedex.api;

import android.text.TextUtils;

import com.cydedex.data.VoiceMessage;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.FileRequest;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestLoader;
import com.cydedex.http.RequestManager;
import com.cydedex.http.CancellableTask;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CacheFileUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceMessageApi extends DeviceApi {
    /**
     * result is 0 for a cache hit. After a download it is whatever RequestLoader reports, and path
     * is null when no file came back.
     */
    public interface FilePathCallback {
        public void onFileReady(int result, String path);
    }

    public static boolean sendVoiceMessage(final DeviceItem item, String url, final String name,
            final HttpCallbacks.ObjectResultListener<VoiceMessage> listener) {
        // media_type 0 is the same value queryVoiceMessages filters on.
        HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.mediaFileAddPath);

        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", item.physical_id);
        request.addIntParam("dev_type", item.type());
        request.addIntParam("media_type", 0);
        request.addParam("mid", url);
        request.addParam("name", name);

        return RequestManager.sendRequest(request, new HttpCallbacks.ObjectCallback<VoiceMessage>(VoiceMessage.class, listener));
    }

    public static CancellableTask uploadVoiceMessage(final DeviceItem item, final String url, final String name,
            final HttpCallbacks.ObjectResultListener<VoiceMessage> listener) {
        // Returns null without sending a request when item, url or name is missing, so callers
        // must handle a null task.
        if(item == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(name)){
            return null;
        }

        FileRequest request = new FileRequest(ApiUrls.HostType.HOST_TYPE_ALERT, ApiUrls.appUploadFilePath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", "");
        request.addIntParam("file_type", 0);
        request.setFileAndType("file_name", name, 3);
        // file_name is taken from the name of the File the request now holds, not from the name
        // argument directly.
        request.addParam("file_name", request.getFile().getName());

        return RequestLoader.upload(request, new RequestLoader.JsonCallback() {
            @Override
            public void onJsonResult(int eCode, JSONObject joInfo) {
                try {
                    // The listener gets null when the upload fails or the response has no url.
                    // Otherwise its result comes from the second request made by sendVoiceMessage.
                    if (ResponseUtils.isSuccess(eCode)) {
                        // 上传成功后，用返回的 url 添加语音留言
                        String mid = joInfo.getString("url");
                        sendVoiceMessage(item, mid, url, listener);
                    } else if (listener != null) {
                        listener.onObjectResult(eCode, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onObjectResult(eCode, null);
                    }
                }
            }
        });
    }

    public static boolean deleteVoiceMessages(DeviceItem item, String ids, HttpCallbacks.ResultCallback callback) {
        // Returns false without a request for a null item or an empty id list.
        if (item == null || TextUtils.isEmpty(ids)) {
            return false;
        }

        HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.mediaFileDelPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", item.physical_id);
        request.addParam("ids", ids);

        return RequestManager.sendRequest(request, new HttpCallbacks.SimpleCallback(callback));
    }

    public static CancellableTask loadVoiceFile(String url, final FilePathCallback callback) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String filePath = CacheFileUtils.buildVideoPathFromUrl(url);
        // A cache hit calls back synchronously with result 0 and returns CancellableTask.NONE, so
        // the callback can run before this method returns.
        if (new File(filePath).exists()) {
            if (callback != null) {
                callback.onFileReady(0, filePath);
            }

            return CancellableTask.NONE;
        }

        return downloadVoiceFile(url, filePath, callback);
    }

    public static CancellableTask downloadVoiceFile(String url, final String path, final FilePathCallback callback) {
        HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_ALERT, ApiUrls.getFilePath);

        request.addParam("token", LoginManager.getToken());
        request.addParam("url", url);
        // Allows a 60-second read timeout and an 8-second connect timeout for the file transfer.
        request.setReadTimeout(60000);
        request.setConnectTimeout(8000);

        return RequestLoader.downloadFile(request, path, new RequestLoader.FileCallback() {
            @Override
            public void onFileResult(int result, File resultFile) {
                if (callback != null) {
                    // A null result file is passed on as a null path rather than throwing.
                    callback.onFileReady(result, resultFile == null ? null : resultFile.getAbsolutePath());
                }
            }
        });
    }

    /**
     * Checks the cache only and never downloads. Returns null for an empty url or a file that does
     * not exist yet.
     */
    public static String getCachedFilePath(String url) {
        if (!TextUtils.isEmpty(url)) {
            String path = CacheFileUtils.buildVideoPathFromUrl(url);
            if (new File(path).exists()) {
                return path;
            }
        }

        return null;
    }

    public static boolean queryVoiceMessages(String id, HttpCallbacks.ListResultCallback<VoiceMessage> listener) {
        HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.mediaFileGetPath);

        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", id);
        request.addIntParam("media_type", 0);

        return RequestManager.sendRequest(request, new HttpCallbacks.ListCallback<VoiceMessage>(VoiceMessage.class, listener));
    }

    public static boolean setVoiceChime(String id, int repeat, HttpCallbacks.ResultCallback callback) {
        HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.deviceModifyAltPath);

        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", id);
        // The repeat argument is sent as the chime value.
        request.addIntParam("chime", repeat);

        return RequestManager.sendRequest(request, new HttpCallbacks.SimpleCallback(callback));
    }

    public static boolean updateVoiceList(DeviceItem item, String messages, HttpCallbacks.ResultCallback callback) {
        HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.mediaFileSetPath);

        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", item.physical_id);
        // messages is sent unchanged as the list parameter.
        request.addParam("list", messages);

        return RequestManager.sendRequest(request, new HttpCallbacks.SimpleCallback(callback));
    }
}
