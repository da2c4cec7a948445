package com.cydedex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.support.util.CryptoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: Me, the profile, a new nickname: the cloud keeps it and the profile shows it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Test
    public void changesTheNickname() throws Exception {
        Activity profile = AccountSteps.openFromMe(R.id.item_user);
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
