package com.cydedex.support.util;

import android.os.Environment;

/**
 * Configuration handed to ClientCore.Initialize.
 */
public final class ClientConfig {

    private ClientConfig() {
    }

    /**
     * The sdcard argument of ClientCore.Initialize: 1 when external storage is mounted, else 0.
     */
    public static int getConfig() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? 1 : 0;
    }
}
