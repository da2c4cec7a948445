package com.cydedex.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.adddev.AddSteps;
import com.cydedex.devset.DevSetSteps;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.devadd.NameDevicesFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cloud.CloudServer;

/**
 * Home + → wireless device: the LAN scan finds the camera that is on the phone's network
 * (the camera stand-in answers with its id), the user picks and names it and it is the account's.
 */
@RunWith(RobolectricTestRunner.class)
public class LanSearchTest {
    static final String LAN_CAMERA = "LAN0000000001";

    @Test
    public void cameraFoundOnTheLanIsNamedAndAdded() throws Exception {
        LiveSteps.accountWithCamera();
        MainActivity main = LiveSteps.login();
        findAndName(main, "Garage");

        JSONObject camera = AddSteps.cloudDevice(LAN_CAMERA);
        assertNotNull("not bound", camera);
        assertEquals("Garage", camera.getString("device_name"));
        // its free cloud trial is offered; back on the home tab, which lists it
        AppHost.runUntil(WebActivity.class, 5000).onBackPressed();
        AppHost.run(2000);
        assertNotNull(AppHost.visibleTexts(main).toString(), HubSteps.homeRow(main, "Garage"));
    }

    /** A camera on the LAN that another account owns: the cloud refuses it, the user is told so. */
    @Test
    public void cameraOfAnotherAccountIsRefused() throws Exception {
        LiveSteps.accountWithCamera();
        neighbourOwnsLanCamera();
        MainActivity main = LiveSteps.login();

        Activity add = findAndName(main, "Garage");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(DevSetSteps.hasText(dialog.getWindow().getDecorView(), add.getString(R.string.dlg_adddevs_failed_retry_registered)));
        assertNull(AddSteps.cloudDevice(LAN_CAMERA));
    }

    /** Two cameras named in one batch, one of them another account's: that one keeps the cloud's refusal. */
    @Test
    public void batchKeepsTheRefusalOfAnotherAccountsCamera() throws Exception {
        LiveSteps.accountWithCamera();
        neighbourOwnsLanCamera();
        LiveSteps.login();
        final List<DeviceManager.DeviceResult> results = new ArrayList<>();
        DeviceManager.getInstance().batchQueryDevices(true, "[{\"physical_id\":\"" + LAN_CAMERA + "\",\"device_name\":\"Garage\"},"
                + "{\"physical_id\":\"LAN0000000002\",\"device_name\":\"Porch\"}]", (ret, list, json) -> results.addAll(list));
        AppHost.run(2000);

        assertEquals(2, results.size());
        assertEquals(LAN_CAMERA, results.get(0).physicalId);
        assertEquals(NameDevicesFragment.ALREADY_REGISTERED_CODES[0], results.get(0).result);
        assertNull(results.get(0).device);
        assertEquals(0, results.get(1).result);
    }

    /** Another account (registered through the cloud) owns the LAN camera. */
    private static void neighbourOwnsLanCamera() throws Exception {
        String other = "neighbour@example.com";
        String verifyId = LiveSteps.post("/user/send_verification", "email", other).getJSONObject("data").getString("verify_id");
        LiveSteps.post("/user/register", "email", other, "verify_id", verifyId, "verify_code", CloudServer.lastCode(other),
                "password", CryptoUtil.md5("secret456"));
        String token = LiveSteps.post("/user/user_login", "email", other, "password", CryptoUtil.md5("secret456")).getString("token");
        LiveSteps.post("/device/device_add", "token", token, "physical_id", LAN_CAMERA);
    }

    /** From the home tab's + to the LAN scan; the found camera is picked and named. */
    private static Activity findAndName(MainActivity main, String name) throws Exception {
        AddSteps.onWifi(AddSteps.SSID);
        Activity add = AddSteps.openAdd(main);
        AccountSteps.click(add, R.id.item_smart_link);
        AppHost.run(500);
        // the camera on the phone's network, as the camera stand-in's LAN scan reports it
        System.setProperty("cydedex.device.id", LAN_CAMERA);
        try {
            AccountSteps.click(add, R.id.item_smart_link_wireless_device);
            AppHost.run(3000);
        } finally {
            System.clearProperty("cydedex.device.id");
        }

        View row = DevSetSteps.rowWithText(add.getWindow().getDecorView(),
                add.getString(R.string.txt_adddev_devid_prefix, LAN_CAMERA), R.id.iv_select);
        assertNotNull("not found on " + AppHost.visibleTexts(add), row);
        AccountSteps.press(row.findViewById(R.id.iv_select));
        AppHost.run(2000);
        ((EditText) AccountSteps.find(add, R.id.edit_name)).setText(name);
        AccountSteps.click(add, R.id.btn_submit);
        AppHost.run(4000);
        return add;
    }
}
