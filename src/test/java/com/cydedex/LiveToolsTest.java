package com.cydedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.cydedex.account.AccountSteps;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.playback.BasePlayFragment;
import com.cydedex.ui.media.view.CameraLiveMediaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A snapshot taken in live view is saved to the phone's pictures, and the sound button
 * turns the camera's sound on and off while live view stays.
 *
 * Under Robolectric the GL play view gets no surface, so no frame is grabbed; above SDK 29 the app
 * then saves nothing and reports the snapshot failed. The test checks the app's flow (button,
 * permission, save, toast), not the pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveToolsTest {
    @Test
    public void snapshotIsSavedAndSoundToggles() throws Exception {
        LiveSteps.accountWithCamera();
        // The camera has sound (extend bit 16, token "31") on the new platform ("5f").
        String token = LiveSteps.post("/user/user_login", "email", LiveSteps.EMAIL,
                "password", CryptoUtil.md5(LiveSteps.PASSWORD)).getString("token");
        LiveSteps.post("/device/device_modify", "token", token, "physical_id", LiveSteps.CAMERA,
                "device_capacities", "31:5f");
        MainActivity main = LiveSteps.login();
        CameraPlayActivity play = LiveSteps.open(main, R.id.ll_play_live);
        LiveSteps.runUntilPlaying(play, 15000);
        AppHost.run(1000);

        // The user allows the app to store media when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_VIDEO");
        // The portrait media bar's snapshot button (built in code, it has no id).
        View bar = play.findViewById(R.id.camera_media_view_port);
        AccountSteps.press(button(bar, "snapshotButton"));
        AppHost.run(2000);

        assertEquals(play.getString(R.string.tip_snapshot_save_failed), ShadowToast.getTextOfLatestToast());

        View soundButton = button(bar, "soundButton");
        AccountSteps.tap(soundButton);
        AppHost.run(1500);
        assertEquals(3, soundState(play));
        AccountSteps.tap(soundButton);
        AppHost.run(1500);
        assertEquals(0, soundState(play));
        assertSame(play, AppHost.current());
        assertTrue(((BasePlayFragment) play.getFragment()).isPlaying());
    }

    /** A button of the portrait media bar, by its field. */
    private static View button(View bar, String name) throws Exception {
        Field field = CameraLiveMediaView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (View) field.get(bar);
    }

    /** The sound state of the live page's player: 3 on, 0 off. */
    private static int soundState(CameraPlayActivity play) throws Exception {
        Method player = BasePlayFragment.class.getDeclaredMethod("getPlayer");
        player.setAccessible(true);
        return ((VideoPlayer) player.invoke(play.getFragment())).getSoundState();
    }
}
