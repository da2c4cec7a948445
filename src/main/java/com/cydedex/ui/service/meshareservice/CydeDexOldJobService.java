/*
 * Runs the old-platform server connection as a long-running job. It logs in through
 * OldPlatformSession and attaches a ServerEventObserver to the shared OldPlatformServerEngine. It
 * then reconnects in response to connection events and to network or token broadcasts. Retries
 * flow through Handler message 0x01, which calls connectServer, after a random short delay or a 12
 * s delay depending on the cause.
 */
package com.cydedex.ui.service.meshareservice;

import android.annotation.TargetApi;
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
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.LoginInfo;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformSession;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CydeDexOldJobService extends JobService {

	private String tag = "CydeDexOldJobService";
	private NotificationManager notificationManager = null;
	private OldPlatformServerEngine serverEngine = null;
	private GlobalObserver.OnServerObserver serverObserver = null;

	/**
	 * Token invalidation schedules a reconnect after a random delay. When the network returns,
	 * autoLogin is called without a callback, so this path loads no engine. When the network is
	 * lost, the shared engine is disconnected.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( !TextUtils.isEmpty(action) ) {
				Logger.logInfo("action = " + action);
				if ( action.equals(AppConfig.oldTokenInvalidAction) ) {
					scheduleReconnect(-1);
				} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) ) {
					boolean networkAvailable = SystemUtils.isNetworkAvailable(context);

					if ( networkAvailable ) {
						OldPlatformSession.autoLogin(null);
					} else {
						OldPlatformServerEngine oldPlatformServerEngine = OldPlatformServerEngine.getInstanceOrAcquire();
						if ( oldPlatformServerEngine != null ) {
							oldPlatformServerEngine.disconnect();
						}
					}
				}
			}
		}
	};

	private static boolean receiverRegistered;
	/**
	 * Counts consecutive Z_CONN_ACC_SRV_BROKEN events; the other connection events reset it to
	 * zero.
	 */
	private int failureCount = 0;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this service, so
	 * connectServer runs on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if ( msg.what == 0X01 ) {
				connectServer();
			}
		}
	};

	/**
	 * Set from autoLogin's return value and cleared in its callback. While it is true,
	 * connectServer returns at once, so queued retry messages do not start a second login.
	 */
	private boolean retryScheduled = false;
	/**
	 * connect server
	 */
	private void connectServer() {
		Logger.logInfoWithCaller();

		// old platform.
		if ( retryScheduled ) {
			return;
		}

		boolean networkAvailable = SystemUtils.isNetworkAvailable(CydedexApp.getContext());
		if ( !networkAvailable ) {
			return;
		}

		// Success loads the engine and 1003 broadcasts a forced offline. 100000003 and 1002 only
		// cancel pending retries, and -3 leaves any pending retry in place. Any other code retries
		// after 12 s.
		retryScheduled = OldPlatformSession.autoLogin(new OldPlatformSession.ResultCallback() {
			@Override
			public void onResult(int result) {
				retryScheduled = false;
				if ( ResponseUtils.isSuccess(result) ) {
					handler.removeMessages(0X01);
					loadServerEngine();
				} else if ( ResponseUtils.isCode1003(result) ) {
					handler.removeMessages(0X01);
					sendBroadcast(new Intent(AppConfig.oldTokenForceOfflineAction));
				} else if ( (result) == (100000003) ) {
					handler.removeMessages(0X01);
				} else if ( ResponseUtils.isCode1002(result) ) {
					handler.removeMessages(0X01);
				} else if ( result == -3 ) {

				} else {
					scheduleReconnect(12 * 1000);
				}
			}
		});
	}


	private void scheduleReconnect(long delayedMilli) {
		Logger.logInfoWithCaller();
		if ( delayedMilli < 0 ) {
			// A negative delay is replaced by a random one from 10 to 2999 ms. With Math.random()
			// at 0.5, the delay is 10 + 1495 = 1505 ms.
			delayedMilli = 10 + (int) (Math.random() * 2990);
		}

		// Each call queues another message; earlier messages are not removed here.
		handler.sendEmptyMessageDelayed(0X01, delayedMilli);
	}

	/**
	 * disconnect server
	 */
	private void disconnectServer() {
		Logger.logInfoWithCaller();

		// Clears only when both fields are set. After this, loadServerEngine acquires a fresh
		// engine.
		if ( serverEngine != null && serverObserver != null ) {
			serverEngine.removeObserver(serverObserver);
			OldPlatformServerEngine.release();
			serverEngine = null;
			serverObserver = null;
		}
	}

	private void unregisterConnectivityReceiver() {
		// The static flag ties each unregistration to one registration, even across instances.
		if ( receiverRegistered ) {
			receiverRegistered = false;
			if ( connectivityReceiver != null ) {
				unregisterReceiver(connectivityReceiver);
			}
		}
	}

	private void registerConnectivityReceiver() {
		if ( receiverRegistered == false ) {
			receiverRegistered = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(AppConfig.oldTokenInvalidAction);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(connectivityReceiver, filter);
		}
	}

	/**
	 * Reschedule the job for the next periodic run, using a new JobInfo object.
	 */
	public void reschedule(JobInfo newInfo) {
		Logger.logInfoWithTag(tag, "schedule new jobservice!");
		JobScheduler jobScheduler =  (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
		jobScheduler.cancel(12);
		jobScheduler.schedule(newInfo);
	}

	protected void loadServerEngine() {
		Logger.logInfoWithCaller();

		// Without login info the method does nothing, and any existing engine and observer stay in
		// place.
		LoginInfo loginInfo = OldPlatformSession.getLoginInfo();
		if ( loginInfo != null ) {
			if ( serverEngine != null && serverObserver != null ) {
				serverEngine.removeObserver(serverObserver);
			}
			serverObserver = new ServerEventObserver();
			serverEngine = OldPlatformServerEngine.acquire(loginInfo);
			serverEngine.addObserver(serverObserver);
		}
	}

	protected void handleServerEvent(ZEventCode code, String content) {
		Logger.logInfo("code = " + code + " -- content = " + content);

		switch ( code ) {
			case Z_CONN_ACC_SRV_OK:
				failureCount = 0;
				break;
			case Z_DISCONN_ACC_SRV_OK:
				failureCount = 0;
				break;
			case Z_CONN_ACC_SRV_FAILED:
				failureCount = 0;
				scheduleReconnect(-1);
				break;
			case Z_CONN_ACC_SRV_BROKEN:
				// Uses post-increment. The first five broken events in a row (count 0 to 4) reload
				// the engine at once if the token is valid. The sixth, with count 5, falls to a
				// random-delay reconnect, as does every later one until a reset.
				if ( failureCount++ < 5 ) {
					if ( OldPlatformSession.isTokenValid() ) {
						loadServerEngine();
					} else {
						scheduleReconnect(-1);
					}
				} else {
					scheduleReconnect(-1);
				}
				break;
			case Z_CONN_ACC_TOKEN_INVALID:
				failureCount = 0;
				scheduleReconnect(-1);
				break;
		}
	}

	private class ServerEventObserver implements GlobalObserver.OnServerObserver {

		@Override
		public void onEvent(ZEventCode code, String content) {
			handleServerEvent(code, content);
		}
	}

	@Override
	public void onCreate() {
		Logger.logInfo("-----onCreate --------");
		registerConnectivityReceiver();
		// A valid token loads the engine directly, and with no login the saved session is
		// restored. When logged in with an invalid token, nothing starts here.
		if ( OldPlatformSession.isTokenValid() ) {
			Logger.logInfo("--old---loadServerEngine -------1-");
			loadServerEngine();
			Logger.logInfo("--old---loadServerEngine -------2-");
		} else if ( OldPlatformSession.isLoggedIn() == false ) {
			initOldPlatform();
		}
	}

	@Override
	public void onDestroy() {
		Logger.logInfoWithTag(tag, "---onDestroy-----");
		// The receiver and engine are torn down. Unless legacyMode is set, the job
		// restarts 1 to 2 s later.
		unregisterConnectivityReceiver();
		disconnectServer();
		if (!AppConfig.legacyMode) {
			reschedule(buildJobInfo());
		}
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		Logger.logInfoWithTag(tag, "-----onStartOldJob --------");
		// Returning true keeps the job running after this method returns.
		return true;
	}

	protected void initOldPlatform() {
		OldPlatformSession.restoreSession(new OldPlatformSession.CompletionCallback()
		{
			@Override
			public void onComplete()
			{
				// With a valid restored token the engine is loaded and all devices are queried;
				// otherwise the service stops itself.
				if ( OldPlatformSession.isTokenValid() )
				{
					loadServerEngine();
					DeviceManager deviceManager = DeviceManager.getInstance();
					if ( deviceManager != null )
					{
						deviceManager.queryAllDevices(null);
					}
				} else {
					stopSelf();
				}
			}
		});
	}

	/**
	 * Builds JobInfo describing the work to be done by the scheduler.
	 */
	public JobInfo buildJobInfo()
	{
		// Id 12 matches the cancel in reschedule. The job runs 1 to 2 s after scheduling, on any
		// network, and needs neither charging nor device idle.
		JobInfo.Builder builder = new JobInfo.Builder(12,
				new ComponentName(this, CydeDexOldJobService.class));
		builder.setMinimumLatency(1000);
		builder.setOverrideDeadline(2000);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		builder.setRequiresCharging(false);
		builder.setRequiresDeviceIdle(false);
		return builder.build();
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
