package com.cydedex.social;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.account.AccountSteps;
import com.cydedex.support.util.CryptoUtil;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cloud.CloudServer;

/** Steps of the social tests: a second account on the cloud stand-in, views found by class. */
public final class SocialSteps {
    private SocialSteps() {
    }

    /** Registers an account as the app registers, signs it in and returns its token. */
    public static String account(String email, String password) throws Exception {
        String verifyId = AccountSteps.post("/user/send_verification", "email", email).getString("verify_id");
        AccountSteps.post("/user/register", "email", email, "verify_id", verifyId, "verify_code", CloudServer.lastCode(email),
                "password", CryptoUtil.md5(password));
        return AccountSteps.call("/user/user_login", "email", email, "password", CryptoUtil.md5(password)).getString("token");
    }

    /**
     * Runs the main looper until the app hands an intent to another app (a browser), which
     * AppHost.run would pass over, and returns it.
     */
    static Intent runUntilOtherApp(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                return next;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no intent for another app");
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
