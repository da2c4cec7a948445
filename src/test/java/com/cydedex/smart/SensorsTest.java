package com.cydedex.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.cydedex.account.AccountSteps;
import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.data.device.PivotDataItem;
import com.cydedex.devset.DevSetSteps;
import com.cydedex.session.LoginManager;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.sensor.ceilinglamp.CeilingLampActivity;
import com.cydedex.ui.sensor.curtain.CurtainSettingActivity;
import com.cydedex.ui.sensor.humid.HumidActivity;
import com.cydedex.ui.sensor.humid.HumidDayFragment;
import com.cydedex.ui.sensor.humid.PivotHumidFragment;
import com.cydedex.ui.sensor.temperature.DayTemperatureFragment;
import com.cydedex.ui.sensor.temperature.TemperatureActivity;
import com.cydedex.ui.sensor.temperature.TemperatureMonthFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The probes of a camera report their readings to the cloud; the camera's settings open
 * the temperature charts (item 19), which show the last day's readings and the month's highs and
 * lows, and the humidity charts (item 20). The hub's ceiling lamp and curtain rows open their screens, which switch
 * the lamp (kept by the cloud) and drive the curtain's motor.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    /** DeviceCapacityInitializer: type 7 has the temperature and humidity items. */
    private static final int PROBE_CAMERA = 7;
    private static final int TEMPERATURE = 1;
    private static final int HUMIDITY = 2;
    private static final int LAMP_TYPE = 32;
    private static final int CURTAIN_TYPE = 28;
    private static final String LAMP = "LAMP00000001";
    private static final String CURTAIN = "CURT00000001";

    @Test
    public void probeChartsShowTheReadings() throws Exception {
        Activity settings = DevSetSteps.openSettings(PROBE_CAMERA);
        long now = System.currentTimeMillis() / 1000;
        report(now - 7200, "21.4");
        report(now - 3600, "23.6");
        report(now - 5 * 86400, "18.0");
        report(HUMIDITY, now - 3600, "55.0");

        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, settings.getString(R.string.txt_setting_item_temper));
        TemperatureActivity charts = AppHost.runUntil(TemperatureActivity.class, 5000);
        AppHost.run(3000);

        // the screen stays only once both record lists have come
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()), charts.isFinishing());
        assertTrue(AppHost.visibleTexts(charts).toString(), AppHost.visibleTexts(charts).contains(charts.getString(R.string.pivot_tday)));
        assertTrue(AppHost.visibleTexts(charts).contains(charts.getString(R.string.pivot_tmonth)));
        ArrayList<PivotDataItem> day = null;
        ArrayList<PivotDataItem> month = null;
        for (Fragment page : charts.getSupportFragmentManager().getFragments()) {
            if (page instanceof DayTemperatureFragment) {
                day = page.getArguments().getParcelableArrayList("device_list");
            } else if (page instanceof TemperatureMonthFragment) {
                month = page.getArguments().getParcelableArrayList("device_list_max");
            }
        }
        // the day chart: the last 24 hours' readings, rounded
        assertEquals(2, day.size());
        assertEquals(21, day.get(0).colCount);
        assertEquals(24, day.get(1).colCount);
        // the month chart: each day's high and low; the oldest day holds one reading
        assertTrue(month.size() >= 2);
        assertEquals(18, month.get(0).rowSpan);
        assertEquals(18, month.get(0).colSpan);
        assertEquals(24, month.get(month.size() - 1).rowSpan);

        // the humidity charts, from the same settings page
        charts.onBackPressed();
        AppHost.run(2000);
        DevSetSteps.tapGridCell(AppHost.current(), R.id.items_conatiner, settings.getString(R.string.txt_setting_item_humidity));
        HumidActivity humid = AppHost.runUntil(HumidActivity.class, 5000);
        AppHost.run(3000);
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()), humid.isFinishing());
        for (Fragment page : humid.getSupportFragmentManager().getFragments()) {
            if (page instanceof HumidDayFragment) {
                day = page.getArguments().getParcelableArrayList("device_list");
            } else if (page instanceof PivotHumidFragment) {
                month = page.getArguments().getParcelableArrayList("device_list");
            }
        }
        assertEquals(1, day.size());
        assertEquals(55, day.get(0).colCount);
        assertEquals(1, month.size());
        assertEquals(55, month.get(0).colCount);
    }

    @Test
    public void hubRowsSwitchTheCeilingLampAndOpenTheCurtain() throws Exception {
        SmartSteps.hubWith("[{\"physical_id\":\"" + LAMP + "\",\"device_type\":" + LAMP_TYPE
                + ",\"device_name\":\"Hall lamp\",\"light_switch\":0},{\"physical_id\":\"" + CURTAIN
                + "\",\"device_type\":" + CURTAIN_TYPE + ",\"device_name\":\"Blinds\"}]");
        MainActivity main = LiveSteps.login();

        AccountSteps.press(SmartSteps.homeRow(main, "Hall lamp").findViewById(R.id.ll));
        CeilingLampActivity lamp = AppHost.runUntil(CeilingLampActivity.class, 5000);
        AppHost.run(2000);
        assertFalse(lamp.findViewById(R.id.iv_turn_off).isSelected());
        AccountSteps.press(lamp.findViewById(R.id.iv_turn_off));
        AppHost.run(2000);
        assertTrue(lamp.findViewById(R.id.iv_turn_off).isSelected());
        assertEquals(1, accessory(LAMP).optInt("light_switch"));
        // opened again, the lamp shows the state the cloud keeps
        lamp.onBackPressed();
        main = AppHost.runUntil(MainActivity.class, 5000);
        AccountSteps.press(SmartSteps.homeRow(main, "Hall lamp").findViewById(R.id.ll));
        lamp = AppHost.runUntil(CeilingLampActivity.class, 5000);
        AppHost.run(2000);
        assertTrue(lamp.findViewById(R.id.iv_turn_off).isSelected());

        lamp.onBackPressed();
        main = AppHost.runUntil(MainActivity.class, 5000);
        AccountSteps.press(SmartSteps.homeRow(main, "Blinds").findViewById(R.id.ll));
        CurtainSettingActivity curtain = AppHost.runUntil(CurtainSettingActivity.class, 5000);
        AppHost.run(1000);
        AccountSteps.press(curtain.findViewById(R.id.iv_curtain_open));
        AppHost.run(1000);
        // the curtain motor took the command
        assertEquals(curtain.getString(R.string.errcode_100100074), ShadowToast.getTextOfLatestToast());
    }

    /** The hub's accessory as the cloud keeps it. */
    private static JSONObject accessory(String id) throws Exception {
        JSONArray all = LiveSteps.post("/device/relation_list", "token", LoginManager.getToken(),
                "hub_id", LiveSteps.CAMERA).getJSONArray("data");
        for (int i = 0; i < all.length(); i++) {
            if (id.equals(all.getJSONObject(i).getString("physical_id"))) {
                return all.getJSONObject(i);
            }
        }
        throw new AssertionError("the hub has no " + id);
    }

    /** The camera's probe reports a temperature (°C) taken at the given time. */
    private static void report(long time, String celsius) throws Exception {
        report(TEMPERATURE, time, celsius);
    }

    /** The camera's probe reports a reading (flag 1 temperature, 2 humidity) taken at the given time. */
    private static void report(int flag, long time, String value) throws Exception {
        LiveSteps.post("/device/sensor_report", "physical_id", LiveSteps.CAMERA, "flag", String.valueOf(flag),
                "time", String.valueOf(time), "value", value);
    }
}
