/*
 * A single test drives the home mode bar and the scene page end to end. It cancels and reopens the
 * mode popup, picks Away, and checks both the cloud's mode and the bar's label. It then adds a
 * Monday schedule to Away and reads it back from the cloud. A second schedule is added with the
 * default time zone set to Asia/Kolkata, to check that local times are kept in UTC and shown in
 * local time. The zone is restored in a finally block so later tests run in the original zone.
 */
package com.cydedex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.session.LoginManager;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.scene.SceneModeActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.TimeZone;

/** The home mode popup switches the account's mode; the scene page lists the modes and adds a schedule. */
@RunWith(RobolectricTestRunner.class)
public class SceneModeTest {
    @Test
    public void modePopupSwitchesTheModeAndScenePageListsModes() throws Exception {
        LiveSteps.accountWithCamera();
        MainActivity main = LiveSteps.login();

        AccountSteps.click(main, R.id.rl_mode);
        AppHost.run(500);
        // The popup is not a view of the activity, so the shadow application's latest popup window
        // is used.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Cancel closes the popup; a tap on the mode bar opens it again.
        AccountSteps.press(popup.getContentView().findViewById(R.id.tv_cancel));
        AppHost.run(300);
        assertFalse(popup.isShowing());
        AccountSteps.click(main, R.id.rl_mode);
        AppHost.run(500);
        // Reopening builds a new popup, so it is fetched again instead of reusing the closed one.
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView modes = popup.getContentView().findViewById(R.id.mode_list);
        View away = null;
        // Only the list's visible children are searched; if Away is not among them, away stays
        // null and the press fails.
        for (int i = 0; i < modes.getChildCount(); i++) {
            View row = modes.getChildAt(i);
            if ("Away".contentEquals(((TextView) row.findViewById(R.id.tv_mode_name)).getText())) {
                away = row.findViewById(R.id.ll_mode);
            }
        }
        AccountSteps.press(away);
        AppHost.run(2000);

        // The test expects the cloud to keep 1 as the account's mode after Away is picked.
        assertEquals(1, AccountSteps.post("/mode/user_config_get", "token", LoginManager.getToken()).getInt("mode"));
        assertEquals("Away", ((TextView) main.findViewById(R.id.tv_mode)).getText().toString());

        AccountSteps.click(main, R.id.container_scene_mode);
        SceneModeActivity scenes = AppHost.runUntil(SceneModeActivity.class, 5000);
        AppHost.run(2000);
        List<String> texts = AppHost.visibleTexts(scenes);
        assertTrue(texts.toString(), texts.contains("Home") && texts.contains("Away") && texts.contains("Sleep"));

        // Away's page, its add-schedule row (the last), Monday, save: the cloud keeps the schedule.
        ListView list = scenes.findViewById(R.id.lv_mode);
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Away".contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.tv_mode)).getText())) {
                // Child indexes count from the first visible row, so adding
                // getFirstVisiblePosition turns them into adapter positions.
                AccountSteps.pressItem(list, i + list.getFirstVisiblePosition());
            }
        }
        AppHost.run(2000);
        ListView schedules = (ListView) AccountSteps.find(scenes, R.id.lv_schedule);
        // The last item is the add-schedule row, whatever number of schedules comes before it.
        AccountSteps.pressItem(schedules, schedules.getCount() - 1);
        AppHost.run(1000);
        AccountSteps.click(scenes, R.id.tv_date_mon);
        AccountSteps.click(scenes, R.id.text_right);
        AppHost.run(2000);
        JSONArray kept = AccountSteps.post("/mode/user_mode_schedule_get", "token", LoginManager.getToken()).getJSONArray("data");
        assertEquals(1, kept.length());
        assertEquals(1, kept.getJSONObject(0).getInt("mode"));
        // A bit count of 1 means exactly one weekday is set, without fixing which bit stands for
        // Monday.
        assertEquals(1, Integer.bitCount(kept.getJSONObject(0).getInt("repeat_day")));
        // Back on Away's page the new schedule reads midnight on the 12-hour clock.
        texts = AppHost.visibleTexts(scenes);
        assertTrue(texts.toString(), texts.contains("12:00 AM"));

        // In India (UTC+5:30), 00:00 on Tuesday is kept as 18:30 UTC on Monday.
        TimeZone zone = TimeZone.getDefault();
        // Changing the JVM default zone reaches the app's time formatting, which is why it must be
        // restored whatever the outcome.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            schedules = (ListView) AccountSteps.find(scenes, R.id.lv_schedule);
            AccountSteps.pressItem(schedules, schedules.getCount() - 1);
            AppHost.run(1000);
            AccountSteps.click(scenes, R.id.tv_date_tue);
            AccountSteps.click(scenes, R.id.text_right);
            AppHost.run(2000);
            // The first schedule, 00:00 UTC, reads 05:30 in the list, not 05:00.
            texts = AppHost.visibleTexts(scenes);
            // 00:00 UTC plus 5 h 30 min gives 05:30, so the half-hour part of the offset must
            // survive the conversion.
            assertTrue(texts.toString(), texts.contains("05:30 AM"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // The schedules are read after the zone is restored; index 1 is the newer one, which
        // relies on the cloud returning them in creation order.
        kept = AccountSteps.post("/mode/user_mode_schedule_get", "token", LoginManager.getToken()).getJSONArray("data");
        assertEquals(2, kept.length());
        assertEquals("18:30", kept.getJSONObject(1).getString("start_time"));
        // 1 << 1 is 2, the value expected for the day that the Tuesday choice moved back to.
        assertEquals(1 << 1, kept.getJSONObject(1).getInt("repeat_day"));
    }
}
