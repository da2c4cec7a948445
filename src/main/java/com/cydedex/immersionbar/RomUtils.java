/*
 * Detects the device's ROM family and version by reading Android system properties through
 * reflection on android.os.SystemProperties. Every check goes through getSystemProperty, which
 * returns the default on any failure, so a missing property and a failed lookup both read as empty
 * and make the checks return false. The version getters return an empty string unless the matching
 * is-check passes, and the at-least checks parse a digit out of that string.
 */
package com.cydedex.immersionbar;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class RomUtils {

    /**
     * check whether Flyme 4.x or above
     * 检测是否 Flyme 4.x以上版本
     * @return boolean Flyme 4.x以上版本返回true, false表示非Flyme系统或Flyme版本在4.x以下
     */
    public static boolean isFlymeOs4() {
        String meizuFlymeOSFlag  = getFlymeVersionString();

        // An empty string means isFlyme() returned false, so the parse below never runs on it.
        if (meizuFlymeOSFlag.isEmpty()) {
            return false;
        }else {
            try {
                // The digit is read at index 9 when the lowercase id contains "os" and at index 6
                // otherwise; e.g. a '4' at the chosen index parses to 4 and returns true. A
                // non-digit there ends in the catch and returns false.
                int version = meizuFlymeOSFlag.toLowerCase().contains("os") ?
                    Integer.valueOf(meizuFlymeOSFlag.substring(9, 10)) :
                    Integer.valueOf(meizuFlymeOSFlag.substring(6, 7));
                return version >= 4;

            }catch (NumberFormatException e) {
                return false;
            }
        }
    }

    /**
     * check whether EMUI
     * 检测是否 EMUI
     * @return boolean
     */
    public static boolean isEmui() {
        String property = getSystemProperty("ro.build.version.emui", "");
        if (!TextUtils.isEmpty(property)) {
            return true;
        }
        return false;
    }

    /**
     * check whether MIUI
     * 检测是否 MIUI
     * @return boolean
     */
    public static boolean isMiui() {
        String property = getSystemProperty("ro.miui.ui.version.name", "");
        if (!TextUtils.isEmpty(property)) {
            return true;
        }
        return false;
    }

    /**
     * check whether miui 6 or above
     * 检测是否 miui 6 以上版本
     * @return boolean
     */
    public static boolean isMiuiAtLeast6() {
        String versionName = getMiuiVersionName();

        if (versionName.isEmpty()) {
            return false;
        }else {
            try {
                // Drops the first character and parses the rest, so a name like "V12" gives 12 and
                // returns true; a non-numeric remainder returns false.
                int version = Integer.valueOf(versionName.substring(1));
                return version >= 6;

            }catch (NumberFormatException e) {
                return false;
            }
        }
    }

    /**
     * get emui version
     * 获取emui版本号
     * @return String
     */
    public static String getEmuiVersion() {
        String emuiVersion = "";
        if (isEmui()) {
            emuiVersion = getSystemProperty("ro.build.version.emui","");
        }
        return emuiVersion;
    }

    public static boolean isEmui3() {
        String emuiVersion = getEmuiVersion();
        if (emuiVersion.contains("EmotionUI_3.0")) {
            return true;
        }
        return false;
    }

    /**
     * get flyme version
     * 获取 flyme os 版本
     * @return String
     */
    public static String getFlymeVersionString() {
        String flymeVersion = "";
        if (isFlyme()) {
            flymeVersion = getSystemProperty("ro.build.display.id", "");
        }
        return flymeVersion;
    }

    public static boolean isEmui31() {
        String emuiVersion = getEmuiVersion();
        // Matches the exact value "EmotionUI 3" or any value containing "EmotionUI_3.1"; the empty
        // version returned on other devices matches neither.
        return "EmotionUI 3".equals(emuiVersion) || emuiVersion.contains("EmotionUI_3.1");
    }

    private static String getDisplayId() {
        return getSystemProperty("ro.build.display.id","");
    }

    /**
     * get miui version
     * 获取miui版本
     * @return String
     */
    public static String getMiuiVersionName() {
        String miuiVersion = "";
        if (isMiui()) {
            miuiVersion = getSystemProperty("ro.miui.ui.version.name","");
        }
        return miuiVersion;
    }

    /**
     * check whether Flyme
     * 检测是否 Flyme
     * @return boolean
     */
    public static boolean isFlyme() {
        String displayId = getDisplayId();
        return displayId.toLowerCase().contains("flyme");
    }

    private static String getSystemProperty(String property, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getMethod("get", String.class, String.class);
            // get is static, so the class object passed as the receiver is ignored. Any reflection
            // failure is printed and the default is returned unchanged.
            value = (String)get.invoke(clz, property, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
