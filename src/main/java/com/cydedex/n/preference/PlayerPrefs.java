/*
 * Stores per-user boolean player settings in player_prefs_ plus the current user id, resolved and
 * cached like ImagePrefs. Without a user id, reads return the default and writes are dropped.
 */
package com.cydedex.n.preference;

import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.session.LoginManager;

/**
 * 当前用户相关的配置信息
 */
public class PlayerPrefs {
    private static PrefsStore cachedPrefs;

    private static PrefsStore getPrefs() {
        String userId = getUserId();
        if (userId == null) {
            return null;
        }
        String name = "player_prefs_" + userId;
        // The store is replaced whenever the user id changes, under the same lock that UserPrefs
        // holds.
        if (cachedPrefs == null || !name.equals(cachedPrefs.getName())) {
            synchronized (UserPrefs.class) {
                if (cachedPrefs == null || !name.equals(cachedPrefs.getName())) {
                    cachedPrefs = new PrefsStore(CydedexApp.getContext(), name);
                }
            }
        }
        return cachedPrefs;
    }

    public static boolean getBoolean(String key, boolean defValue) {
        PrefsStore prefs = getPrefs();
        return prefs == null ? defValue : prefs.getBoolean(key, defValue);
    }

    private static String getUserId() {
        //优先注册时相关的字段，登录后字段
        String userId = CommonPrefs.getString("key_user_id", null);
        // Falls back to LoginManager only when key_user_id in CommonPrefs is null or empty.
        if (TextUtils.isEmpty(userId)) {
            userId = LoginManager.getUserId();
        }
        return userId;
    }

    public static void setBoolean(String key, boolean value) {
        PrefsStore prefs = getPrefs();
        if (prefs != null) {
            prefs.putBoolean(key, value);
        }
    }
}
