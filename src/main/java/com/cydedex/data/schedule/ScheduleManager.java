/*
 * Keeps the schedule list last fetched for a device and turns it back into JSON arrays of on_at,
 * off_at, repeat_day, schedule_id and use_on entries for edits, alongside device-setting requests
 * sent through HttpRequest and RequestManager or DeviceApi, with results passed to small callback
 * interfaces. loadScheduleList fills the shared scheduleList through parseScheduleList, and
 * getSelectedScheduleJson, updateScheduleItem, findItemById, buildJsonWithAdded and toggleSchedule
 * all read that cache, so they see nothing until a load succeeds. waitForLowPowerIpc runs apart
 * from the cache, polling a DeviceAccSetEngine on a Timer and reporting one result.
 */
package com.cydedex.data.schedule;

import android.text.TextUtils;
import android.util.Log;

import com.cydedex.api.DeviceApi;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.LoginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleManager {

    /**
     * Created when the class loads; getInstance hands out this one object, so every caller shares
     * the same cached scheduleList.
     */
    private static ScheduleManager instance = new ScheduleManager();
    /**
     * Set only by parseScheduleList: a list with at least one item on success, otherwise null;
     * updateScheduleItem edits its items in place.
     */
    private ScheduleList scheduleList;

    /**
     * Builds ScheduleItem objects from the reply's data array and replaces the cache before
     * calling back; each path calls onScheduleList once, with the new list or with null. Every
     * entry must carry on_at, off_at, repeat_day, schedule_owner_id, schedule_user_id,
     * schedule_id, is_limit and use_on, or getString/getInt throw and the whole list is dropped.
     */
    private void parseScheduleList(ScheduleListCallback callback, int statusCode, JSONObject response) {
        if (ResponseUtils.isSuccess(statusCode)) {
            ScheduleList newScheduleList = new ScheduleList();
            try {
                JSONArray dataArray = response.getJSONArray("data");
                // An empty data array is handled like a failure: the cache becomes null rather
                // than an empty list.
                if (dataArray.length() > 0) {
                    List<ScheduleItem> items = new ArrayList<>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject scheduleObject = dataArray.getJSONObject(i);
                        ScheduleItem scheduleItem = new ScheduleItem();
                        scheduleItem.setOnAt(scheduleObject.getString("on_at"));
                        scheduleItem.setOffAt(scheduleObject.getString("off_at"));
                        scheduleItem.setRepeatDay(scheduleObject.getInt("repeat_day"));

                        // flag is optional, so it is read only when present and otherwise stays
                        // null.
                        if (scheduleObject.has("flag")) {
                            scheduleItem.setFlag(scheduleObject.getString("flag"));
                        }

                        scheduleItem.setScheduleOwnerId(scheduleObject.getString("schedule_owner_id"));
                        scheduleItem.setScheduleUserId(scheduleObject.getString("schedule_user_id"));
                        scheduleItem.setScheduleId(scheduleObject.getString("schedule_id"));
                        scheduleItem.setIsLimit(scheduleObject.getInt("is_limit"));
                        scheduleItem.setUseOn(scheduleObject.getInt("use_on"));

                        items.add(scheduleItem);
                    }
                    newScheduleList.setItems(items);
                    // The cache is replaced before the callback so code it runs can already use
                    // the lookup and JSON methods on the new list.
                    scheduleList = newScheduleList;
                    callback.onScheduleList(scheduleList);
                } else {
                    scheduleList = null;
                    callback.onScheduleList(scheduleList);
                }
            } catch (JSONException e) {
                scheduleList = null;
                callback.onScheduleList(scheduleList);
            }
        } else {
            scheduleList = null;
            callback.onScheduleList(scheduleList);
        }
    }

    public static ScheduleManager getInstance() {
        return instance;
    }

    /**
     * Sends human_sensitivity to the device-modify path and returns whatever sendRequest returns;
     * the callback later gets the requested sensitivity back on success or -1 on failure.
     */
    public boolean setHumanSensitivity(String deviceId, final int sensitivity, final ResultCallback callback) {
        HttpRequest httpRequest = new HttpRequest(ApiUrls.HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.deviceModifyPath);
        httpRequest.addParam("token", LoginManager.getToken());
        httpRequest.addParam("physical_id", deviceId);
        httpRequest.addIntParam("human_sensitivity", sensitivity);

        return RequestManager.sendRequest(httpRequest, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int statusCode, JSONObject response) {
                Log.e("aaa","设置结果是   "+response.toString());
                if (ResponseUtils.isSuccess(statusCode)) {
                    callback.onResult(sensitivity);
                } else {
                    callback.onResult(-1);
                }
            }
        });
    }

    /**
     * Receives the parsed list, or null when the request failed, the data was empty or an entry
     * could not be read.
     */
    public interface ScheduleListCallback {
        void onScheduleList(ScheduleList scheduleList);
    }

    /**
     * Receives 1 when the low-power key was seen and -1 on timeout.
     */
    public interface LowPowerCallback {
        void onLowPowerResult(int status);
    }

    /**
     * Receives an int whose meaning depends on the method: a sensitivity, 0, -1 or a raw HTTP
     * status.
     */
    public interface ResultCallback {
        void onResult(int result);
    }

    /**
     * Outputs cached items whose id appears in selectedList, in cache order rather than selection
     * order: with cache [A, B, C] and selection [C, A] the result holds A then C. A duplicate id
     * in selectedList emits that item twice, and owner, user, flag and is_limit are not included.
     */
    public String getSelectedScheduleJson(ArrayList<String> selectedList) {
        JSONArray scheduleArray = new JSONArray();
        try {
            if (scheduleList != null && !scheduleList.getItems().isEmpty()) {
                for (ScheduleItem item : scheduleList.getItems()) {
                    for (String enabledScheduleId : selectedList) {
                        if (enabledScheduleId.contentEquals(item.getScheduleId())) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("on_at", item.getOnAt());
                            jsonObject.put("off_at", item.getOffAt());
                            jsonObject.put("repeat_day", item.getRepeatDay());
                            jsonObject.put("schedule_id", item.getScheduleId());
                            jsonObject.put("use_on", item.getUseOn());

                            scheduleArray.put(jsonObject);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Any exception ends the loops and returns the entries built so far; with no cache the
        // result is "[]".
        return scheduleArray.toString();
    }

    /**
     * Sends human_detection plus dev_type 36 and forwards the raw status and response to the
     * listener, leaving success checks to the caller.
     */
    public void setHumanDetection(String deviceId, final int isEnabled, final RequestManager.HttpResultListener listener) {
        HttpRequest httpRequest = new HttpRequest(ApiUrls.HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.deviceModifyPath);
        httpRequest.addParam("token", LoginManager.getToken());
        httpRequest.addParam("physical_id", deviceId);
        httpRequest.addIntParam("human_detection", isEnabled);
        httpRequest.addIntParam("dev_type", 36);

        RequestManager.sendRequest(httpRequest, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int statusCode, JSONObject response) {
                listener.onHttpResult(statusCode, response);
            }
        });
    }

    /**
     * Goes through DeviceApi.setAlarmInterval with mode and reduces the reply to 0 on success or
     * -1 otherwise.
     */
    public void setDeviceEnabled(String deviceId, final int mode, final ResultCallback callback) {
        DeviceApi.setAlarmInterval(deviceId, mode, new RequestManager.HttpResultListener() {

            @Override
            public void onHttpResult(int statusCode, JSONObject response) {
                if (ResponseUtils.isSuccess(statusCode)) {
                    callback.onResult(0);
                } else {
                    callback.onResult(-1);
                }
            }
        });
    }

    /**
     * Same flow as setHumanSensitivity for the motion_sensitivity field: the sendRequest result
     * returns at once, and the requested value or -1 arrives later through the callback.
     */
    public boolean setMotionSensitivity(String deviceID, final int sensitivity, final ResultCallback callback) {
        HttpRequest httpRequest = new HttpRequest(ApiUrls.HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.deviceModifyPath);
        httpRequest.addParam("token", LoginManager.getToken());
        httpRequest.addParam("physical_id", deviceID);
        httpRequest.addIntParam("motion_sensitivity", sensitivity);

        return RequestManager.sendRequest(httpRequest, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int statusCode, JSONObject response) {
                if (ResponseUtils.isSuccess(statusCode)) {
                    callback.onResult(sensitivity);
                } else {
                    callback.onResult(-1);
                }
            }
        });
    }

    /**
     * Changes the first cached item whose id equals id, then serializes the whole cache; the edit
     * stays in the cache even if the returned string is never sent. With cache [A, B] and id B,
     * B's times and repeat day change and both items are output; an unknown id outputs the list
     * unchanged, and an absent cache gives "[]".
     */
    public String updateScheduleItem(String id, String onTime, String offTime, int repeat) {
        JSONArray scheduleArray = new JSONArray();
        if (scheduleList != null && !scheduleList.getItems().isEmpty()) {
            for (ScheduleItem item : scheduleList.getItems()) {
                if (item.getScheduleId().contentEquals(id)) {
                    item.setOnAt(onTime);
                    item.setOffAt(offTime);
                    item.setRepeatDay(repeat);
                    break;
                }
            }

            try {
                if (scheduleList != null && !scheduleList.getItems().isEmpty()) {
                    for (ScheduleItem item : scheduleList.getItems()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("on_at", item.getOnAt());
                        jsonObject.put("off_at", item.getOffAt());
                        jsonObject.put("repeat_day", item.getRepeatDay());
                        jsonObject.put("schedule_id", item.getScheduleId());
                        jsonObject.put("use_on", item.getUseOn());

                        scheduleArray.put(jsonObject);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return scheduleArray.toString();
    }

    /**
     * Sends nightvision with dev_type 36 and passes the raw result straight to the listener.
     */
    public void setNightVision(String deviceId, final int mode, final RequestManager.HttpResultListener listener) {
        HttpRequest httpRequest = new HttpRequest(ApiUrls.HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.deviceModifyPath);
        httpRequest.addParam("token", LoginManager.getToken());
        httpRequest.addParam("physical_id", deviceId);
        httpRequest.addIntParam("nightvision", mode);
        httpRequest.addIntParam("dev_type", 36);

        RequestManager.sendRequest(httpRequest, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int statusCode, JSONObject response) {
                listener.onHttpResult(statusCode, response);
            }
        });
    }

    /**
     * Start time of the most recent waitForLowPowerIpc call, in milliseconds since the epoch.
     */
    long startTime;

    /**
     * Returns the live cached item with the first matching id, not a copy, or null when nothing
     * matches or no list is cached.
     */
    public ScheduleItem findItemById(String targetId) {
        try {
            if (scheduleList != null && !scheduleList.getItems().isEmpty()) {
                for (ScheduleItem item : scheduleList.getItems()) {
                    if (item.getScheduleId().contentEquals(targetId)) {
                        return item;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Serializes every cached item and appends one new entry at the end holding only on_at, off_at
     * and repeat_day, with no schedule_id or use_on; with no cache the result is a one-element
     * array.
     */
    public String buildJsonWithAdded(String onTime, String offTime, int repeat) {
        JSONArray scheduleArray = new JSONArray();
        try {
            if (scheduleList != null && !scheduleList.getItems().isEmpty()) {
                for (ScheduleItem item : scheduleList.getItems()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("on_at", item.getOnAt());
                    jsonObject.put("off_at", item.getOffAt());
                    jsonObject.put("repeat_day", item.getRepeatDay());
                    jsonObject.put("schedule_id", item.getScheduleId());
                    jsonObject.put("use_on", item.getUseOn());
                    scheduleArray.put(jsonObject);
                }
            }

            JSONObject newSchedule = new JSONObject();
            newSchedule.put("on_at", onTime);
            newSchedule.put("off_at", offTime);
            newSchedule.put("repeat_day", repeat);
            scheduleArray.put(newSchedule);

        } catch (Exception e) {
        }
        return scheduleArray.toString();
    }

    /**
     * The callback runs when DeviceApi returns, after parseScheduleList has replaced the cache.
     */
    public void loadScheduleList(String deviceId, ScheduleListCallback callback) {
        DeviceApi.getSchedule(deviceId, (statusCode, response) -> parseScheduleList(callback, statusCode, response));
    }

    /**
     * Goes through DeviceApi.setAlarmDuration and reports 0 on success or -1 otherwise.
     */
    public void setDeviceMode(String deviceId, final int mode, final ResultCallback callback) {
        DeviceApi.setAlarmDuration(deviceId, mode, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int statusCode, JSONObject response) {
                if (ResponseUtils.isSuccess(statusCode)) {
                    callback.onResult(0);
                } else {
                    callback.onResult(-1);
                }
            }
        });
    }

    /**
     * Sends motion_detection without a dev_type field and forwards the raw status and response.
     */
    public void setMotionDetection(String deviceId, final int isEnabled, final RequestManager.HttpResultListener listener) {
        HttpRequest httpRequest = new HttpRequest(ApiUrls.HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.deviceModifyPath);
        httpRequest.addParam("token", LoginManager.getToken());
        httpRequest.addParam("physical_id", deviceId);
        httpRequest.addIntParam("motion_detection", isEnabled);

        RequestManager.sendRequest(httpRequest, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int statusCode, JSONObject response) {
                listener.onHttpResult(statusCode, response);
            }
        });
    }

    /**
     * Builds a copy of the cached list with use_on flipped for the item whose id matches (0
     * becomes 1, any other value becomes 0) and sends it as the motion schedule. The cached item
     * is left unchanged, so its useOn holds the old state until the list is loaded again; with no
     * cache an empty array "[]" is sent.
     */
    public void toggleSchedule(String deviceId, String id, ResultCallback callback) {
        JSONArray jsonArray = new JSONArray();
        try {
            if (scheduleList != null && !scheduleList.getItems().isEmpty()) {
                for (ScheduleItem item : scheduleList.getItems()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("on_at", item.getOnAt());
                    jsonObject.put("off_at", item.getOffAt());
                    jsonObject.put("repeat_day", item.getRepeatDay());
                    jsonObject.put("schedule_id", item.getScheduleId());

                    // TextUtils.equals accepts null on either side, so a null id raises no
                    // exception here.
                    if (TextUtils.equals(id, item.getScheduleId())) {
                        int newState = item.getUseOn() == 0 ? 1 : 0;
                        jsonObject.put("use_on", newState);
                    } else {
                        jsonObject.put("use_on", item.getUseOn());
                    }
                    jsonArray.put(jsonObject);
                }
            }
        } catch (Exception ignored) {
        }

        DeviceApi.setMotionSchedule(deviceId, jsonArray.toString(), new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int statusCode, JSONObject response) {
                Log.e("aaa","倒转  "+response.toString());
                // Unlike the other setters, the callback gets the raw HTTP status code rather than
                // 0 or -1.
                callback.onResult(statusCode);
            }
        });
    }

    /**
     * Polls the device with an op_type 5 query until a reply's JSON contains "low_power_ipc",
     * which reports 1, or until more than 5000 ms have passed since the start, which reports
     * -1. A result is reported once, from the reply callback or from the next poll.
     */
    public void waitForLowPowerIpc(String deviceId, LowPowerCallback callback) {
        // begin is fixed per call and drives both timeout checks; done lets only one of the timer
        // thread and the engine callback report and clean up.
        final long begin = System.currentTimeMillis();
        startTime=begin;
        final AtomicBoolean done = new AtomicBoolean(false);
        // The device-info reply is ignored; the request is only sent.
        DeviceApi.getDeviceInfo(deviceId, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int statusCode, JSONObject response) {
            }
        });

        // A fresh engine per call, released through its VideoPlayer type once a result is
        // reported.
        DeviceAccSetEngine deviceAccSetEngine = new DeviceAccSetEngine(deviceId);
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Past 5000 ms the task reports -1 if nothing has been reported yet, stops the
                // timer and releases the engine; it returns without querying in either case.
                if (System.currentTimeMillis() - begin > 5000) {
                    if (done.compareAndSet(false, true)) {
                        callback.onLowPowerResult(-1);
                        timer.cancel();
                        VideoPlayer player = deviceAccSetEngine;
                        if (player != null) {
                            player.release();
                        }
                    }
                    return;
                }
                // Each tick sends an op_type 5 query for this device through the engine.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("op_type", 5);
                    obj.put("physical_id", deviceId);
                } catch (JSONException e) {
                }

                if (deviceAccSetEngine != null) {
                    deviceAccSetEngine.getCommonDevice(obj.toString());
                }
            }
        };

        // First query after 200 ms, then every 200 ms, so about 25 queries go out before the 5000
        // ms limit; setCallback runs right after scheduling, while the first query is still 200 ms
        // away.
        timer.schedule(timerTask, 200, 200);
        deviceAccSetEngine.setCallback(new DeviceAccSetEngine.OperateCallback() {

            @Override
            public void onResult6(int errorCode, boolean serial,String jsonStr ) {
                // Only the key's text is checked, so any reply containing "low_power_ipc",
                // whatever its value, reports 1.
                if (jsonStr.contains("low_power_ipc")) {
                    if (!done.compareAndSet(false, true)) {
                        return;
                    }
                    callback.onLowPowerResult(1);//1表示省电
                    // Cancelling both the task and the timer stops further queries once the result
                    // is out.
                    timerTask.cancel();
                    timer.cancel();
                    VideoPlayer player = deviceAccSetEngine;
                    if (player != null) {
                        player.release();
                    }
                    return;
                }
                // A reply without the key that arrives after 5000 ms also reports -1, in case it
                // comes before the timer's own timeout check.
                if (System.currentTimeMillis()-begin>5000){//超过5秒视为失败
                    if (!done.compareAndSet(false, true)) {
                        return;
                    }
                    callback.onLowPowerResult(-1);
                    timerTask.cancel();
                    timer.cancel();
                    VideoPlayer player = deviceAccSetEngine;
                    if (player != null) {
                        player.release();
                    }

                }

            }

        });
    }
}
