/*
 * Switches the fragment to a channel picked in the grid. It updates channelIndex, tells the
 * dispatcher, resets both axes' ranges, selects today, switches channel and hides the grid. If
 * queryChannelCvr returns false, the status resets to INITIAL at once; otherwise RefreshCallback
 * does the reset when it is called.
 */
package com.cydedex.ui.media;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.cydedex.ui.adapter.MultiCameraAdapter;
import com.cydedex.ui.media.callback.CameraActionView.PlayStatus;
import com.cydedex.ui.media.view.MediaStatusDispatcher;

class ItemSelectListener implements MultiCameraAdapter.OnCameraClickListener {

    final CameraPlaybackFragment fragment;

    ItemSelectListener(CameraPlaybackFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Restarts loading from INITIAL; setting the options menu off and on makes the fragment
     * invalidate it so it is rebuilt.
     */
    final void resetToInitial() {
        fragment.setStatus(PlayStatus.STATUS_INITIAL);
        fragment.setHasOptionsMenu(false);
        fragment.setHasOptionsMenu(true);
    }

    /**
     * {@inheritDoc}
     *
     * @param view     root view of the item in the grid.
     * @param position selected item position.
     */
    @Override
    public void onCameraClick(View view, int position) {
        // Picking the channel that is already shown only hides the grid.
        if (fragment.channelIndex != position) {
            fragment.channelIndex = position;

            final MediaStatusDispatcher controller = fragment.playbackController;
            controller.onSignalChanged(position);

            fragment.portTimeView.setRange(fragment);
            fragment.landTimeView.setRange(fragment);
            fragment.seekToToday();

            fragment.switchChannel(fragment.channelIndex);
            final FragmentActivity activity = fragment.getActivity();
            if (activity instanceof CameraPlayActivity) {
                CameraPlayActivity activity1 = (CameraPlayActivity) activity;
                activity1.selectChannel(fragment.channelIndex);
            }
            fragment.scrollGridContainer.setVisibility(View.GONE);
            if (fragment.queryChannelCvr(fragment.channelIndex, new RefreshCallback(this)))
                ;
            else {
                resetToInitial();
            }
        } else {
            fragment.scrollGridContainer.setVisibility(View.GONE);
        }
    }
}
