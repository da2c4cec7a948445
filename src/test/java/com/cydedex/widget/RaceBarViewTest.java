package com.cydedex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.cydedex.R;
import com.cydedex.data.device.DeviceExtra;
import com.cydedex.support.widget.racebar.RaceBarBaseView;
import com.cydedex.support.widget.racebar.RaceBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The humidity chart (HumidDayFragment): one bar per hour slot, rising from the chart's
 * floor to the slot's percentage once the bars have grown in, over a pale background up to the
 * top; an hour without a reading has no bar.
 */
@RunWith(RobolectricTestRunner.class)
public class RaceBarViewTest {
    /** RaceBarBaseView's band inside the chart: this many pixels stay free above and below. */
    private static final int PADDING = 56;

    @Test
    public void barsRiseToTheirPercentageAndAnHourWithoutDataHasNone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.fragment_humidity);
        RaceBarView chart = activity.findViewById(R.id.race_bar);

        // As HumidDayFragment builds it: slots keyed by their TIME, readings in the status counts.
        DeviceExtra data = new DeviceExtra();
        List<Map<String, String>> slots = new ArrayList<>();
        for (int hour = 1; hour <= 3; hour++) {
            Map<String, String> slot = new HashMap<>();
            slot.put("TIME", String.valueOf(hour * 3600_000L));
            slot.put("VALUE", hour + ":00");
            slots.add(slot);
        }
        data.setStringMapList(slots);
        data.setStatusCounts(new HashMap<>());
        data.getStatusCounts().put(3600_000L, 40);
        data.getStatusCounts().put(3 * 3600_000L, 100);
        chart.initData(slots.size(), data, RaceBarBaseView.VIEW_TYPE_HUMID_DAY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        Bitmap shot = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(shot));
        int slot = chart.getLayoutWidth() / 5;   // five slots to a screen
        // Slot j's bar is half a slot wide and starts a third of a slot in from the border.
        int border = (chart.getWidth() - 3 * slot) / 2;
        float band = chart.getViewHeight() - 2 * PADDING;
        float floor = chart.getViewHeight() - PADDING;

        // 40 %: the bar's top is 60 % of the band down from its top.
        int x = border + slot / 3 + slot / 4;
        int top = Math.round(PADDING + 0.6f * band);
        assertTrue(isBar(shot.getPixel(x, top + 3)));
        assertTrue(isBar(shot.getPixel(x, (int) floor - 2)));
        assertTrue(isBackground(shot.getPixel(x, top - 3)));

        // No reading: no bar (the no-data text sits at mid-height, above where that bar was).
        x += slot;
        for (int y = top + 3; y < floor; y += 2) {
            assertEquals(0, Color.alpha(shot.getPixel(x, y)));
        }

        // 100 %: the bar fills the band.
        x += slot;
        assertTrue(isBar(shot.getPixel(x, PADDING + 2)));
    }

    private static boolean isBar(int pixel) {
        return Color.alpha(pixel) > 0 && Color.blue(pixel) - Color.red(pixel) > 100;
    }

    private static boolean isBackground(int pixel) {
        return Color.alpha(pixel) > 0 && Color.red(pixel) > 200 && Color.green(pixel) > 200;
    }
}
