package com.cydedex.account;

import static org.junit.Assert.assertTrue;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.ui.login.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start. Logged out, Splash opens the start page; with a saved login, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void loggedOutStartShowsLoginAndRegister() throws Exception {
        AccountSteps.fresh();
        AppHost.launch(1000);

        StartActivity start = AppHost.runUntil(StartActivity.class, 8000);
        assertTrue(start.findViewById(R.id.btn_login).isShown());
        assertTrue(start.findViewById(R.id.btn_register).isShown());
    }

    @Test
    public void savedLoginStartsMain() throws Exception {
        AccountSteps.fresh();
        AccountSteps.account();
        AppHost.launch(1000);
        AccountSteps.login(AccountSteps.PASSWORD);

        // The next start of the app finds the saved login and signs in by itself.
        AppHost.launch(1000);
        AccountSteps.main();
    }
}
