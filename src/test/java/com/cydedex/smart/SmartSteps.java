package com.cydedex.smart;

import android.view.View;
import android.widget.ListView;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.devset.DevSetSteps;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.ui.MainActivity;

/** Steps of the smart home tests: a hub with accessories, and the home tab's rows. */
final class SmartSteps {
    /** DeviceItem type of a hub. */
    static final int HUB = 30;

    private SmartSteps() {
    }

    /**
     * An account (LiveSteps') whose camera is a hub that the given accessories joined:
     * a JSON array of physical_id, device_type, device_name and their state. Returns a token.
     */
    static String hubWith(String accessories) throws Exception {
        LiveSteps.accountWithCamera(HUB);
        String token = LiveSteps.post("/user/user_login", "email", LiveSteps.EMAIL,
                "password", CryptoUtil.md5(LiveSteps.PASSWORD)).getString("token");
        LiveSteps.post("/device/relation_bind", "token", token, "hub_id", LiveSteps.CAMERA, "op_type", "add",
                "list", accessories);
        return token;
    }

    /** Scrolls the home list to the row of the device with this name, as the user would. */
    static View homeRow(MainActivity main, String name) throws Exception {
        ListView list = main.findViewById(R.id.dev_list);
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            list.setSelection(i);
            AppHost.run(300);
            View row = DevSetSteps.rowWithText(main.getWindow().getDecorView(), name, R.id.ll_play_live);
            if (row != null) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " on " + AppHost.visibleTexts(main));
    }
}
