// Stand-in for fresco-helper's OnSaveListener (the library is not served): result of ImageLoader.loadImage(url, path, listener).
package com.facebook.fresco.helper.listener;

public interface OnSaveListener {
    void onResult(boolean saved);
}
