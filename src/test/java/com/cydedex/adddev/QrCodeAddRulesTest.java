package com.cydedex.adddev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.cloud.WebSteps;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cloud.Camera;
import cloud.CloudServer;

/**
 * The rules that the QR add rests on: no camera after 90 s, a camera that belongs to someone else,
 * and a camera whose cloud trial already runs.
 */
@RunWith(RobolectricTestRunner.class)
public class QrCodeAddRulesTest {
    private static final String NEW_CAMERA = "CAMQR00000006";

    /** A wrong password: the camera can't join, and after 90 s the page offers to check the password. */
    @Test
    public void noCameraAfterNinetySecondsOffersToCheckThePassword() throws Exception {
        LiveSteps.accountWithCamera();
        AddSteps.onWifi(AddSteps.SSID);
        AddDeviceActivity add = AddSteps.openAdd(LiveSteps.login());
        Camera camera = new Camera(NEW_CAMERA, 0, "C1", AddSteps.SSID, AddSteps.WIFI_PASSWORD);
        camera.sawQrCode(AddSteps.showQrCode(add, "wrongpass1"));
        assertFalse(camera.isOnline());
        assertEquals(View.GONE, AccountSteps.find(add, R.id.tv_check_wifi_pwd).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        AppHost.run(1000);

        assertEquals(View.VISIBLE, AccountSteps.find(add, R.id.tv_check_wifi_pwd).getVisibility());
        assertNull(AddSteps.cloudDevice(NEW_CAMERA));
    }

    /** A camera that another account owns reports for this one: the app says so and offers no naming. */
    @Test
    public void cameraOfAnotherAccountIsNotOffered() throws Exception {
        LiveSteps.accountWithCamera();
        String other = "other@example.com";
        String verifyId = LiveSteps.post("/user/send_verification", "email", other).getString("verify_id");
        LiveSteps.post("/user/register", "email", other, "verify_id", verifyId, "verify_code", CloudServer.lastCode(other),
                "password", CryptoUtil.md5("secret456"));
        String token = LiveSteps.post("/user/user_login", "email", other, "password", CryptoUtil.md5("secret456"))
                .getString("token");
        LiveSteps.post("/device/device_add", "token", token, "physical_id", NEW_CAMERA);
        AddSteps.onWifi(AddSteps.SSID);
        AddDeviceActivity add = AddSteps.openAdd(LiveSteps.login());

        Camera camera = new Camera(NEW_CAMERA, 0, "C1", AddSteps.SSID, AddSteps.WIFI_PASSWORD);
        try {
            camera.sawQrCode(AddSteps.showQrCode(add, AddSteps.WIFI_PASSWORD));
            AppHost.run(5000);

            assertEquals("The device is already linked to another account.", ShadowToast.getTextOfLatestToast());
            assertNull(AccountSteps.shownView(add.getWindow().getDecorView(), R.id.et_device_name));
            assertNull(AddSteps.cloudDevice(NEW_CAMERA));
        } finally {
            camera.close();
        }
    }

    /** A camera added again while its trial runs: naming offers no trial; done opens the trial page for it alone. */
    @Test
    public void cameraWithItsTrialRunningGetsTheTrialPageForItAlone() throws Exception {
        LiveSteps.accountWithCamera();
        // the camera was the account's: its trial started, then it was removed
        String token = LiveSteps.post("/user/user_login", "email", LiveSteps.EMAIL, "password",
                CryptoUtil.md5(LiveSteps.PASSWORD)).getString("token");
        LiveSteps.post("/device/device_add", "token", token, "physical_id", NEW_CAMERA);
        LiveSteps.post("/device/storageplan", "token", token, "physical_id", NEW_CAMERA, "pay_type", "0");
        LiveSteps.post("/device/device_infos", "token", token, "physical_id", NEW_CAMERA);
        AddSteps.onWifi(AddSteps.SSID);
        AddDeviceActivity add = AddSteps.openAdd(LiveSteps.login());

        Camera camera = new Camera(NEW_CAMERA, 0, "C1", AddSteps.SSID, AddSteps.WIFI_PASSWORD);
        try {
            camera.sawQrCode(AddSteps.showQrCode(add, AddSteps.WIFI_PASSWORD));
            AppHost.run(6000);
            ((EditText) AccountSteps.find(add, R.id.et_device_name)).setText("Porch");
            AccountSteps.click(add, R.id.btn_next);
            AppHost.run(3000);
            AccountSteps.click(add, R.id.btn_done);
            WebView trial = WebSteps.webView(AppHost.runUntil(WebActivity.class, 5000));

            assertEquals(NEW_CAMERA, Uri.parse(shadowOf(trial).getLastLoadedUrl()).getQueryParameter("physical_id"));
            String page = WebSteps.page(trial);
            assertTrue(page, page.contains("Free cloud trial"));
            assertFalse(page, page.contains("data-device"));   // its trial is used; the account's other camera is not named
        } finally {
            camera.close();
        }
    }
}
