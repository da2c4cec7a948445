/*
 * Runs when queryChannelCvr finishes. If the fragment's view still exists, it rebuilds the options
 * menu and resets playback, and for a CameraPlayCloudFragment it first reloads player data with
 * initPlayerData(true).
 */
package com.cydedex.ui.media;

import com.cydedex.ui.media.playback.PlaybackFragment;

class ResetCallback implements PlaybackFragment.DoneCallback {
    final ChannelChangeListener listener;

    ResetCallback(ChannelChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFinished() {
        if (!listener.fragment.isViewReady())
            return;
        listener.fragment.setHasOptionsMenu(false);
        listener.fragment.setHasOptionsMenu(true);
        if (listener.fragment instanceof CameraPlayCloudFragment) {
            listener.fragment.initPlayerData(true);
            listener.resetPlayback();
        } else
            listener.resetPlayback();
    }
}
