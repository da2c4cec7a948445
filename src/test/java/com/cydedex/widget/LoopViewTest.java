package com.cydedex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.support.widget.lightcolor.LoopView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The saturation wheel of the light's colour page (LightColorFragment): values 0–100, the
 * one in the middle selected. Set values are clamped; a drag tells each value it passes; on release
 * the wheel comes to rest on a whole value and says so, which is when the page sends the colour.
 */
@RunWith(RobolectricTestRunner.class)
public class LoopViewTest {
    private LoopView wheel;
    private final List<String> heard = new ArrayList<>();
    private long time;
    private float item;

    private void touch(int action, float y, long after) {
        time += after;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 50, y, 0));
    }

    /** Runs a second of display frames, each drawing the window, as a screen would. */
    private void settle() {
        View window = wheel.getRootView();
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(new Canvas(frame));
        }
    }

    /** A slow drag by the given number of values (up is positive), a value at a time. */
    private void drag(float fromY, float values) {
        touch(MotionEvent.ACTION_DOWN, fromY, 500);
        float step = Math.signum(values) * item;
        float y = fromY;
        for (int i = 0; i < (int) Math.abs(values); i++) {
            touch(MotionEvent.ACTION_MOVE, y -= step, 300);
        }
        touch(MotionEvent.ACTION_MOVE, y -= (values % 1) * item, 300);
        touch(MotionEvent.ACTION_UP, y, 300);
    }

    @Test
    public void wheelClampsFollowsTheFingerAndRestsOnAValue() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        wheel = new LoopView(activity);
        activity.setContentView(wheel, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        wheel.setListener((index, fromUser) -> heard.add(index + (fromUser ? "u" : "")));
        wheel.setMotionUp(isUp -> heard.add(isUp ? "down" : "rest"));
        item = wheel.getHeight() / 5f;   // five values show

        wheel.setPosition(150);
        wheel.setPosition(-5);
        assertEquals("[100, 0]", heard.toString());

        // A slow drag up by 3.4 values passes 1, 2 and 3; released there, the wheel settles on 3.
        heard.clear();
        time = SystemClock.uptimeMillis();
        drag(150, 3.4f);
        settle();
        assertEquals("[down, 1u, 2u, 3u, rest]", heard.toString());
        assertEquals(3, wheel.getSelectedItem());

        // Dragged down past the top, it stops at 0.
        heard.clear();
        drag(20, -5);
        settle();
        assertEquals("[down, 2u, 1u, 0u, rest]", heard.toString());

        // A quick flick runs on past the finger and still comes to rest on the value it tells last.
        heard.clear();
        touch(MotionEvent.ACTION_DOWN, 160, 500);
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, 160 - i * 30, 10);
        }
        touch(MotionEvent.ACTION_UP, 40, 10);
        int atRelease = wheel.getSelectedItem();
        settle();
        settle();
        String last = heard.get(heard.size() - 2);
        assertEquals("rest", heard.get(heard.size() - 1));
        assertEquals(wheel.getSelectedItem() + "u", last);
        assertTrue(wheel.getSelectedItem() > atRelease + 1);
    }
}
