/*
 * Writes logcat lines that start with the calling file, method and line, all gated by the shared
 * static DEBUG flag and sent under the shared TAG unless a tag is passed in. Every public log
 * method calls printLog directly, which reads the current stack and hands it to buildCallerInfo
 * before choosing the Log level. setConfig replaces both shared values. printDebugStatus can turn
 * DEBUG on from a stored preference but never turns it off.
 */
package com.cydedex.support.util;

import android.text.TextUtils;
import android.util.Log;

import com.cydedex.n.preference.CommonPrefs;

/**
 * logcat 日志辅助类
 */
public final class Logger {
    /** 是否打印日志 */
    public static boolean DEBUG = true;

    /** 打印日志的TAG信息 */
    public static String TAG = "camapp";


    private Logger() {
        // 不支持类外实例化
    }

    /**
     * 报错日志信息
     * @param msg 消息
     */
    public static void logError(String msg) {
        if (DEBUG) {
            printLog(5, TAG, msg);
        }
    }

    /**
     * 警告日志信息
     * @param msg 消息
     */
    public static void logWarn(String msg) {
        if (DEBUG) {
            printLog(4, TAG, msg);
        }
    }

    /**
     * 报错日志信息
     * @param msg 消息
     */
    public static void logErrorTagged(String tag, String msg) {
        if (DEBUG) {
            printLog(5, tag, msg);
        }
    }

    /**
     * 警告日志信息
     * @param msg 消息
     */
    public static void logWarnTagged(String tag, String msg) {
        if (DEBUG) {
            printLog(4, tag, msg);
        }
    }

    /**
     * 普通信息日志
     * @param msg 消息
     */
    public static void logInfo(String msg) {
        if (DEBUG) {
            printLog(2, TAG, msg);
        }
    }

    /**
     * 普通信息日志
     * @param msg 消息
     */
    public static void logInfoTagged(String tag, String msg) {
        if (DEBUG) {
            printLog(2, tag, msg);
        }
    }

    public static void logInfoWithTag(String tag, String msg) {
        if (DEBUG) {
            printLog(3, tag, msg);
        }
    }

    /**
     * 打印调用者的相关信息
     */
    public static void logInfoCaller() {
        // Passing a null message logs only the caller's location, as in "Foo -- bar() -- line =
        // 12".
        if (DEBUG) {
            printLog(3, TAG, null);
        }
    }

    /**
     * 打印调用者的相关信息
     */
    public static void logInfoWithCaller() {
        if (DEBUG) {
            printLog(2, TAG, null);
        }
    }

    /**
     * 详细信息日志
     * @param msg 消息
     */
    public static void logInfoMessage(String msg) {
        if (DEBUG) {
            printLog(3, TAG, msg);
        }
    }

    // priority 1~6 依次对应 v, i, i, w, e, wtf
    private static void printLog(int priority, String tag, String msg) {
        // The stack is captured here, so the caller's frame sits at a fixed depth only while each
        // public method calls printLog directly; an extra wrapper layer between them would shift
        // that depth.
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();

        msg = buildCallerInfo(traces, msg);

        // Any priority outside 1 to 6 matches the default branch and logs nothing.
        switch (priority) {
            case 1:
                Log.v(tag, msg);
                break;

            case 2:
                Log.i(tag, msg);
                break;

            case 3:
                Log.i(tag, msg);
                break;

            case 4:
                Log.w(tag, msg);
                break;

            case 5:
                Log.e(tag, msg);
                break;

            case 6:
                Log.wtf(tag, msg);
                break;

            default:
                break;

        }
    }

    // traces[4] 为调用 Logger 公共方法的位置
    private static String buildCallerInfo(StackTraceElement[] traces, String msg) {
        StringBuilder sb = new StringBuilder();

        // The ".java" suffix is removed so a frame from MainActivity.java prints as
        // "MainActivity".
        if ( !TextUtils.isEmpty(traces[4].getFileName())) {
            String name = traces[4].getFileName();
            sb.append(name.replace(".java", ""));
        }

        String methodName = traces[4].getMethodName();
        // Frames with no method name or a placeholder are left out instead of printing a useless
        // name.
        if ( !TextUtils.isEmpty(methodName) && ! "<unknown method>".equals(methodName)) {
            sb.append(" -- ");
            sb.append(methodName);
            sb.append("()");
        }

        int line = traces[4].getLineNumber();
        // A line number of 0 or below means no line is known, so that part is left out.
        if (line > 0) {
            sb.append(" -- line = ");
            sb.append(line);
        }

        if ( !TextUtils.isEmpty(msg)) {
            sb.append(" -- ");
            sb.append(msg);
        }

        return sb.toString();
    }

    /**
     * 打开或者关闭日志
     * @param enabled 是否开启
     * @param logTag Log日志TAG
     */
    public static void setConfig(boolean enabled, String logTag) {
        // These fields are static and shared by every caller, so a change affects all later log
        // calls from anywhere in the process.
        DEBUG = enabled;
        TAG = logTag;
    }
    /**
     * 查看当前日志状态信息
     */
    public static void printDebugStatus() {
        Log.d(TAG, "KEY_IS_FORCE_OPEN_LOGGER = " + CommonPrefs.getBoolean("key_is_force_open_log", false));
        // The stored flag can only switch logging on; when it is false, DEBUG keeps whatever value
        // it already had.
        if (CommonPrefs.getBoolean("key_is_force_open_log", false)) {
            DEBUG = true;
        }
        Log.d(TAG, "DEBUG = " + DEBUG + " -- TAG = " + TAG);
    }
}
