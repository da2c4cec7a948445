package com.cydedex;

import static org.junit.Assert.assertTrue;

import com.cydedex.ui.MainActivity;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.LiveCruiseFragment;
import com.cydedex.ui.media.playback.BasePlayFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 20: the live button of a cruise camera (device type 37) opens the cruise live page, which
 * plays. (Its media bar's privacy button shows only in feature-list builds, which this is not.)
 */
@RunWith(RobolectricTestRunner.class)
public class CruiseLiveTest {
    @Test
    public void cruiseCameraPlaysOnItsCruisePage() throws Exception {
        LiveSteps.accountWithCamera(37);
        MainActivity main = LiveSteps.login();

        CameraPlayActivity play = LiveSteps.open(main, R.id.ll_play_live);
        BasePlayFragment page = LiveSteps.runUntilPlaying(play, 15000);

        assertTrue(page instanceof LiveCruiseFragment);
    }
}
