/*
 * Loads the native Seetaface library when the class is first used and exposes its entry points as
 * static native methods.
 */
package com.selsavel;

import android.graphics.Bitmap;

public class SeetaFace {
    static {
        System.loadLibrary("Seetaface");
    }

    public native static boolean init(String modePath);

    public native static void unInit();

    public native static String faceDetection(Bitmap bitmap);
}
