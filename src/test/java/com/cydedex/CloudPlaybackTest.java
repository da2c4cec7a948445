package com.cydedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.cydedex.account.AccountSteps;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.widget.timeview.TimeAxisView;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.cloud.CloudReopenFragment;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.CameraPlayCloudFlashActivity;
import com.cydedex.ui.media.CameraPlayCloudFragment;
import com.cydedex.ui.media.playback.BasePlayFragment;
import com.cydedex.ui.media.playback.PlaybackFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;

/**
 * A camera that records to the cloud, with a trial plan and an event recorded, plays its
 * cloud record from the home tab's playback button, and its flash back; once the trial ended, the
 * button offers to reopen the plan.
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
        // Its time line spans the plan's 30 days to today's end and marks the event.
        TimeAxisView line = play.findViewById(R.id.camera_playback_time_view_port).findViewById(R.id.time_axis_view);
        assertEquals(30 * TimeAxisView.DAY_MILLISECONDS, line.getEndTime() - line.getBeginTime());
        java.util.List<TimeSliceItem> marks = line.getSectionByOfftime().get(line.getSectionByOfftime().size() - 1);
        assertTrue(marks.get(0).end > marks.get(0).start);

        // Its flash back plays the record to its end; the play control plays it again.
        AppHost.run(1000);
        // The user allows the app to read videos and to save them when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_VIDEO",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        AccountSteps.press(play.findViewById(R.id.camera_playback_media_view_port).findViewById(R.id.item_flash_back));
        CameraPlayCloudFlashActivity flash = AppHost.runUntil(CameraPlayCloudFlashActivity.class, 5000);
        View save = flash.findViewById(R.id.item_save);
        for (long end = System.currentTimeMillis() + 10000; !save.isEnabled() && System.currentTimeMillis() < end; ) {
            AppHost.run(200);
        }
        assertTrue(save.isEnabled() && flash.findViewById(R.id.iv_video_play).isShown());
        // Save converts the clip played, and the page reports it saved.
        AccountSteps.click(flash, R.id.item_save);
        String saved = flash.getString(R.string.device_updating_downloaded);
        for (long end = System.currentTimeMillis() + 10000; !saved.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end; ) {
            AppHost.run(200);
        }
        assertEquals(saved, ShadowToast.getTextOfLatestToast());
        assertTrue(new java.io.File(CacheFileUtils.getDirPath("/cydedex/photo/")).list((dir, name) -> name.endsWith(".mp4")).length > 0);
        AccountSteps.click(flash, R.id.item_play);
        assertFalse(flash.findViewById(R.id.iv_video_play).isShown());

        // With the cloud out of reach the calendar's request for the recorded days fails, and its
        // spinner stops.
        flash.onBackPressed();
        AppHost.run(1000);
        CloudServer.stop();
        AccountSteps.press(play.findViewById(R.id.camera_playback_media_view_port).findViewById(R.id.item_calendar));
        AppHost.run(2000);
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.pb).isShown());
    }

    @Test
    public void playbackButtonOffersToReopenAnEndedTrial() throws Exception {
        LiveSteps.accountWithCloudCamera();
        String token = LiveSteps.post("/user/user_login", "email", LiveSteps.EMAIL,
                "password", CryptoUtil.md5(LiveSteps.PASSWORD)).getString("token");
        LiveSteps.post("/device/storageplan", "token", token, "physical_id", LiveSteps.CAMERA, "operation", "0");
        MainActivity main = LiveSteps.login();

        CameraPlayActivity play = LiveSteps.open(main, R.id.ll_play_back);
        AppHost.run(1000);
        assertTrue(play.getFragment() instanceof CloudReopenFragment);
    }
}
