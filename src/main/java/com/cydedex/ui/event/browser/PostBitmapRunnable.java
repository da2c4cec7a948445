/*
 * Runs on the UI thread after PictureLoadListener posts it, and hands the loaded bitmap plus the
 * snapshot item held by the shared SnapshotResultListener to the fragment's saveSnapshot.
 */
package com.cydedex.ui.event.browser;

import android.graphics.Bitmap;

class PostBitmapRunnable implements Runnable
{
    final PictureLoadListener pictureLoadListener;
    final Bitmap              bitmap;

    PostBitmapRunnable(PictureLoadListener pictureLoadListener, Bitmap bitmap) {
        this.pictureLoadListener = pictureLoadListener;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        SnapshotResultListener listener = pictureLoadListener.snapshotListener;
        listener.fragment.saveSnapshot(listener.item, bitmap);
    }
}
