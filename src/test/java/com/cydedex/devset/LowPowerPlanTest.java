package com.cydedex.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TimePicker;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.session.LoginManager;
import com.cydedex.support.widget.LoadingSwitch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Low-power plans of a battery camera: a plan added on the page is kept by the cloud and
 * listed again when the page opens anew; a switch or a new plan that the cloud refuses stays
 * as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class LowPowerPlanTest {
    private static final int BATTERY_CAMERA = 36;

    @Test
    public void addedPlanIsKeptAndListed() throws Exception {
        Activity settings = DevSetSteps.openSettings(BATTERY_CAMERA);
        // The settings of a battery camera's motion detection (an English title in English).
        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, "Motion Detection Settings");
        AppHost.run(3000);
        Activity detection = AppHost.current();
        AccountSteps.click(detection, R.id.mContentE);
        AppHost.run(3000);
        Activity plans = AppHost.current();

        // A plan from 8:00 to 18:30 on Mondays and Wednesdays.
        AccountSteps.click(plans, R.id.mBtn);
        AppHost.run(2000);
        Activity edit = AppHost.current();
        TimePicker picker = (TimePicker) AccountSteps.find(edit, R.id.time_picker);
        AccountSteps.click(edit, R.id.item_start_time);
        picker.setHour(8);
        picker.setMinute(0);
        AccountSteps.click(edit, R.id.item_end_time);
        picker.setHour(18);
        picker.setMinute(30);
        AccountSteps.click(edit, R.id.tv_date_mon);
        AccountSteps.click(edit, R.id.tv_date_wed);
        AccountSteps.click(edit, R.id.text_right);
        AppHost.run(3000);

        assertTrue(AppHost.visibleTexts(plans).toString(), listed(plans));
        JSONArray kept = LiveSteps.post("/device/schedule_get", "token", LoginManager.getToken(),
                "physical_id", LiveSteps.CAMERA, "schedule_type", "6").getJSONArray("data");
        assertEquals(kept.toString(), 1, kept.length());
        JSONObject plan = kept.getJSONObject(0);
        assertEquals("8:0", plan.getString("on_at"));
        assertEquals("18:30", plan.getString("off_at"));
        assertEquals((1 << 1) | (1 << 3), plan.getInt("repeat_day"));

        plans.onBackPressed();
        AppHost.run(2000);
        AccountSteps.press(AccountSteps.find(AppHost.current(), R.id.mContentE));
        AppHost.run(3000);
        assertTrue(AppHost.visibleTexts(AppHost.current()).toString(), listed(AppHost.current()));

        // the camera removed from the account on another phone: the plan can't be switched off, so it shows on still
        LiveSteps.post("/device/device_infos", "token", LoginManager.getToken(), "physical_id", LiveSteps.CAMERA);
        AccountSteps.tap(AccountSteps.find(AppHost.current(), R.id.mSwitch).findViewById(R.id.toggle_btn));
        AppHost.run(3000);
        assertEquals(LoadingSwitch.STATE_ON, ((LoadingSwitch) AccountSteps.find(AppHost.current(), R.id.mSwitch)).getSwitchState());

        // nor can a new plan be saved: the page stays open and says so
        AccountSteps.click(AppHost.current(), R.id.mBtn);
        AppHost.run(2000);
        edit = AppHost.current();
        AccountSteps.click(edit, R.id.item_start_time);
        ((TimePicker) AccountSteps.find(edit, R.id.time_picker)).setHour(9);
        AccountSteps.click(edit, R.id.item_end_time);
        ((TimePicker) AccountSteps.find(edit, R.id.time_picker)).setHour(10);
        AccountSteps.click(edit, R.id.tv_date_fri);
        AccountSteps.click(edit, R.id.text_right);
        AppHost.run(3000);
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.txt_lowpower_tip_failed), ShadowToast.getTextOfLatestToast());
    }

    private static boolean listed(Activity plans) {
        return AppHost.visibleTexts(plans).contains("08:00AM - 06:30PM")
                && AppHost.visibleTexts(plans).contains(plans.getString(R.string.mon) + ", " + plans.getString(R.string.wed));
    }
}
