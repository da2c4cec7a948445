package com.cydedex.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.ListView;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.session.LoginManager;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.event.AlarmEditActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/** Job 25: the Ev tab lists the camera's events from the cloud, and the edit screen deletes them there. */
@RunWith(RobolectricTestRunner.class)
public class EventListTest {
    @Test
    public void eventTabListsAndDeletesTheCamerasEvents() throws Exception {
        LiveSteps.accountWithCamera();
        CloudServer.deviceEvent(LiveSteps.CAMERA, 8, "");
        MainActivity main = LiveSteps.login();

        AccountSteps.click(main, R.id.riv_event);
        AppHost.run(2000);
        assertTrue(AppHost.visibleTexts(main).contains(main.getString(R.string.txt_events_alert_sound)));

        // Edit (the tab's menu item), select the event, delete and confirm.
        shadowOf(main).clickMenuItem(Menu.FIRST + 1);
        AlarmEditActivity edit = AppHost.runUntil(AlarmEditActivity.class, 5000);
        AppHost.run(500);
        ListView rows = ((PullToRefreshListView) edit.findViewById(R.id.list_fragment)).getRefreshableView();
        tapRow(rows, 0);
        AccountSteps.click(edit, R.id.events_del_viewgroup);
        AppHost.run(300);
        AccountSteps.confirm();
        AppHost.runUntil(MainActivity.class, 5000);
        AppHost.run(1000);

        assertEquals(0, events().length());
        assertTrue(!AppHost.visibleTexts(main).contains(main.getString(R.string.txt_events_alert_sound)));
    }

    /** Taps the list's row that shows the adapter's item at the index (the rows follow the list's headers). */
    public static void tapRow(ListView rows, int index) throws Exception {
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.view.View row = rows.getChildAt(i);
            int position = rows.getPositionForView(row);
            if (row.findViewById(R.id.tv_alarm_type) != null && position - rows.getHeaderViewsCount() == index) {
                AccountSteps.pressItem(rows, position);
                return;
            }
        }
        throw new AssertionError("no row " + index + " of " + rows.getChildCount() + " shown");
    }

    /** The account's events as the cloud keeps them. */
    public static JSONArray events() throws Exception {
        return LiveSteps.post("/message/search", "token", LoginManager.getToken()).getJSONArray("data");
    }
}
