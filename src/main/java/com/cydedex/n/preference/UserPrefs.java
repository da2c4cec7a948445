/*
 * Holds general settings per user. It resolves the current user id, opens usr_prefs_ plus that id
 * as a PrefsStore, and caches that store until the id changes. Callers such as JsBridge go through
 * the static wrappers, which return the default or skip the write when no store can be made, for
 * instance before any user id is known.
 */
package com.cydedex.n.preference;

import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.session.LoginManager;

/**
 * 当前用户相关的配置信息
 */
public class UserPrefs {
    private static PrefsStore cachedPrefs;

    public static PrefsStore getPrefs() {
        String userId = getUserId();
        // An empty id counts as no user here, whereas ImagePrefs and PlayerPrefs test only for
        // null.
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        String name = "usr_prefs_" + userId;
        if (cachedPrefs == null || !name.equals(cachedPrefs.getName())) {
            synchronized (UserPrefs.class) {
                // A store is built only when the app context is available; with no context and no
                // cached store the result is null and callers fall back.
                if ((cachedPrefs == null || !name.equals(cachedPrefs.getName())) && CydedexApp.getContext() != null) {
                    cachedPrefs = new PrefsStore(CydedexApp.getContext(), name);
                }
            }
        }
        return cachedPrefs;
    }

    public static void putBoolean(String key, boolean value) {
        // Each wrapper calls getPrefs twice, resolving the user id each time.
        if (getPrefs() != null) {
            getPrefs().putBoolean(key, value);
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {
        if (getPrefs() != null) {
            return getPrefs().getBoolean(key, defValue);
        }
        return defValue;
    }

    public static void putInt(String key, int value) {
        if (getPrefs() != null) {
            getPrefs().putInt(key, value);
        }
    }

    private static String getUserId() {
        //优先注册时相关的字段，登录后字段
        String userId = CommonPrefs.getString("key_user_id", null);
        // key_user_id in CommonPrefs takes precedence over the logged-in id from LoginManager.
        if (TextUtils.isEmpty(userId)) {
            userId = LoginManager.getUserId();
        }
        return userId;
    }

    public static int getInt(String key, int defValue) {
        if (getPrefs() != null) {
            return getPrefs().getInt(key, defValue);
        }
        return defValue;
    }

    public static void putLong(String key, long value) {
        if (getPrefs() != null) {
            getPrefs().putLong(key, value);
        }
    }

    public static long getLong(String key, long defValue) {
        if (getPrefs() != null) {
            return getPrefs().getLong(key, defValue);
        }
        return defValue;
    }

    public static void putString(String key, String value) {
        if (getPrefs() != null) {
            getPrefs().putString(key, value);
        }
    }

    public static String getString(String key, String defValue) {
        if (getPrefs() != null) {
            return getPrefs().getString(key, defValue);
        }
        return defValue;
    }
}
