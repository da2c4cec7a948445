package com.cydedex.adddev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ImageView;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.cloud.WebSteps;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.Camera;

/**
 * The home tab's + adds a camera by QR code. The app shows the Wi-Fi network, its password
 * and the account's adding token as a QR code; the camera reads it, joins the network and reports
 * to the cloud; the app finds it, the user names it, and it is the account's, on the home list.
 */
@RunWith(RobolectricTestRunner.class)
public class QrCodeAddTest {
    private static final String NEW_CAMERA = "CAMQR00000002";

    @Test
    public void cameraThatReadsTheShownQrCodeIsNamedAndListed() throws Exception {
        LiveSteps.accountWithCamera();
        AddSteps.onWifi(AddSteps.SSID);
        MainActivity main = LiveSteps.login();
        AddDeviceActivity add = AddSteps.openAdd(main);

        String shown = AddSteps.showQrCode(add, AddSteps.WIFI_PASSWORD);
        Camera camera = new Camera(NEW_CAMERA, 0, "C1", AddSteps.SSID, AddSteps.WIFI_PASSWORD);
        try {
            camera.sawQrCode(shown);
            assertTrue(camera.isOnline());

            // the app's poll finds the camera and asks for its name
            AppHost.run(6000);
            EditText name = (EditText) AccountSteps.find(add, R.id.et_device_name);
            name.setText("Porch");
            AccountSteps.click(add, R.id.btn_next);
            AppHost.run(3000);
            JSONObject device = AddSteps.cloudDevice(NEW_CAMERA);
            assertNotNull(device);
            assertEquals("Porch", device.getString("device_name"));

            // done: the free cloud trial offered for the new camera; the user goes back to the home tab
            AccountSteps.click(add, R.id.btn_done);
            WebActivity trial = AppHost.runUntil(WebActivity.class, 5000);
            AppHost.run(1000);
            String page = WebSteps.page(WebSteps.webView(trial));
            assertEquals(NEW_CAMERA, WebSteps.find(page, "Porch <button data-device=\"([^\"]*)\""));
            trial.onBackPressed();
            MainActivity home = AppHost.runUntil(MainActivity.class, 5000);
            AppHost.run(3000);
            LiveSteps.showCameraRow(home);
            AddSteps.runUntilText(home, "Porch", 10000);
        } finally {
            camera.close();
        }
    }
}
