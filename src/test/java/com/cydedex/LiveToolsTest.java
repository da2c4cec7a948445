package com.cydedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.cydedex.account.AccountSteps;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.media.CameraPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 18: a snapshot taken in live view is saved to the phone's pictures.
 *
 * Under Robolectric the GL play view gets no surface, so the frame grabbed is empty; above SDK 29
 * the app still hands it to MediaStore and reports it saved. The test checks the app's flow (button,
 * permission, save, toast), not the pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveToolsTest {
    @Test
    public void snapshotIsSaved() throws Exception {
        LiveSteps.accountWithCamera();
        MainActivity main = LiveSteps.login();
        CameraPlayActivity play = LiveSteps.open(main, R.id.ll_play_live);
        LiveSteps.runUntilPlaying(play, 15000);
        AppHost.run(1000);

        // The user allows the app to store media when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_VIDEO");
        // The landscape media bar names its buttons; the portrait one builds them in code.
        View bar = play.findViewById(R.id.camera_media_view_land);
        AccountSteps.press(bar.findViewById(R.id.item_snapshot));
        AppHost.run(2000);

        assertEquals(play.getString(R.string.tip_snapshot_save_success), ShadowToast.getTextOfLatestToast());
    }
}
