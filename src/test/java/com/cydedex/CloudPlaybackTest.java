package com.cydedex;

import static org.junit.Assert.assertTrue;

import com.cydedex.support.util.CryptoUtil;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.CameraPlayCloudFragment;
import com.cydedex.ui.media.playback.BasePlayFragment;
import com.cydedex.ui.media.playback.PlaybackFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/**
 * Job 22: a camera that records to the cloud, with a trial plan and an event recorded, plays its
 * cloud record from the home tab's playback button.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPlaybackTest {
    @Test
    public void playbackButtonPlaysTheCloudRecord() throws Exception {
        LiveSteps.accountWithCamera();
        String token = LiveSteps.post("/user/user_login", "email", LiveSteps.EMAIL,
                "password", CryptoUtil.md5(LiveSteps.PASSWORD)).getString("token");
        LiveSteps.post("/device/device_modify", "token", token, "physical_id", LiveSteps.CAMERA,
                "support_cvr", "1", "if_cvr", "1");
        LiveSteps.post("/device/storageplan", "token", token, "physical_id", LiveSteps.CAMERA, "pay_type", "0");
        CloudServer.deviceEvent(LiveSteps.CAMERA, 1, null);
        MainActivity main = LiveSteps.login();

        CameraPlayActivity play = LiveSteps.open(main, R.id.ll_play_back);
        BasePlayFragment page = LiveSteps.runUntilPlaying(play, 20000);

        assertTrue(page instanceof CameraPlayCloudFragment);
        assertTrue(((PlaybackFragment) page).isPlayTypeTwo());
    }
}
