package com.cydedex.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.support.widget.SeekBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 32, volume: the level slid to on the page is kept by the cloud and shown when the page opens again. */
@RunWith(RobolectricTestRunner.class)
public class VolumeTest {
    @Test
    public void slidVolumeIsKept() throws Exception {
        // "48": supply bit 7, a camera with a speaker volume.
        Activity settings = DevSetSteps.openSettings("48:5f");
        String item = settings.getString(R.string.dev_setting_volume_upper);
        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, item);
        AppHost.run(3000);
        SeekBarView bar = (SeekBarView) AccountSteps.find(AppHost.current(), R.id.seekbar_volume);

        int before = bar.getValue();
        // A finger put down on the bar at three quarters of its length and lifted.
        long now = SystemClock.uptimeMillis();
        float x = bar.getWidth() * 3 / 4f;
        float y = bar.getHeight() / 2f;
        AccountSteps.shown(bar).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.run(3000);
        int level = bar.getValue();
        assertNotEquals(before, level);
        assertEquals(AppHost.current().getString(R.string.errcode_100100074), ShadowToast.getTextOfLatestToast());
        assertEquals(level, DevSetSteps.cloudCamera().getInt("device_volume"));

        DevSetSteps.reopen(item);
        bar = (SeekBarView) AccountSteps.find(AppHost.current(), R.id.seekbar_volume);
        assertEquals(level, bar.getValue());
    }
}
