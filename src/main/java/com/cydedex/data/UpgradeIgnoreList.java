/*
 * Keeps the device ids whose upgrade prompt the user chose to skip, stored as a JSON array string
 * in CommonPrefs under one key. A lazily created shared instance is the entry point. Each public
 * call reloads the list from preferences before using it, and addIgnoredDevice writes the whole
 * list back after appending.
 */
package com.cydedex.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.cydedex.n.preference.CommonPrefs;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 不再提醒设备升级
 */
public class UpgradeIgnoreList {

    private static UpgradeIgnoreList instance;

    private List<String> ignoredDevices = new ArrayList<>();

    public static UpgradeIgnoreList getInstance() {
        if (instance == null) {
            synchronized (UpgradeIgnoreList.class) {
                if (instance == null) {
                    instance = new UpgradeIgnoreList();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the in-memory list with what prefs hold; an empty value, or a string that does not
     * parse as a JSON array, leaves the list empty.
     */
    private void loadFromPrefs() {
        String ignoreddevs = CommonPrefs.getString("key_dev_upgrade_ignore", "");
        ignoredDevices.clear();
        if (!TextUtils.isEmpty(ignoreddevs)) {
            try {
                JSONArray jsonArray = new JSONArray(ignoreddevs);
                if(jsonArray.length() != 0){
                    for(int i = 0; i < jsonArray.length(); i++){
                        String dev = (String)jsonArray.get(i);
                        ignoredDevices.add(dev);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveToPrefs() {
        JSONArray array = new JSONArray();
        for(String dev: ignoredDevices ){
            array.put(dev);
        }
        CommonPrefs.putString("key_dev_upgrade_ignore", array.toString());
    }

    /**
     * 添加忽略的设备
     * @param dev 设备Id
     */
    public void addIgnoredDevice(String dev) {
        // Reloading first keeps ids saved by earlier calls from being overwritten; the id is
        // appended even if already present, so duplicates can be stored.
        loadFromPrefs();
        if (ignoredDevices != null) {
            ignoredDevices.add(dev);
            saveToPrefs();
        }
    }

    /**
     * 设备是否已经忽略
     * @param devId 设备ID
     * @return true 已经忽略
     */
    public boolean isIgnoredDevice(String devId) {
        loadFromPrefs();
        if (ignoredDevices != null)  {
            return ignoredDevices.contains(devId);
        }
        return false;
    }
}
