// Stand-in for fresco-helper's SimpleImageLoadingListener (the library is not served): an ImageLoadingListener with empty methods.
package com.facebook.fresco.helper.listener;

import android.graphics.Bitmap;

public abstract class SimpleImageLoadingListener implements ImageLoadingListener {
    @Override
    public void onSuccess(Bitmap bitmap) {
    }

    @Override
    public void onProgress(int percent) {
    }

    @Override
    public void onFailure(String reason) {
    }

    @Override
    public void onCancelation() {
    }
}
