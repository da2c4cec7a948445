package com.cydedex;

/**
 * Mutable static text that starts empty. Any code may overwrite these values.
 */
public class ConfigStrings {
    public static String primaryText = "";
    public static String secondaryText = "";
    public static String extraText = "";
    /** The app upgrade that UpgradeService downloads: its version, source URL and local file. */
    public static String upgradeVersion = "";
    public static String apkDownloadUrl = "";
    public static String apkFilePath = "";
}
