package com.cydedex;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.cydedex.account.AccountSteps;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.cloud.CloudLeadOpenFragment;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.LocalPlaybackFragment;
import com.cydedex.ui.media.calendar.CalendarCard;
import com.cydedex.ui.media.calendar.PlayBackDateSelectActivity;
import com.cydedex.ui.media.playback.BasePlayFragment;
import com.cydedex.ui.media.playback.PlaybackFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The home tab's playback button of a camera with local storage and no cloud plan opens
 * the cloud offer; its title bar's local item opens its SD-card records, which play from the device
 * stand-in's record list.
 */
@RunWith(RobolectricTestRunner.class)
public class SdPlaybackTest {
    @Test
    public void playbackButtonPlaysTheSdRecords() throws Exception {
        LiveSteps.accountWithCamera();
        String token = LiveSteps.post("/user/user_login", "email", LiveSteps.EMAIL,
                "password", CryptoUtil.md5(LiveSteps.PASSWORD)).getString("token");
        // "32": extend bit 17, a camera with local storage
        LiveSteps.post("/device/device_modify", "token", token, "physical_id", LiveSteps.CAMERA,
                "device_capacities", "32:5f");
        MainActivity main = LiveSteps.login();

        CameraPlayActivity play = LiveSteps.open(main, R.id.ll_play_back);
        AppHost.run(1000);
        assertTrue(play.getFragment() instanceof CloudLeadOpenFragment);
        AccountSteps.pressAction(play, R.id.menu_item_play_local);
        BasePlayFragment page = LiveSteps.runUntilPlaying(play, 20000);

        assertTrue(page instanceof LocalPlaybackFragment);
        assertTrue(((PlaybackFragment) page).isPlayTypeOne());

        // In the calendar, a tap at the right edge of a week, past the grid's last column, picks no day.
        AccountSteps.click(play, R.id.item_calendar);
        PlayBackDateSelectActivity calendar = AppHost.runUntil(PlayBackDateSelectActivity.class, 5000);
        AppHost.run(2000);
        ViewPager pager = (ViewPager) AccountSteps.find(calendar, R.id.vp_calendar);
        CalendarCard card = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            card = (Integer) child.getTag() == pager.getCurrentItem() ? (CalendarCard) child : card;
        }
        AccountSteps.shown(card);
        float x = card.getWidth() - 1;
        float y = Math.min(card.getHeight() / 6, card.getWidth() / 7) * 2.5f;
        long now = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.run(500);
        assertSame(calendar, AppHost.current());
    }
}
