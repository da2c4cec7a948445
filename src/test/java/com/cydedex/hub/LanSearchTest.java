package com.cydedex.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.devset.DevSetSteps;
import com.cydedex.session.LoginManager;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job 15: home + → wireless device: the LAN scan finds the camera that is on the phone's network
 * (the camera stand-in answers with its id), the cloud says it is bound to no one, the user picks
 * and names it and it is the account's.
 */
@RunWith(RobolectricTestRunner.class)
public class LanSearchTest {
    static final String LAN_CAMERA = "LAN0000000001";

    @Test
    public void cameraFoundOnTheLanIsNamedAndAdded() throws Exception {
        LiveSteps.accountWithCamera();
        // the camera on the phone's network, as the camera stand-in's LAN scan reports it
        System.setProperty("cydedex.device.id", LAN_CAMERA);
        try {
            addFoundCamera();
        } finally {
            System.clearProperty("cydedex.device.id");
        }
    }

    private static void addFoundCamera() throws Exception {
        MainActivity main = LiveSteps.login();
        onWifi();
        LiveSteps.click(main, R.id.mIv_add);
        Activity add = AppHost.runUntil(AddDeviceActivity.class, 5000);
        AppHost.run(1000);
        AccountSteps.find(add, R.id.item_smart_link).performClick();
        AppHost.run(500);
        AccountSteps.find(add, R.id.item_smart_link_wireless_device).performClick();
        AppHost.run(3000);

        View row = DevSetSteps.rowWithText(add.getWindow().getDecorView(),
                add.getString(R.string.txt_adddev_devid_prefix, LAN_CAMERA), R.id.iv_select);
        assertNotNull("not found on " + AppHost.visibleTexts(add), row);
        row.findViewById(R.id.iv_select).performClick();
        AppHost.run(2000);
        EditText name = (EditText) AccountSteps.find(add, R.id.edit_name);
        name.setText("Garage");
        AccountSteps.find(add, R.id.btn_submit).performClick();
        AppHost.run(4000);

        JSONObject camera = null;
        JSONArray list = LiveSteps.post("/device/device_list", "token", LoginManager.getToken()).getJSONArray("data");
        for (int i = 0; i < list.length(); i++) {
            if (LAN_CAMERA.equals(list.getJSONObject(i).getString("physical_id"))) {
                camera = list.getJSONObject(i);
            }
        }
        assertNotNull("not bound: " + list, camera);
        assertEquals("Garage", camera.getString("device_name"));
        // back on the home tab, which lists it
        AppHost.run(2000);
        assertNotNull(AppHost.visibleTexts(main).toString(), HubSteps.homeRow(main, "Garage"));
    }

    /** The phone is on Wi-Fi (and not on mobile data). */
    private static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }
}
