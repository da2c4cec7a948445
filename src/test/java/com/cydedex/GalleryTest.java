/*
 * Holds two tests. The first saves a small blue bitmap through MediaDao and waits for the save
 * callback. It then opens Me, then Gallery, and taps the first MediaItem entry in the grid, which
 * must open the media browser. The second builds BaseDragZoomImageView in a bare activity and
 * feeds it touch events directly. A second finger lands 4 px from the first and the two then
 * spread apart, after which the matrix scale must still be 1.
 */
package com.cydedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;

import com.cydedex.account.AccountSteps;
import com.cydedex.data.MediaItem;
import com.cydedex.session.MediaDao;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.event.browser.MediaBrowseActivity;
import com.cydedex.ui.media.view.BaseDragZoomImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A picture the app saved of the camera shows in the Me tab's gallery, and a tap opens it
 * in the media browser.
 *
 * The picture is saved through the app's own MediaDao, as a live-view recording saves its item: under
 * Robolectric the GL play view gets no surface, so a live snapshot or recording has no frame to save.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Test
    public void savedPictureOpensFromTheGallery() throws Exception {
        LiveSteps.accountWithCamera();
        MainActivity main = LiveSteps.login();

        MediaItem picture = new MediaItem(CacheFileUtils.getDirPath("/cydedex/photo/") + "gallery_test.jpg",
                MediaItem.TYPE_PHOTO, "Camera");
        picture.mDevId = LiveSteps.CAMERA;
        picture.mTime = System.currentTimeMillis();
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // -2 means "no answer yet". The callback stores its result code there, and the loop below
        // polls every 100 ms for up to 5 s. Only 0 passes the assertion.
        final int[] saved = {-2};
        MediaDao.getInstance().saveMediaWithBitmap(picture, bitmap, (code, item) -> saved[0] = code);
        long end = System.currentTimeMillis() + 5000;
        while (saved[0] == -2 && System.currentTimeMillis() < end) {
            AppHost.run(100);
        }
        assertEquals("picture saved", 0, saved[0]);

        // Me > Gallery.
        AccountSteps.click(main, R.id.riv_me);
        AppHost.run(1000);
        AccountSteps.click(main, R.id.item_gallery);
        StandardActivity gallery = AppHost.runUntil(StandardActivity.class, 5000);
        AppHost.run(1500);

        GridView grid = gallery.findViewById(R.id.lv_gallery_list);
        // The loop skips grid entries that are not MediaItem objects. If none is found, first ends
        // equal to getCount() and the assertion fails.
        int first = 0;
        while (first < grid.getCount() && !(grid.getItemAtPosition(first) instanceof MediaItem)) {
            first++;
        }
        assertTrue("no picture in the gallery", first < grid.getCount());
        AccountSteps.pressItem(grid, first);
        MediaBrowseActivity browse = AppHost.runUntil(MediaBrowseActivity.class, 5000);
        assertTrue(browse.getWindow().getDecorView().isShown());
    }

    /**
     * Builds a two-pointer event: pointer 0 stays at (100, 100), and pointer 1, with id 1, is at
     * (secondX, 100). Down time and event time are both t.
     */
    private static MotionEvent twoFingers(long t, int action, float secondX) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[1].id = 1;
        coords[0].x = 100;
        coords[0].y = 100;
        coords[1].x = secondX;
        coords[1].y = 100;
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A pinch whose second finger lands beside the first, then spreads, leaves the picture unscaled. */
    @Test
    public void pinchFromFingersTogetherLeavesThePicture() {
        BaseDragZoomImageView view = new BaseDragZoomImageView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setScaleType(ImageView.ScaleType.MATRIX);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // POINTER_DOWN with index 1 shifted into the pointer-index bits reports the second finger
        // landing. At x = 104 it is 4 px from the first finger.
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 104));
        // The move spreads the fingers from 4 px to 200 px apart.
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 300));
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // The tolerance of 0 requires the x scale to be exactly 1.
        assertEquals(1f, values[Matrix.MSCALE_X], 0f);
    }
}
