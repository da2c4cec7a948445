/*
 * Wraps the face and people-record endpoints on the AI host: registering faces, querying them,
 * uploading or replacing images, renaming, deleting and setting status. Each method first checks
 * the login token and returns false, or null for uploads, when it is invalid. Most calls also send
 * a flag that separates operations on a shared path; on the manage path, for instance, flag 0
 * carries face_url and flag 1 carries face_id. Plain requests go through RequestManager, and file
 * uploads go through RequestLoader.upload, which returns a CancellableTask. Each callback is
 * null-checked; the two query methods parse a FaceSearchResponse with Gson on success.
 */
package com.cydedex.api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.cydedex.data.FaceSearchResponse;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ApiUrls.HostType;
import com.cydedex.http.CancellableTask;
import com.cydedex.http.FileRequest;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestLoader;
import com.cydedex.http.RequestLoader.JsonCallback;
import com.cydedex.http.RequestManager;
import com.cydedex.http.RequestManager.HttpResultListener;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.LoginManager;

import org.json.JSONObject;

public class FaceApi extends HttpCallbacks {

    /**
     * Shares its signature with FaceQueryCallback: queryFace takes this one and queryFaceStatus
     * the other, and in both the response is null whenever the code is not a success.
     */
    public interface FaceListCallback {
        void onResult(int code, FaceSearchResponse response);
    }

    public interface FaceQueryCallback {
        void onResult(int code, FaceSearchResponse response);
    }


    /**
     * 添加一个人物记录
     *
     * @param peopleId 人物档案id
     * @param faceId   人脸帧id
     * @param imageUrl 图片url
     * @param faceName 人物姓名
     * @param callback 回调函数
     * @return 是否发送成功
     */
    public static boolean addFace(String peopleId, String faceId, String imageUrl, String faceName,
            ResultCallback callback) {
        if (!LoginManager.isTokenValid()) { return false; }

        HttpRequest httpParams = new HttpRequest(HostType.HOST_TYPE_AI, ApiUrls.faceRegPath);
        httpParams.addParam("tokenid", LoginManager.getToken());
        // peopleId and faceId are each optional, but img_url and face_name are always added;
        // unlike the other faceRegPath calls, no flag is sent.
        if (!TextUtils.isEmpty(peopleId)) {
            httpParams.addParam("people_id", peopleId);
        }
        if (!TextUtils.isEmpty(faceId)) {
            httpParams.addParam("face_id", faceId);
        }
        httpParams.addParam("img_url", imageUrl);
        httpParams.addParam("face_name", faceName);
        // Only the error code is forwarded; the response object is not passed on.
        return RequestManager.sendRequest(httpParams, new HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject object) {
                if (callback != null) {
                    callback.onResult(error);
                }
            }
        });
    }


    /**
     * 查询人脸，可查询所有人脸，某个人脸等查询
     *
     * @param peopleId  人物档案id
     * @param partition 分区名
     * @param source    查询来源
     * @param callback  回调函数
     * @return 是否发送成功
     */
    public static boolean queryFace(String peopleId, String partition, int source, FaceListCallback callback) {
        if (!LoginManager.isTokenValid()) { return false; }

        HttpRequest httpParams = new HttpRequest(HostType.HOST_TYPE_AI, ApiUrls.faceInfoPath);
        httpParams.addParam("tokenid", LoginManager.getToken());
        if (!TextUtils.isEmpty(peopleId)) {
            httpParams.addParam("people_id", peopleId);
        }
        if (!TextUtils.isEmpty(partition)) {
            httpParams.addParam("partition", partition);
        }
        // source is sent unchanged as flag.
        httpParams.addIntParam("flag", source);
        return RequestManager.sendRequest(httpParams, new HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject object) {
                FaceSearchResponse response = null;
                // Gson parses the whole response object only on success. On failure the callback
                // still fires with a null response, so callers must check the code before using
                // it.
                if (ResponseUtils.isSuccess(error)) {
                    response = new Gson().fromJson(object.toString(), FaceSearchResponse.class);
                }
                if (callback != null) {
                    callback.onResult(error, response);
                }
            }
        });
    }

    /**
     * 上传图片
     *
     * @param source   图片来源，仅为0时上传
     * @param faceName 人物姓名
     * @param path     文件路径
     * @param callback 回调接口
     * @return 任务
     */
    public static CancellableTask uploadFaceImage(int source, String faceName, String path, ResultCallback callback) {
        // A token failure returns null, the same value as a skipped upload, so null alone does not
        // tell the caller which case happened.
        if (!LoginManager.isTokenValid()) { return null; }
        // Any source other than 0 returns null without sending, and the callback never fires.
        if (source == 0) {
            FileRequest httpParams = new FileRequest(HostType.HOST_TYPE_AI, ApiUrls.faceRegPath);
            httpParams.addParam("tokenid", LoginManager.getToken());
            httpParams.addIntParam("flag", source);
            httpParams.addParam("face_name", faceName);
            // setFileAndType must come before the next line, which reads getFile() to send the
            // bare file name as img_name.
            httpParams.setFileAndType("img_name", path, 3);
            httpParams.addParam("img_name", httpParams.getFile().getName());
            // The result arrives through a JsonCallback, and only its error code reaches the
            // ResultCallback.
            return RequestLoader.upload(httpParams, new JsonCallback() {
                @Override
                public void onJsonResult(int error, JSONObject object) {
                    if (callback != null) {
                        callback.onResult(error);
                    }
                }
            });
        }
        return null;
    }


    /**
     * 更新已有的人脸
     *
     * @param source   图片来源，仅为1时发送
     * @param faceId   待更新人脸帧id
     * @param imgUrl   新图片URL
     * @param faceName 人物姓名
     * @param callback 回调接口
     * @return 始终为 false
     */
    public static boolean updateFaceImage(int source, String faceId, String imgUrl, String faceName,
            ResultCallback callback) {
        if (!LoginManager.isTokenValid()) { return false; }

        // Only source 1 sends, to the same registration path as uploadFaceImage but with an image
        // URL instead of a file. Other values send nothing and leave the callback uncalled.
        if (source == 1) {
            HttpRequest httpParams = new HttpRequest(HostType.HOST_TYPE_AI, ApiUrls.faceRegPath);
            httpParams.addParam("tokenid", LoginManager.getToken());
            httpParams.addIntParam("flag", source);
            httpParams.addParam("face_id", faceId);
            httpParams.addParam("img_url", imgUrl);
            httpParams.addParam("face_name", faceName);
            RequestManager.sendRequest(httpParams, new HttpResultListener() {
                @Override
                public void onHttpResult(int error, JSONObject object) {
                    if (callback != null) {
                        callback.onResult(error);
                    }
                }
            });
        }
        return false;
    }


    /**
     * 检测图片中是否包含人脸
     *
     * @param url      url对应图片需包含人脸
     * @param callback 回调接口
     * @return 是否发送成功
     */
    public static boolean detectFaceUrl(String url, ResultCallback callback) {
        if (!LoginManager.isTokenValid()) { return false; }

        HttpRequest httpParams = new HttpRequest(HostType.HOST_TYPE_AI, ApiUrls.faceManagePath);
        httpParams.addParam("tokenid", LoginManager.getToken());
        // Flag 0 on the manage path carries a URL; deleteFace uses flag 1 on the same path with
        // face_id, and setPeopleStatus sends a caller-chosen flag there.
        httpParams.addIntParam("flag", 0);
        httpParams.addParam("face_url", url);
        return RequestManager.sendRequest(httpParams, new HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject object) {
                if (callback != null) {
                    callback.onResult(error);
                }
            }
        });
    }

    /**
     * 重命名人物档案
     *
     * @param peopleId  人物档案id
     * @param faceName  新的人物姓名
     * @param callback  回调接口
     * @return 是否发送成功
     */
    public static boolean renameFace(String peopleId, String faceName, ResultCallback callback) {
        if (!LoginManager.isTokenValid()) { return false; }

        HttpRequest httpParams = new HttpRequest(HostType.HOST_TYPE_AI, ApiUrls.faceModifyPath);
        httpParams.addParam("tokenid", LoginManager.getToken());
        httpParams.addParam("people_id", peopleId);
        // Flag 1 on the modify path renames by people_id; flags 2, 4 and 8 on the same path upload
        // image files instead.
        httpParams.addIntParam("flag", 1);
        httpParams.addParam("new_facename", faceName);
        return RequestManager.sendRequest(httpParams, new HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject object) {
                if (callback != null) {
                    callback.onResult(error);
                }
            }
        });
    }

    /**
     * 删除已有人脸
     *
     * @param faceId   人脸帧id
     * @param callback 回调接口
     * @return 是否发送成功
     */
    public static boolean deleteFace(String faceId, ResultCallback callback) {
        if (!LoginManager.isTokenValid()) { return false; }

        HttpRequest httpParams = new HttpRequest(HostType.HOST_TYPE_AI, ApiUrls.faceManagePath);
        httpParams.addParam("tokenid", LoginManager.getToken());
        httpParams.addIntParam("flag", 1);
        httpParams.addParam("face_id", faceId);
        return RequestManager.sendRequest(httpParams, new HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject object) {
                if (callback != null) {
                    callback.onResult(error);
                }
            }
        });
    }

    /**
     * 给已有人物档案添加新照片
     *
     * @param peopleId 人物档案id
     * @param path     文件路径
     * @param callback 回调接口
     * @return 任务
     */
    public static CancellableTask uploadNewPhoto(String peopleId, String path, HttpResultListener callback) {
        if (!LoginManager.isTokenValid()) { return null; }

        FileRequest httpParams = new FileRequest(HostType.HOST_TYPE_AI, ApiUrls.faceModifyPath);
        httpParams.addParam("tokenid", LoginManager.getToken());
        // Keyed by people_id with flag 2, whereas uploadNewImage and uploadFaceSnapshot send
        // face_id.
        httpParams.addParam("people_id", peopleId);
        httpParams.addIntParam("flag", 2);
        httpParams.setFileAndType("new_photo", path, 3);
        httpParams.addParam("new_photo", httpParams.getFile().getName());
        return RequestLoader.upload(httpParams, new JsonCallback() {
            @Override
            public void onJsonResult(int error, JSONObject object) {
                // Unlike the other uploads, the full JSON object is passed on to an
                // HttpResultListener, not just the error code.
                if (callback != null) {
                    callback.onHttpResult(error, object);
                }
            }
        });
    }

    /**
     * 查询人物档案状态
     *
     * @param status   查询标志 flag
     * @param callback 回调接口
     * @return 是否发送成功
     */
    public static boolean queryFaceStatus(int status, FaceQueryCallback callback) {
        if (!LoginManager.isTokenValid()) { return false; }

        HttpRequest httpParams = new HttpRequest(HostType.HOST_TYPE_AI, ApiUrls.faceStatusPath);
        httpParams.addParam("tokenid", LoginManager.getToken());
        // status goes out as flag, and the response is parsed as in queryFace: a
        // FaceSearchResponse on success, null otherwise.
        httpParams.addIntParam("flag", status);
        return RequestManager.sendRequest(httpParams, new HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject object) {
                FaceSearchResponse response = null;
                if (ResponseUtils.isSuccess(error)) {
                    response = new Gson().fromJson(object.toString(), FaceSearchResponse.class);
                }
                if (callback != null) {
                    callback.onResult(error, response);
                }
            }
        });
    }

    /**
     * 给已有人脸上传新图片（flag 8）
     *
     * @param peopleId 人脸id
     * @param path     文件路径
     * @param callback 回调接口
     * @return 任务
     */
    public static CancellableTask uploadFaceSnapshot(String peopleId, String path, ResultCallback callback) {
        if (!LoginManager.isTokenValid()) { return null; }

        FileRequest httpParams = new FileRequest(HostType.HOST_TYPE_AI, ApiUrls.faceModifyPath);
        httpParams.addParam("tokenid", LoginManager.getToken());
        // The argument named peopleId is sent as face_id; only the flag, 8 here and 4 in
        // uploadNewImage, tells these two uploads apart.
        httpParams.addParam("face_id", peopleId);
        httpParams.addIntParam("flag", 8);
        httpParams.setFileAndType("new_img", path, 3);
        // The bare file name read from getFile() is also sent as new_img, so setFileAndType has to
        // run first.
        httpParams.addParam("new_img", httpParams.getFile().getName());
        return RequestLoader.upload(httpParams, new JsonCallback() {
            @Override
            public void onJsonResult(int error, JSONObject object) {
                if (callback != null) {
                    callback.onResult(error);
                }
            }
        });
    }

    /**
     * 给已有人脸上传新图片（flag 4）
     *
     * @param peopleId 人脸id
     * @param path     文件路径
     * @param callback 回调接口
     * @return 任务
     */
    public static CancellableTask uploadNewImage(String peopleId, String path, ResultCallback callback) {
        if (!LoginManager.isTokenValid()) { return null; }

        FileRequest httpParams = new FileRequest(HostType.HOST_TYPE_AI, ApiUrls.faceModifyPath);
        httpParams.addParam("tokenid", LoginManager.getToken());
        httpParams.addParam("face_id", peopleId);
        // Identical to uploadFaceSnapshot apart from flag 4.
        httpParams.addIntParam("flag", 4);
        httpParams.setFileAndType("new_img", path, 3);
        httpParams.addParam("new_img", httpParams.getFile().getName());
        return RequestLoader.upload(httpParams, new JsonCallback() {
            @Override
            public void onJsonResult(int error, JSONObject object) {
                if (callback != null) {
                    callback.onResult(error);
                }
            }
        });
    }

    /**
     * 设置人物状态
     *
     * @param flag     状态标志
     * @param peopleId 人物档案id
     * @param callback 回调接口
     * @return 是否发送成功
     */
    public static boolean setPeopleStatus(int flag, String peopleId, ResultCallback callback) {
        if (!LoginManager.isTokenValid()) { return false; }

        HttpRequest httpParams = new HttpRequest(HostType.HOST_TYPE_AI, ApiUrls.faceManagePath);
        httpParams.addParam("tokenid", LoginManager.getToken());
        // flag is sent as given, with people_id, on the manage path that detectFaceUrl and
        // deleteFace also use with flags 0 and 1.
        httpParams.addIntParam("flag", flag);
        httpParams.addParam("people_id", peopleId);
        return RequestManager.sendRequest(httpParams, new HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject object) {
                if (callback != null) {
                    callback.onResult(error);
                }
            }
        });
    }
}
