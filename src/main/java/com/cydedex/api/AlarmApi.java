/*
 * Builds and sends alarm-message requests to the alert host. Four search variants post to the same
 * message search path, and two single-message calls delete a message or set its read flag. Each
 * method first asks LoginManager for a valid token; if there is none it returns false without
 * building a request. Otherwise it adds the token and the query fields to an HttpRequest, hands it
 * to RequestManager, and returns what sendRequest reports. Search results reach the caller's
 * listener through a ListCallback bound to AlarmItem, while delete and read updates go through a
 * SimpleCallback. The variants differ in which optional fields they add and in when the platform
 * code is included.
 */
package com.cydedex.api;

import android.text.TextUtils;

import com.cydedex.AppConfig;
import com.cydedex.data.AlarmItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ApiUrls.HostType;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestManager;
import com.cydedex.session.LoginManager;

import org.json.JSONObject;

/**
 * Holds only static request builders; the ListCallback and SimpleCallback wrappers it uses come
 * from HttpCallbacks.
 */
public class AlarmApi extends HttpCallbacks {

    /**
     * 按gid查询消息列表，同时指定新类型和移动物体时以 or_filter 组合查询
     *
     * @param devId        设备gid
     * @param newType      新类型
     * @param startTime    最大时间
     * @param count        查询条数
     * @param movingObject 移动物体类型
     * @param listener     回调接口
     * @return 是否发送成功
     */
    public static boolean queryAlarmsByGidFilter(String devId, String newType, long startTime, int count,
            String movingObject, ListIntResultListener<AlarmItem> listener) {
        // With no valid token the method returns false before any request exists, so the listener
        // is never called.
        if (!LoginManager.isTokenValid()) { return false; }

        // Uses the same search path as the other three queries; only the fields added below
        // differ.
        HttpRequest httpParams = new HttpRequest(HostType.HOST_TYPE_ALERT, ApiUrls.messageSearchPath, true);
        httpParams.addParam("token", LoginManager.getToken());
        httpParams.addParam("gid", devId);
        httpParams.addLongParam("max_time", startTime);
        httpParams.addIntParam("count", count);

        // Here the platform code depends only on the brand check, whereas the physical, main and
        // filter queries also require the lower time bound to be zero.
        if (AppConfig.isDefaultBrand()) {
            httpParams.addIntParam("platform", AppConfig.brandCode);
        }

        // When both filters are given they are packed into one JSON object sent as or_filter, not
        // as two plain fields. For example, newType "a" with movingObject "b" sends a single
        // or_filter carrying new_type "a" and moving_object "b", and neither plain key.
        if (!TextUtils.isEmpty(newType) && !TextUtils.isEmpty(movingObject)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("new_type", newType);
                jsonObject.put("moving_object", movingObject);
                httpParams.addParam("or_filter", jsonObject.toString());
            } catch (Exception e) {
            }
        } else {
            // With at most one filter set, each non-empty one goes out as its own plain field, and
            // an empty or null one is left out entirely.
            if (!TextUtils.isEmpty(newType)) {
                httpParams.addParam("new_type", newType);
            }
            if (!TextUtils.isEmpty(movingObject)) {
                httpParams.addParam("moving_object", movingObject);
            }
        }

        // The listener is wrapped in a ListCallback for AlarmItem, and the boolean returned is
        // whatever sendRequest returns.
        return RequestManager.sendRequest(httpParams, new ListCallback<>(AlarmItem.class, listener));
    }

    /**
     * Searches one gid's messages up to max_time, adding new_type and face_id only when non-empty.
     * Unlike queryAlarmsByGidFilter, it has no moving-object filter and never builds or_filter.
     */
    public static boolean queryAlarmsByGid(String devId, String faceId, long startTime, int count, String newType,
            ListIntResultListener<AlarmItem> listener) {
        if (!LoginManager.isTokenValid()) { return false; }

        HttpRequest httpParams = new HttpRequest(HostType.HOST_TYPE_ALERT, ApiUrls.messageSearchPath, true);
        httpParams.addParam("token", LoginManager.getToken());
        httpParams.addParam("gid", devId);
        httpParams.addLongParam("max_time", startTime);
        httpParams.addIntParam("count", count);

        if (!TextUtils.isEmpty(newType)) {
            httpParams.addParam("new_type", newType);
        }

        if (!TextUtils.isEmpty(faceId)) {
            httpParams.addParam("face_id", faceId);
        }

        if (AppConfig.isDefaultBrand()) {
            httpParams.addIntParam("platform", AppConfig.brandCode);
        }

        return RequestManager.sendRequest(httpParams, new ListCallback<>(AlarmItem.class, listener));
    }

    /**
     * 删除消息
     *
     * @param alarmId  报警消息id
     * @param callback 回调接口
     * @return 是否发送成功
     */
    public static boolean deleteAlarm(String alarmId, ResultCallback callback) {
        // An empty alarmId is rejected up front just like a missing token, returning false with
        // nothing sent.
        if (!LoginManager.isTokenValid() || TextUtils.isEmpty(alarmId)) { return false; }
        HttpRequest httpParams = new HttpRequest(HostType.HOST_TYPE_ALERT, ApiUrls.messageDeletePath);
        httpParams.addParam("token", LoginManager.getToken());
        httpParams.addParam("id", alarmId);
        // The ResultCallback is wrapped in a SimpleCallback, as in markAlarmRead, while the search
        // methods use ListCallback.
        return RequestManager.sendRequest(httpParams, new SimpleCallback(callback));
    }

    /**
     * 将消息标记为已阅读或未阅读
     *
     * @param alarmId  报警消息id
     * @param read     阅读状态
     * @param callback 回调接口
     * @return 是否发送成功
     */
    public static boolean markAlarmRead(String alarmId, final int read, ResultCallback callback) {
        if (!LoginManager.isTokenValid() || TextUtils.isEmpty(alarmId)) { return false; }
        HttpRequest httpParams = new HttpRequest(HostType.HOST_TYPE_ALERT, ApiUrls.messageUpdatePath);
        httpParams.addParam("token", LoginManager.getToken());
        httpParams.addParam("id", alarmId);
        // read is sent as given with no range check, so the caller decides which int stands for
        // read or unread.
        httpParams.addIntParam("read", read);
        return RequestManager.sendRequest(httpParams, new SimpleCallback(callback));
    }

    /**
     * 按物理id、被动设备id、主设备id查询 消息列表
     *
     * @param physicalId 物理id
     * @param deviceId   被动设备id
     * @param alertId    主设备id
     * @param faceId     人脸ID
     * @param alertType  警报类型，alertId为空且不为0时使用
     * @param minTime    endTime为0时使用的最大时间
     * @param size       查询条数
     * @param startTime  最小时间，不为0时填充
     * @param endTime    最大时间，不为0时填充
     * @param newType    新的字段用于查询告警
     * @param movingObject 移动物体类型
     * @param listener   回调接口
     * @return 是否发送成功
     */
    public static boolean queryAlarmsByPhysical(String physicalId, String deviceId, String alertId, String faceId,
            int alertType, long minTime, int size, long startTime, long endTime, String newType, String movingObject,
            ListIntResultListener<AlarmItem> listener) {
        // The whole request is built only inside this token check; without a token the method
        // falls through to return false.
        if (LoginManager.isTokenValid()) {
            HttpRequest httpParams = new HttpRequest(HostType.HOST_TYPE_ALERT, ApiUrls.messageSearchPath, true);
            httpParams.addParam("token", LoginManager.getToken());
            // A non-empty deviceId is always sent with physical_id, and physicalId is added as
            // given in that branch. physicalId alone is sent only when deviceId is empty.
            if (!TextUtils.isEmpty(deviceId)) {
                httpParams.addParam("physical_id", physicalId);
                httpParams.addParam("passive_id", deviceId);
            } else if (!TextUtils.isEmpty(physicalId)) {
                httpParams.addParam("physical_id", physicalId);
            }
            httpParams.addIntParam("count", size);
            if (!TextUtils.isEmpty(newType)) {
                httpParams.addParam("new_type", newType);
            }

            if (!TextUtils.isEmpty(movingObject)) {
                httpParams.addParam("moving_object", movingObject);
            }

            // A non-empty alertId wins: main_id is sent and alertType is ignored. Only with no
            // alertId does a non-zero alertType go out, here under msg_type, where
            // queryAlarmsByMain uses main_type. Example: alertId "" and alertType 3 send msg_type
            // 3, while alertType 0 sends neither key.
            if (!TextUtils.isEmpty(alertId)) {
                httpParams.addParam("main_id", alertId);
            } else if (alertType != 0) {
                httpParams.addIntParam("msg_type", alertType);
            }

            if (!TextUtils.isEmpty(faceId)) {
                httpParams.addParam("face_id", faceId);
            }

            // Zero means no lower bound, so min_time is left out.
            if (0 != startTime) {
                httpParams.addLongParam("min_time", startTime);
            }

            // max_time is always sent: endTime when it is non-zero, otherwise minTime. For
            // example, endTime 0 with minTime 5000 sends max_time 5000, while endTime 6000 sends
            // 6000 and minTime goes unused.
            if (0 != endTime) {
                httpParams.addLongParam("max_time", endTime);
            } else {
                httpParams.addLongParam("max_time", minTime);
            }

            // 未指定最小时间时填充平台号
            if (0 == startTime && AppConfig.isDefaultBrand()) {
                // Reached only when startTime is 0 and the brand check passes, so a query that
                // carries min_time never carries platform.
                httpParams.addIntParam("platform", AppConfig.brandCode);
            }

            return RequestManager.sendRequest(httpParams, new ListCallback<>(AlarmItem.class, listener));
        }

        return false;
    }

    /**
     * 按被动设备id、主设备id查询 消息列表
     *
     * @param physicalId 物理id
     * @param deviceId   被动设备id
     * @param alertId    主设备id
     * @param faceId     人脸ID
     * @param alertType  警报类型，alertId为空且不为0时使用
     * @param minTime    endTime为0时使用的最大时间
     * @param size       查询条数
     * @param startTime  最小时间，不为0时填充
     * @param endTime    最大时间，不为0时填充
     * @param newType    新的UI切换报警信息
     * @param listener   回调接口
     * @return 是否发送成功
     */
    public static boolean queryAlarmsByMain(String physicalId, String deviceId, String alertId, String faceId,
            int alertType, long minTime, int size, long startTime, long endTime, String newType,
            ListIntResultListener<AlarmItem> listener) {
        // Matches queryAlarmsByPhysical field for field, except that it has no moving-object
        // filter and sends a fallback alertType as main_type.
        if (LoginManager.isTokenValid()) {
            HttpRequest httpParams = new HttpRequest(HostType.HOST_TYPE_ALERT, ApiUrls.messageSearchPath, true);
            httpParams.addParam("token", LoginManager.getToken());
            if (!TextUtils.isEmpty(deviceId)) {
                httpParams.addParam("physical_id", physicalId);
                httpParams.addParam("passive_id", deviceId);
            } else if (!TextUtils.isEmpty(physicalId)) {
                httpParams.addParam("physical_id", physicalId);
            }
            httpParams.addIntParam("count", size);
            if (!TextUtils.isEmpty(newType)) {
                httpParams.addParam("new_type", newType);
            }

            if (!TextUtils.isEmpty(alertId)) {
                httpParams.addParam("main_id", alertId);
            } else if (alertType != 0) {
                // Uses the key main_type here, where queryAlarmsByPhysical sends msg_type for the
                // same case.
                httpParams.addIntParam("main_type", alertType);
            }

            if (!TextUtils.isEmpty(faceId)) {
                httpParams.addParam("face_id", faceId);
            }

            if (0 != startTime) {
                httpParams.addLongParam("min_time", startTime);
            }

            // Same max_time fallback as the physical query: minTime is sent whenever endTime is 0.
            if (0 != endTime) {
                httpParams.addLongParam("max_time", endTime);
            } else {
                httpParams.addLongParam("max_time", minTime);
            }

            // 未指定最小时间时填充平台号
            if (0 == startTime && AppConfig.isDefaultBrand()) {
                // As in the physical query, platform goes out only when no min_time was sent.
                httpParams.addIntParam("platform", AppConfig.brandCode);
            }

            return RequestManager.sendRequest(httpParams, new ListCallback<>(AlarmItem.class, listener));
        }

        return false;
    }


    /**
     * 根据类型查询消息列表
     *
     * @param physicalId 物理id
     * @param deviceId   被动设备id
     * @param alertId    主设备id
     * @param newType    新的UI切换报警信息
     * @param alertType  消息类型
     * @param startTime  minTime为0时使用的最大时间
     * @param size       查询条数
     * @param endTime    最小时间，不为0时填充
     * @param minTime    最大时间，不为0时填充
     * @param movingObject 移动物体类型
     * @param listener   回调接口
     * @return 是否发送成功
     */
    public static boolean queryAlarmsByFilter(String physicalId, String deviceId, String alertId, String newType,
            int alertType, long startTime, int size, long endTime, long minTime, String movingObject,
            ListIntResultListener<AlarmItem> listener) {
        // Time parameters map to keys by position, not by name: endTime fills min_time, minTime
        // fills max_time, and startTime is the max_time fallback.
        if (LoginManager.isTokenValid()) {
            HttpRequest httpParams = new HttpRequest(HostType.HOST_TYPE_ALERT, ApiUrls.messageSearchPath, true);
            httpParams.addParam("token", LoginManager.getToken());
            if (!TextUtils.isEmpty(deviceId)) {
                httpParams.addParam("physical_id", physicalId);
                httpParams.addParam("passive_id", deviceId);
            } else if (!TextUtils.isEmpty(physicalId)) {
                httpParams.addParam("physical_id", physicalId);
            }
            httpParams.addIntParam("count", size);
            // Same precedence as queryAlarmsByMain: main_id over main_type, and main_type only
            // when alertType is non-zero.
            if (!TextUtils.isEmpty(alertId)) {
                httpParams.addParam("main_id", alertId);
            } else if (alertType != 0) {
                httpParams.addIntParam("main_type", alertType);
            }

            // Example: endTime 1000, minTime 0 and startTime 9000 send min_time 1000 and max_time
            // 9000. No platform is sent, because endTime is non-zero.
            if (0 != endTime) {
                httpParams.addLongParam("min_time", endTime);
            }

            if (0 != minTime) {
                httpParams.addLongParam("max_time", minTime);
            } else {
                httpParams.addLongParam("max_time", startTime);
            }

            // Platform is tied to endTime being zero, because here endTime is the value that fills
            // min_time.
            if (0 == endTime && AppConfig.isDefaultBrand()) {
                httpParams.addIntParam("platform", AppConfig.brandCode);
            }

            // Same or_filter rule as queryAlarmsByGidFilter, with movingObject as moving_object.
            if (!TextUtils.isEmpty(newType) && !TextUtils.isEmpty(movingObject)) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("new_type", newType);
                    jsonObject.put("moving_object", movingObject);
                    httpParams.addParam("or_filter", jsonObject.toString());
                } catch (Exception e) {
                }
            } else {
                if (!TextUtils.isEmpty(newType)) {
                    httpParams.addParam("new_type", newType);
                }
                if (!TextUtils.isEmpty(movingObject)) {
                    httpParams.addParam("moving_object", movingObject);
                }
            }

            return RequestManager.sendRequest(httpParams, new ListCallback<>(AlarmItem.class, listener));
        }

        return false;
    }
}
