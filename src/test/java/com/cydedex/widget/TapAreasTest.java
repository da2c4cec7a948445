/*
 * Checks with Robolectric where taps land on two custom views. Each test builds its view in a bare
 * activity and idles the main looper so that layout runs. It then sends a down and up pair through
 * dispatchTouchEvent and reads what listeners or overridden callbacks wrote into heard. JUnit
 * makes a new instance for each test, so each test starts with an empty heard list.
 */
package com.cydedex.widget;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cydedex.support.widget.BlockSlideMenuLinearLayout;
import com.cydedex.support.widget.CircularView;
import com.cydedex.support.widget.LoopViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Where a tap lands: a row of circles, and a menu that keeps its pager's swipes from its parent. */
@RunWith(RobolectricTestRunner.class)
public class TapAreasTest {
    private final List<String> heard = new ArrayList<>();

    /**
     * The down comes at time 0 and the up 50 ms later at the same point, so the pair reads as a
     * tap with no movement between.
     */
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
        // Draws the view once into an off-screen bitmap before any tap, as a display would after
        // layout.
        circles.draw(new Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888)));

        // This first tap comes with no listener set and must add nothing and not throw. Only the
        // tap after the listener is set is heard, as position 1, which is the middle of three
        // counted from zero.
        tap(circles, 150, 50);
        circles.setOnCircularClick(position -> heard.add(String.valueOf(position)));
        tap(circles, 150, 50);
        assertEquals("[1]", heard.toString());
    }

    /** A 100 px header above a 200 px pager: only touches on the pager keep the parent out. */
    @Test
    public void menuBlocksItsParentOnThePagerAlone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallow) {
                // Records each disallow request, then passes it on so the parent's own
                // interception state still changes as usual.
                heard.add(String.valueOf(disallow));
                super.requestDisallowInterceptTouchEvent(disallow);
            }
        };
        BlockSlideMenuLinearLayout menu = new BlockSlideMenuLinearLayout(activity);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.addView(new View(activity), new LinearLayout.LayoutParams(MATCH_PARENT, 100));
        LoopViewPager pager = new LoopViewPager(activity);
        menu.addView(pager, new LinearLayout.LayoutParams(MATCH_PARENT, 200));
        menu.setViewPager(pager);
        parent.addView(menu);
        activity.setContentView(parent);
        shadowOf(Looper.getMainLooper()).idle();

        // y 50 falls inside the 100 px header, so this tap must make no request. y 250 falls 150
        // px into the pager, which spans 100 to 300. Only the first request is checked; any later
        // ones are not asserted.
        tap(menu, 10, 50);
        assertEquals("[]", heard.toString());
        tap(menu, 10, 250);
        assertEquals("true", heard.get(0));
    }
}
