/*
 * Receives FCM tokens and data messages, and turns alarm payloads into notifications. A new token
 * is sent to the server, and the bind result is stored as a user preference. onMessageReceived
 * reads that same preference and shows alarms only when it is true and the user is not marked
 * logged out. The service also owns an AlarmNotificationReceiver for notification click actions,
 * which is registered in onCreate and unregistered in onDestroy.
 */
package com.cydedex.ui.service.fcm;

import android.content.IntentFilter;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cydedex.AppConfig;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.service.NotificationHelper;
import com.cydedex.ui.service.meshareservice.AlarmNotificationReceiver;

import java.util.Map;

import org.json.JSONObject;

public class FCMMessagingService extends FirebaseMessagingService {

	/**
	 * Created and registered in onCreate; onDestroy unregisters it only when it is non-null.
	 */
	private AlarmNotificationReceiver receiver;

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		// An empty or null token is ignored, so no bind request is made and the stored flag keeps
		// its previous value.
		if (!TextUtils.isEmpty(token)) {
			Logger.logInfoWithTag("FCMIDService", "FCM tokenA  " + token);
			CacheFileUtils.logToFile(CacheFileUtils.getDirPath("/cydedex/log/") + "test.txt", "FCMIDService -- Bind FCM token = " + token);
			LoginManager.registerPushToken(token, new RequestManager.HttpResultListener() {
				@Override
				public void onHttpResult(int retCode, JSONObject jsObj) {
					CacheFileUtils.logToFile(CacheFileUtils.getDirPath("/cydedex/log/") + "test.txt", "FCMIDService -- Bind FCM token result: " + (ResponseUtils.isSuccess(retCode) ? "SUCCESS" : "Failed"));
					// The bind result decides which path shows alarms. If true, onMessageReceived
					// handles FCM alarms and CydeDexJobService skips server-pushed ones, so only
					// one source notifies.
					UserPrefs.putBoolean("key_is_ignore_evdavel_push_msg", ResponseUtils.isSuccess(retCode));
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.logInfo("FCM MSG service onCreate()");

		receiver = new AlarmNotificationReceiver();
		IntentFilter inf = new IntentFilter();
		inf.addAction(AppConfig.notificationClickAction);
		inf.addAction("notification_live_click");
		registerReceiver(receiver, inf);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logInfo("FCM MSG service onDestroy()");

		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMsg) {
		try {
			Logger.logInfo("FCM onMessageReceived() -- form = " + remoteMsg.getData().toString());
			// Alarms are parsed only when the token bind succeeded (the flag written in
			// onNewToken) and the common logout flag is false. Otherwise the message is dropped
			// after logging.
			if (UserPrefs.getBoolean("key_is_ignore_evdavel_push_msg", false) && !CommonPrefs.getBoolean("key_is_log_out", false)){
				Map<String, String> data = remoteMsg.getData();
				if (data != null && data.size() > 0) {
					PushAlarmInfo msg = new PushAlarmInfo();
					if (data.containsKey("dev_id")) {
						msg.dev_id = data.get("dev_id");
					}
					if (data.containsKey("device_name")) {
						msg.device_name = data.get("device_name");
					}
					// Numeric fields go through Integer.valueOf or Long.valueOf. A missing key
					// leaves the PushAlarmInfo default. A non-numeric value throws
					// NumberFormatException, which the outer catch logs, so the whole message is
					// dropped with no notification.
					if (data.containsKey("is_urgent")) {
						msg.is_urgent = Integer.valueOf(data.get("is_urgent"));
					}
					if (data.containsKey("channel")) {
						msg.channel = Integer.valueOf(data.get("channel"));
					}
					if (data.containsKey("create_time")) {
						msg.create_time = Long.valueOf(data.get("create_time"));
					}
					if (data.containsKey("image_url")) {
						msg.image_url = data.get("image_url");
					}
					if (data.containsKey("moving_object")) {
						msg.moving_object = data.get("moving_object");
					}
					if (data.containsKey("text")) {
						msg.text = data.get("text");
					}
					if (data.containsKey("title")) {
						msg.title = data.get("title");
					}
					if (data.containsKey("id")) {
						msg.id = data.get("id");
					}
					if (data.containsKey("redirect")) {
						Logger.logInfoWithTag("", "redirect=" + data.get("redirect"));
						msg.redirect = Integer.valueOf(data.get("redirect"));
					}
					if (data.containsKey("redirect_url")) {
						msg.redirect_url = data.get("redirect_url");
					}
					// Only messages that carry alarm_type reach NotificationHelper, and view_type
					// is read only in that case. The fields parsed above are still logged for
					// other messages.
					if (data.containsKey("alarm_type")) {
						msg.alarm_type = Integer.valueOf(data.get("alarm_type"));
						if (data.containsKey("view_type")) {
							msg.view_type = Integer.valueOf(data.get("view_type"));
						}
						NotificationHelper.getInstance().handlePushAlarm(this, msg);
					} else {
						Logger.logInfo("not Alarm Message.");
					}
					Logger.logInfo("FCM onMessageReceived() -- msg = " + msg.toString());
				}
			}

		} catch (Exception e) {
			// Any exception from parsing or from handlePushAlarm ends here and is logged, not
			// rethrown out of the FCM callback.
			Logger.logError("aaa onMessageReceived() -- exception = " + e.toString());
		}
	}
}
