/*
 * Holds one app-wide preference store, named cydedex_decode and not tied to any user, behind
 * static get, put and remove wrappers. The store is created lazily on first access from the
 * context given to setContext, so setContext must run before any other call. Later setContext
 * calls do not replace a store that already exists.
 */
package com.cydedex.n.preference;

import android.content.Context;

/**
 * 对SharedPreferences封装
 */
public class CommonPrefs {
    private static Context appContext;
    private static PrefsStore cachedPrefs;

    public static void setContext(Context appContext) {
        CommonPrefs.appContext = appContext;
    }

    public static PrefsStore getPrefs() {
        // Double-checked creation: the outer check avoids locking once the store exists, and the
        // inner one keeps two threads that both saw null from building two stores.
        if (cachedPrefs == null) {
            synchronized (CommonPrefs.class) {
                if (cachedPrefs == null) {
                    cachedPrefs = new PrefsStore(appContext, "cydedex_decode");
                }
            }
        }
        return cachedPrefs;
    }

    public static void putBoolean(String key, boolean value) {
        // Each wrapper looks the store up again; reads return defValue and writes are skipped
        // whenever it is null.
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

    public static void remove(String key) {
        if (getPrefs() != null) {
            getPrefs().remove(key);
        }
    }
}
