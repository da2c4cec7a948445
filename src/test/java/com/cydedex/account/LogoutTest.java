/*
 * Logs a signed-in user out through the Me tab and its confirmation, then checks both sides. The
 * local login info must be gone, and the cloud must stop treating the token from before logout as
 * a working session.
 */
package com.cydedex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.session.LoginManager;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Me, log out, confirmed: the session ends at the cloud and the start page shows. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Test
    public void logsOutToTheStartPage() throws Exception {
        AccountSteps.fresh();
        AccountSteps.account();
        AppHost.launch(1000);
        MainActivity main = AccountSteps.login(AccountSteps.PASSWORD);
        // The token is kept from before logout so the cloud can be asked about this same token
        // afterwards.
        String token = LoginManager.getToken();

        AccountSteps.click(main, R.id.riv_me);
        AppHost.run(1000);
        AccountSteps.click(main, R.id.item_logout);
        AppHost.run(300);
        AccountSteps.confirm();

        AppHost.runUntil(StartActivity.class, 8000);
        assertNull(LoginManager.getLoginInfoLazy());
        // The cloud is called directly with the old token, and its result field, read as text by
        // optString, must be 1002.
        assertEquals(String.valueOf(1002), AccountSteps.call("/user/startup_info", "token", token).optString("result"));
    }
}
