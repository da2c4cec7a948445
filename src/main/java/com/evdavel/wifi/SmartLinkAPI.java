/*
 * Declares the native smart-link calls and the language codes passed to SmartLinkRun.
 */
package com.evdavel.wifi;

public class SmartLinkAPI {
	private static final String TAG = SmartLinkAPI.class.getSimpleName();
	public static final int SYS_LANG_CHINESE = 1;
	public static final int SYS_LANG_SPAIN = 3;
	public static final int SYS_LANG_ENGLISH = 2;
	
	public native static int SmartLinkStartup();

    public native static int SmartLinkClearup();

    public native static int SmartLinkRun(String apName, String pwd, int lang);

    public native static int SmartLinkStop();

    static {
        // Loads the SmartLink native library when the class initializes, before any native method
        // can run.
        System.loadLibrary("SmartLink");
    }
}
