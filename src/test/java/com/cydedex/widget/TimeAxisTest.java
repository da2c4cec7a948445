package com.cydedex.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cydedex.common.TimeRange;
import com.cydedex.data.LocalRecordSlice;
import com.cydedex.support.widget.timeview.Convertor;
import com.cydedex.support.widget.timeview.TimeAxisController;
import com.cydedex.support.widget.timeview.TimeAxisView;
import com.cydedex.ui.media.view.CameraPlaybackTimeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.SimpleTimeZone;

/**
 * The playback time axis: the day that the SD and cloud timelines show, as the
 * playback screens' CameraPlaybackTimeView holds it. The time under the pointer follows the scroll
 * position, zooming keeps it, the axis stops at the day's ends, and record slices are drawn at
 * their own time.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeAxisTest {
    private static final long HOUR = 3600_000L;

    private TimeAxisView axis;
    private TimeRange day;

    @Before
    public void showDay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraPlaybackTimeView timeView = new CameraPlaybackTimeView(activity);
        activity.setContentView(timeView);
        shadowOf(Looper.getMainLooper()).idle();
        axis = timeView.getTimeAxisView();
        // As LocalPlaybackFragment.startPlayback sets up the selected day.
        day = new TimeRange(1_700_000_000_000L, new SimpleTimeZone(0, "GMT"));
        axis.setTimeRange(day, day.getEndMillis(), day.getBeginMillis());
        settle();
    }

    /** Runs a second of display frames: each one draws the axis, which moves its scroll on. */
    private void settle() {
        Bitmap frame = Bitmap.createBitmap(axis.getWidth(), axis.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            axis.draw(new Canvas(frame));
        }
    }

    /** The time under the pointer, as the axis reports it to the screen after a scroll. */
    private long pointerTime() {
        return axis.getCurrTime() - day.getBeginMillis();
    }

    @Test
    public void pointerTimeFollowsScrollZoomAndStopsAtTheDayEnds() {
        // Default stretch: five-minute sections 180 px wide, so a day is 288 × 180 px.
        assertEquals(288f, axis.getStretchScale(), 0f);
        long msPerPx = 24 * HOUR / (288 * 180);
        axis.scrollToTime(day.getBeginMillis() + 10 * HOUR);
        settle();
        assertEquals(10 * HOUR, pointerTime(), msPerPx);

        // Zooming in to the limit (one-minute sections, 1440 a day) keeps 10:00 under the pointer,
        // as does zooming out until the whole day is one section.
        axis.setStretchScale(100_000);
        settle();
        assertEquals(1440f, axis.getStretchScale(), 0f);
        assertEquals(10 * HOUR, pointerTime(), 24 * HOUR / (1440 * 180));
        axis.setStretchScale(0.01f);
        settle();
        assertEquals(1f, axis.getStretchScale(), 0f);
        assertEquals(10 * HOUR, pointerTime(), 24 * HOUR / 180);

        // A drag or seek past either end stops at the day's first or last moment.
        axis.setStretchScale(288);
        axis.scrollToTime(day.getEndMillis() + 3 * HOUR);
        settle();
        assertEquals(24 * HOUR, pointerTime(), msPerPx);
        axis.scrollByTime(-30 * HOUR);
        settle();
        assertEquals(0, pointerTime());
    }

    @Test
    public void recordSlicesAreDrawnAtTheirTime() {
        // The device's records of the day, in seconds from its start: 10:00–10:30 and 11:00–12:00.
        LocalRecordSlice first = new LocalRecordSlice("cam", 10 * 3600, 10 * 3600 + 1800);
        LocalRecordSlice second = new LocalRecordSlice("cam", 11 * 3600, 12 * 3600);
        axis.setSectionByOfftime(Convertor.localToTime(Arrays.asList(second, first), 0L));
        axis.scrollToTime(day.getBeginMillis() + 10 * HOUR);
        settle();

        Bitmap shot = Bitmap.createBitmap(axis.getWidth(), axis.getHeight(), Bitmap.Config.ARGB_8888);
        axis.draw(new Canvas(shot));
        View scroll = axis.getChildAt(axis.getChildCount() - 1);
        int band = scroll.getTop() + 6;
        int pointer = scroll.getLeft() + scroll.getWidth() / 2;
        int record = -4068612;   // Convertor's colour of a normal record
        int empty = TimeAxisController.DEF_SECTION_COLOR;
        // 1 px is 1667 ms: 30 px after the pointer is 10:00:50, 30 px before it 09:59:10.
        assertEquals(record, shot.getPixel(pointer + 30, band));
        assertEquals(empty, shot.getPixel(pointer - 30, band));

        // Zoomed out to two-hour sections (12 × 180 px a day, 40 s a pixel), the gap 10:30–11:00
        // and the second slice show at their places too.
        axis.setStretchScale(12);
        settle();
        axis.draw(new Canvas(shot));
        assertEquals(empty, shot.getPixel(pointer - 22, band));    // 09:45
        assertEquals(record, shot.getPixel(pointer + 22, band));   // 10:15
        assertEquals(empty, shot.getPixel(pointer + 67, band));    // 10:45
        assertEquals(record, shot.getPixel(pointer + 135, band));  // 11:30
    }
}
