/*
 * Reacts to system and app broadcasts by their action string. Signal-strength changes prompt
 * ServerEngine to recheck the network. A successful login binds the FCM token, subscribes to the
 * user's topic and flushes pending requests. A logout disables restart-after-exit and clears
 * pending requests. An invalid-password broadcast stops networking, unsubscribes from FCM and
 * reopens StartActivity. The "run_after_exit" preference is the state shared between these
 * branches, and connectivity changes save network availability to preferences.
 */
package com.cydedex.ui.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.engine.ServerEngine;
import com.cydedex.http.FileDownloader;
import com.cydedex.http.RequestLoader;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.LoginManager;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.login.StartActivity;

import org.json.JSONObject;

import java.util.List;

public class SystemEventReceiver extends BroadcastReceiver {

	/**
	 * 判断登录界面是否在栈顶上
	 *
	 * @param activity
	 * @return 如果在栈顶上则返回true
	 */
	private boolean isLoginActivityTop(Context activity) {
		ActivityManager mActivityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty()) {
			return false;
		}
		ComponentName componentName = tasks.get(0).topActivity;
		return componentName.getClassName().contains("login");
	}

	private void restartAfterExit(Context context) {
		if (CommonPrefs.getBoolean("run_after_exit", true)) {
			Intent serviceIntent = new Intent(AppConfig.appServiceAction);
			serviceIntent.setPackage(CydedexApp.getInstance().getPackageName());
			serviceIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
	}
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		Logger.logInfo("action = " + action);
		if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
			ServerEngine serverEngine = ServerEngine.getInstance();
			// network connection can not be connected just return
			if (serverEngine != null && SystemUtils.isNetworkAvailable(context))
				serverEngine.onNetworkChanged();
		} else if (action.equals(AppConfig.loginSuccessAction)) {
			if (CydedexApp.getInstance().isFcmSupported()) {
				//fcm消息请求加载
				FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						if (!task.isSuccessful()) {
							return;
						}
						String token;
						try {
							token = task.getResult();
						} catch (Exception e) {
							return;
						}
						// The topic subscription and the server binding both need a non-empty
						// token; the topic is subscribed only when a user id exists.
						if (!TextUtils.isEmpty(token)) {
							Logger.logInfoWithTag("FCMIDService", "FCM tokenB received");
							String userId = LoginManager.getUserId();
							if (!TextUtils.isEmpty(userId))
								FirebaseMessaging.getInstance().subscribeToTopic(userId);
							// bind Firebase Cloud Messaging token with userUID.
							LoginManager.registerPushToken(token, new RequestManager.HttpResultListener() {
								@Override
								public void onHttpResult(int errorCode, JSONObject jsonResult) {
									CacheFileUtils.logToFile(CacheFileUtils.getDirPath("/cydedex/log/") + "test.txt",
											"Bind FCM token result: " + (ResponseUtils.isSuccess(errorCode) ? "SUCCESS" : "Failed"));
									// A successful bind sets this flag to true and a failed one
									// sets it to false.
									UserPrefs.putBoolean("key_is_ignore_evdavel_push_msg",
											ResponseUtils.isSuccess(errorCode));
								}
							});
						}
					}
				});
			}

			// Runs right away, without waiting for the asynchronous token callback above.
			RequestManager.processPending();
		} else if (action.equals(AppConfig.oldLoginSuccessAction)) {
		} else if (action.equals(AppConfig.logoutSuccessAction)) {
			CommonPrefs.putBoolean("run_after_exit", false);
			RequestManager.clearPendingRequests();
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)
				|| action.equals(Intent.ACTION_PACKAGE_ADDED)
				|| action.equals(Intent.ACTION_PACKAGE_REMOVED)
				|| action.equals(Intent.ACTION_MEDIA_MOUNTED)
				|| action.equals(Intent.ACTION_SCREEN_OFF)) {
		} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
			// Applies only below Android 8.0 (API 26).
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
				restartAfterExit(context);
			}

		}  //如果密码不合法，则强制退出登录
		else if (action.equals(AppConfig.invalidPasswordAction)) {
			// Skipped when a login screen is already showing, which avoids opening StartActivity
			// again on top of it.
			if (!isLoginActivityTop(context)) {
				RequestManager.release();
				FileDownloader.stopAll();
				RequestLoader.cancelAll();
				CommonPrefs.putBoolean("run_after_exit", false);
				//fcm消息请求销毁
				FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						if (!task.isSuccessful()) {
							return;
						}
						String token;
						try {
							token = task.getResult();
						} catch (Exception e) {
							return;
						}
						if (!TextUtils.isEmpty(token)) {
							Logger.logInfoWithTag("FCMIDService", "FCM tokenB received");
							Logger.logInfo("unbind FCM token");
							String userId = LoginManager.getUserId();
							if (!TextUtils.isEmpty(userId))
								FirebaseMessaging.getInstance().unsubscribeFromTopic(userId);
						}
					}
				});
				// Reuses the received intent, so its action and extras travel to StartActivity;
				// NEW_TASK is needed because a receiver context is not an activity.
				intent.setClass(context, StartActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			// Pending requests are cleared even when the login screen is on top.
			RequestManager.clearPendingRequests();
		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			CommonPrefs.putBoolean("key_network_available", SystemUtils.isNetworkAvailable(context));
		}
	}
}
