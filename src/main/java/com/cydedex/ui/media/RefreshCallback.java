/*
 * Finishes a channel switch once queryChannelCvr calls back.
 */
package com.cydedex.ui.media;

import com.cydedex.ui.media.playback.PlaybackFragment;

class RefreshCallback implements PlaybackFragment.DoneCallback {

    final ItemSelectListener selectListener;

    RefreshCallback(ItemSelectListener listener) {
        this.selectListener = listener;
    }

    @Override
    public void onFinished() {
        // Does nothing if the fragment is no longer alive; a CloudPlayFragment also reloads the
        // day's records before the reset.
        if (selectListener.fragment.isAlive()) {
            selectListener.fragment.setHasOptionsMenu(false);
            selectListener.fragment.setHasOptionsMenu(true);
            if (selectListener.fragment instanceof CloudPlayFragment) {
                selectListener.fragment.loadDayRecords(true);
                selectListener.resetToInitial();
            } else {
                selectListener.resetToInitial();
            }
        }
    }
}
