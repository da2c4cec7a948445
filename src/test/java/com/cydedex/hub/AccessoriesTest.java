package com.cydedex.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.viewpager.widget.ViewPager;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.devset.DevSetSteps;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.ui.devset.RepeaterSignalStrengthActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The hub's settings list its accessories (hub details); the siren opens its sound and
 * light settings: the devices that trigger it, its test and how long it sounds, and the door chime
 * page that lets the doorbell ring it (trigger rule), shown so when opened again. The hub's own buzzer has its trigger devices,
 * test and duration too, and the repeater its signal strength and reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessoriesTest {
    static final String SENSOR = "DOR0000000001";
    static final String SENSOR_NAME = "Front door";

    @Test
    public void sirenIsTriggeredTestedAndRungByTheDoorbell() throws Exception {
        accountWithSensor();
        Activity settings = HubSteps.openHubSettings();

        HubSteps.openSetting(settings, R.string.txt_setting_item_accessories);
        Activity page = AppHost.current();
        assertTrue(AppHost.visibleTexts(page).toString(), AppHost.visibleTexts(page).contains(HubSteps.SIREN_NAME));
        DevSetSteps.tapGridCell(page, R.id.item_conatiner, HubSteps.SIREN_NAME);
        AppHost.run(2000);

        // the alarm tab: the door sensor set to trigger the siren
        AccountSteps.click(page, R.id.ittav_trigger_device);
        AppHost.run(2000);
        tapSwitch(page, "ID:" + SENSOR, R.id.item_iv_switch);
        JSONArray triggers = LiveSteps.post("/device/device_settings", "token", LoginManager.getToken(),
                "physical_id", HubSteps.SIREN).getJSONArray("data");
        assertEquals(SENSOR, triggers.getJSONObject(0).getString("trigger_physical_id"));
        assertEquals(1, triggers.getJSONObject(0).getInt("trigger_on"));
        page.onBackPressed();
        AppHost.run(1000);

        // the siren's test sounds it until the user stops it
        AccountSteps.click(page, R.id.ctv_test_buzzer);
        AppHost.run(500);
        AccountSteps.confirm();
        AppHost.run(2000);
        assertTrue(AppHost.visibleTexts(page).toString(), AppHost.visibleTexts(page).contains(page.getString(R.string.sound_light_stop_buzzer)));

        // it sounds for 30 seconds from now on
        AccountSteps.click(page, R.id.ittv_buzzing_last_for);
        AppHost.run(2000);
        pick(page, 2);
        AccountSteps.click(page, R.id.text_right);
        AppHost.run(2000);
        assertEquals(30, accessory(HubSteps.SIREN).getInt("buzzer_last"));
        String lasts = page.getString(R.string.txt_settting_buzzing_last_for_default_time, "30");
        assertTrue(AppHost.visibleTexts(page).toString(), AppHost.visibleTexts(page).contains(lasts));

        // the door chime tab: the doorbell rings the siren
        ViewPager pager = (ViewPager) AccountSteps.find(page, R.id.view_pager);
        pager.setCurrentItem(1);
        AppHost.run(2000);
        tapSwitch(page, "ID:" + HubSteps.DOORBELL, R.id.item_iv_switch);
        triggers = LiveSteps.post("/device/device_settings", "token", LoginManager.getToken(),
                "physical_id", HubSteps.SIREN).getJSONArray("data");
        assertEquals(HubSteps.DOORBELL, triggers.getJSONObject(1).getString("trigger_physical_id"));
        assertEquals(1, triggers.getJSONObject(1).getInt("trigger_on"));

        // back to the accessories and into the siren's door chime page again: the chime shows on
        page.onBackPressed();
        AppHost.run(1500);
        DevSetSteps.tapGridCell(page, R.id.item_conatiner, HubSteps.SIREN_NAME);
        AppHost.run(2000);
        ((ViewPager) AccountSteps.find(page, R.id.view_pager)).setCurrentItem(1);
        AppHost.run(2000);
        View row = DevSetSteps.rowWithText(page.getWindow().getDecorView(), "ID:" + HubSteps.DOORBELL, R.id.item_iv_switch);
        assertEquals(1, ((LoadingSwitch) row.findViewById(R.id.item_iv_switch)).getState());
    }

    @Test
    public void hubBuzzerIsTriggeredAndTested() throws Exception {
        accountWithSensor();
        Activity page = HubSteps.openHubSettings();
        HubSteps.openSetting(page, R.string.txt_setting_item_buzzer_setting_settings);

        // the door sensor sounds the hub's buzzer
        AccountSteps.click(page, R.id.ittav_trigger_device);
        AppHost.run(2000);
        View row = DevSetSteps.rowWithText(page.getWindow().getDecorView(), SENSOR_NAME, R.id.tv_device_trigger_content);
        assertTrue("no sensor on " + AppHost.visibleTexts(page), row != null);
        ListView list = (ListView) AccountSteps.find(page, R.id.lv_trigger_devices_list);
        int position = list.getPositionForView(row);
        AccountSteps.pressItem(list, position);
        AppHost.run(2000);
        AccountSteps.tap(AccountSteps.find(page, R.id.item_trigger_buzzer).findViewById(R.id.toggle_btn));
        AppHost.run(2000);
        assertEquals(1, accessory(SENSOR).getInt("buzzer_trigger"));
        page.onBackPressed();
        AppHost.run(1000);
        assertTrue(AppHost.visibleTexts(page).toString(), AppHost.visibleTexts(page).contains(page.getString(R.string.txt_do_buzzer)));
        page.onBackPressed();
        AppHost.run(1000);

        // it sounds for 60 seconds, then the test sounds it
        AccountSteps.click(page, R.id.ittv_buzzing_last_for);
        AppHost.run(500);
        pick(page, 5);
        AccountSteps.click(page, R.id.confirm);
        AppHost.run(2000);
        assertEquals(60, HubSteps.cloudHub().getInt("buzzer_last"));
        AccountSteps.click(page, R.id.ctv_test_buzzer);
        AppHost.run(500);
        AccountSteps.confirm();
        AppHost.run(2000);
        assertTrue(AppHost.visibleTexts(page).toString(), AppHost.visibleTexts(page).contains(page.getString(R.string.txt_btn_stop_the_buzzer)));
    }

    @Test
    public void repeaterSignalIsSetAndItReboots() throws Exception {
        accountWithSensor();
        Activity settings = HubSteps.openHubSettings();

        HubSteps.openSetting(settings, R.string.txt_setting_item_repeater_signal_strength_settings);
        Activity strength = AppHost.runUntil(RepeaterSignalStrengthActivity.class, 5000);
        AppHost.run(1000);
        // the middle of the three levels: balance
        AccountSteps.tap(AccountSteps.find(strength, R.id.stbv));
        AppHost.run(2000);
        assertEquals(2, HubSteps.cloudHub().getInt("signal_intensity"));
        assertTrue(AppHost.visibleTexts(strength).toString(),
                AppHost.visibleTexts(strength).contains(strength.getString(R.string.txt_repeater_signal_strength_balance_detail)));
        strength.onBackPressed();
        AppHost.run(1000);

        HubSteps.openSetting(settings, R.string.txt_setting_item_repeater);
        AccountSteps.click(settings, R.id.btn_reboot_repeater);
        AppHost.run(2000);
        AccountSteps.confirm();
        AppHost.run(1000);
        assertTrue(settings.isFinishing());
    }

    /** The hub of HubSteps, with a door sensor joined to it beside the siren. */
    private static void accountWithSensor() throws Exception {
        HubSteps.accountWithHub();
        // the phone's network is up: the app's link to the devices connects
        AppHost.networkUp();
        String token = LiveSteps.post("/user/user_login", "email", LiveSteps.EMAIL,
                "password", CryptoUtil.md5(LiveSteps.PASSWORD)).getString("token");
        JSONObject sensor = new JSONObject().put("physical_id", SENSOR).put("device_type", 9).put("device_name", SENSOR_NAME);
        LiveSteps.post("/device/relation_bind", "token", token, "hub_id", HubSteps.HUB, "op_type", "add",
                "list", new JSONArray().put(sensor).toString());
    }

    /** Taps the switch of the row that shows the text. */
    private static void tapSwitch(Activity page, String text, int switchId) throws Exception {
        View row = DevSetSteps.rowWithText(page.getWindow().getDecorView(), text, switchId);
        assertTrue("no " + text + " on " + AppHost.visibleTexts(page), row != null);
        AccountSteps.tap(row.findViewById(R.id.toggle_btn));
        AppHost.run(2000);
    }

    /** The number picker that shows turned to the option, as the user scrolls it. */
    private static void pick(Activity page, int option) {
        ((NumberPicker) AccountSteps.find(page, R.id.number_picker)).setValue(option);
    }

    /** The cloud's record of an accessory of the hub. */
    private static JSONObject accessory(String id) throws Exception {
        JSONArray passive = HubSteps.cloudHub().getJSONArray("passive_device");
        for (int i = 0; i < passive.length(); i++) {
            if (id.equals(passive.getJSONObject(i).getString("physical_id"))) {
                return passive.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + id + " in " + passive);
    }
}
