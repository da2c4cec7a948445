package com.cydedex.adddev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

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

import cloud.Camera;

/**
 * EzLink: the pairing pages show the network, its password and the user as a QR code; the
 * camera reads it, joins and announces itself on the LAN, where the app's EzLink listen finds it.
 * The user names it; the cloud and the home list hold it.
 */
@RunWith(RobolectricTestRunner.class)
public class EzLinkAddTest {
    private static final String NEW_CAMERA = "CAMEZ00000005";

    @Test
    public void cameraThatReadsThePairingCodeIsFoundByEzLinkAndListed() throws Exception {
        LiveSteps.accountWithCamera();
        AddSteps.onWifi(AddSteps.SSID);
        Camera camera = new Camera(NEW_CAMERA, 0, "C4", AddSteps.SSID, AddSteps.WIFI_PASSWORD);
        try {
            MainActivity main = LiveSteps.login();
            AddDeviceActivity add = AddSteps.openAdd(main);

            AccountSteps.click(add, R.id.item_ezlink);
            AppHost.run(1000);
            ((ViewPager) AccountSteps.find(add, R.id.view_pager)).setCurrentItem(1);   // both power-up pages read
            AppHost.run(500);
            AccountSteps.click(add, R.id.tv_next);
            AppHost.run(1000);
            AccountSteps.click(add, R.id.btn_submit);       // one camera
            AppHost.run(1500);
            assertTrue(AppHost.visibleTexts(add).toString(), AppHost.visibleTexts(add).contains(AddSteps.SSID));
            ((EditText) AccountSteps.find(add, R.id.tv_wifi_password)).setText(AddSteps.WIFI_PASSWORD);
            AccountSteps.click(add, R.id.tv_next);
            AppHost.run(2000);

            camera.sawPairingQrCode(AddSteps.decode((ImageView) AccountSteps.find(add, R.id.iv_qrcode)));
            assertTrue("the camera did not join and report", camera.isOnline());
            AccountSteps.click(add, R.id.tv_next);          // the camera has beeped
            AppHost.run(4000);

            ((EditText) AccountSteps.find(add, R.id.edit_name)).setText("Shed");
            AccountSteps.click(add, R.id.btn_submit);
            AppHost.run(3000);

            JSONObject device = AddSteps.cloudDevice(NEW_CAMERA);
            assertNotNull(device);
            assertEquals("Shed", device.getString("device_name"));
            // its free cloud trial is offered; the user goes back to the home tab
            AppHost.runUntil(WebActivity.class, 5000).onBackPressed();
            MainActivity home = AppHost.runUntil(MainActivity.class, 5000);
            AppHost.run(2000);
            LiveSteps.showCameraRow(home);
            AddSteps.runUntilText(home, "Shed", 10000);
        } finally {
            camera.close();
        }
    }
}
