/*
 * Drives the add-accessory flow from the home tab's + through the hub's row to naming a sensor, on
 * an account that HubSteps has set up with the repeater hub and its siren. The simulated cloud
 * reports the paired sensor only after the hub is submitted, so the app is already on its waiting
 * page. The test then checks the sensor's name and type in the cloud's copy of the hub.
 */
package com.cydedex.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.adddev.AddSteps;
import com.cydedex.devset.DevSetSteps;
import com.cydedex.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/**
 * Home + → add an accessory → the hub → the app waits for the hub to report a newly
 * paired accessory, the user names it and the hub holds it (relation_bind).
 */
@RunWith(RobolectricTestRunner.class)
public class AccessoryAddTest {
    static final String SENSOR = "DRS0000000001";

    @Test
    public void pairedSensorIsNamedAndJoinsTheHub() throws Exception {
        HubSteps.accountWithHub();
        MainActivity main = LiveSteps.login();
        Activity add = AddSteps.openAdd(main);
        AccountSteps.click(add, R.id.item_smart_link);
        AppHost.run(500);
        AccountSteps.click(add, R.id.item_smart_link_accessories);
        AppHost.run(2000);

        // The hub's row is found by its physical id among rows that have an item_content view.
        View row = DevSetSteps.rowWithText(add.getWindow().getDecorView(), HubSteps.HUB, R.id.item_content);
        assertNotNull("no hub on " + AppHost.visibleTexts(add), row);
        AccountSteps.press(row.findViewById(R.id.item_content));
        AppHost.run(300);
        AccountSteps.click(add, R.id.btn_submit);
        AppHost.run(3000);

        // the user presses the sensor's pairing button: the hub reports it
        CloudServer.accessoryPaired(HubSteps.HUB, SENSOR, 2, "DS1");
        EditText name = null;
        // Polls every 500 ms for up to 10 seconds, about 20 rounds; if the name field never shows,
        // name stays null and the assertion prints the visible texts.
        long end = System.currentTimeMillis() + 10000;
        while (name == null && System.currentTimeMillis() < end) {
            AppHost.run(500);
            name = (EditText) AccountSteps.shownView(add.getWindow().getDecorView(), R.id.edit_name);
        }
        assertNotNull("not named on " + AppHost.visibleTexts(add), name);
        name.setText("Back door");
        AccountSteps.click(add, R.id.btn_submit);
        AppHost.run(3000);

        JSONArray passive = HubSteps.cloudHub().getJSONArray("passive_device");
        // The sensor is read as the last entry of passive_device, after the siren that
        // accountWithHub joined first.
        JSONObject sensor = passive.getJSONObject(passive.length() - 1);
        assertEquals(SENSOR, sensor.getString("physical_id"));
        assertEquals("Back door", sensor.getString("device_name"));
        // The 2 is the device type passed to accessoryPaired above.
        assertEquals(2, sensor.getInt("device_type"));
    }
}
