package com.cydedex.account;

import static org.junit.Assert.assertEquals;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.ui.login.EmailLoginActivity;
import com.cydedex.ui.login.PhoneLoginActivity;
import com.cydedex.ui.login.PhoneResetPwdActivity;
import com.cydedex.ui.login.forgotpwd.ForgotPwdEnterCodeActivity;
import com.cydedex.ui.login.forgotpwd.ForgotPwdEnterEmailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/** A forgotten password is reset with the e-mailed code, and the new one signs in. */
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

    @Test
    public void resetsThePhonePasswordWithTheTextedCode() throws Exception {
        AccountSteps.fresh();
        AccountSteps.phoneAccount();
        AppHost.launch(1000);

        PhoneLoginActivity login = AccountSteps.openPhoneLogin();
        AccountSteps.click(login, R.id.tv_forgetpwd);
        PhoneResetPwdActivity reset = AppHost.runUntil(PhoneResetPwdActivity.class, 5000);
        AccountSteps.typePhone(reset, AccountSteps.PHONE);
        AccountSteps.type(reset, R.id.pe_pwd, "newpass456");
        AccountSteps.click(reset, R.id.btn_verify_code);
        AppHost.run(2000);
        AccountSteps.type(reset, R.id.ce_verify_code, CloudServer.lastCode(AccountSteps.REGION + "-" + AccountSteps.PHONE));
        AccountSteps.click(reset, R.id.btn_submit);

        // Back on the phone login page, the old password is refused and the new one signs in.
        login = AppHost.runUntil(PhoneLoginActivity.class, 8000);
        assertEquals(String.valueOf(100000003), AccountSteps.call("/user/user_login",
                "phone_region", AccountSteps.REGION, "phone_number", AccountSteps.PHONE,
                "password", CryptoUtil.md5(AccountSteps.PASSWORD)).getString("result"));
        AccountSteps.typePhone(login, AccountSteps.PHONE);
        AccountSteps.type(login, R.id.ce_pwd, "newpass456");
        AccountSteps.click(login, R.id.btn_submit);
        // main() also pages through the guide and taps away the home tips that a first start
        // shows.
        AccountSteps.main();
    }
}
