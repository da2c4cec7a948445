package com.cydedex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.jsbridge.JsBridge;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.discovery.DiscoveryPlayActivity;
import com.cydedex.ui.media.playback.BasePlayFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cloud.CloudServer;

/**
 * The Disc tab's public live page lists another account's public camera; Watch plays it,
 * the like counts at the cloud, and a recording is kept on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private static final String PUBLIC_CAMERA = "CAM0000000099";

    @Test
    public void publicCameraPlaysIsLikedAndRecorded() throws Exception {
        LiveSteps.accountWithCamera();
        publicCameraOfAnotherAccount();
        MainActivity main = LiveSteps.login();
        AccountSteps.click(main, R.id.riv_discovery);
        AppHost.run(1000);
        ((TabLayout) main.findViewById(R.id.tab)).getTabAt(1).select();
        AppHost.run(1000);

        WebView live = WebSteps.webView(main, "/discovery/index.html");
        String page = WebSteps.page(live);
        assertTrue(page, page.contains(PUBLIC_CAMERA + " - 0 likes"));
        ((JsBridge) WebSteps.bridge(live, "NativeAPI")).player("public",
                WebSteps.find(page, "data-camera=\"([^\"]*)\"").replace("&quot;", "\""));
        DiscoveryPlayActivity play = AppHost.runUntil(DiscoveryPlayActivity.class, 5000);
        runUntilPlaying(play, 15000);

        AccountSteps.press(play.findViewById(R.id.btn_like));
        AppHost.run(1500);
        assertEquals("1", ((TextView) play.findViewById(R.id.discovery_tv_like_count)).getText().toString());

        // The user allows the app to store media when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_VIDEO");
        // The player's buttons hide a few seconds after the video starts; a tap on the video shows them.
        for (long end = System.currentTimeMillis() + 6000; play.findViewById(R.id.container_buttons).isShown()
                && System.currentTimeMillis() < end; ) {
            AppHost.run(100);
        }
        AccountSteps.tap(play.findViewById(R.id.yuv_play_view));
        AccountSteps.press(play.findViewById(R.id.btn_record));
        AppHost.run(3000);
        assertTrue(play.findViewById(R.id.btn_record).isSelected());
        assertTrue(play.findViewById(R.id.player_statusbar_tv_record_time).isShown());
        AccountSteps.press(play.findViewById(R.id.btn_record));
        AppHost.run(2000);
        assertFalse(play.findViewById(R.id.btn_record).isSelected());
        // Under Robolectric the play view gets no surface, so no frame is grabbed for the saved
        // item's thumbnail: the test checks the recording that the phone keeps.
        File[] videos = new File(CacheFileUtils.getDirPath("/cydedex/video/")).listFiles(
                (dir, name) -> name.startsWith(PUBLIC_CAMERA) && name.endsWith(".h264"));
        assertEquals(1, videos.length);
        assertTrue(videos[0].length() > 0);

        assertTrue(WebSteps.page(live).contains(PUBLIC_CAMERA + " - 1 likes"));
    }

    /** An owner registers, adds a camera and makes it public. */
    private static void publicCameraOfAnotherAccount() throws Exception {
        String email = "public@example.com";
        String password = CryptoUtil.md5("secret123");
        String verifyId = AccountSteps.post("/user/send_verification", "email", email).getString("verify_id");
        AccountSteps.post("/user/register", "email", email, "verify_id", verifyId, "verify_code", CloudServer.lastCode(email),
                "password", password);
        String token = LiveSteps.post("/user/user_login", "email", email, "password", password).getString("token");
        AccountSteps.post("/device/device_add", "token", token, "physical_id", PUBLIC_CAMERA);
        CloudServer.publicCamera(PUBLIC_CAMERA);
    }

    /** Runs until the public camera plays and its buttons are on (they stay pale until the camera reports it). */
    private static void runUntilPlaying(DiscoveryPlayActivity play, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Object page = play.getFragment();
            if (page instanceof BasePlayFragment && ((BasePlayFragment) page).isPlaying()
                    && play.findViewById(R.id.btn_like).isEnabled()) {
                return;
            }
            AppHost.run(200);
        }
        throw new AssertionError("not playing: " + play.getFragment());
    }
}
