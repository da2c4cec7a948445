package com.cydedex.devset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.support.widget.cropper.CropImageView;
import com.cydedex.ui.devset.zonedetection.ZoneDecPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Detection zone: a zone drawn over the camera's picture and saved reaches the camera,
 * which hands it back when the page opens again.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneTest {
    @Test
    public void drawnZoneIsKeptByTheCamera() throws Exception {
        // "42": supply bit 1, a camera with a detection zone.
        Activity settings = DevSetSteps.openSettings("42:5f");
        String item = settings.getString(R.string.txt_setting_item_zone_detection);
        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, item);
        Activity page = openZone();
        CropImageView zone = (CropImageView) AccountSteps.find(page, R.id.crop_image_view);
        assertTrue(zone.isShown());

        // The user drags the zone's top left corner from the picture's corner to a quarter in.
        drag(zone, 1, 1, zone.getWidth() / 4f, zone.getHeight() / 4f);
        assertArrayEquals(new float[]{0.25f, 0.25f, 0.75f, 0.75f}, fractions(zone), 0.01f);
        AccountSteps.click(page, R.id.tv_save);
        AppHost.run(3000);
        assertTrue(page.isFinishing());

        DevSetSteps.tapGridCell(AppHost.current(), R.id.items_conatiner, item);
        page = openZone();
        zone = (CropImageView) AccountSteps.find(page, R.id.crop_image_view);
        assertArrayEquals(new float[]{0.25f, 0.25f, 0.75f, 0.75f}, fractions(zone), 0.01f);
    }

    /** The zone page, once the picture plays and the camera has handed over its zone. */
    private static Activity openZone() throws Exception {
        Activity page = AppHost.runUntil(ZoneDecPlayActivity.class, 5000);
        long end = System.currentTimeMillis() + 15000;
        while (!AccountSteps.find(page, R.id.tv_save).isShown() && System.currentTimeMillis() < end) {
            AppHost.run(200);
        }
        return page;
    }

    /** The zone as parts of the picture: x, y, width, height. */
    private static float[] fractions(CropImageView zone) {
        float[] rect = zone.getCroppedImageScale();
        int[] size = zone.getPicSize();
        return new float[]{rect[0] / size[0], rect[1] / size[1], rect[2] / size[0], rect[3] / size[1]};
    }

    /** A finger put down, moved in steps and lifted. */
    private static void drag(View view, float x0, float y0, float x1, float y1) throws Exception {
        long now = SystemClock.uptimeMillis();
        AccountSteps.shown(view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 250, MotionEvent.ACTION_UP, x1, y1, 0));
        AppHost.run(500);
    }
}
