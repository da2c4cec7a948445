package com.cydedex.devset;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.media.CameraPlayActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** Steps of the device settings tests: the camera's settings page from live view, and the cloud's device list. */
public final class DevSetSteps {
    private DevSetSteps() {
    }

    /**
     * Signs in with a camera that has a microphone, opens its live view and taps the settings
     * button of the bar.
     */
    static Activity openSettings() throws Exception {
        // The camera reports its capacities: "5f" (new platform) and "31", extend bit 16, a
        // microphone that can be muted.
        return openSettings(0, "31:5f");
    }

    /** As openSettings, with a camera of the given device type. */
    public static Activity openSettings(int deviceType) throws Exception {
        return openSettings(deviceType, "31:5f");
    }

    /** As openSettings, with a camera that reports these capacities (hex tokens, ':' between). */
    public static Activity openSettings(String capacities) throws Exception {
        return openSettings(0, capacities);
    }

    private static Activity openSettings(int deviceType, String capacities) throws Exception {
        LiveSteps.accountWithCamera(deviceType);
        String token = LiveSteps.post("/user/user_login", "email", LiveSteps.EMAIL,
                "password", CryptoUtil.md5(LiveSteps.PASSWORD)).getString("token");
        // It has the time zone that the app names a camera with when it adds it.
        LiveSteps.post("/device/device_modify", "token", token, "physical_id", LiveSteps.CAMERA,
                "device_capacities", capacities, "time_zone", "UTC");
        return openSettings(LiveSteps.login());
    }

    /** From the home tab: the camera's live view, then the settings button of its bar. */
    public static Activity openSettings(MainActivity main) throws Exception {
        CameraPlayActivity play = LiveSteps.open(main, R.id.ll_play_live);
        AppHost.run(1000);
        AccountSteps.pressAction(play, R.id.item_menu_setting);
        long end = System.currentTimeMillis() + 10000;
        while (AppHost.current() == play && System.currentTimeMillis() < end) {
            AppHost.run(100);
        }
        AppHost.run(2000);
        return AppHost.current();
    }

    /** From the device settings page to its General page (the menu entry of the bar). */
    static void openGeneral(Activity settings) throws Exception {
        AccountSteps.pressAction(settings, 5);
        AppHost.run(2000);
    }

    /** Back from the item's page to the settings grid, then the item's page again: the page that shows. */
    public static Activity reopen(String item) throws Exception {
        AppHost.current().onBackPressed();
        AppHost.run(2000);
        tapGridCell(AppHost.current(), R.id.items_conatiner, item);
        AppHost.run(3000);
        return AppHost.current();
    }

    /** Taps the cell of the grid that shows the text. */
    public static void tapGridCell(Activity activity, int gridId, String text) throws Exception {
        GridView grid = (GridView) AccountSteps.shownView(activity.getWindow().getDecorView(), gridId);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (hasText(cell, text)) {
                AccountSteps.pressItem(grid, grid.getPositionForView(cell));
                return;
            }
        }
        throw new AssertionError("no cell " + text + " on " + AppHost.visibleTexts(activity));
    }

    /** Goes back, as the user would with the back key, until the home screen shows. */
    public static MainActivity backToMain() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!(AppHost.current() instanceof MainActivity) && System.currentTimeMillis() < end) {
            AppHost.current().onBackPressed();
            AppHost.run(1000);
        }
        AppHost.run(2000);
        return (MainActivity) AppHost.current();
    }

    /** The shown view that holds a text view with exactly this text (the innermost row around it), or null. */
    public static View rowWithText(View root, String text, int rowId) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = rowWithText(((ViewGroup) root).getChildAt(i), text, rowId);
                if (found != null) {
                    return found;
                }
            }
            if (root.findViewById(rowId) != null && hasText(root, text)) {
                return root;
            }
        }
        return null;
    }

    public static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The devices the cloud lists for the signed-in account. */
    public static JSONArray cloudDevices() throws Exception {
        return LiveSteps.post("/device/device_list", "token", LoginManager.getToken()).getJSONArray("data");
    }

    /** The cloud's record of the camera, or null when the account has it no more. */
    public static JSONObject cloudCamera() throws Exception {
        JSONArray list = cloudDevices();
        for (int i = 0; i < list.length(); i++) {
            if (LiveSteps.CAMERA.equals(list.getJSONObject(i).optString("physical_id"))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }
}
