package com.cydedex.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.GridView;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Bluetooth: the hub's Bluetooth page finds the hub on the LAN, has it start Bluetooth
 * pairing (through the device link) and sends the user to the phone's Bluetooth settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    @Test
    public void hubOnTheLanStartsPairing() throws Exception {
        HubSteps.accountWithHub();
        Activity settings = HubSteps.openHubSettings();
        // the grid's last cell, scrolled to as the user would
        GridView grid = (GridView) AccountSteps.find(settings, R.id.items_conatiner);
        grid.setSelection(grid.getAdapter().getCount() - 1);
        AppHost.run(500);
        HubSteps.openSetting(settings, R.string.txt_setting_item_bluetooth);
        Activity page = AppHost.current();

        // the hub is on the phone's network, as the camera stand-in's LAN scan reports it
        System.setProperty("cydedex.device.id", HubSteps.HUB);
        try {
            AccountSteps.click(page, R.id.config_bluetooth_setting);
            Intent next = null;
            long end = System.currentTimeMillis() + 10000;
            while (next == null && System.currentTimeMillis() < end) {
                // the host drops intents for other apps: this one is looked for before it runs on
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                Thread.sleep(20);
            }
            assertTrue("no Bluetooth settings on " + AppHost.visibleTexts(page), next != null);
            assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, next.getAction());
        } finally {
            System.clearProperty("cydedex.device.id");
        }
    }
}
