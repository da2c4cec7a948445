/*
 * Holds the fragment, view, target path and media item of one picture download. When the download
 * reports a result, onResult posts a MediaScanRunnable to the view, which runs it on the UI
 * thread.
 */
package com.cydedex.ui.discovery;

import android.view.View;

import com.facebook.fresco.helper.listener.OnSaveListener;
import com.cydedex.data.MediaItem;

/**
 * 相册结果监听
 *
 */
/*package*/ class SaveResultListener implements OnSaveListener {
    final DiscoveryPlayFragment fragment;
    final View view;
    final String filePath;
    final MediaItem item;

    SaveResultListener(DiscoveryPlayFragment fragment, View view, String filePath, MediaItem item) {
        this.fragment = fragment;
        this.view = view;
        this.filePath = filePath;
        this.item = item;
    }

    @Override
    public void onResult(boolean result) {
        view.post(new MediaScanRunnable(this));
    }
}
