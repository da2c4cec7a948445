/*
 * Process-wide transfer state in static fields that any class can read and write, with no locking.
 * The split and continue files are resolved under the app's files directory when the class first
 * loads, so the app context must exist by then. Only initialized, enabled and syncing are
 * volatile.
 */
package com.cydedex.netdisk.model;

import com.cydedex.CydedexApp;

import java.io.File;

public class TransferState {
    public static File splitDir = new File(CydedexApp.getAppContext().getFilesDir(), "split");
    public static File continueFile =  new File(CydedexApp.getAppContext().getFilesDir(), "continue");
    public static long lastSize;
    public static String continueName;
    public static String currentUser;
    public static boolean running = false;
    public static volatile boolean initialized = false;
    public static volatile boolean enabled = true;
    public static volatile boolean syncing = false;
    public static String currentPath;

    public static boolean paused;
    /** Set by UploadSession when a session is started without running or may not transfer. */
    public static boolean stopped;
    public static boolean cancelled;

    public static String splitName;
    public static boolean uploading;

    public enum TransferType {All, Bulk, Common, Split}

    /**
     * Clears running only when passed true; false leaves it as it is.
     */
    public static void resetRunning(boolean running) {
        if (running) {
            TransferState.running = false;
        }
    }
}
