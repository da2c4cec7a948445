package com.cydedex.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.support.widget.CircularView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Where a tap lands: a row of circles. */
@RunWith(RobolectricTestRunner.class)
public class TapAreasTest {
    private final List<String> heard = new ArrayList<>();

    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Three circles over 300 px: radius (300 - 4 * 50) / 3 / 2, the middle one centred at 150. */
    @Test
    public void circleTappedBeforeAndAfterAListenerIsSet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CircularView circles = new CircularView(activity, null);
        circles.setData(new String[] {"1", "2", "3"});
        activity.setContentView(circles, new ViewGroup.LayoutParams(300, 100));
        shadowOf(Looper.getMainLooper()).idle();
        circles.draw(new Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888)));

        tap(circles, 150, 50);
        circles.setOnCircularClick(position -> heard.add(String.valueOf(position)));
        tap(circles, 150, 50);
        assertEquals("[1]", heard.toString());
    }
}
