package com.cydedex.devset;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.ui.devset.shared.AuthorMgrActivity;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
import com.cydedex.ui.devset.shared.ShareMgrActivity;
import com.cydedex.ui.devset.shared.ShareMgrEditActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;

/** The camera's sharing page shares it with another account by e-mail, gives the friend a right and revokes the share. */
@RunWith(RobolectricTestRunner.class)
public class ShareDeviceTest {
    private static final String FRIEND = "friend@example.com";

    @Test
    public void shareByEmailGetsRightsAndIsRevoked() throws Exception {
        Activity settings = DevSetSteps.openSettings();
        String verifyId = LiveSteps.post("/user/send_verification", "email", FRIEND).getString("verify_id");
        LiveSteps.post("/user/register", "email", FRIEND, "verify_id", verifyId, "verify_code", CloudServer.lastCode(FRIEND),
                "password", CryptoUtil.md5("friend123"));

        shareTo(settings, FRIEND);

        JSONArray shares = shares();
        assertEquals(1, shares.length());
        assertEquals(FRIEND, shares.getJSONObject(0).getString("to_email"));

        // The friend accepts on their phone; the sharing page, opened again, lists them.
        String friendToken = LiveSteps.post("/user/user_login", "email", FRIEND, "password", CryptoUtil.md5("friend123"))
                .getString("token");
        LiveSteps.post("/device/share_item_set", "token", friendToken, "id", shares.getJSONObject(0).getString("id"), "type", "4");
        while (AppHost.current() != settings) {
            AppHost.current().onBackPressed();
            AppHost.run(1000);
        }
        Activity manager = openManager(settings);

        // The friend's cell opens their rights; playback is given.
        GridView grid = (GridView) AccountSteps.shownView(manager.getWindow().getDecorView(), R.id.item_conatiner);
        assertEquals(2, grid.getCount());
        AccountSteps.pressItem(grid, 0);
        Activity rights = AppHost.runUntil(AuthorMgrActivity.class, 5000);
        AppHost.run(1500);
        View playback = DevSetSteps.rowWithText(rights.getWindow().getDecorView(),
                rights.getString(R.string.txt_setting_item_playback), R.id.item_switch);
        AccountSteps.tap(playback.findViewById(R.id.toggle_btn));
        AppHost.run(1500);
        assertEquals(1, new JSONObject(shares().getJSONObject(0).getString("permission")).getInt("pb"));

        // Back on the sharing page: edit, the friend's delete mark, save. The share is gone.
        rights.onBackPressed();
        AppHost.run(1000);
        AccountSteps.pressAction(manager, 2);
        Activity edit = AppHost.runUntil(ShareMgrEditActivity.class, 5000);
        AppHost.run(1000);
        AccountSteps.tap(AccountSteps.find(edit, R.id.iv_delete));
        AppHost.run(500);
        AccountSteps.click(edit, R.id.text_right);
        AppHost.run(2000);
        assertEquals(0, shares().length());
    }

    /** An address that has no account: the cloud refuses it, the user is told so and nothing is shared. */
    @Test
    public void shareToAnAddressWithoutAccountIsRefused() throws Exception {
        Activity settings = DevSetSteps.openSettings();

        shareTo(settings, "nobody@example.com");

        assertEquals(settings.getString(R.string.errcode_100000024), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shares().length());
    }

    private static JSONArray shares() throws Exception {
        return LiveSteps.post("/device/share_list", "token", LoginManager.getToken(),
                "physical_id", LiveSteps.CAMERA).getJSONArray("data");
    }

    /** The sharing manager of the settings page: it lists the accepted shares when it opens. */
    private static Activity openManager(Activity settings) throws Exception {
        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, settings.getString(R.string.txt_setting_item_sharing_mgr));
        Activity manager = AppHost.runUntil(ShareMgrActivity.class, 5000);
        AppHost.run(2000);
        return manager;
    }

    /** From the settings page: sharing manager, sharing on, the add cell, share by e-mail to the address. */
    private static void shareTo(Activity settings, String email) throws Exception {
        Activity manager = openManager(settings);
        // Sharing is off for a new camera: the user turns it on first.
        View sharing = AccountSteps.shownView(manager.getWindow().getDecorView(), R.id.switch_container);
        AccountSteps.tap(sharing.findViewById(R.id.toggle_btn));
        AppHost.run(2000);
        // The last cell of the sharing grid is the one that adds a share.
        GridView grid = (GridView) AccountSteps.shownView(manager.getWindow().getDecorView(), R.id.item_conatiner);
        int add = grid.getCount() - 1;
        AccountSteps.pressItem(grid, add);
        Activity share = AppHost.runUntil(ShareDeviceActivity.class, 5000);
        AppHost.run(1500);
        AccountSteps.press(AccountSteps.shownView(share.getWindow().getDecorView(), R.id.ll_email));
        AppHost.run(1500);
        ((EditText) AccountSteps.shownView(share.getWindow().getDecorView(), R.id.tv_share_to)).setText(email);
        View submit = AccountSteps.shownView(share.getWindow().getDecorView(), R.id.btn_submit);
        AccountSteps.press(submit.findViewById(R.id.loading_btn_txt));
        AppHost.run(3000);
    }
}
