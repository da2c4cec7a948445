package com.cydedex.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.devset.DevSetSteps;
import com.cydedex.session.LoginManager;
import com.cydedex.support.widget.LoadingSwitch;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 33: the hub's settings list its accessories (hub details); the siren opens its sound and
 * light settings, whose door chime page lets the doorbell ring it (trigger rule), shown so when opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessoriesTest {
    @Test
    public void doorbellRingsTheHubsSiren() throws Exception {
        HubSteps.accountWithHub();
        Activity settings = HubSteps.openHubSettings();

        HubSteps.openSetting(settings, R.string.txt_setting_item_accessories);
        Activity page = AppHost.current();
        assertTrue(AppHost.visibleTexts(page).toString(), AppHost.visibleTexts(page).contains(HubSteps.SIREN_NAME));

        View row = doorbellChimeRow(page);
        AccountSteps.tap(row.findViewById(R.id.toggle_btn));
        AppHost.run(2000);

        JSONArray triggers = LiveSteps.post("/device/device_settings", "token", LoginManager.getToken(),
                "physical_id", HubSteps.SIREN).getJSONArray("data");
        assertEquals(HubSteps.DOORBELL, triggers.getJSONObject(0).getString("trigger_physical_id"));
        assertEquals(1, triggers.getJSONObject(0).getInt("trigger_on"));

        // back to the accessories and into the siren's door chime page again: the chime shows on
        page.onBackPressed();
        AppHost.run(1500);
        row = doorbellChimeRow(AppHost.current());
        assertEquals(1, ((LoadingSwitch) row.findViewById(R.id.item_iv_switch)).getState());
    }

    /** The accessories page's siren (the first cell), its door chime tab, and the doorbell's row there. */
    private static View doorbellChimeRow(Activity page) throws Exception {
        GridView grid = (GridView) AccountSteps.find(page, R.id.item_conatiner);
        AccountSteps.pressItem(grid, 0);
        AppHost.run(2000);
        ViewPager pager = (ViewPager) AccountSteps.find(page, R.id.view_pager);
        pager.setCurrentItem(1);
        AppHost.run(2000);
        View row = DevSetSteps.rowWithText(page.getWindow().getDecorView(), "ID:" + HubSteps.DOORBELL, R.id.item_iv_switch);
        assertTrue("no doorbell on " + AppHost.visibleTexts(page), row != null);
        return row;
    }
}
