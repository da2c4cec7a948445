package com.cydedex.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.EditText;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.adddev.AddSteps;
import com.cydedex.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/**
 * Kits: home + → automatic add with the account's repeater: the user says how many
 * cameras join it (the cloud is told, device_count), the app waits for them to report, and the
 * user names the camera that came, which is then the account's.
 */
@RunWith(RobolectricTestRunner.class)
public class KitCameraAddTest {
    static final String KIT_CAMERA = "KIT0000000001";

    @Test
    public void cameraJoiningTheRepeaterIsNamedAndAdded() throws Exception {
        HubSteps.accountWithHub();
        MainActivity main = LiveSteps.login();
        Activity add = AddSteps.openAdd(main);
        AccountSteps.click(add, R.id.item_automatic);
        AppHost.run(500);
        AccountSteps.click(add, R.id.item_automatic_new);
        AppHost.run(1000);
        AccountSteps.click(add, R.id.btn_submit);
        AppHost.run(2000);
        assertEquals(1, HubSteps.cloudHub().getInt("expected_devices"));

        // the kit's camera connects through the repeater and reports itself for the account
        CloudServer.deviceOnline(CloudServer.userId(LiveSteps.EMAIL), KIT_CAMERA, 0, "");
        EditText name = null;
        long end = System.currentTimeMillis() + 10000;
        while (name == null && System.currentTimeMillis() < end) {
            AppHost.run(500);
            name = (EditText) AccountSteps.shownView(add.getWindow().getDecorView(), R.id.edit_name);
        }
        assertNotNull("not named on " + AppHost.visibleTexts(add), name);
        name.setText("Driveway");
        AccountSteps.click(add, R.id.btn_submit);
        AppHost.run(4000);

        JSONArray list = LiveSteps.post("/device/device_list", "token", com.cydedex.session.LoginManager.getToken()).getJSONArray("data");
        JSONObject camera = null;
        for (int i = 0; i < list.length(); i++) {
            if (KIT_CAMERA.equals(list.getJSONObject(i).getString("physical_id"))) {
                camera = list.getJSONObject(i);
            }
        }
        assertNotNull("not bound: " + list, camera);
        assertEquals("Driveway", camera.getString("device_name"));
    }
}
