package com.cydedex.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.ui.settings.AuthSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/**
 * Me, settings, password: the new password replaces the old one, and the app keeps its
 * session; two-factor, turned on with a security e-mail, guards the next sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    @Test
    public void changesThePasswordAndTurnsTwoFactorOn() throws Exception {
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

        // Back on the settings, two-factor: its switch asks for a security e-mail, whose code turns it on.
        if (AppHost.current() != settings) {
            AppHost.current().onBackPressed();
            AppHost.run(1000);
        }
        AccountSteps.click(settings, R.id.item_auth_manager);
        AppHost.run(1500);
        Activity twoFactor = AppHost.current();
        AccountSteps.tap(AccountSteps.find(twoFactor, R.id.mLoadingSwitch).findViewById(R.id.toggle_btn));
        Activity email = AppHost.runUntil(AuthSettingActivity.class, 5000);
        AppHost.run(500);
        AccountSteps.type(email, R.id.mEtEmail, TwoFactorSignInTest.SECURITY_EMAIL);
        AccountSteps.click(email, R.id.bt_resend);
        AppHost.run(1500);
        AccountSteps.type(email, R.id.mEtCode, CloudServer.lastCode(TwoFactorSignInTest.SECURITY_EMAIL));
        AccountSteps.click(email, R.id.verify_submit);
        AppHost.run(2000);

        // The next sign-in asks for the security e-mail's code.
        assertEquals(String.valueOf(401), AccountSteps.call("/user/user_login", "email", AccountSteps.EMAIL,
                "password", CryptoUtil.md5("changed789")).getString("result"));
    }
}
