/*
 * Plays the video attached to an alarm record through ClientCore's alert-play calls. The
 * constructor fills an empty video_url from video_file_url. createHandle picks the play path and
 * asks DeviceManager for the source device; inside that callback it creates the alert handle and
 * passes on any AES key. startPlayback later sends StartAlertPlay from a given time through
 * configure. handleEvent turns resume, pause and finish events into playState changes and listener
 * calls.
 */
package com.cydedex.engine;

import android.text.TextUtils;

import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.JsonUtil;

public class AlertPlayer extends VideoPlayer {
    private AlarmItem alarmItem;
    private String playPath = "";
    private int playHandle = -1;

    public AlertPlayer(AlarmItem alarmItem) {
        this.alarmItem = alarmItem;
        if (TextUtils.isEmpty(alarmItem.video_url))
            alarmItem.video_url = alarmItem.video_file_url;
    }

    /**
     * Only takes effect if called before createHandle, and even then a non-empty
     * locale_video_file_path on the alarm replaces it.
     */
    public void setPlayPath(String playPath) {
        this.playPath = playPath;
    }

    @Override
    protected int createHandle(int type) {
        if (!TextUtils.isEmpty(alarmItem.locale_video_file_path))
            playPath = alarmItem.locale_video_file_path;
        DeviceManager.getInstance().getDeviceAsync(alarmItem.from_id,
                new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem deviceItem) {
                        if (deviceItem != null)
                        {
                            deviceItem.isExtendValid(24, false);
                        }

                        playHandle = ClientCore.CreateAlertPlayHandle(0, playPath, AlertPlayer.this, 0);
                        // A lookup that answers after createHandle returned still gives the player
                        // its handle.
                        handle = playHandle;
                        if(!TextUtils.isEmpty(alarmItem.aes_key)){
                            String aesKeyCommand = String.format("{\"aes_key\":\"%s\"}", alarmItem.aes_key);
                            ClientCore.SetParams(playHandle,aesKeyCommand);
                        }
                    }
                });
        // Returns whatever playHandle holds at this moment. That is the new handle if the lookup
        // answered synchronously, otherwise the earlier value (-1 on first use).
        return playHandle;
    }

    @Override
    protected void handleEvent(ZEventCode code, String result) {
        switch(code) {
        case Z_START_PLAY_OK:
            super.handleEvent(code, result);
            openSound();
            break;
        case Z_RESUME_PLAY_OK:
            // Resume and pause move playState only out of their matching pending value (6 for
            // resume, 5 for pause). The listener is told either way, with code 4 for resume and 3
            // for pause.
            if (playState == 6)
                playState = 3;
            if(listener != null)
                listener.onStatusChanged(4, true, result);
            break;
        case Z_RESUME_PLAY_FAILED:
            if (playState == 6)
                playState = 4;
            // On failure only the "reason" field of the JSON result reaches the listener.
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
            // Finish clears play and sound state to 0, which lets startPlayback run again, and
            // reports it as error message 2.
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

    @Override
    protected void configure(StreamConfig req) {
        ClientCore.StartAlertPlay(handle, playPath, ((AlertStartRequest)req).starttime);
    }

    @Override
    protected void onPlayError(ZEventCode code, String result) {

    }

    /**
     * <pre>
     * 从指定时间开始播放报警视频
     * <pre>
     *
     * @param time 开始时间
     */
    public void startPlayback(String time) {
        // Starts only from playState 0, 2 or 4. State 0 follows Z_PLAY_FINISH, and 4 follows a
        // pause or a failed resume, so both replay and restart after pause pass. Any other state,
        // or a handle of -1, ignores the call without notifying anyone.
        if (handle != -1 && (playState == 2
                || playState == 0 || playState == 4)) {
            configure(new AlertStartRequest(time));
            playState = 1;
            if (listener != null)
                listener.onCodeResult(1, 1);
        }
    }

    class AlertStartRequest extends StreamConfig {
        public AlertStartRequest(String time) {
            starttime = time;
        }

        private static final long serialVersionUID = 1L;
        public String starttime = "";
    }
}
