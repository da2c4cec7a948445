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
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
import com.cydedex.ui.devset.shared.ShareMgrActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;

/** Job 35: the camera's sharing page shares it with another account by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ShareDeviceTest {
    private static final String FRIEND = "friend@example.com";

    @Test
    public void shareByEmailReachesTheCloud() throws Exception {
        Activity settings = DevSetSteps.openSettings();
        String verifyId = LiveSteps.post("/user/send_verification", "email", FRIEND).getString("verify_id");
        LiveSteps.post("/user/register", "email", FRIEND, "verify_id", verifyId, "verify_code", CloudServer.lastCode(FRIEND),
                "password", CryptoUtil.md5("friend123"));

        shareTo(settings, FRIEND);

        JSONArray shares = shares();
        assertEquals(1, shares.length());
        assertEquals(FRIEND, shares.getJSONObject(0).getString("to_email"));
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

    /** From the settings page: sharing manager, sharing on, the add cell, share by e-mail to the address. */
    private static void shareTo(Activity settings, String email) throws Exception {
        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, settings.getString(R.string.txt_setting_item_sharing_mgr));
        Activity manager = AppHost.runUntil(ShareMgrActivity.class, 5000);
        AppHost.run(2000);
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
