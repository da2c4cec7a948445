/*
 * Takes the bitmap that is reloaded for a snapshot while a video plays and posts it to the
 * fragment's UI thread through its progress bar, where PostBitmapRunnable saves it.
 */
package com.cydedex.ui.event.browser;

import android.graphics.Bitmap;

import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;

class PictureLoadListener extends SimpleImageLoadingListener
{
    final SnapshotResultListener snapshotListener;

    PictureLoadListener(SnapshotResultListener snapshotListener) {
        this.snapshotListener = snapshotListener;
    }

    @Override
    public void onSuccess(Bitmap result) {
        VideoBrowseFragment fragment = snapshotListener.fragment;
        fragment.progressBar.post(new PostBitmapRunnable(this, result));
    }
}
