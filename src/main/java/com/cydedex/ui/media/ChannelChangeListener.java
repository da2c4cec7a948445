/*
 * Handles a click in the channel picker. Clicking the current channel only closes the picker. A
 * different channel updates the fragment's index, dispatcher, both axes, date, player and activity
 * selection, then closes the picker. It then calls queryChannelCvr with a ResetCallback: when that
 * returns false, playback is reset at once; otherwise the reset is left to the callback.
 */
package com.cydedex.ui.media;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.cydedex.ui.adapter.MultiCameraAdapter;
import com.cydedex.ui.media.callback.CameraActionView.PlayStatus;

class ChannelChangeListener implements MultiCameraAdapter.OnCameraClickListener {
    final CameraPlaybackFragment2 fragment;

    ChannelChangeListener(CameraPlaybackFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCameraClick(View view, int position) {
        if (fragment.channelIndex == position) {
            fragment.gridFrame.setVisibility(View.GONE);
            return;
        }
        fragment.channelIndex = position;
        fragment.viewController.onSignalChanged(position);
        fragment.portTimeView.setRange(fragment);
        fragment.landTimeView.setRange(fragment);
        // selectToday runs before switchChannel, so the new channel opens on today's date.
        fragment.selectToday();
        fragment.switchChannel(fragment.channelIndex);
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof CameraPlayActivity) {
            ((CameraPlayActivity) activity).selectChannel(fragment.channelIndex);
        }
        fragment.gridFrame.setVisibility(View.GONE);
        boolean valid = fragment.queryChannelCvr(fragment.channelIndex, new ResetCallback(this));
        if (!valid) {
            resetPlayback();
        }
    }

    /**
     * Restarts from STATUS_INITIAL, then turns the options menu off and on so the host rebuilds
     * it.
     */
    final void resetPlayback() {
        fragment.setPlaybackStatus(PlayStatus.STATUS_INITIAL);
        fragment.setHasOptionsMenu(false);
        fragment.setHasOptionsMenu(true);
    }
}
