/*
 * Callbacks for the player lifecycle: player switches, playback events and errors, status changes,
 * start and finish for each play type, stream results and PlayStatus changes.
 */
package com.cydedex.ui.media.callback;

import com.cydedex.engine.DevicePlayer;

public interface PlayerListener {

    void onPlayerChanged(int switchType, DevicePlayer oldPlayer);
    void onPlayerEvent(int playType, int playEvent, int errType);
    void onStatusChanged(int status);
    void onPlayStarted(int playType);
    void onFinished(int playType);
    void onStreamEvent(int event, int deviceId, boolean allSuccess, String message);
    void onPlayStatusChanged( int playType, CameraActionView.PlayStatus index);
}
