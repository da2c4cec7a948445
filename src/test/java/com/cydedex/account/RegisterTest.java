package com.cydedex.account;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.Menu;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.session.LoginManager;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.login.EmailRegisterActivity;
import com.cydedex.ui.login.StartActivity;
import com.cydedex.ui.login.register.RegisterAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/**
 * E-mail registration from the start page: address and password, the code the stand-in
 * sent, the profile steps, then the new account is signed in and reaches the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    @Test
    public void registersByEmailWithTheSentCode() throws Exception {
        AccountSteps.fresh();
        AppHost.launch(1000);
        StartActivity start = AppHost.runUntil(StartActivity.class, 8000);
        AccountSteps.click(start, R.id.btn_register);

        EmailRegisterActivity register = AppHost.runUntil(EmailRegisterActivity.class, 5000);
        AccountSteps.type(register, R.id.register_edit_email, AccountSteps.EMAIL);
        AccountSteps.type(register, R.id.register_edit_password, AccountSteps.PASSWORD);
        AccountSteps.type(register, R.id.register_edit_repassword, AccountSteps.PASSWORD);
        AccountSteps.click(register, R.id.mCheckBox);
        AccountSteps.click(register, R.id.register_submit);

        Activity verify = AppHost.runUntil(StandardActivity.class, 8000);
        String code = CloudServer.lastCode(AccountSteps.EMAIL);
        assertNotNull(code);
        AccountSteps.type(verify, R.id.it_verify_code, code);
        AccountSteps.click(verify, R.id.verify_submit);
        AppHost.run(2000);

        // The profile page: its Skip goes on to the address page, which registers the account.
        Activity info = AppHost.current();
        AccountSteps.pressAction(info, Menu.FIRST + 12);
        AppHost.run(1000);
        AccountSteps.type(AppHost.current(), R.id.register_edit_location_level2, "Springfield");
        AccountSteps.click(AppHost.current(), R.id.register_submit);

        // The two-factor offer comes next; skipping it leads home.
        RegisterAuthActivity offer = AppHost.runUntil(RegisterAuthActivity.class, 10000);
        AccountSteps.click(offer, R.id.cancel);
        AccountSteps.main();
        assertNotNull(LoginManager.getLoginInfoLazy());
    }
}
