/*
 * Sends non-streaming remote commands to one device over a ClientCore handle and routes the
 * replies to one callback. setCallback or createChannelOperation stores the callback and creates
 * the handle. After that, each command method builds a small JSON body and calls RemoteOperation,
 * CommonGetDevice or CommonSetDevice, doing nothing when the handle is -1 or the server engine is
 * not connected. Replies arrive in handleEvent, which maps each OK/FAILED event pair to a numeric
 * ops code and passes the raw result to onResult6; unrecognised events go to NetPlayer.
 */
package com.cydedex.engine;

import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.support.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 设备的远程操作引擎
 * 不支持流传输的远程对对设备的操作
 * </pre>
 */
public class DeviceAccSetEngine extends NetPlayer {
    /**
     * <pre>
     * 操作设备远程操作回调的接口定义
     * </pre>
     */
    public interface OperateCallback {
        /**
         * <pre>
         * 远程操作回调
         * <pre>
         * @param ops 远程操作的状态
         * @param result 是否成功: true:成功；false:失败
         * @param data 成功或失败返回的带参数的详细信息的字符串
         */
        void onResult6(int ops, boolean result, String data);
    }

    /**
     * The listener the screens hand to setCallback: onResult6 gets every reply, and passes
     * it on to onResult for a listener that takes that one instead.
     */
    public interface AccSetListener extends OperateCallback {
        @Override
        default void onResult6(int ops, boolean result, String data) {
            onResult(ops, result, data);
        }

        /**
         * Empty by default so that a listener overriding onResult6 directly need not implement
         * this one.
         */
        default void onResult(int ops, boolean result, String data) {
        }
    }

    /**
     * 操作设备时的回调对象
     */
    protected OperateCallback callback = null;

    /**
     * <pre>
     * 构造方法
     * </pre>
     * @param deviceId 远程操作的设备的physical_id
     */
    public DeviceAccSetEngine(String deviceId) {
        super(deviceId, 0);
    }

    @Override
    protected void handleEvent(ZEventCode code, String result) {
        // Each OK/FAILED pair shares one ops code, and the boolean tells them apart: buzzer 26,
        // door lock 30, remote reset 23, add preset 24, modify preset 25, SD operate 22, SD query
        // 21, set detection area 27, get detection area 28, watering 29, common set 31, common get
        // 32. With no callback the reply is dropped.
        switch(code) {
        case Z_OPRATE_BUZZER_OK:
            if (callback != null) {
                callback.onResult6(26, true, result);
            }
            break;
        case Z_OPRATE_BUZZER_FAILED:
            if (callback != null) {
                callback.onResult6(26, false,result);
            }
            break;
        case Z_OPRATE_DOORLOCKS_OK:
            if (callback != null) {
                callback.onResult6(30, true, result);
            }
            break;
        case Z_OPRATE_DOORLOCKS_FAILED:
            if (callback != null) {
                callback.onResult6(30, false,result);
            }
            break;
        case Z_REMOTE_RESET_OK:
            if (callback != null) {
                callback.onResult6(23, true, result);
            }
            break;
        case Z_REMOTE_RESET_FAILED:
            if (callback != null) {
                callback.onResult6(23, false,result);
            }
            break;
        case Z_ADD_PRESET_POINT_OK:
            if (callback != null) {
                callback.onResult6(24, true, result);
            }
            break;
        case Z_ADD_PRESET_POINT_FAILED:
            if (callback != null) {
                callback.onResult6(24, false,result);
            }
            break;
        case Z_MODIFY_PRESET_POINT_OK:
            if (callback != null) {
                callback.onResult6(25, true, result);
            }
            break;
        case Z_MODIFY_PRESET_POINT_FAILED:
            if (callback != null) {
                callback.onResult6(25, false,result);
            }
            break;
        case Z_SD_OPERATE_OK:
            if (callback != null) {
                callback.onResult6(22, true, result);
            }
            break;
        case Z_SD_OPERATE_FAILED:
            if (callback != null) {
                callback.onResult6(22, false,result);
            }
            break;
        case Z_SD_QUERY_OK:
            if (callback != null) {
                callback.onResult6(21, true, result);
            }
            break;
        case Z_SD_QUERY_FAILED:
            if (callback != null) {
                callback.onResult6(21, false,result);
            }
            break;
        case Z_SET_DETECTION_AREA_OK:
            if (callback != null) {
                callback.onResult6(27, true, result);
            }
            break;
        case Z_SET_DETECTION_AREA_FAILED:
            if (callback != null) {
                callback.onResult6(27, false,result);
            }
            break;
        case Z_GET_DETECTION_AREA_OK:
            if (callback != null) {
                callback.onResult6(28, true, result);
            }
            break;
        case Z_GET_DETECTION_AREA_FAILED:
            if (callback != null) {
                callback.onResult6(28, false,result);
            }
            break;
        case Z_WATERING_OPERATE_OK:
            if (callback != null) {
                callback.onResult6(29, true, result);
            }
            break;
        case Z_WATERING_OPERATE_FAILED:
            if (callback != null) {
                callback.onResult6(29, false,result);
            }
            break;
        case Z_COMMON_SET_OK:
            if (callback == null) {
                break;
            }
            if (callback != null) {
                callback.onResult6(31, true, result);
            }
            break;
        case Z_COMMON_SET_FAILED:
            if (callback == null) {
                break;
            }
            if (callback != null) {
                callback.onResult6(31, false,result);
            }
            break;
        case Z_COMMON_GET_OK:
            if (callback == null) {
                break;
            }
            if (callback != null) {
                callback.onResult6(32, true, result);
            }
            break;
        case Z_COMMON_GET_FAILED:
            if (callback == null) {
                break;
            }
            if (callback != null) {
                callback.onResult6(32, false,result);
            }
            break;
        default:
            super.handleEvent(code, result);
            break;
        }
    }

    /**
     * This engine never starts a stream, so no configuration is sent.
     */
    @Override
    protected void configure(StreamConfig req) {

    }

    /**
     * Sends RemoteOperation type 0 with no body. The first RemoteOperation argument selects the
     * command: 0 here, 1 sendOpType, 2 sendChannelOperation, 3 addPresetPoint, 4
     * modifyPresetPoint, 5 sendOperationWithId, 6 setDetectionArea and setDetectionAreaRaw, 7
     * getDetectionArea.
     */
    public void stopOperation() {
        if (handle != -1 && getServerEngine().isConnected())
            ClientCore.RemoteOperation(0, handle, null);
    }

    /**
     * <pre>
     * 添加预设位
     * </pre>
     * @param passiveId 设备id
     * @param presetName 预设位名称
     */
    public void addPresetPoint(String passiveId, String presetName) {
        // Silently skipped, with no callback, when there is no handle or no connection; otherwise
        // the reply later comes back as ops 24.
        if (handle != -1 && getServerEngine().isConnected()) {
            JSONObject params = new JSONObject();
            try {
                params.put("passive_id", passiveId);
                params.put("preset_name", presetName);
            } catch (JSONException e){
                // A JSONException leaves params with only the keys put so far, and that partial
                // object is still sent below.
                e.printStackTrace();
            }
            ClientCore.RemoteOperation(3, handle, params.toString());
        }
    }

    /**
     * <pre>
     * 修改预设位
     * </pre>
     * @param passiveId 设备id
     * @param presetOriName 原始预设位名称
     * @param presetNewName 新的预置位名称
     */
    public void modifyPresetPoint(String passiveId, String presetOriName, String presetNewName) {
        // The body names the existing preset in preset_name and the new one in preset_new_name;
        // the reply comes back as ops 25.
        if (handle != -1 && getServerEngine().isConnected()) {
            JSONObject params = new JSONObject();
            try {
                params.put("passive_id", passiveId);
                params.put("preset_name", presetOriName);
                params.put("preset_new_name", presetNewName);
            } catch (JSONException e){
                e.printStackTrace();
            }
            ClientCore.RemoteOperation(4, handle, params.toString());
        }
    }

    /**
     * <pre>
     * 设备发送操作
     * </pre>
     * @param opType 操作类型
     * @param dataProjector 通道
     */
    public void sendChannelOperation(int opType, int dataProjector) {
        // Unlike the other senders, this one also checks that getServerEngine() is not null before
        // asking whether it is connected.
        if (handle != -1 && getServerEngine() != null && getServerEngine().isConnected()) {
            JSONObject params = new JSONObject();
            try {
                params.put("op_type", opType);
                params.put("channel", dataProjector);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ClientCore.RemoteOperation(2, handle, params.toString());
        }
    }

    /**
     * <pre>
     * 创建执行操作
     * </pre>
     * @param callback 设备操作的反馈
     */
    public void setCallback(OperateCallback callback) {
        // The callback is stored before create so that replies raised once the handle exists can
        // reach it. Calling again replaces the callback and calls create again.
        this.callback = callback;
        super.create(null);
    }

    /**
     * <pre>
     * 通道创建执行操作
     * </pre>
     * @param callback
     * @param electric_door_channel 通道id
     */
    public void createChannelOperation(OperateCallback callback, int electric_door_channel) {
        // Same as setCallback, but the handle is bound to the given channel.
        this.callback = callback;
        super.createForChannel(null, electric_door_channel);
    }

    /*
     * 远程操作
     */
    public void getCommonDevice(String cmd) {
        // cmd is handed to ClientCore unchanged; its reply arrives as ops 32.
        if (handle != -1 && getServerEngine().isConnected()) {
            ClientCore.CommonGetDevice(handle, cmd);
        }
    }

    /*
     * 远程操作
     */
    public void setCommonDevice(String cmd) {
        // Same as getCommonDevice but for setting; the reply arrives as ops 31.
        if (handle != -1 && getServerEngine().isConnected()) {
            ClientCore.CommonSetDevice(handle, cmd);
        }
    }

    /*
     * 设备发送操作
     */
    public void sendOpType(int opType) {
        if (handle != -1 && getServerEngine().isConnected()) {
            JSONObject params = new JSONObject();
            try {
                // Only op_type is sent, with no channel or device id, unlike sendChannelOperation
                // and sendOperationWithId.
                params.put("op_type", opType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ClientCore.RemoteOperation(1, handle, params.toString());
        }
    }

    /*
     * 获取侦测区域
     */
    public void getDetectionArea(int channel, String physicalId) {
        if (handle != -1 && getServerEngine().isConnected()) {
            JSONObject params = new JSONObject();
            try {
                params.put("channel", channel);
                params.put("physical_id", physicalId);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            String string = params.toString();
            // Logs the request body at error level on every call before sending it; the reply
            // arrives as ops 28.
            Logger.logError("GetDetectionArea= string=" + string);
            ClientCore.RemoteOperation(7, handle, string);
        }
    }

    /**
     * <pre>
     * 设备发送操作
     * </pre>
     * @param opType 操作类型
     * @param physicalId 设备id
     */
    public void sendOperationWithId(int opType, String physicalId) {
        if (handle != -1 && getServerEngine().isConnected()) {
            JSONObject params = new JSONObject();
            try {
                params.put("op_type", opType);
                params.put("physical_id", physicalId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sends op_type with a physical_id instead of a channel.
            ClientCore.RemoteOperation(5, handle, params.toString());
        }
    }

    /**
     * <pre>
     * 设置侦测区域
     * </pre>
     * @param x 侦测区域坐标x，百分比
     * @param y 侦测区域坐标y，百分比
     * @param width 侦测区域宽度，百分比
     * @param height 侦测区域的高度，百分比
     * @param channel 通道id
     * @param physicalId 设备id
     */
    public void setDetectionArea(float x, float y, float width, float height, int channel, String physicalId) {
        if (handle != -1 && getServerEngine().isConnected()) {
            JSONObject params = new JSONObject();
            try {
                // x, y, width and height go in as numbers. A NaN or infinite value makes put
                // throw, so the later keys are left out and the partial object is still sent. For
                // example, x 10, y 20, width 50, height 40 gives a body with those four numbers
                // plus channel and physical_id.
                params.put("x", x);
                params.put("y", y);
                params.put("width", width);
                params.put("height", height);
                params.put("channel", channel);
                params.put("physical_id", physicalId);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            ClientCore.RemoteOperation(6, handle, params.toString());
        }
    }

    /**
     *  设置侦测区域(原始数据)
     */
    public void setDetectionAreaRaw(String out) {
        if (handle != -1 && getServerEngine().isConnected()) {
            // Sends the caller's string as is under the same operation type 6 as setDetectionArea,
            // so its reply also arrives as ops 27.
            ClientCore.RemoteOperation(6, handle, out);
        }
    }


}
