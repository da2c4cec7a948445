/*
 * Keeps one shared Vibrator and the first Context passed to getInstance in static fields; vibrate
 * and release act on those fields, and all of them synchronize on the class.
 */
package com.cydedex.support.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * vibrator utils
 *
 */
public class VibratorHelper {

    private static VibratorHelper instance;
    private static Vibrator vibrator;
    private static Context context;

    public static synchronized VibratorHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new VibratorHelper();
        }
        if (context==null){
            context=ctx;
        }
        return instance;
    }

    public static synchronized void release() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        if (instance != null) {
            instance = null;
        }

    }

    /**
     * Needs getInstance to have stored a Context first; it starts a vibration of Integer.MAX_VALUE
     * milliseconds and ignores repeat calls until release cancels it.
     */
    public static synchronized void vibrate() {
        if (vibrator == null) {
            vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(Integer.MAX_VALUE);
        }
    }
}
