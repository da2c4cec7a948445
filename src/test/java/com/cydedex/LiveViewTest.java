package com.cydedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;

import com.cydedex.account.AccountSteps;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.CameraPlayFragment;
import com.cydedex.ui.media.playback.BasePlayFragment;
import com.cydedex.ui.media.playback.PlaybackFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;

/**
 * The home tab's live button plays the bound camera; full screen turns the page to
 * landscape and back leaves it in portrait, the same stream playing on.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    @Test
    public void homeLiveButtonPlaysTheCamera() throws Exception {
        LiveSteps.accountWithCamera();
        MainActivity main = LiveSteps.login();

        CameraPlayActivity play = LiveSteps.open(main, R.id.ll_play_live);
        BasePlayFragment page = LiveSteps.runUntilPlaying(play, 15000);

        assertTrue(page instanceof CameraPlayFragment);
        assertTrue(((PlaybackFragment) page).isPlayTypeZero());

        AccountSteps.click(play, R.id.item_enter_full_screen);
        assertSame(play, AppHost.turnScreen());
        AppHost.run(1000);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, play.getResources().getConfiguration().orientation);
        play.onBackPressed();
        assertSame(play, AppHost.turnScreen());
        AppHost.run(1000);
        assertEquals(Configuration.ORIENTATION_PORTRAIT, play.getResources().getConfiguration().orientation);
        assertSame(page, play.getFragment());
        assertTrue(page.isPlaying());
    }

    /** An old-platform camera's page, left while its server is not connected, is no longer held by the server engine. */
    @Test
    public void oldPlatformPageLeftIsNotHeldByTheEngine() throws Exception {
        LiveSteps.accountWithCamera();
        String token = LiveSteps.post("/user/user_login", "email", LiveSteps.EMAIL,
                "password", CryptoUtil.md5(LiveSteps.PASSWORD)).getString("token");
        // "31" without "5f": a camera of the old platform
        LiveSteps.post("/device/device_modify", "token", token, "physical_id", LiveSteps.CAMERA, "device_capacities", "31");
        MainActivity main = LiveSteps.login();
        LiveSteps.showCameraRow(main);
        AccountSteps.click(main, R.id.ll_play_live);
        AppHost.run(2000);

        assertSame(main, AppHost.current());
        Field observers = OldPlatformServerEngine.class.getDeclaredField("observers");
        observers.setAccessible(true);
        assertTrue(((Set<?>) observers.get(OldPlatformServerEngine.getInstanceOrAcquire())).isEmpty());
    }

    /** The live page's auto-hide timer, taken back and posted anew before it is due, still fires once. */
    @Test
    public void hideTimerPostedAgainAfterRemovalFires() {
        CountdownTimer timer = new CountdownTimer();
        final int[] fired = {0};
        CountdownTimer.TimerListener hide = cnt -> fired[0]++;
        timer.postTimer(hide, 2500);
        timer.removeTimer(hide);
        timer.postTimer(hide, 2500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, fired[0]);
    }
}
