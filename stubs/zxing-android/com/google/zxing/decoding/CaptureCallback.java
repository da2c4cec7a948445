// Stand-in for the zxing Android sample's capture-callback interface (the sample code copied into the app is not in the
// tree): what the scan screen offers to CaptureActivityHandler.
package com.google.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.google.zxing.view.ViewfinderView;

public interface CaptureCallback {
    void handleDecode(Result result, Bitmap barcode);

    void drawViewfinder();

    ViewfinderView getViewfinderView();

    Handler getHandler();
}
