package com.cydedex.devset;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.support.widget.ThreeButtonsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Frame rate: the highest of the three rates is 25 frames a second, kept by the cloud and read back. */
@RunWith(RobolectricTestRunner.class)
public class FrameRateTest {
    @Test
    public void highestRateIsKept() throws Exception {
        // "4f": supply bit 14, a camera whose frame rate can be set.
        Activity settings = DevSetSteps.openSettings("4f:5f");
        String item = settings.getString(R.string.txt_setting_item_frame_rate);
        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, item);
        AppHost.run(3000);
        Activity page = AppHost.current();
        ThreeButtonsView rates = rates(page);
        // A camera that reported no rate runs at 10 frames a second, the lowest.
        assertEquals(0, rates.getPosition());

        // A tap on the right end of the bar.
        long t = SystemClock.uptimeMillis();
        float x = rates.getWidth() - 8;
        float y = rates.getHeight() / 2f;
        AccountSteps.shown(rates).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rates.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.run(3000);
        assertEquals(25, DevSetSteps.cloudCamera().optInt("frame_rate", 0));

        DevSetSteps.reopen(item);
        assertEquals(2, rates(AppHost.current()).getPosition());
    }

    private static ThreeButtonsView rates(Activity page) {
        View view = AccountSteps.find(page, R.id.tbv_sound_detection_sensitivity);
        return (ThreeButtonsView) view;
    }
}
