package com.cydedex.adddev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloud.Camera;

/**
 * A camera added through its own access point. The phone joins the camera's Wi-Fi
 * (ZMD_SAP); the app lists the networks the camera sees, posts the chosen one with its password and
 * the account's adding token to the camera, and goes back to the home network; the camera joins it
 * and reports to the cloud; the app finds it, the user names it, the cloud and home list hold it.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftApAddTest {
    private static final String NEW_CAMERA = "CAMAP00000004";
    /** The port of the setting softap_address. */
    private static final int ACCESS_POINT_PORT = 18087;

    @Test
    public void cameraGivenTheNetworkOnItsAccessPointIsNamedAndListed() throws Exception {
        LiveSteps.accountWithCamera();
        AddSteps.onWifi(AddSteps.SSID);
        System.setProperty("cydedex.device.id", LiveSteps.CAMERA);
        Camera camera = new Camera(NEW_CAMERA, 0, "C3", AddSteps.SSID, AddSteps.WIFI_PASSWORD);
        camera.openAccessPoint(ACCESS_POINT_PORT);
        try {
            MainActivity main = LiveSteps.login();
            AddDeviceActivity add = AddSteps.openAdd(main);

            AccountSteps.click(add, R.id.item_zink);
            AppHost.run(1500);
            AccountSteps.click(add, R.id.btn_submit);       // one camera
            AppHost.run(1500);
            AccountSteps.click(add, R.id.btn_submit);       // to the Wi-Fi settings: the phone joins the camera
            AddSteps.onWifi("ZMD_SAP");
            AppHost.run(4000);

            AccountSteps.click(add, R.id.edit_ssid);        // the networks the camera sees
            AppHost.run(2000);
            ListView networks = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_popupwindow_list);
            assertEquals(1, networks.getAdapter().getCount());
            AccountSteps.shown(networks);
            View home = networks.getChildAt(0);         // the row that the popup's list shows
            assertEquals(AddSteps.SSID, ((TextView) home.findViewById(R.id.tv_ssid)).getText().toString());
            AccountSteps.press(home);
            AppHost.run(500);
            AccountSteps.type(add, R.id.edit_password, AddSteps.WIFI_PASSWORD);
            AccountSteps.click(add, R.id.btn_submit);
            AppHost.run(1000);
            assertTrue("the camera did not join and report", camera.isOnline());
            AddSteps.onWifi(AddSteps.SSID);                 // the phone is back on its network
            AppHost.run(10000);

            ((EditText) AccountSteps.find(add, R.id.edit_name)).setText("Gate");
            AccountSteps.click(add, R.id.btn_submit);
            AppHost.run(3000);

            JSONObject device = AddSteps.cloudDevice(NEW_CAMERA);
            assertNotNull(device);
            assertEquals("Gate", device.getString("device_name"));
            // its free cloud trial is offered; the user goes back to the home tab
            AppHost.runUntil(WebActivity.class, 5000).onBackPressed();
            MainActivity main2 = AppHost.runUntil(MainActivity.class, 5000);
            AppHost.run(2000);
            LiveSteps.showCameraRow(main2);
            AddSteps.runUntilText(main2, "Gate", 10000);
        } finally {
            camera.close();
            System.clearProperty("cydedex.device.id");
        }
    }
}
