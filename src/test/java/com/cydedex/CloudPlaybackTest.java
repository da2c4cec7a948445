package com.cydedex;

import static org.junit.Assert.assertTrue;

import com.cydedex.ui.MainActivity;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.CameraPlayCloudFragment;
import com.cydedex.ui.media.playback.BasePlayFragment;
import com.cydedex.ui.media.playback.PlaybackFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 22: a camera that records to the cloud, with a trial plan and an event recorded, plays its
 * cloud record from the home tab's playback button.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPlaybackTest {
    @Test
    public void playbackButtonPlaysTheCloudRecord() throws Exception {
        LiveSteps.accountWithCloudCamera();
        MainActivity main = LiveSteps.login();

        CameraPlayActivity play = LiveSteps.open(main, R.id.ll_play_back);
        BasePlayFragment page = LiveSteps.runUntilPlaying(play, 20000);

        assertTrue(page instanceof CameraPlayCloudFragment);
        assertTrue(((PlaybackFragment) page).isPlayTypeTwo());
    }
}
