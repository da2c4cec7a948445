package com.cydedex.support.widget.photopicker;

import android.content.Context;
import android.content.Intent;

import com.cydedex.support.widget.photo.PhotoActivity;

/**
 * Starts the photo picker ({@link PhotoActivity}) for a result: the chosen files' paths come back
 * as an ArrayList of String in the "result" extra.
 */
public class PhotoPickerIntent extends Intent {

    public PhotoPickerIntent(Context packageContext) {
        super(packageContext, PhotoActivity.class);
    }

    /** How many photos may be chosen. */
    public void setPhotoCount(int photoCount) {
        putExtra(PhotoActivity.EXTRA_MAX_COUNT, photoCount);
    }

    /** Whether the first tile takes a new picture with the camera. */
    public void setShowCamera(boolean showCamera) {
        putExtra(PhotoActivity.EXTRA_SHOW_CAMERA, showCamera);
    }
}
