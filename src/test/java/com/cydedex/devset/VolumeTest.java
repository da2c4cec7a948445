package com.cydedex.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.support.widget.SeekBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Volume: the level slid to on the page is kept by the cloud and shown when the page opens
 * again; holding Talk talks to the camera until the finger lets go.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeTest {
    @Test
    public void slidVolumeIsKept() throws Exception {
        // "48": supply bit 7, a camera with a speaker volume; "2c": extend bit 11, live view, which
        // the page's talk goes over.
        Activity settings = DevSetSteps.openSettings("2c:48:5f");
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

        // Talk is held down: the camera takes it and the wave marks show; letting go ends it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity page = AppHost.current();
        View talk = AccountSteps.enabled(AccountSteps.shown(AccountSteps.find(page, R.id.btn_talk)));
        TextView tip = (TextView) AccountSteps.find(page, R.id.tv_talk_tip);
        now = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppHost.run(2000);
        assertEquals(page.getString(R.string.txt_talkback_talking), tip.getText().toString());
        assertEquals(View.VISIBLE, AccountSteps.find(page, R.id.iv_talking_wave1).getVisibility());
        talk.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.run(1000);
        assertEquals(page.getString(R.string.txt_talkback_hold_talk), tip.getText().toString());
        assertEquals(View.GONE, AccountSteps.find(page, R.id.iv_talking_wave1).getVisibility());
    }
}
