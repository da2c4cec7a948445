package com.cydedex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.lang.reflect.Field;

import com.cydedex.account.AccountSteps;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.LiveCruiseFragment;
import com.cydedex.ui.media.playback.BasePlayFragment;
import com.cydedex.ui.media.view.CameraLiveMediaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 20: the live button of a cruise camera (device type 37) opens the cruise live page, which plays; its privacy button turns the camera off and on. */
@RunWith(RobolectricTestRunner.class)
public class CruiseLiveTest {
    @Test
    public void cruiseCameraPlaysOnItsCruisePage() throws Exception {
        LiveSteps.accountWithCamera(37);
        MainActivity main = LiveSteps.login();

        CameraPlayActivity play = LiveSteps.open(main, R.id.ll_play_live);
        BasePlayFragment page = LiveSteps.runUntilPlaying(play, 15000);

        assertTrue(page instanceof LiveCruiseFragment);

        // Privacy mode: the cruise bar's privacy button turns the camera off (the play stops), and
        // on again (it plays again).
        View privacy = privacyButton(page);
        AccountSteps.press(privacy);
        AppHost.run(2000);
        assertFalse("still playing in privacy mode", page.isPlaying());
        AccountSteps.press(privacy);
        LiveSteps.runUntilPlaying(play, 15000);
    }

    /** The privacy button of the cruise page's portrait media bar (built in code, without an id). */
    private static View privacyButton(BasePlayFragment page) throws Exception {
        Field bar = LiveCruiseFragment.class.getDeclaredField("cruiseLiveView");
        bar.setAccessible(true);
        Field privacy = CameraLiveMediaView.class.getDeclaredField("privacyContainer");
        privacy.setAccessible(true);
        return (View) privacy.get(bar.get(page));
    }
}
