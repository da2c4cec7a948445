package com.cydedex.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;

import cloud.CloudServer;

/** The Ev tab lists the cameras' events from the cloud, filtered by device, and the edit screen deletes them there. */
@RunWith(RobolectricTestRunner.class)
public class EventListTest {
    private static final String SECOND_CAMERA = "CAM0000000002";
    private static final String OTHER_CAMERA = "CAM0000000003";

    @Test
    public void eventTabFiltersByTwoCamerasAndDeletesTheirEvents() throws Exception {
        LiveSteps.accountWithCamera();
        LiveSteps.addCamera(SECOND_CAMERA);
        LiveSteps.addCamera(OTHER_CAMERA);
        for (String camera : new String[]{LiveSteps.CAMERA, SECOND_CAMERA, OTHER_CAMERA}) {
            CloudServer.deviceEvent(camera, 8, "");
        }
        MainActivity main = LiveSteps.login();

        AccountSteps.click(main, R.id.riv_event);
        AppHost.run(2000);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.list_fragment)).getRefreshableView();
        assertEquals(3, shownEvents(list));

        // The device filter: two of the three cameras, done. The list holds their events only.
        tapDevicesAndDone(main, LiveSteps.CAMERA, SECOND_CAMERA);
        assertEquals(2, shownEvents(list));

        // Edit (the tab's menu item), select both events, delete and confirm.
        AccountSteps.pressAction(main, Menu.FIRST + 1);
        AlarmEditActivity edit = AppHost.runUntil(AlarmEditActivity.class, 5000);
        AppHost.run(500);
        ListView rows = ((PullToRefreshListView) edit.findViewById(R.id.list_fragment)).getRefreshableView();
        tapRow(rows, 0);
        tapRow(rows, 1);
        AccountSteps.click(edit, R.id.events_del_viewgroup);
        AppHost.run(300);
        AccountSteps.confirm();
        AppHost.runUntil(MainActivity.class, 5000);
        AppHost.run(1000);

        assertEquals(1, events().length());
        assertEquals(OTHER_CAMERA, events().getJSONObject(0).getString("physical_id"));
        assertEquals(0, shownEvents(list));

        // Unticking both cameras leaves nothing ticked: Done shows all the events, the bar names all devices.
        tapDevicesAndDone(main, LiveSteps.CAMERA, SECOND_CAMERA);
        assertEquals(events().length(), shownEvents(list));
        assertEquals(main.getString(R.string.txt_alert_devices_all), ((TextView) main.findViewById(R.id.tv_filter_device)).getText().toString());
    }

    /** Opens the device filter, taps the named cameras' cells and Done. */
    private static void tapDevicesAndDone(MainActivity main, String... cameras) throws Exception {
        AccountSteps.click(main, R.id.rl_filter_device);
        AppHost.run(1500);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        GridView cells = popup.findViewById(R.id.gv_event_filter_devices);
        for (int i = 0; i < cells.getChildCount(); i++) {
            TextView cell = cells.getChildAt(i).findViewById(R.id.tv_filter_name);
            if (java.util.Arrays.asList(cameras).contains(cell.getText().toString())) {
                AccountSteps.tap(cell);
            }
        }
        AccountSteps.tap(popup.findViewById(R.id.tv_done));
        AppHost.run(2000);
    }

    /** The events that the list holds (a row each, below its pull header). */
    private static int shownEvents(ListView rows) {
        return rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount();
    }

    /** Taps the list's row that shows the adapter's item at the index (the rows follow the list's headers). */
    public static void tapRow(ListView rows, int index) throws Exception {
        rows.setSelection(rows.getHeaderViewsCount() + index); // scrolled to it: a row fills most of the screen
        AppHost.run(300);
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
