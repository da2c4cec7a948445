/*
 * Wraps one named, app-private SharedPreferences file and remembers its name, so the per-user
 * holders can check whether a cached store still matches the current user.
 */
package com.cydedex.n.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 对SharedPreferences封装
 */
public class PrefsStore {
    private final SharedPreferences prefs;
    private final String name;

    /**
     * Package-private, so stores are created only by the preference holders in this package;
     * MODE_PRIVATE limits the file to this app.
     */
    PrefsStore(Context context, String name) {
        this.name = name;
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPreferences() {
        return prefs;
    }

    public String getName() {
        return name;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean defValue) {
        // Despite its name, defValue is the value written. Every put opens an editor and commits
        // synchronously, so the write has finished when the method returns, and the commit result
        // is ignored.
        prefs.edit().putBoolean(key, defValue).commit();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void remove(String key) {
        prefs.edit().remove(key).commit();
    }
}
