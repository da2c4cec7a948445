/*
 * Plays a recorded file of a device channel over a time range through ClientCore's fast cloud
 * play. createHandle opens a device handle and sets its AES key and a flash_back parameter.
 * playTimeRange then marks playback as starting and, when a handle exists, configure sends the
 * file path, the range in seconds and the device's time zone offset. handleEvent updates playState
 * on resume, pause and finish and notifies the listener.
 */
package com.cydedex.engine;

import android.text.TextUtils;

import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 快速云播放器
 * </pre>
 */
public class FastCloudNewPlayer extends VideoPlayer {

    private DeviceItem deviceItem;
    private int channel;
    private String filePath = ""; // 文件路径
    class TimeRangeRequest extends StreamConfig {
        public long startTime;
        public long endTime;

        public TimeRangeRequest(long start, long end) {
            startTime = start;
            endTime = end;
        }

        private static final long serialVersionUID = 1L;
    }

    public FastCloudNewPlayer(DeviceItem Item, int channel, String path) {
        this.deviceItem = Item;
        this.channel = channel;
        this.filePath = path;
    }

    @Override
    protected int createHandle(int flag) {
        boolean extendValid = deviceItem != null && deviceItem.isExtendValid(24, false);
        boolean isOldPlatFormDevice = deviceItem != null && !deviceItem.isNewPlatformDevice();
        // The first argument is 1 for a device that is not on the new platform and 0 otherwise,
        // and the last is 1 only when isExtendValid(24, false) holds.
        int handle = ClientCore.CreateDeviceHandle(isOldPlatFormDevice ? 1 : 0,
                deviceItem.physical_id, channel, this, 5, extendValid ? 1 : 0);
        if (!TextUtils.isEmpty(deviceItem.aes_key)) {
            String aesKeyCommand = String.format("{\"aes_key\":\"%s\"}", deviceItem.aes_key);
            ClientCore.SetParams(handle,aesKeyCommand);
        }
        // flash_back is always set, after the optional AES key, as {"flash_back":1}.
        String flashBackCommand = String.format("{\"flash_back\":%d}", 1);
        ClientCore.SetParams(handle,flashBackCommand);
        return handle;
    }

    @Override
    protected void handleEvent(ZEventCode code, String result) {
        switch(code) {
            case Z_START_PLAY_OK:
                super.handleEvent(code, result);
                break;
            // As in AlertPlayer, resume and pause move playState only out of 6 and 5 respectively;
            // unlike there, a successful start does not open sound.
            case Z_RESUME_PLAY_OK:
                if (playState == 6)
                    playState = 3;
                if(listener != null)
                    listener.onStatusChanged(4, true, result);
                break;
            case Z_RESUME_PLAY_FAILED:
                if (playState == 6)
                    playState = 4;
                if(listener != null)
                    listener.onStatusChanged(4, false, JsonUtil.getString(result, "reason"));
                break;
            case Z_PAUSE_PLAY_OK:
                if (playState == 5)
                    playState = 4;
                if(listener != null)
                    listener.onStatusChanged(3, true, result);
                break;
            case Z_PLAY_FINISH:
                playState = 0;
                soundState = 0;
                if (listener != null)
                    listener.onErrorMessage(2, result);
                break;

            default:
                super.handleEvent(code, result);
                break;
        }
    }

    /**
     * <pre>
     * 按时间段播放
     * </pre>
     *
     * @param start_time 开始时间
     * @param end_time 结束时间
     */
    public void playTimeRange(long start_time, long end_time) {
        // playState becomes 1 and the listener gets code 1 before the handle check, so both change
        // even when no request is sent.
        this.playState = 1;
        if(listener != null)
            listener.onCodeResult(1, 1);
        if (handle != -1)
            configure(new TimeRangeRequest(start_time, end_time));
    }

    @Override
    protected void configure(StreamConfig req) {
        TimeRangeRequest timeRange = (TimeRangeRequest)req;
        JSONObject params = new JSONObject();
        try {

            // Milliseconds become whole seconds as strings by integer division, so 90500 gives
            // "90".
            String startTimeStr = timeRange.startTime / 1000 + "";
            String endTimeStr = timeRange.endTime / 1000 + "";
            params.put("file_path", filePath);
            params.put("start_time", startTimeStr);
            params.put("end_time", endTimeStr);
            params.put("timezone", deviceItem.offset_seconds);//时区（时区设置）

            Logger.logInfo("timeout = " + req.timeout + " -- params = " + params.toString());
            // req.timeout comes from StreamConfig; if building params throws, nothing is sent.
            ClientCore.StartFastCloudPlay2(handle, req.timeout, params.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPlayError(ZEventCode code, String result) {}
}
