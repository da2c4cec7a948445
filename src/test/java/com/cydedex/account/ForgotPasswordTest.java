package com.cydedex.account;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.ui.login.EmailLoginActivity;
import com.cydedex.ui.login.forgotpwd.ForgotPwdEnterCodeActivity;
import com.cydedex.ui.login.forgotpwd.ForgotPwdEnterEmailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/** Job 3: a forgotten password is reset with the e-mailed code, and the new one signs in. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    @Test
    public void resetsThePasswordWithTheEmailedCode() throws Exception {
        AccountSteps.fresh();
        AccountSteps.account();
        AppHost.launch(1000);

        EmailLoginActivity login = AccountSteps.openLogin();
        AccountSteps.click(login, R.id.login_text_forgetpwd);
        ForgotPwdEnterEmailActivity enterEmail = AppHost.runUntil(ForgotPwdEnterEmailActivity.class, 5000);
        AccountSteps.type(enterEmail, R.id.itv_forget_username, AccountSteps.EMAIL);
        AccountSteps.click(enterEmail, R.id.forget_next);

        ForgotPwdEnterCodeActivity enterCode = AppHost.runUntil(ForgotPwdEnterCodeActivity.class, 8000);
        AccountSteps.type(enterCode, R.id.iet_forget_code, CloudServer.lastCode(AccountSteps.EMAIL));
        AccountSteps.type(enterCode, R.id.iet_forget_new_pwd, "newpass456");
        AccountSteps.click(enterCode, R.id.forget_sumbit);

        // Back on the login page, the new password signs in.
        login = AppHost.runUntil(EmailLoginActivity.class, 8000);
        AccountSteps.type(login, R.id.login_edit_email, AccountSteps.EMAIL);
        AccountSteps.type(login, R.id.login_edit_password, "newpass456");
        AccountSteps.click(login, R.id.login_btn_submit);
        AccountSteps.main();
    }
}
