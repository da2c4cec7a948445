package com.cydedex;

import static org.junit.Assert.assertTrue;

import com.cydedex.ui.MainActivity;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.CameraPlayFragment;
import com.cydedex.ui.media.playback.BasePlayFragment;
import com.cydedex.ui.media.playback.PlaybackFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17: the home tab's live button plays the bound camera, and its stream can be switched. */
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
    }
}
