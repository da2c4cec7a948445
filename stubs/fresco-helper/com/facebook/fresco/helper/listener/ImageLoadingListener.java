// Stand-in for fresco-helper's ImageLoadingListener (the library is not served): callbacks of ImageLoader.loadImage.
package com.facebook.fresco.helper.listener;

import android.graphics.Bitmap;

public interface ImageLoadingListener {
    void onSuccess(Bitmap bitmap);

    void onProgress(int percent);

    void onFailure(String reason);

    void onCancelation();
}
