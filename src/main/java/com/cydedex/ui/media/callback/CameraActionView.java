/*
 * Contract for a camera control view that a playback fragment drives. bindPlayer hands the view
 * the host fragment, the player and an ActionListener for user actions. The host then pushes
 * playback state, orientation changes, messages, signal and device updates into the view. It can
 * also swap the player with setPlayer or reset the view with onViewReset. Because the interface
 * extends BaseCallback, an implementation also has to handle BaseCallback's callbacks, such as
 * onStatusChanged.
 */
package com.cydedex.ui.media.callback;

import android.content.res.Configuration;
import android.os.Message;

import com.cydedex.callback.BaseCallback;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.ui.media.playback.PlaybackFragment;

public interface CameraActionView extends BaseCallback {

     /**
      * Playback and device states passed to setActionListener. An implementation maps each state
      * to the state of its controls and may ignore the ones it has no use for; CameraActionBarView
      * reacts to fewer than a third of them.
      */
     enum PlayStatus {
        STATUS_INITIAL,
        STATUS_INIT_DATE,
        STATUS_CHANGE_DATE,
        STATUS_REFRESH_DEV_INFO,
        STATUS_UPDATE_DEV_INFO,
        STATUS_START_PLAY,
        STATUS_DO_PLAYING,
        STATUS_DO_WAKE_UP,
        STATUS_PAUSE_PLAYING,
        STATUS_RESUME_PLAYING,
        STATUS_STOP_PLAYING,
        STATUS_PLAY_FINISHED,
        STATUS_DRAG_TIME,
        STATUS_CHANGE_STREAM,
        STATUS_OFFLINE,
        STATUS_PERMISSION_LIMITED,
        STATUS_CAMERA_OFF,
        STATUS_CAMERA_OPENING,
        STATUS_CAMERA_OPEN_FAILED,
        STATUS_CONNECTION_BROKEN,
        STATUS_CONNECTED_TIME_OUT,
        STATUS_PLAY_FAILED,
        STATUS_WAKE_UP_FAILED,
        STATUS_SLEEP,
        STATUS_RECORD_BROKEN,
        STATUS_NO_RECORD,
        STATUS_GET_RECORD_FAILED,
        STATUS_NOT_SUB_CLOUD_SERVICE,
        STATUS_SUB_CLOUD_SERVICE_EXPIRED,
        STATUS_NO_RECORD_CLOUD ,
        STATUS_NO_RECORD_CLOUD_NOW,
        STATUS_NETWORK_UNAVAILABLE ,
        STATUS_SHOW_ALERT_VIEW,
        STATUS_HIDE_ALERT_VIEW,
        STATUS_START_PLAY_H264,
        STATUS_START_PLAY_H265,
        STATUS_START_CRUISE_ON,
        STATUS_START_CRUISE_OFF,
        STATUS_START_CRUISE_TRACE_ON,
        STATUS_START_CRUISE_TRACE_OFF,
        STATUS_START_CRUISE_PRIVATE_ON,
        STATUS_START_CRUISE_PRIVATE_OFF,
        STATUS_ALARM_ON,
        STATUS_ALARM_OFF,
        STATUS_PET_ON,
        STATUS_PET_OFF
    }


    void bindPlayer(PlaybackFragment playerHost, DevicePlayer player, ActionListener listener);
    /**
     * Receives the current PlayStatus. The ActionListener itself is supplied through bindPlayer.
     */
    void setActionListener(PlayStatus index);
    void applyOrientation(Configuration newConfig);
    void onMessage(int what, Message msg);
    void onSignalChanged(int signal);
    void setPlayer(DevicePlayer player);
    void setBarMode(int mode);
    void onDeviceChanged(DeviceItem device);
    void onViewReset();
}
