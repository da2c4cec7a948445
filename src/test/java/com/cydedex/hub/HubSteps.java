package com.cydedex.hub;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.account.AccountSteps;
import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.devset.DevSetSteps;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import cloud.CloudServer;

/**
 * Steps of the hub tests: an account with a repeater hub (type 16) that holds a sound and light
 * siren, the hub's settings page from its home row, and the cloud's record of the hub.
 */
final class HubSteps {
    static final String HUB = "RPT0000000001";
    static final String SIREN = "SRN0000000001";
    static final String SIREN_NAME = "Hall siren";
    static final String DOORBELL = "DBL0000000001";

    private HubSteps() {
    }

    /**
     * An account with a camera and a repeater hub: the hub reports itself (type 16, with
     * accessories: capacity token "38", extend bit 23; Bluetooth: "3b", extend bit 26) and is bound, and its siren (type 17) is
     * joined to it as the app joins accessories (relation_bind).
     */
    static void accountWithHub() throws Exception {
        LiveSteps.accountWithCamera();
        String token = LiveSteps.post("/user/user_login", "email", LiveSteps.EMAIL,
                "password", CryptoUtil.md5(LiveSteps.PASSWORD)).getString("token");
        CloudServer.deviceOnline(CloudServer.userId(LiveSteps.EMAIL), HUB, 16, "RP1");
        LiveSteps.post("/device/device_add", "token", token, "physical_id", HUB);
        LiveSteps.post("/device/device_modify", "token", token, "physical_id", HUB, "device_capacities", "38:3b:5f");
        CloudServer.deviceOnline(CloudServer.userId(LiveSteps.EMAIL), DOORBELL, 3, "DB1");
        LiveSteps.post("/device/device_add", "token", token, "physical_id", DOORBELL);
        JSONObject siren = new JSONObject().put("physical_id", SIREN).put("device_type", 17).put("device_name", SIREN_NAME);
        LiveSteps.post("/device/relation_bind", "token", token, "hub_id", HUB, "op_type", "add",
                "list", new JSONArray().put(siren).toString());
    }

    /** Signs in, taps the hub's row on the home tab and waits for its settings page. */
    static Activity openHubSettings() throws Exception {
        MainActivity main = LiveSteps.login();
        tapHomeRow(main, HUB);
        long end = System.currentTimeMillis() + 10000;
        while (AppHost.current() == main && System.currentTimeMillis() < end) {
            AppHost.run(100);
        }
        AppHost.run(2000);
        return AppHost.current();
    }

    /** Taps a cell of the settings page's grid, by its text, and lets the page it opens load. */
    static void openSetting(Activity settings, int text) throws Exception {
        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, settings.getString(text));
        AppHost.run(2000);
    }

    /** Scrolls the home list to the row with the name and taps it. */
    static void tapHomeRow(MainActivity main, String name) throws Exception {
        View row = homeRow(main, name);
        if (row == null) {
            throw new AssertionError("no home row " + name + " on " + AppHost.visibleTexts(main));
        }
        AccountSteps.press(row.findViewById(R.id.ll));
    }

    /** Scrolls the home list down to the row with the name, as the user looks for it; null when there is none. */
    static View homeRow(MainActivity main, String name) throws Exception {
        ListView list = main.findViewById(R.id.dev_list);
        for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
            list.setSelection(pos);
            AppHost.run(300);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                View text = row.findViewById(R.id.tv_device_name);
                if (text instanceof TextView && name.equals(((TextView) text).getText().toString())) {
                    return row;
                }
            }
        }
        return null;
    }

    /** The cloud's record of the hub, as the signed-in account's device list gives it. */
    static JSONObject cloudHub() throws Exception {
        JSONArray list = LiveSteps.post("/device/device_list", "token", LoginManager.getToken()).getJSONArray("data");
        for (int i = 0; i < list.length(); i++) {
            if (HUB.equals(list.getJSONObject(i).optString("physical_id"))) {
                return list.getJSONObject(i);
            }
        }
        throw new AssertionError("no hub in " + list);
    }
}
