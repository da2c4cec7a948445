/*
 * Keeps a connection to the server engine alive as a long-running job and dispatches the events it
 * delivers. onCreate registers a connectivity receiver and starts the EventListener from
 * JobConnectionRetryManager. Network changes then load or drop the engine. Each engine event goes
 * first to that listener, then to a switch that stores preferences, broadcasts intents, posts
 * EventMessages or shows push alarms. onDestroy tears this down and schedules job id 11 to start
 * the service again.
 */
package com.cydedex.ui.service.meshareservice;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.AppConfig;
import com.cydedex.data.LoginInfo;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.service.NotificationHelper;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CydeDexJobService extends JobService {
    private String tag = "CydeDexJobService";
    private ServerEngine serverEngine = null;
    private GlobalObserver.OnServerObserver serverObserver = null;
    private EventListener listener;

    /**
     * The receiver also gets tokenInvalidAction, but that action reaches only
     * listener.onBroadcast; the branch below handles connectivity changes alone.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            listener.onBroadcast(context, intent);
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean networkAvailable = SystemUtils.isNetworkAvailable(context);
                if (networkAvailable) {
                    Logger.logInfoWithTag(tag, "-----CONNECTIVITY_CHANGE-----");
                    // With a valid token the engine is rebuilt at once; otherwise the retry
                    // manager gets a reconnect request with argument 200.
                    if (LoginManager.isTokenValid()) {
						Logger.logInfoWithTag(tag, "-----loadServerEngine-----");
                        loadServerEngine();
                    } else {
                        JobConnectionRetryManager.getInstance(CydeDexJobService.this).scheduleReconnect(200);
                    }
                } else {
                    Logger.logInfoWithTag(tag, "-----disConnectServer-----");
                    // Uses the ServerEngine singleton, not the serverEngine field, so the engine
                    // is disconnected even if this instance never loaded one.
                    ServerEngine serverEngine = ServerEngine.getInstance();
                    if (serverEngine != null) {
                        serverEngine.disconnect();
                    }
                }
            }
        }
    };

    /**
     * A "mode" key is stored as key_current_scene_mode. Content without it changes nothing, and
     * JSON that fails to parse is only printed.
     */
    private void handleModeChange(String content) {
        try {
            JSONObject object = new JSONObject(content);
            if (object.has("mode")) {
                UserPrefs.putInt("key_current_scene_mode", object.getInt("mode"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The payload nests a second JSON string under "content", which is parsed again into object.
     * Type 3 posts EventMessage 314 with that object, 4 posts 315 with no data, 5 posts 330 and 6
     * posts 326; any other type posts nothing. A missing msg_type or content, or content that is
     * not a JSON object, throws JSONException and nothing is posted, even for type 4.
     */
    private void handleCommonMessage(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            int msg_type = jsonObject.getInt("msg_type");
            String jsonString = jsonObject.getString("content");
            JSONObject object = new JSONObject(jsonString);
            switch (msg_type) {
                case 3:
                    PermissionResultPoster.postResult(new EventMessage(314, object));
                    break;
                case 4:
                    PermissionResultPoster.postResult(new EventMessage(315));
                    break;
                case 5:
                    PermissionResultPoster.postResult(new EventMessage(330, object));
                    break;
                case 6:
                    PermissionResultPoster.postResult(new EventMessage(326, object));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	private void handleServerEvent(ZEventCode code, String content) {
		Logger.logInfo("code = " + code + " -- content = " + content);
		// Makes sure the channel exists before any alarm notification; after the first call
		// createChannel does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createChannel("11", "22", android.app.NotificationManager.IMPORTANCE_HIGH);
		}
        // Every event reaches the listener before the switch, including codes the switch ignores.
        listener.onServerEvent(code, content);

		switch (code) {
			case Z_MODE_CHANGE:
				handleModeChange(content);
				break;
			case Z_RECV_COMMON_MSG:
				handleCommonMessage(content);
				break;
			case Z_RECV_PUSH_ALARM:
			case Z_RECV_PUSH_ALARM_BACK:
			    // This test is the reverse of the one in FCMMessagingService.onMessageReceived for
			    // the same preference. A server-pushed alarm is shown only while FCM token binding
			    // has not succeeded, and only with a login token.
			    if (LoginManager.getToken() != null && !UserPrefs.getBoolean("key_is_ignore_evdavel_push_msg", false)) {
					NotificationHelper.getInstance().handlePushAlarm(this, PushAlarmInfo.createFromString(content));
                }
				break;
			case Z_RECV_FORCE_OFFLINE:
				sendBroadcast(new Intent(AppConfig.tokenForceOfflineAction));
				break;
			case Z_RECV_SHARE_OPERATE:
				PermissionResultPoster.postResult(new EventMessage(212));
				break;
			case Z_RECV_FRIEND_ADD:
				UserPrefs.putBoolean("has_new_friend", true);
				sendBroadcast(new Intent(AppConfig.friendsListChangedAction));
				PermissionResultPoster.postResult(new EventMessage(309, true));
				break;
			case Z_CHAT_NEW_MSG:
				UserPrefs.putBoolean("has_unread_message", true);
				sendBroadcast(new Intent(AppConfig.chatNewMsgAction));
				PermissionResultPoster.postResult(new EventMessage(214));
				break;
			case Z_REFRESH_DEVLIST:
				PermissionResultPoster.postResult(new EventMessage(308));
				break;
		}
	}

	/**
	 * The channel field caches the first channel, so later calls with other arguments create no
	 * further channel.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void createChannel(String channelId, String channelName, int importance) {
		if (channel == null) {
			channel = new NotificationChannel(channelId, channelName, importance);
			channel.setShowBadge(true);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}
    /**
     * Static, so the flag is shared across instances. It is cleared in onDestroy, where the
     * receiver is unregistered, so the next instance registers its own.
     */
    private static boolean receiverRegistered;
    private NotificationChannel channel;
    private final int jobId = 2;

    private void registerReceivers() {
        Logger.logInfoWithCaller();
        if (!receiverRegistered) {
            Logger.logInfoWithCaller();
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(AppConfig.tokenInvalidAction);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, filter);
        }
    }

    /**
     * Cancels id 11 before scheduling, so at most one restart of that id is pending.
     */
    public void rescheduleJob(JobInfo newInfo) {
        Logger.logInfoWithTag(tag, "schedule new jobservice!");
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(11);
        jobScheduler.schedule(newInfo);
    }

    /**
     * Lifecycle callbacks for the retry manager: start runs in onCreate, onBroadcast runs for each
     * receiver intent, onServerEvent runs for each engine event, and onDestroy runs in this
     * service's onDestroy.
     */
    public interface EventListener {
        void start();
        void onServerEvent(ZEventCode code, String content);
        void onBroadcast(Context context, Intent intent);
        void onDestroy();
    }

    /**
     * Removes this instance's previous observer before re-initialising the engine, so repeated
     * connectivity changes do not leave several observers each handling the same event.
     */
    protected void loadServerEngine() {
        if (serverEngine != null && serverObserver != null) {
            serverEngine.removeObserver(serverObserver);
        }
        serverObserver = new GlobalObserver.OnServerObserver() {
            @Override
            public void onEvent(ZEventCode code, String content) {
                handleServerEvent(code, content);
            }
        };

        LoginInfo launchLoginInfo = LoginManager.getLoginInfoLazy();
        serverEngine = ServerEngine.initInstance(launchLoginInfo);
        serverEngine.addObserver(serverObserver);
    }

    @Override
    public void onCreate() {
        Logger.logInfoWithTag(tag, "---onCreate-----");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createChannel("11", "22", android.app.NotificationManager.IMPORTANCE_HIGH);
		}
        registerReceivers();
        // listener must be set before any broadcast or engine event arrives, since both handlers
        // call it without a null check.
        listener = JobConnectionRetryManager.getInstance(this);
        listener.start();
    }

    @Override
    public void onDestroy() {
        Logger.logInfoWithTag(tag, "---onDestroy-----");
        listener.onDestroy();
        unregisterReceiver(connectivityReceiver);
        receiverRegistered = false;
        if (serverEngine != null && serverObserver != null) {
            serverEngine.removeObserver(serverObserver);
        }
        // Scheduling the restart here brings the service back shortly after any destroy.
        rescheduleJob(buildJobInfo());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.logInfoWithTag(tag, "---onStartJob-----");
        // Returning true keeps the job, and so this service, running after the method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.logInfoWithTag(tag, "---onStopJob-----");
        // Returning false asks for no reschedule; the restart is arranged in onDestroy instead.
        return false;
    }

    /**
     * Builds JobInfo describing the work to be done by the scheduler.
     */
    public JobInfo buildJobInfo() {
        // Uses the same id 11 that rescheduleJob cancels. A minimum latency of 1000 ms and a
        // deadline of 2000 ms make the job run between 1 and 2 s after scheduling, with any
        // network.
        JobInfo.Builder builder = new JobInfo.Builder(11,
                new ComponentName(this, CydeDexJobService.class));
		builder.setMinimumLatency(1000);
		builder.setOverrideDeadline(2000);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresCharging(false);
        return builder.build();
    }
}
