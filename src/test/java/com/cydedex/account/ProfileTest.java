package com.cydedex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: Me, the profile, a new nickname: the cloud keeps it and the profile shows it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Test
    public void changesTheNickname() throws Exception {
        AccountSteps.fresh();
        AccountSteps.account();
        AppHost.launch(1000);
        MainActivity main = AccountSteps.login(AccountSteps.PASSWORD);

        AccountSteps.click(main, R.id.riv_me);
        AppHost.run(1000);
        AccountSteps.click(main, R.id.item_user);
        Activity profile = AppHost.runUntil(StandardActivity.class, 5000);
        AppHost.run(1000);
        AccountSteps.click(profile, R.id.item_nickname);
        AppHost.run(1000);
        Activity nickname = AppHost.current();
        AccountSteps.type(nickname, R.id.nicename_username, "Sunny");
        AccountSteps.click(nickname, R.id.text_right);
        AppHost.run(3000);

        assertEquals("Sunny", AccountSteps.post("/user/user_login", "email", AccountSteps.EMAIL,
                "password", CryptoUtil.md5(AccountSteps.PASSWORD)).getString("nickname"));
        assertTrue(AppHost.visibleTexts(AppHost.current()).contains("Sunny"));
    }
}
