/*
 * Sets up two of the user's own cameras and a friend's camera shared with the user, all through
 * direct cloud calls, before signing in. The test then walks the device manager: it checks the
 * shared-by label, creates the group "Garden" from the two own cameras, renames it to "Backyard"
 * and deletes it. After each step groups() reads the device list from the cloud again, so the
 * assertions check server state. name() drives the group name page for both creating and renaming.
 */
package com.cydedex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.devset.DevSetSteps;
import com.cydedex.session.LoginManager;
import com.cydedex.social.SocialSteps;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The device manager makes a group of two cameras, renames it and deletes it on the cloud. */
@RunWith(RobolectricTestRunner.class)
public class DeviceGroupTest {
    private static final String SECOND_CAMERA = "CAM0000000002";
    private static final String FRIEND = "friend@example.com";
    private static final String FRIENDS_CAMERA = "CAM0000000003";

    @Test
    public void deviceManagerCreatesRenamesAndDeletesAGroup() throws Exception {
        LiveSteps.accountWithCamera();
        LiveSteps.addCamera(SECOND_CAMERA);
        // The share is made before sign-in so that the device list fetched at login already holds
        // the friend's camera.
        shareFriendsCamera();
        MainActivity main = LiveSteps.login();

        AccountSteps.click(main, R.id.container_dev_mgr);
        AppHost.run(2000);
        Activity manager = AppHost.current();
        // the friend's camera shows who shared it; the user's own cameras show no "Shared by"
        List<String> texts = AppHost.visibleTexts(manager);
        // The shared-by text is formatted with the sharer's e-mail, so it must appear for the
        // friend and never for the user's own address.
        assertTrue(texts.toString(), texts.contains(manager.getString(R.string.txt_item_device_mode_from, FRIEND))
                && !texts.contains(manager.getString(R.string.txt_item_device_mode_from, LiveSteps.EMAIL)));
        AccountSteps.click(manager, R.id.item_add_cluster);
        AppHost.run(2000);
        Activity page = AppHost.current();
        name(page, "Garden");
        // both cameras join the group
        for (String camera : new String[]{LiveSteps.CAMERA, SECOND_CAMERA}) {
            // rowWithText finds the row that shows the camera id; a tap on its item_rll adds that
            // camera to the group.
            View row = DevSetSteps.rowWithText(AppHost.current().getWindow().getDecorView(), camera, R.id.item_rll);
            AccountSteps.tap(row.findViewById(R.id.item_rll));
        }
        AppHost.run(300);
        // text_right saves the group at the cloud, after which the manager's list is expected
        // again.
        AccountSteps.click(AppHost.current(), R.id.text_right);
        AppHost.run(2000);

        JSONArray groups = groups();
        assertEquals(1, groups.length());
        JSONObject group = groups.getJSONObject(0);
        assertEquals("Garden", group.getString("gname"));
        JSONArray members = group.getJSONArray("members");
        assertEquals(2, members.length());
        // Members are compared as sets, so the order in which the cloud returns them does not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList(LiveSteps.CAMERA, SECOND_CAMERA)),
                new HashSet<>(Arrays.asList(members.getString(0), members.getString(1))));

        // the group's row in the manager opens its page; edit renames it
        assertTrue(AppHost.visibleTexts(AppHost.current()).toString(), AppHost.visibleTexts(AppHost.current()).contains("Garden"));
        ListView rows = (ListView) AccountSteps.find(AppHost.current(), R.id.lv_sort_device_list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Rows are matched by the adapter item's gname rather than by visible text, and
            // pressItem takes the adapter position i.
            if ("Garden".equals(((DeviceItem) rows.getAdapter().getItem(i)).gname)) {
                AccountSteps.pressItem(rows, i);
            }
        }
        AppHost.run(2000);
        AccountSteps.click(AppHost.current(), R.id.item_edit_group);
        AppHost.run(2000);
        name(AppHost.current(), "Backyard");
        AccountSteps.click(AppHost.current(), R.id.text_right);
        AppHost.run(2000);
        assertEquals("Backyard", groups().getJSONObject(0).getString("gname"));

        AccountSteps.click(AppHost.current(), R.id.item_delete_group);
        AppHost.run(300);
        AccountSteps.confirm();
        AppHost.run(2000);
        assertEquals(0, groups().length());
    }

    /** A friend's camera, shared with the user by e-mail and accepted. */
    private static void shareFriendsCamera() throws Exception {
        String friendToken = SocialSteps.account(FRIEND, "friend123");
        // The camera is added under the friend's token, then shared to the user's e-mail through
        // localized_list.
        LiveSteps.post("/device/device_add", "token", friendToken, "physical_id", FRIENDS_CAMERA);
        LiveSteps.post("/device/localized_list", "token", friendToken,
                "list", "[{\"physical_id\":\"" + FRIENDS_CAMERA + "\",\"type\":0,\"share_to\":\"" + LiveSteps.EMAIL + "\"}]");
        // The cloud login takes the MD5 of the password, as the app's CryptoUtil computes it.
        String token = LiveSteps.post("/user/user_login", "email", LiveSteps.EMAIL, "password", CryptoUtil.md5(LiveSteps.PASSWORD)).getString("token");
        // Takes the first entry of the user's share list, which relies on this share being the
        // only one or the first.
        String id = LiveSteps.post("/device/share_list", "token", token).getJSONArray("data").getJSONObject(0).getString("id");
        // Answers the share with type 4; the doc comment above calls this acceptance.
        LiveSteps.post("/device/share_item_set", "token", token, "id", id, "type", "4");
    }

    /** Opens the group name page, types the name and saves it. */
    private static void name(Activity page, String name) throws Exception {
        AccountSteps.click(page, R.id.item_group_name);
        AppHost.run(1000);
        // The name page's field uses the same id as the row that opened it, so it is looked up on
        // the new current activity.
        AccountSteps.type(AppHost.current(), R.id.item_group_name, name);
        AccountSteps.click(AppHost.current(), R.id.text_right);
        AppHost.run(1000);
    }

    private static JSONArray groups() throws Exception {
        // device_list keeps groups in its own "group" array, apart from the devices.
        return AccountSteps.call("/device/device_list", "token", LoginManager.getToken()).getJSONArray("group");
    }
}
