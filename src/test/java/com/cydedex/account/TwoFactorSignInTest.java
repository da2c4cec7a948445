/*
 * Signs in with two-factor on, once by e-mail and once by phone. Each test creates the account,
 * signs in directly against the cloud for a token, and runs enableTwoFactor with that token before
 * the app launches. The app therefore meets two-factor on its first login. After the password step
 * it must open the matching auth activity, where typeCode enters the code the cloud sent to
 * SECURITY_EMAIL.
 */
package com.cydedex.account;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.ui.login.EmailLoginActivity;
import com.cydedex.ui.login.PhoneLoginActivity;
import com.cydedex.ui.settings.AuthLoginActivity;
import com.cydedex.ui.settings.AuthPhoneLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/** Two-factor step: with two-factor on, the e-mail or phone login asks for the code sent to the security e-mail. */
@RunWith(RobolectricTestRunner.class)
public class TwoFactorSignInTest {
    /**
     * This is the security address for two-factor. PasswordTest uses it too, and lastCode looks up
     * the sent code by it.
     */
    static final String SECURITY_EMAIL = "guard@example.com";

    @Test
    public void signsInWithTheSecurityEmailCode() throws Exception {
        AccountSteps.fresh();
        AccountSteps.account();
        String token = AccountSteps.call("/user/user_login", "email", AccountSteps.EMAIL,
                "password", CryptoUtil.md5(AccountSteps.PASSWORD)).getString("token");
        enableTwoFactor(token);
        AppHost.launch(1000);

        EmailLoginActivity login = AccountSteps.openLogin();
        AccountSteps.type(login, R.id.login_edit_email, AccountSteps.EMAIL);
        AccountSteps.type(login, R.id.login_edit_password, AccountSteps.PASSWORD);
        AccountSteps.click(login, R.id.login_btn_submit);

        AuthLoginActivity auth = AppHost.runUntil(AuthLoginActivity.class, 8000);
        typeCode(auth, CloudServer.lastCode(SECURITY_EMAIL));
        AccountSteps.main();
    }

    @Test
    public void phoneSignInAsksForTheSecurityEmailCode() throws Exception {
        AccountSteps.fresh();
        AccountSteps.phoneAccount();
        String token = AccountSteps.call("/user/user_login", "phone_region", AccountSteps.REGION,
                "phone_number", AccountSteps.PHONE, "password", CryptoUtil.md5(AccountSteps.PASSWORD)).getString("token");
        enableTwoFactor(token);
        AppHost.launch(1000);

        PhoneLoginActivity login = AccountSteps.openPhoneLogin();
        AccountSteps.typePhone(login, AccountSteps.PHONE);
        AccountSteps.type(login, R.id.ce_pwd, AccountSteps.PASSWORD);
        AccountSteps.click(login, R.id.btn_submit);

        AuthPhoneLoginActivity auth = AppHost.runUntil(AuthPhoneLoginActivity.class, 8000);
        typeCode(auth, CloudServer.lastCode(SECURITY_EMAIL));
        AccountSteps.main();
    }

    private static void typeCode(Activity auth, String code) {
        View codeView = auth.findViewById(R.id.mCodeView);
        // Each character is sent to the code view as a key press rather than set as text. For the
        // digit '7', '7' - '0' is 7, which gives KEYCODE_7, because the digit keycodes run
        // consecutively from KEYCODE_0.
        for (char digit : code.toCharArray()) {
            int key = KeyEvent.KEYCODE_0 + (digit - '0');
            codeView.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
    }

    /** The account's security e-mail is verified, and two-factor sign-in is on. */
    private static void enableTwoFactor(String token) throws Exception {
        // The order of these calls matters. Setting the security e-mail returns a verify_id, and
        // that id with the sent code verifies the address. Only after that is enable_2fa set on
        // the profile.
        String verifyId = AccountSteps.post("/user/modify_email", "token", token, "security_email", SECURITY_EMAIL)
                .getString("verify_id");
        AccountSteps.post("/user/verify_email", "token", token, "verify_id", verifyId,
                "verify_code", CloudServer.lastCode(SECURITY_EMAIL));
        AccountSteps.post("/user/modify_profile", "token", token, "enable_2fa", "1");
    }
}
