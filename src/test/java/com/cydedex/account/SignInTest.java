/*
 * Tests sign-in by e-mail and by phone, each starting from AccountSteps.fresh with the account
 * created on the cloud before launch. A wrong password must leave the login page in place with the
 * error text for its code. The phone tests type the number into the login field, one of them key
 * by key with a deletion in the middle. The last test expires the cloud's tokens and restarts the
 * app, so Splash has to sign in again from the saved login alone.
 */
package com.cydedex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.http.ResponseUtils;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.login.EmailLoginActivity;
import com.cydedex.ui.login.PhoneLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;

/** The e-mail login refuses a wrong password, then signs in; Splash signs in again by itself. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void wrongPasswordIsRefusedThenTheRightOneSignsIn() throws Exception {
        AccountSteps.fresh();
        AccountSteps.account();
        AppHost.launch(1000);

        EmailLoginActivity login = AccountSteps.openLogin();
        AccountSteps.type(login, R.id.login_edit_email, AccountSteps.EMAIL);
        AccountSteps.type(login, R.id.login_edit_password, "wrong-pass1");
        AccountSteps.click(login, R.id.login_btn_submit);
        AppHost.run(3000);
        // The same login activity must still be current, so no new screen opened on the refusal.
        assertSame(login, AppHost.current());
        // The toast must match the app's own message for error code 100000003.
        assertEquals(ResponseUtils.getErrorMessage(100000003), ShadowToast.getTextOfLatestToast());

        AccountSteps.type(login, R.id.login_edit_password, AccountSteps.PASSWORD);
        AccountSteps.click(login, R.id.login_btn_submit);
        AccountSteps.main();
    }

    @Test
    public void signsInWithThePhoneNumber() throws Exception {
        AccountSteps.fresh();
        AccountSteps.phoneAccount();
        AppHost.launch(1000);

        PhoneLoginActivity login = AccountSteps.openPhoneLogin();
        // The code field is hidden before any input, because this sign-in uses the password.
        assertFalse(login.findViewById(R.id.ce_verify_code).isShown());
        AccountSteps.typePhone(login, AccountSteps.PHONE);
        AccountSteps.type(login, R.id.ce_pwd, AccountSteps.PASSWORD);
        AccountSteps.click(login, R.id.btn_submit);
        AccountSteps.main();
        assertEquals(AccountSteps.PHONE, LoginManager.getPhoneNumber());
    }

    @Test
    public void aTypoDeletedFromThePhoneNumberLeavesTheOtherDigits() throws Exception {
        AccountSteps.fresh();
        AccountSteps.phoneAccount();
        AppHost.launch(1000);

        PhoneLoginActivity login = AccountSteps.openPhoneLogin();
        // Key by key with a wrong first digit, which is then deleted: "+1 455 5" becomes "+1 55 5".
        EditText phone = ((InputEditTextView) AccountSteps.find(login, R.id.ce_phone_num)).getEditText();
        // Digits are appended one character at a time, so the field sees each key as a separate
        // edit.
        for (char c : "4555".toCharArray()) phone.append(String.valueOf(c));
        // In "+1 455 5", index 3 is the 4. Deleting [3,4) leaves "+1 55 5", and the four digits
        // appended next complete the number.
        phone.getText().delete(3, 4);
        for (char c : "0100".toCharArray()) phone.append(String.valueOf(c));
        AccountSteps.type(login, R.id.ce_pwd, AccountSteps.PASSWORD);
        AccountSteps.click(login, R.id.btn_submit);
        AccountSteps.main();
        assertEquals(AccountSteps.PHONE, LoginManager.getPhoneNumber());
    }

    @Test
    public void splashSignsInAgainWhenTheSessionExpired() throws Exception {
        AccountSteps.fresh();
        AccountSteps.account();
        AppHost.launch(1000);
        AccountSteps.login(AccountSteps.PASSWORD);
        String oldToken = LoginManager.getToken();
        // The login that the app saves keeps no password, not even its hash.
        String saved = CommonPrefs.getString("mLoginInfo", "");
        assertTrue(saved.contains(AccountSteps.EMAIL));
        assertFalse(saved.contains(CryptoUtil.md5(AccountSteps.PASSWORD)));

        // The cloud ends the session; the app starts again in a new process with its saved login.
        CloudServer.expireTokens();
        AccountSteps.restart();
        AppHost.launch(1000);
        AccountSteps.main();
        // A different token shows that Splash signed in again instead of keeping the expired one.
        // startup_info is then called with the new token.
        assertNotEquals(oldToken, LoginManager.getToken());
        AccountSteps.post("/user/startup_info", "token", LoginManager.getToken());
    }
}
