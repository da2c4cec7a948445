package com.cydedex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.EmailLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Forced offline: while the user watches live, the account signs in on another phone; the
 * cloud forces this phone offline over the server link, the app asks, and "Logout" leads to the
 * start page (and from it to the login page of the saved account), "Login again" signs in anew.
 */
@RunWith(RobolectricTestRunner.class)
public class ForcedOfflineTest {
    @Test
    public void signInOnAnotherPhoneForcesThisOneOffline() throws Exception {
        MainActivity main = watchLive();
        String token = LoginManager.getToken();

        Button logout = forcedOffline(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(main.getString(R.string.txt_logout), logout.getText().toString());
        AccountSteps.press(logout);
        // The start page opens the login page for the saved account at once.
        AppHost.runUntil(EmailLoginActivity.class, 8000);
        assertNull(LoginManager.getToken());
        assertEquals(String.valueOf(1002), AccountSteps.call("/user/startup_info", "token", token).optString("result"));
    }

    /** "Login again" signs this phone in anew: the user stays on the live view with a new session. */
    @Test
    public void loginAgainStaysSignedIn() throws Exception {
        MainActivity main = watchLive();
        Activity play = AppHost.current();
        String token = LoginManager.getToken();

        Button again = forcedOffline(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.txt_login_again), again.getText().toString());
        AccountSteps.press(again);
        AppHost.run(3000);
        assertSame(play, AppHost.current());
        assertNotEquals(token, LoginManager.getToken());
        AccountSteps.post("/user/startup_info", "token", LoginManager.getToken());
        assertEquals(String.valueOf(1002), AccountSteps.call("/user/startup_info", "token", token).optString("result"));
    }

    /** Signed in, with the network up (the server link connects), watching the camera live. */
    private static MainActivity watchLive() throws Exception {
        LiveSteps.accountWithCamera();
        AppHost.networkUp();
        MainActivity main = LiveSteps.login();
        LiveSteps.open(main, R.id.ll_play_live);
        AppHost.run(1000);
        return main;
    }

    /** The account signs in on another phone; the button of the app's forced-offline dialog. */
    private static Button forcedOffline(int which) throws Exception {
        AccountSteps.post("/user/user_login", "email", LiveSteps.EMAIL, "password", CryptoUtil.md5(LiveSteps.PASSWORD),
                "client_uuid", "another-phone");
        AppHost.run(2000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
    }
}
