/*
 * Runs one-time startup for the app's main process and offers static helpers for context, version,
 * locale and manifest data. onCreate calls initOnMainProcess, which compares the current process
 * name with the package name. Only on a match does it record the instance, prepare cache paths and
 * SDKs, start the server engines on a background thread, create the alert notification channel,
 * register the system event receiver and schedule the FCM keep-alive job. getInstance, getContext,
 * loadCertificates and the version helpers rely on the instance stored there, so in other
 * processes or before onCreate they have no context to use.
 */
package com.cydedex;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.DraweeConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.fresco.helper.config.PinelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.draralia.ClientCore;
import com.cydedex.data.custom.CustomItem;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.service.SystemEventReceiver;
import com.cydedex.ui.service.fcm.FcmKeepAliveService;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class CydedexApp extends Application {

    /**
     * Set only in initOnMainProcess on the main process; every static helper that needs a context
     * reaches it through this field.
     */
    private static CydedexApp appInstance;
    private static Context appContext;
    /**
     * Holds defaults until loadCustomConfig fills it from the raw JSON, which happens only when
     * AppConfig.isVariantConst() is true.
     */
    public static CustomItem customItem = new CustomItem();
    private SystemEventReceiver fcmReceiver = null;
    /**
     * Created at most once per application instance, by createNotificationChannel.
     */
    private NotificationChannel motionAlertChannel;

    /**
     * When true, initOnMainProcess sets the debug and verify preference keys in every process of
     * the app.
     */
    public static boolean debugMode = false;


    public static String getVersionName() {
        // Any failure, including a missing instance, is caught and leaves the empty string, and a
        // null or empty versionName also comes back as "", so callers never get null.
        String version = "";
        try {
            Context mContex = CydedexApp.getInstance();
            PackageInfo pi = mContex.getPackageManager().getPackageInfo(mContex.getPackageName(), 0);
            version = pi.versionName;
            if (version == null || version.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }


    private static ArrayList<X509Certificate> certificates;

    /**
     * Parses every certificate in the cydedex.cer asset once and caches the list. If reading or
     * parsing fails, the field stays null, the method returns null and the next call tries again.
     * It opens the asset through appInstance, so it must run after initOnMainProcess on the main
     * process.
     */
    public static ArrayList<X509Certificate> loadCertificates() {
        if (certificates == null) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream mCert;
                mCert = appInstance.getAssets().open("cydedex.cer");
                certificates = new ArrayList<X509Certificate>((Collection<X509Certificate>) cf.generateCertificates(mCert));
                mCert.close();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return certificates;
    }

    public static int getVersionCode() {
        // Returns 0 when the lookup fails or yields a negative value; AppConfig.shouldShowAppGuide
        // compares this value with the stored guide version.
        int version = 0;
        try {
            Context mContex = CydedexApp.getInstance();
            PackageInfo pi = mContex.getPackageManager().getPackageInfo(mContex.getPackageName(), 0);
            version = pi.versionCode;
            if (version < 0) {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All startup work lives in initOnMainProcess, which skips the main setup in secondary
        // processes of the app.
        initOnMainProcess();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private void initSdks() {
        Logger.setConfig(false, "brandtwo");
        // The directory path has its final character dropped before it goes to
        // ClientCore.InitBreakpad; for example, a path ending "/brandtwo/crash/" becomes one
        // ending "/brandtwo/crash". An empty result skips this step.
        String crashDir = CacheFileUtils.getDirPath("/brandtwo/crash/");
        if (!TextUtils.isEmpty(crashDir)) {
            ClientCore.InitBreakpad(crashDir.substring(0, crashDir.length() - 1));
        }
        // CommonPrefs needs its context before the putBoolean that follows, which records the
        // network state at startup.
        CommonPrefs.setContext(this);
        CommonPrefs.putBoolean("key_network_available", SystemUtils.isNetworkAvailable(this));
        DraweeConfig draweeConfig = DraweeConfig.newBuilder().build();
        ImagePipelineConfig imagePipelineConfig = PinelineConfig.getInstance(this, false).build();
        // Fresco must be initialized before any Drawee view is inflated, which is why it runs
        // during application startup.
        Fresco.initialize(this, imagePipelineConfig, draweeConfig);
    }

    public static String getLanguageCode() {
        // Maps the default locale's language to one of six codes: an exact "zh"; otherwise the
        // first of es, pt, de or it that the lowercased code contains; otherwise "en". For
        // example, "fr" gives "en" and "de" gives "de".
        String languageCode = "en";
        try {
            String lang = Locale.getDefault().getLanguage();
            Logger.logInfoWithTag("devtag", "language:" + lang);
            if (lang.equalsIgnoreCase("zh")) {
                languageCode = "zh";
            } else {
                if (lang.toLowerCase().contains("es")) {
                    languageCode = "es";
                } else if (lang.toLowerCase().contains("pt")) {
                    languageCode = "pt";
                } else if (lang.toLowerCase().contains("de")) {
                    languageCode = "de";
                } else if (lang.toLowerCase().contains("it")) {
                    languageCode = "it";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return languageCode;
    }

    private void loadCustomConfig() {
        // Never runs in this build because isVariantConst() returns false, so customItem keeps its
        // defaults.
        if (AppConfig.isVariantConst()) {
            customItem.fromJsonObj(JsonUtil.readRawJsonObject(this, R.raw.customise));
            Logger.logInfo("custom = " + customItem.toString());
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName, int importance) {
        // The caller checks for API 26, which NotificationChannel needs; the null check stops a
        // second call from replacing the stored channel.
        if (motionAlertChannel == null) {
            motionAlertChannel = new NotificationChannel(channelId, channelName, importance);
            motionAlertChannel.setShowBadge(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(motionAlertChannel);
        }
    }

    public static Context getAppContext() {
        // Filled lazily from the stored instance, so once the main process has set appInstance
        // this returns it even if appContext was still null earlier.
        if (appContext == null) {
            appContext = CydedexApp.getContext();
        }
        return appContext;
    }

    private void registerActionReceiver() {
        // The null check limits registration to once per application instance. The priority
        // matters only for ordered broadcasts, where it places this receiver ahead of
        // lower-priority ones.
        if (fcmReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(1000000);
            intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(AppConfig.loginSuccessAction);
            intentFilter.addAction(AppConfig.logoutSuccessAction);
            intentFilter.addAction(AppConfig.invalidPasswordAction);
            intentFilter.addAction(AppConfig.tokenInvalidAction);
            intentFilter.addAction(AppConfig.oldLoginSuccessAction);
            fcmReceiver = new SystemEventReceiver();
            registerReceiver(fcmReceiver, intentFilter);
            // Package and media-mounted broadcasts carry a data URI, and a filter with no data
            // scheme matches only intents without data. These actions therefore reach the receiver
            // only through this second filter with the package and file schemes.
            IntentFilter dataFilter = new IntentFilter();
            dataFilter.setPriority(1000000);
            dataFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            dataFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            dataFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            dataFilter.addDataScheme("package");
            dataFilter.addDataScheme("file");
            registerReceiver(fcmReceiver, dataFilter);
        }
    }

    public static String getMetaDataString(String key) {
        try {
            ApplicationInfo applicationInfo = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            // A manifest value of "mekeep" is reported as "brandtwo". Any other value is returned
            // as read, and the result is null if the key is absent or the package lookup fails.
            String info = applicationInfo.metaData.getString(key);
            Logger.logInfo("key = " + key + " -- info = " + info);
            if ("mekeep".equals(info)) {
                info = "brandtwo";
            }
            return info;
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    public static boolean getMetaDataBoolean(String key, boolean def) {
        try {
            ApplicationInfo applicationInfo = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            // Returns def when the key is absent or the package lookup fails.
            boolean info = applicationInfo.metaData.getBoolean(key, def);
            Logger.logInfo("key = " + key + " -- info = " + info);
            return info;
        } catch (PackageManager.NameNotFoundException ex) {
            return def;
        }
    }

    public static synchronized CydedexApp getInstance() {
        return appInstance;
    }

    public static synchronized Context getContext() {
        return appInstance;
    }

    public static boolean isAppInForeground() {
        Context mContext = CydedexApp.getAppContext();
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // From API 21 the check scans running processes for one with foreground importance whose
        // package list includes this app. On older versions it compares the package of the top
        // task instead.
        if (Build.VERSION.SDK_INT > 20) {
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : processInfos) {
                if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {//前台运行进程
                    String[] pkgList = runningAppProcessInfo.pkgList;
                    for (String pkgName : pkgList) {
                        if (pkgName.equals(mContext.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
            if (task.get(0).topActivity.getPackageName().equals(mContext.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the name of the running process with the given pid, or null if none matches or
     * context is null; initOnMainProcess uses it to tell the main process from the others.
     */
    private String getProcessName(Context context, int pid) {
        if (context == null) {
            return null;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
            try {
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void startServerEngines() {
        // The engines start on a new thread so onCreate does not wait for them; both are given
        // null.
        new Thread() {
            public void run() {
                ServerEngine.initInstance(null);
                OldPlatformServerEngine.acquire(null);
            }
        }.start();
    }

    private void initOnMainProcess() {
            String processName = getProcessName(this, Process.myPid());
            String packName = this.getPackageName();
            Logger.logInfo("appName:" + processName + ",  packName:" + packName);
            // Android names the main process after the package and gives other processes of the
            // app different names, so only the main process passes this check.
            if (!TextUtils.isEmpty(processName) && processName.equalsIgnoreCase(packName)) {
                appContext = getContext();
                appInstance = this;
                // CacheFileUtils is initialized before initSdks because initSdks asks it for the
                // crash directory.
                CacheFileUtils.init(this);
                initSdks();
                // The custom crash handler is installed only for brands other than Two and Three,
                // so this build skips it.
                if (!AppConfig.isBrandTwoBuild() && !AppConfig.isBrandThreeBuild()) {
                    AppCrashHandler.initUncaughtExceptionHandler(this);
                }
                startServerEngines();
                loadCustomConfig();
                int sdkVersion = Build.VERSION.SDK_INT;
                if (sdkVersion >= Build.VERSION_CODES.O) {
                    createMotionAlertChannel();
                }
                registerActionReceiver();
                // isFcmSupported queries Google Play services, so that check and the job
                // scheduling run on their own thread; JobScheduler needs API 21.
                if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    // schedule the FCM keep-alive job off the main thread
                    new Thread(() -> {
                        scheduleFcmJobIfSupported();
                    }).start();
                }
            }

        // Sits outside the main-process check, so with debugMode set it runs in every process.
        if (debugMode) {
            CommonPrefs.putBoolean("key_is_mode_debug", true);
            CommonPrefs.putBoolean("key_is_mode_vertify", true);
        }
    }

    public boolean isFcmSupported() {
        // FCM counts as supported only when Play services report SUCCESS and isVariantConst() is
        // false.
        boolean isFcmSupported = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) ==
                ConnectionResult.SUCCESS && !AppConfig.isVariantConst();
        if (isFcmSupported) {
            Logger.logInfo("is support FCM: true");
        } else {
            Logger.logInfo("is support FCM: false");
        }
        return isFcmSupported;
    }

    public boolean isGooglePlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    private void scheduleFcmJobIfSupported() {
        if (isFcmSupported()) {
            scheduleFcmJob();
        }
    }

    private void createMotionAlertChannel() {
        // Uses channel id "11" with high importance; a notification appears in this channel only
        // if it is posted with the same id.
        createNotificationChannel("11", "Motion Alerts", NotificationManager.IMPORTANCE_HIGH);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scheduleFcmJob() {
        JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        // Job id 10 is cancelled and then rescheduled, so at most one keep-alive job with that id
        // is pending.
        scheduler.cancel(10);
        JobInfo.Builder builder = new JobInfo.Builder(
                10,
                new ComponentName(CydedexApp.this, FcmKeepAliveService.class));
        // Below API 24 the job repeats every 1000*60*5 = 300000 ms, which is 5 minutes. From API
        // 24 it runs once, between 1 and 2 seconds after scheduling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            builder.setPeriodic(1000 * 60 * 5);
        } else {
            builder.setMinimumLatency(1000);
            builder.setOverrideDeadline(2000);
        }
        int i = scheduler.schedule(builder.build());
        // JobScheduler.schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), so a positive
        // value means the job was accepted.
        if (i > 0) {
            Logger.logInfoWithTag("brandtwoAPP", "---startFcmJobService--success-");
        } else {
            Logger.logInfoWithTag("brandtwoAPP", "---startFcmJobService-- fail-");
        }
    }

}
