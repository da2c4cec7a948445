package com.cydedex.adddev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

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
 * A wireless camera added by SmartLink. The app sends the Wi-Fi network and password over
 * the air (the SmartLink natives); the camera hears them, joins, reports to the cloud under the
 * SmartLink task and announces itself on the LAN, where the app's EzLink listen finds it. The user
 * names it; the cloud and the home list hold it, and its free cloud trial is offered.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartLinkAddTest {
    private static final String NEW_CAMERA = "CAMSL00000003";

    @Test
    public void cameraThatHearsSmartLinkIsFoundNamedAndListed() throws Exception {
        LiveSteps.accountWithCamera();
        AddSteps.onWifi(AddSteps.SSID);
        // on the LAN, only the account's own camera so far
        System.setProperty("cydedex.device.id", LiveSteps.CAMERA);
        Camera camera = new Camera(NEW_CAMERA, 0, "C2", AddSteps.SSID, AddSteps.WIFI_PASSWORD);
        camera.listenSmartLink();
        try {
            MainActivity main = LiveSteps.login();
            AddDeviceActivity add = AddSteps.openAdd(main);

            AddSteps.openSmartLinkWifi(add);
            AddSteps.sendSmartLink(add, AddSteps.WIFI_PASSWORD);
            AppHost.run(6000);

            assertTrue("the camera did not join and report", camera.isOnline());
            ((EditText) AccountSteps.find(add, R.id.edit_name)).setText("Garage");
            AccountSteps.click(add, R.id.btn_submit);
            AppHost.run(3000);

            JSONObject device = AddSteps.cloudDevice(NEW_CAMERA);
            assertNotNull(device);
            assertEquals("Garage", device.getString("device_name"));
            // the free cloud trial offered for the new camera; the user goes back to the home tab
            WebActivity trial = AppHost.runUntil(WebActivity.class, 5000);
            AppHost.run(1000);
            String page = WebSteps.page(WebSteps.webView(trial));
            assertEquals(NEW_CAMERA, WebSteps.find(page, "Garage <button data-device=\"([^\"]*)\""));
            trial.onBackPressed();
            MainActivity home = AppHost.runUntil(MainActivity.class, 5000);
            AppHost.run(2000);
            LiveSteps.showCameraRow(home);
            AddSteps.runUntilText(home, "Garage", 10000);
        } finally {
            camera.close();
            System.clearProperty("cydedex.device.id");
        }
    }
}
