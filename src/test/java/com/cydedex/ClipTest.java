package com.cydedex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

/** Job 23: in cloud playback the clip button's dialog asks the cloud for a clip and opens the clip page, which waits for it. */
@RunWith(RobolectricTestRunner.class)
public class ClipTest {
    @Test
    public void clipOfTheCloudRecordOpensTheClipPage() throws Exception {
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
        // The cloud accepted the clip request: the page waits for the clip to be made. (The stand-ins
        // don't finish clips yet: /device/video_clip answers no clip_id, and no common message of
        // msg_type 6 -- event 326, clip finished -- comes over the server link.)
        assertTrue(AppHost.visibleTexts(clip).contains(clip.getString(R.string.making_clip)));
    }
}
