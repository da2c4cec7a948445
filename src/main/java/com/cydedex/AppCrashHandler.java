/*
 * Installs one shared handler as the process default for uncaught exceptions and turns each crash
 * into a report. On a crash it first fills a shared map with the app version and the readable
 * Build fields. It then starts a background thread that sends a truncated stack trace through
 * ArrayRecordSender and writes the map plus the full trace to a timestamped file. Meanwhile the
 * crashing thread fires a restart intent, waits 1.5 seconds and closes all activities. The handler
 * installed before this one is kept and is called only when the throwable is null.
 */
package com.cydedex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.cydedex.api.ArrayRecordSender;
import com.cydedex.library.activity.ActivityStack;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.Logger;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppCrashHandler extends Exception implements Thread.UncaughtExceptionHandler
{
    private static final long serialVersionUID = 1L;

    public final static byte TYPE_NETWORK = 0x01;
    public final static byte TYPE_SOCKET = 0x02;
    public final static byte TYPE_HTTP_CODE = 0x03;
    public final static byte TYPE_HTTP_ERROR = 0x04;
    public final static byte TYPE_XML = 0x05;
    public final static byte TYPE_IO = 0x06;
    public final static byte TYPE_RUN = 0x07;
    public final static byte TYPE_JSON = 0x08;

    private static final boolean PRINT = true;

    /**
     * Captured in the constructor; initUncaughtExceptionHandler builds the instance before
     * replacing the default, so this holds the prior handler rather than this one.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * Created on the first getAppExceptionHandler call; the Context passed then is kept, and
     * Contexts passed later are ignored.
     */
    private static AppCrashHandler mExceptionHandler;

    /**
     * Filled by collectDeviceInfo and read by saveExceptionLog; the map lives as long as the
     * singleton, so a second crash overwrites the same keys instead of adding new ones.
     */
    private Map<String, String> mInfos = new HashMap<String, String>();
    private Context mContext = null;

    private AppCrashHandler(Context context)
    {

        mContext = context;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * get the device info
     * @param context
     */
    private void collectDeviceInfo(Context context)
    {
        // Any failure looking up the package is swallowed, which leaves versionName and
        // versionCode out of the report.
        try
        {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null)
            {
                // A missing versionName is stored as the text "null", so this entry is never a
                // null value.
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                mInfos.put("versionName", versionName);
                mInfos.put("versionCode", versionCode);
            }
        }
        catch (Exception e)
        {
        }

        // Each declared field of Build, such as MODEL, is stored under its field name with its
        // toString value; a field whose read fails or whose value is null throws inside the try
        // and is skipped.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields)
        {
            try
            {
                field.setAccessible(true);
                mInfos.put(field.getName(), field.get(null).toString());
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Lazily creates the singleton without locking and returns that same instance on every later
     * call.
     */
    public static AppCrashHandler getAppExceptionHandler(Context context) {
    	if (mExceptionHandler == null) {
    		mExceptionHandler = new AppCrashHandler(context);
    	}
    	return mExceptionHandler;
    }

    /**
     * Custom the exception info here!
     * @param ex
     * @return if custom exception info success return true,otherwise return false
     */
    private boolean handleException(final Throwable ex)
    {
        // Returning false here is the only path that lets uncaughtException hand the throwable to
        // the previous handler.
        if (ex == null)
        {
            return false;
        }

        // Runs on the crashing thread before the worker starts, so the map is complete when
        // saveExceptionLog reads it.
        collectDeviceInfo(mContext);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Gives the worker thread a Looper, so code on this thread that needs one, such as
                // a Handler, can run.
                Looper.prepare();
                // Sending comes before saving, so a slow send delays the file; both race the 1.5
                // second wait in uncaughtException before the app exits.
                sendCrashLog2PM(ex);
                saveExceptionLog(ex); //save the exception info
            }
        }).start();

        // Fired on the crashing thread right away, without waiting for the report worker.
        restartApp();

        return true;
    }

    /**
     * init UncaughtException handler
     * @param context
     */
    public static void initUncaughtExceptionHandler(Context context)
    {
        // Call once with a Context at startup; from then on, uncaught exceptions on threads
        // without their own handler reach uncaughtException here.
        Thread.setDefaultUncaughtExceptionHandler(AppCrashHandler.getAppExceptionHandler(context));
    }

    /**
     * restart app
     */
    public static void restartApp()
    {
        // restart app
        Intent restartIntent = new Intent(AppConfig.restartAction);
        // The intent is started from the application context rather than from an activity, which
        // requires FLAG_ACTIVITY_NEW_TASK.
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Uses request code 11 and flags 0, with the application context from CydedexApp rather
        // than mContext.
        PendingIntent restartPendingIntent = PendingIntent.getActivity(CydedexApp.getContext(), 11, restartIntent, 0);
        try
        {
            restartPendingIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * save the exception info to sd card
     * @param ex
     */
    private String saveExceptionLog(Throwable ex)
    {

        // Report layout: one key=value line per mInfos entry in HashMap order, followed by the
        // stack trace text.
        StringBuffer appendInfo = new StringBuffer();
        // appendInfo the info for a exception like this : version code、phone model、system version、error message
        for (Map.Entry<String, String> entry : mInfos.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();
            appendInfo.append(key + "=" + value + "\n");
        }

        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        // printStackTrace already prints the Caused by chain, so this loop adds each cause again
        // in its own full trace after the top-level one.
        Throwable cause = ex.getCause();
        // get the stack trace in the error info
        while (cause != null)
        {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        appendInfo.append(result);
        // The whole report goes to the log before any file work, so it is kept even when storage
        // is unavailable.
        Logger.logInfoMessage("crash info = " + appendInfo.toString());

        // write the file for error info
        try
        {
            long current = System.currentTimeMillis();
            // Names follow crash-<yyyy-MM-dd-HH-mm-ss>-<epoch millis>.log; the millisecond part
            // keeps two crashes within the same second apart.
            String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
            String crashFileName = "crash-" + time + "-" + current + ".log";

            // A file is written only to mounted external storage; otherwise nothing is written,
            // yet the name is still returned, and null comes back only when an exception was
            // caught.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
            	String dir = CacheFileUtils.getDirPath("/cydedex/crash/");
                FileOutputStream fos = new FileOutputStream(dir + crashFileName);
                try
                {
                    fos.write(appendInfo.toString().getBytes());
                    fos.flush();
                }
                finally
                {
                    fos.close();
                }
            }
            return crashFileName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Send the info for crash to PM
     */
    private void sendCrashLog2PM(Throwable ex)
    {
        try
        {
        	StringWriter stringWriter = new StringWriter();
        	PrintWriter printWriter = new PrintWriter(stringWriter);
            ex.printStackTrace(printWriter);

            // get the stack trace in the error info
        	Throwable cause = ex.getCause();
            while (cause != null)
            {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }
            printWriter.close();
            String result = stringWriter.toString();
            JSONArray records = new JSONArray();
            JSONObject json = new JSONObject();
            // 超过2048时只取前2000
            if (result.length() > 2048)
            {
                json.put("exception", result.substring(0, 2000));
            }
            else
            {
                json.put("exception", result);
            }
            records.put(json);
            // The trace goes out as a one-element array holding {"exception": text}; any failure
            // is printed and ignored, so reporting never throws back into the handler.
            ArrayRecordSender.sendRecords("APP_CRASHES", null, "crash", records);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // handleException runs first in every case. The prior handler is used only when
        // handleException returned false and a prior handler exists; every other path, including a
        // handled crash, sleeps and exits.
        if (!handleException(ex) && mDefaultHandler != null)
        {
            mDefaultHandler.uncaughtException(thread, ex);
        }
        else
        {
            //  wait a moment and close all activities then exit
            try
            {
                // The pause gives the report thread time to send and write before activities
                // close; an interrupt only shortens it, and finally ensures exitApp still runs.
                Thread.sleep(1500);
            }
            catch (InterruptedException e)
            {
            }
            finally
            {
                ActivityStack.exitApp(CydedexApp.getInstance());
            }
        }
    }
}
