package com.cydedex.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cydedex.support.widget.cropper.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The avatar crop (ImageCropFragment): the picture fills the view's width, the crop window
 * starts on the whole picture, a corner, a side or the window itself is dragged by touch, the
 * window never gets smaller than its minimum or leaves the picture, and the saved avatar is the
 * part of the picture under the window, in the picture's own pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class CropImageViewTest {
    private CropImageView crop;

    private void drag(float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void dragsShapeTheWindowInsideThePictureAndTheCropTakesItsPixels() {
        // A photo twice the screen's width (320 px): left half red, right half blue.
        Bitmap photo = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.RED);
        Canvas right = new Canvas(photo);
        right.clipRect(320, 0, 640, 320);
        right.drawColor(Color.BLUE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        crop = new CropImageView(activity);
        crop.setImageBitmap(photo);
        activity.setContentView(crop);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(320, crop.getWidth());
        assertEquals(160, crop.getHeight());

        // The window starts on the whole picture.
        Bitmap whole = crop.getCroppedImage();
        assertEquals(640, whole.getWidth());
        assertEquals(320, whole.getHeight());

        // The top-left corner, taken near it, follows the finger: the window is now the part of the
        // blue half below y 40 (view pixels; 2 picture pixels each).
        drag(4, 4, 174, 44);
        Bitmap blue = crop.getCroppedImage();
        assertEquals(300, blue.getWidth());
        assertEquals(240, blue.getHeight());
        assertEquals(Color.BLUE, blue.getPixel(0, 0));
        assertEquals(Color.BLUE, blue.getPixel(299, 239));

        // The window itself, taken inside and dragged far off the top-left, stops at the
        // picture's corner with its size kept: the red corner of the photo.
        drag(245, 100, -500, -500);
        Bitmap red = crop.getCroppedImage();
        assertEquals(300, red.getWidth());
        assertEquals(240, red.getHeight());
        assertEquals(Color.RED, red.getPixel(0, 0));
        assertEquals(Color.RED, red.getPixel(299, 239));

        // The right side, pulled past the left one, stops 40 px from it.
        drag(148, 60, -100, 60);
        assertEquals(80, crop.getCroppedImage().getWidth());

        // A touch outside the window and its handles moves nothing.
        drag(200, 150, 300, 20);
        assertEquals(80, crop.getCroppedImage().getWidth());
        assertEquals(240, crop.getCroppedImage().getHeight());
    }
}
