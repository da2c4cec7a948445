package com.cydedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.cydedex.support.util.CryptoUtil;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.ClipPlayFragment;
import com.cydedex.ui.media.playback.BasePlayFragment;
import com.cydedex.ui.media.view.ClipDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/**
 * Job 23: in cloud playback the clip button's dialog asks the cloud for a clip and opens the clip
 * page, which waits for the cloud to make it, fetches it and plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipTest {
    @Test
    public void clipOfTheCloudRecordIsMadeFetchedAndPlayed() throws Exception {
        LiveSteps.accountWithCamera();
        String token = LiveSteps.post("/user/user_login", "email", LiveSteps.EMAIL,
                "password", CryptoUtil.md5(LiveSteps.PASSWORD)).getString("token");
        LiveSteps.post("/device/device_modify", "token", token, "physical_id", LiveSteps.CAMERA,
                "support_cvr", "1", "if_cvr", "1");
        LiveSteps.post("/device/storageplan", "token", token, "physical_id", LiveSteps.CAMERA, "pay_type", "0");
        CloudServer.deviceEvent(LiveSteps.CAMERA, 1, null);
        AppHost.networkUp();
        MainActivity main = LiveSteps.login();
        CameraPlayActivity play = LiveSteps.open(main, R.id.ll_play_back);
        BasePlayFragment page = LiveSteps.runUntilPlaying(play, 20000);
        AppHost.run(1000);

        play.findViewById(R.id.camera_playback_media_view_land).findViewById(R.id.item_clip).performClick();
        AppHost.run(1000);
        ClipDialogFragment dialog = (ClipDialogFragment) page.getChildFragmentManager()
                .findFragmentByTag(ClipDialogFragment.class.getName());
        assertNotNull("no clip dialog", dialog);
        dialog.getView().findViewById(R.id.tv_start_clipping).performClick();

        StandardActivity clip = AppHost.runUntil(StandardActivity.class, 5000);
        AppHost.run(5000);
        Fragment shown = null;
        for (Fragment f : clip.getSupportFragmentManager().getFragments()) {
            shown = f instanceof ClipPlayFragment ? f : shown;
        }
        assertTrue("no clip page", shown != null);
        // The cloud makes the clip from the record and says so over the server link; the page
        // fetches the clip and plays it.
        View loading = clip.findViewById(R.id.ll_loading);
        long end = System.currentTimeMillis() + 20000;
        while (loading.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            AppHost.run(200);
        }
        assertEquals(View.VISIBLE, clip.findViewById(R.id.video_view).getVisibility());
        assertTrue(clip.findViewById(R.id.mBtn_download).isEnabled());
    }
}
