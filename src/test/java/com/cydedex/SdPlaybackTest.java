package com.cydedex;

import static org.junit.Assert.assertTrue;

import com.cydedex.ui.MainActivity;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.LocalPlaybackFragment;
import com.cydedex.ui.media.playback.BasePlayFragment;
import com.cydedex.ui.media.playback.PlaybackFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 21: the home tab's playback button of a camera without cloud recording opens its SD-card
 * records, which play from the device stand-in's record list.
 */
@RunWith(RobolectricTestRunner.class)
public class SdPlaybackTest {
    @Test
    public void playbackButtonPlaysTheSdRecords() throws Exception {
        LiveSteps.accountWithCamera();
        MainActivity main = LiveSteps.login();

        CameraPlayActivity play = LiveSteps.open(main, R.id.ll_play_back);
        BasePlayFragment page = LiveSteps.runUntilPlaying(play, 20000);

        assertTrue(page instanceof LocalPlaybackFragment);
        assertTrue(((PlaybackFragment) page).isPlayTypeOne());
    }
}
