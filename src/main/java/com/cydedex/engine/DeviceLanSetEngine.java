/*
 * Sends LAN remote operations (door light, preset points, Bluetooth pairing) to one device through
 * a ClientCore handle and reports the replies to a single LanOperateCallback. createOperation
 * stores the callback and creates the handle. The action methods then call ClientCore directly,
 * and handleEvent maps each OK/FAILED event pair to an ops code, passing other events to
 * NetPlayer.
 */
package com.cydedex.engine;

import android.text.TextUtils;

import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.JsonUtil;

/**
 * <pre>
 * 局域网下的远程操作引擎
 * </pre>
 */
public class DeviceLanSetEngine extends NetPlayer {
    /**
     * <pre>
     * 操作设备回调的接口定义
     * </pre>
     */
    public interface LanOperateCallback {
        /**
         * <pre>
         * 局域网远程操作与局域网查询回调
         * <pre>
         * @param ops 操作或是查询状态
         * @param result 是否成功
         * @param data 操作或是查询成功或失败时回调的内容
         */
        void onResult(int ops, boolean result, String data);
    }

    /**
     * 状态回调的接口对象
     */
    protected LanOperateCallback callback = null;

    /**
     * <pre>
     * 创建远程操作引擎
     * </pre>
     * @param deviceId 远程操作的设备id，physical_id
     */
    public DeviceLanSetEngine(String deviceId) {
        super(deviceId, 3);
    }

    @Override
    protected void handleEvent(ZEventCode code, String result) {
        // Codes are door light 21, add preset 22, modify preset 23 and Bluetooth pairing 24. These
        // numbers overlap with DeviceAccSetEngine's codes for other operations, so a listener must
        // know which engine it is attached to.
        switch(code) {
        case Z_DOOR_LIGHT_CONTRL_OK:
            if (callback != null)
                callback.onResult(21, true, result);
            break;
        case Z_DOOR_LIGHT_CONTRL_FAILED:
            if (callback != null)
                callback.onResult(21, false, result);
            break;
        case Z_ADD_PRESET_POINT_OK:
            if (callback != null) {
                // Preset replies pass only the desc field of the JSON result, not the raw string
                // that the other cases pass.
                String desc = JsonUtil.getString(result,"desc");
                callback.onResult(22, true, desc);
            }
            break;
        case Z_ADD_PRESET_POINT_FAILED:
            if (callback != null) {
                String desc = JsonUtil.getString(result,"desc");
                callback.onResult(22, false, desc);
            }
            break;
        case Z_MODIFY_PRESET_POINT_OK:
            if (callback != null) {
                String desc = JsonUtil.getString(result,"desc");
                callback.onResult(23, true, desc);
            }
            break;
        case Z_MODIFY_PRESET_POINT_FAILED:
            if (callback != null) {
                String desc = JsonUtil.getString(result,"desc");
                callback.onResult(23, false, desc);
            }
            break;
        case Z_BLUETOOTH_PAIRING_OK:
            if (callback != null)
                callback.onResult(24, true, result);
            break;
        case Z_BLUETOOTH_PAIRING_FAILED:
            if (callback != null)
                callback.onResult(24, false, result);
            break;
        default:
            super.handleEvent(code, result);
            break;
        }
    }

    @Override
    protected void configure(StreamConfig req) {

    }

    /**
     * <pre>
     * 取消回调接口
     * </pre>
     */
    public void clearCallback() {
        // After this, replies still arrive but are dropped.
        callback = null;
    }

    /**
     * <pre>
     * 门灯的远程操作
     * </pre>
     * @param item 门灯信息
     * @param accessToken token信息
     * @param channelNo 通道
     */
    public void setDoorLight(DeviceItem item, String accessToken, int channelNo) {
        // Requires a handle, a non-empty rgb and a connected server; otherwise nothing is sent.
        // rgb must hold at least three comma-separated integers with no spaces, so "255,128,0"
        // gives r 255, g 128, b 0. Fewer parts or non-numeric parts throw.
        if (handle != -1 && !TextUtils.isEmpty(item.rgb) && getServerEngine().isConnected()) {
            String[] colors = item.rgb.split(",");
            int r = Integer.valueOf(colors[0]);
            int g = Integer.valueOf(colors[1]);
            int b = Integer.valueOf(colors[2]);
            ClientCore.DoorLightContrl(handle,
                    item.light_switch, item.white_switch, item.breathe_switch,
                    r, g, b, accessToken, channelNo);
        }
    }

    /**
     * <pre>
     * 添加预置位
     * </pre>
     * @param str 被操作的预置位信息
     * @return 是否已发送
     */
    public boolean addPresetPoint(String str) {
        // Checks only the handle, not the connection. true means the call was made, and the
        // outcome arrives later as ops 22.
        if (handle != -1) {
            ClientCore.AddPresetPoint(handle, str);
            return true;
        } else {
            return false;
        }
    }

    /**
     * <pre>
     * 修改预置位
     * </pre>
     * @param str 被操作的预置位信息
     * @return 是否已发送
     */
    public boolean modifyPresetPoint(String str) {
        // The outcome of this call arrives later as ops 23.
        if (handle != -1) {
            ClientCore.ModifyPresetPoint(handle, str);
            return true;
        } else {
            return false;
        }
    }

    /**
     * <pre>
     * 局域网的蓝牙配对
     * </pre>
     */
    public void startBluetoothPairing() {
        // Nothing happens without a handle; the result arrives as ops 24.
        if (handle != -1) {
            ClientCore.BluetoothPairing(handle);
        }
    }

    /**
     * <pre>
     * 创建远程操作句柄
     * </pre>
     * @param callback 回调的接口对象
     */
    public void createOperation(LanOperateCallback callback) {
        // The callback is set before create so replies can reach it from the start.
        this.callback = callback;
        super.create(null);
    }
}
