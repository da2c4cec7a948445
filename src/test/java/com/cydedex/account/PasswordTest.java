package com.cydedex.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CryptoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: Me, settings, password: the new password replaces the old one, and the app keeps its session. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    @Test
    public void changesThePassword() throws Exception {
        Activity settings = AccountSteps.openFromMe(R.id.item_settings);
        AccountSteps.click(settings, R.id.item_password);
        AppHost.run(1000);
        Activity page = AppHost.current();
        AccountSteps.type(page, R.id.edit_current_pwd, AccountSteps.PASSWORD);
        AccountSteps.type(page, R.id.edit_new_pwd, "changed789");
        AccountSteps.type(page, R.id.edit_confirm_pwd, "changed789");
        AccountSteps.click(page, R.id.text_right);
        AppHost.run(3000);

        // The cloud takes the new password only, and the app's new token still works.
        AccountSteps.post("/user/user_login", "email", AccountSteps.EMAIL, "password", CryptoUtil.md5("changed789"));
        assertEquals(CryptoUtil.md5("changed789"), LoginManager.getPassword());
        AccountSteps.post("/user/startup_info", "token", LoginManager.getToken());
    }
}
