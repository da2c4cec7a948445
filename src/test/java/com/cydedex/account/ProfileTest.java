package com.cydedex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.support.util.CryptoUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/** Job 4: Me, the profile, a new nickname: the cloud keeps it and the profile shows it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    static final String CONTACT = "contact@example.com";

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

    @Test
    public void verifiesTheContactEmail() throws Exception {
        Activity profile = AccountSteps.openFromMe(R.id.item_user);
        assertTrue(AppHost.visibleTexts(profile).contains(profile.getString(R.string.txt_email_require)));
        AccountSteps.click(profile, R.id.item_contact_email);
        AppHost.run(1000);
        Activity page = AppHost.current();
        AccountSteps.type(page, R.id.iet_email, CONTACT);
        AccountSteps.click(page, R.id.tv_sendcode);
        AppHost.run(2000);
        AccountSteps.type(page, R.id.iet_code, CloudServer.lastCode(CONTACT));
        AccountSteps.click(page, R.id.lb_submit);
        AppHost.run(2000);

        JSONObject user = AccountSteps.post("/user/user_login", "email", AccountSteps.EMAIL,
                "password", CryptoUtil.md5(AccountSteps.PASSWORD));
        assertEquals(CONTACT, user.getString("contact_email"));
        assertEquals(4, user.getInt("status") & 4);
        assertTrue(AppHost.visibleTexts(AppHost.current()).contains(CONTACT));
    }
}
