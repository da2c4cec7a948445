/*
 * Routes the app's broadcast actions to its background service, its network engine and its push
 * (FCM) registration. A login starts the service and, when FCM is enabled, subscribes to a topic
 * and binds the token, then records in Settings whether the bind succeeded. Exit and logout set
 * "run_after_exit" to false and stop the service. System broadcasts (boot, user present, package
 * added or removed, media mounted, connectivity) restart the service only while that flag is true,
 * and it defaults to true. A logout also cancels requests, clears sessions, closes connections,
 * unsubscribes the topic and opens StartActivity, unless a login screen is already in front.
 */
package com.cydedex.ui.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cydedex.Actions;
import com.cydedex.CydedexApp;
import com.cydedex.engine.ServerEngine;
import com.cydedex.network.ClientSessions;
import com.cydedex.network.ConnectionManager;
import com.cydedex.network.HttpRequestManager;
import com.cydedex.network.ResultCodes;
import com.cydedex.request.FcmBinder;
import com.cydedex.support.prefs.Prefs;
import com.cydedex.support.prefs.Settings;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.NetworkUtils;
import com.cydedex.ui.login.StartActivity;

import org.json.JSONObject;

import java.util.List;

public class CydedexReceiver extends BroadcastReceiver {

    /**
     * Looks only at the front task (getRunningTasks(1)) and matches any top activity whose class
     * name contains "login", for example one ending in ".ui.login.StartActivity". It returns false
     * when no task info comes back.
     */
    private boolean isLoginActivityTop(Context context) {
        List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return false;
        }
        ActivityManager.RunningTaskInfo taskInfo = tasks.get(0);
        return taskInfo.topActivity.getClassName().contains("login");
    }

    /**
     * Reads "run_after_exit" with a default of true, so a fresh install restarts the service.
     * After exit or logout stores false, every system broadcast routed here leaves the service
     * stopped. FLAG_INCLUDE_STOPPED_PACKAGES lets the intent reach the package even when it is in
     * the stopped state.
     */
    private void restartAfterExit(Context context) {
        if (Prefs.getBoolean("run_after_exit", true)) {
            Intent i = new Intent(Actions.ACTION_SERVICE);
            i.setPackage(CydedexApp.getInstance().getPackageName());
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            NetworkUtils.startService(context, i);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Each delivered intent must carry an action, because action.equals is called on it
        // directly.
        String action = intent.getAction();
        Logger.log("action = " + action);
        // Signal-strength changes serve as the network-change trigger. The engine is told only
        // when it exists and a network is available.
        if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
            ServerEngine engine = ServerEngine.getInstance();
            if (engine != null && NetworkUtils.isNetworkAvailable(context)) {
                engine.onNetworkChanged();
            }
        } else if (action.equals(Actions.ACTION_LOGIN)) {
            // Login starts the service without reading or resetting "run_after_exit", so a flag
            // cleared by exit stays false after the login.
            Intent i = new Intent(Actions.ACTION_SERVICE);
            i.setPackage(context.getPackageName());
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            NetworkUtils.startService(context, i);

            // binding FCM token
            if (CydedexApp.getInstance().isFcmEnabled()) {
                // The token is read synchronously and can be empty before registration completes.
                // In that case both the topic subscription and the server bind are skipped for
                // this login.
                final String token = FirebaseInstanceId.getInstance().getToken();
                if (!TextUtils.isEmpty(token)) {
                    Logger.log("Bind FCM token");
                    String topic = FcmBinder.getTopic();
                    Logger.log("FCM topic = " + topic);
                    // An empty topic only skips the subscription; the token is still bound.
                    if (!TextUtils.isEmpty(topic)) {
                        FirebaseMessaging.getInstance().subscribeToTopic(topic);
                    }

                    FcmBinder.bindToken(token, new HttpRequestManager.HttpResultListener() {
                        @Override
                        public void onHttpResult(int result_code, JSONObject body) {
                            Logger.log("Bind FCM token result: " + (ResultCodes.isSuccess(result_code) ? "SUCCESS" : "Failed"));
                            // The callback runs asynchronously, and it stores true after a
                            // successful bind and false after any failed one.
                            Settings.putBoolean("key_is_ignore_evdavel_push_msg", ResultCodes.isSuccess(result_code));
                        }
                    });
                }
            }
        } else if (action.equals(Actions.ACTION_FORWARD)) {
            // Relays a forward request to the service as ACTION_FORWARDED. Unlike login, it adds
            // no stopped-packages flag.
            Intent i = new Intent(Actions.ACTION_FORWARDED);
            i.setPackage(context.getPackageName());
            NetworkUtils.startService(context, i);
        } else if (action.equals(Actions.ACTION_EXIT)) {
            // The flag is cleared first so that later system broadcasts do not bring the stopped
            // service back through restartAfterExit.
            Prefs.putBoolean("run_after_exit", false);
            Intent i = new Intent(Actions.ACTION_SERVICE);
            i.setPackage(context.getPackageName());
            context.stopService(i);
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)
                  || action.equals(Intent.ACTION_USER_PRESENT)
                  || action.equals(Intent.ACTION_PACKAGE_ADDED)
                  || action.equals(Intent.ACTION_PACKAGE_REMOVED)
                  || action.equals(Intent.ACTION_MEDIA_MOUNTED)
                  || action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Connectivity changes also record the current availability before the restart check.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean bAvailable = NetworkUtils.isNetworkAvailable(context);
                Prefs.putBoolean("key_network_available", bAvailable);
            }
            restartAfterExit(context);
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            // nothing to do when the screen turns off
        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            restartAfterExit(context);
        } else if (action.equals(Actions.ACTION_LOGOUT)) {
            // A logout that arrives while a login screen is in front does nothing at all.
            if (!isLoginActivityTop(context)) {
                // Teardown runs in this order: pending HTTP requests are cancelled, then sessions
                // are cleared, then connections are closed. The service is stopped only after
                // that.
                HttpRequestManager.cancelAll();
                ClientSessions.clear();
                ConnectionManager.closeAll();

                Prefs.putBoolean("run_after_exit", false);
                Intent i = new Intent(Actions.ACTION_SERVICE);
                i.setPackage(context.getPackageName());
                context.stopService(i);

                // Unlike the login branch, this step does not check isFcmEnabled before it reads
                // the token.
                final String token = FirebaseInstanceId.getInstance().getToken();
                if (!TextUtils.isEmpty(token)) {
                    Logger.log("unbind FCM token");
                    String topic = FcmBinder.getTopic();
                    if (!TextUtils.isEmpty(topic)) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                    }
                }

                // The received logout intent is reused, keeping its action and extras and gaining
                // an explicit target. FLAG_ACTIVITY_NEW_TASK is required because a receiver's
                // context has no activity task to start into.
                intent.setClass(context, StartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
