package com.cydedex.social;

import android.view.View;
import android.view.ViewGroup;

import com.cydedex.account.AccountSteps;
import com.cydedex.support.util.CryptoUtil;

import cloud.CloudServer;

/** Steps of the social tests: a second account on the cloud stand-in, views found by class. */
final class SocialSteps {
    private SocialSteps() {
    }

    /** Registers an account as the app registers, signs it in and returns its token. */
    static String account(String email, String password) throws Exception {
        String verifyId = AccountSteps.post("/user/send_verification", "email", email).getString("verify_id");
        AccountSteps.post("/user/register", "email", email, "verify_id", verifyId, "verify_code", CloudServer.lastCode(email),
                "password", CryptoUtil.md5(password));
        return AccountSteps.call("/user/user_login", "email", email, "password", CryptoUtil.md5(password)).getString("token");
    }

    /** The first view of the class under the root. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
