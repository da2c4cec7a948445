package com.cydedex.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.session.LoginManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Arm schedule of a doorbell (its answering service): a schedule added on the page is
 * kept by the cloud, and the page shows it again when it opens anew.
 */
@RunWith(RobolectricTestRunner.class)
public class ArmScheduleTest {
    private static final int DOORBELL = 3;

    @Test
    public void addedScheduleIsKeptAndShownAgain() throws Exception {
        Activity settings = DevSetSteps.openSettings(DOORBELL);
        String item = settings.getString(R.string.txt_setting_item_answer);
        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, item);
        AppHost.run(3000);
        Activity page = AppHost.current();

        // Answering is on (the doorbell's default), so the schedule shows: Monday, from midnight (off) to noon (on).
        AccountSteps.click(page, R.id.btn_add_schedule);
        AppHost.run(2000);
        Activity edit = AppHost.current();
        AccountSteps.click(edit, R.id.item_turn_on);
        AccountSteps.click(edit, R.id.ctv_pm);
        AccountSteps.click(edit, R.id.tv_date_mon);
        AccountSteps.click(edit, R.id.text_right);
        AppHost.run(3000);

        JSONArray kept = LiveSteps.post("/device/schedule_get", "token", LoginManager.getToken(),
                "physical_id", LiveSteps.CAMERA, "flag", "8").getJSONArray("data");
        assertEquals(kept.toString(), 1, kept.length());
        assertEquals(1 << 1, kept.getJSONObject(0).getInt("repeat_day"));
        assertEquals("00:00", kept.getJSONObject(0).getString("off_at"));
        assertEquals("12:00", kept.getJSONObject(0).getString("on_at"));

        DevSetSteps.reopen(item);
        // The schedule's details: only Monday has a period to delete.
        AccountSteps.pressAction(AppHost.current(), 2);
        AppHost.run(3000);
        Activity details = AppHost.current();
        View monday = AccountSteps.find(details, R.id.item_mon);
        assertTrue(monday.findViewById(R.id.delete_day).isShown());
        assertTrue(!AccountSteps.find(details, R.id.item_tue).findViewById(R.id.delete_day).isShown());
    }
}
