/*
 * Long-running service that owns the native message and server engine connections and turns server
 * events into app broadcasts, notifications and alarm screens. The running flag picks which engine
 * is live: refreshEngines with running true drops the message engine and attaches a fresh listener
 * to a newly acquired server engine; with running false it releases the server engine and
 * (re)acquires the message engine. onStartCommand refreshes when logged in and otherwise defers to
 * a login callback. A receiver for alert, calling and chat actions is registered in onCreate and
 * unregistered in onDestroy, after both engines are released.
 */
package com.cydedex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.draralia.ZEventCode;
import com.cydedex.account.AccountManager;
import com.cydedex.activity.BuzzerAlertDialogAcitivity;
import com.cydedex.activity.InformationActivity;
import com.cydedex.data.AlarmInfo;
import com.cydedex.data.ConnectionInfo;
import com.cydedex.device.DeviceManager;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.ServerEventListener;
import com.cydedex.support.preference.AppSettings;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ChatPoller;
import com.cydedex.support.util.MessageListener;

public class CydedexService extends Service {
	/**
	 * Each engine reference is non-null only between its acquire and release here, so null checks
	 * stand for "not held".
	 */
	private MessageEngine messageEngine = null;
	private ServerEngine serverEngine = null;
	/**
	 * Fetched lazily by cancelNotifications and showAlarmNotification, and cleared in onDestroy
	 * after all notifications are cancelled.
	 */
	private NotificationManager notificationManager;
	/**
	 * Set by activateSession, cleared by deactivateSession and onUnbind; refreshEngines reads it
	 * to choose between the two engines.
	 */
	private boolean running = false;
	final BroadcastReceiver stateReceiver = new ServiceStateReceiver(this);
	// service message handler
	EngineListener messageListener = new EngineListenerImpl(this);

	// service event handler
	ServerEventListener serverListener = null;

	final ChatPoller connectionTracker = new ChatPoller();
	
	final MessageListener networkListener = new NetworkChangeListener(this);

	/**
	 * The flag must be set before refreshing so refreshEngines takes the server-engine branch.
	 */
	public void activateSession() 
	{
		
		running = true;
		refreshEngines();
	}
	
	/**
	 * Only clears the flag; the engines stay as they are until the next refreshEngines call.
	 */
	public void deactivateSession() 
	{
		running = false;
	}

	@Override
	public IBinder onBind(Intent arg0) 
	{
		return new ServiceBinder(this);
	}
	
	// nothing left to do once the engines are refreshed
	private void cleanupPending() {
	}
	
	@Override
	public void onCreate() 
	{
        super.onCreate();
		
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cydedex.receiver.TOKENID_INVALID.ACTION");
        filter.addAction("com.cydedex.receive.RECEIVE_ALERT.ACTION");
        filter.addAction("com.cydedex.receive.RECEIVE_CALLING.ACTION");
        filter.addAction("com.cydedex.receive.RECEIVE_CALLING.ACTION");
        filter.addAction("com.cydedex.receive.CALLING_STOPPED.ACTION");
        filter.addAction("com.cydedex.receiver.CHAT_NEW_MSG.ACTION");
        registerReceiver(stateReceiver, filter);
	}
	
	private void releaseEngines() {
        // Each listener is detached before the static release so this service stops receiving
        // events from an engine it is letting go of.
        if(serverEngine != null) {
        	serverEngine.removeListener(serverListener);
        	ServerEngine.release();
        	serverListener = null;
        	serverEngine = null;
        }
        
        if(messageEngine != null) {
        	messageEngine.removeListener(messageListener);
        	MessageEngine.release();
        	messageEngine = null;
        }
	}
	
	protected void refreshEngines() 
	{
		if(running) {
			if(messageEngine != null) {
				messageEngine.removeListener(messageListener);
				MessageEngine.release();
				messageEngine = null;
			}
			
            // The previous callback is detached before a new one is created; otherwise it would
            // stay registered and both would handle the same events.
            if(serverEngine != null && serverListener != null) {
            	serverEngine.removeListener(serverListener);
            }
            
            serverListener = new EngineHandlerCallback(this);
            ConnectionInfo connInfo = AccountManager.getConnectionInfo();
            serverEngine = ServerEngine.acquire(connInfo);
            serverEngine.addListener(serverListener);
		}
		else {
            // The server engine is released only when both the engine and its listener are held.
            if(serverEngine != null && serverListener != null) {
            	serverEngine.removeListener(serverListener);
            	ServerEngine.release();
            	serverListener = null;
            	serverEngine = null;
            }
			
			// MessageEngine.acquire reuses an existing instance by disconnecting and reconnecting
			// it; the same listener object is removed and re-added, and the listener set keeps it
			// once.
			if(messageEngine != null) {
				messageEngine.removeListener(messageListener);
			}
            
            ConnectionInfo connInfo = AccountManager.getConnectionInfo();
            messageEngine = MessageEngine.acquire(connInfo);
            messageEngine.addListener(messageListener);
		}
		
		cleanupPending();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// START_STICKY restarts deliver a null intent, so such a restart falls to the else branch
		// and waits for login instead of refreshing. A login callback is registered only when no
		// login is already pending, which avoids stacking callbacks.
		if(AccountManager.isLoggedIn() && intent != null) {
			refreshEngines();
		}
		else {
			if(!AccountManager.isLoginPending()) {
				// wait for account login
				waitForLogin();
			}
		}
		
		return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy() 
	{
		// Engines are released first so no engine callback arrives after the receiver is
		// unregistered or the notifications are cleared.
		releaseEngines();
		unregisterReceiver(stateReceiver);
		if(notificationManager != null) {
			notificationManager.cancelAll();
			notificationManager = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onUnbind(Intent intent) 
	{
		running = false;
		return super.onUnbind(intent);
	}
	
	/**
	 * Cancels ids 2 and 1, the ids showAlarmNotification uses for calling and other alarms. Any
	 * failure is printed, not rethrown.
	 */
	public void cancelNotifications() {
		try {
			if(notificationManager == null) {
				notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			}
			
			notificationManager.cancel(2);
			notificationManager.cancel(1);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Without a current device or its handle, the alarm is shown in InformationActivity; otherwise
	 * AlarmDialogTask is run through the device. The alarm is read from the "alarm_info" extra
	 * that dispatchServerEvent attaches.
	 */
	final void handleAlarmIntent(Context context, Intent intent) {
		// cancel alarm notification
		cancelNotifications();
		
		// state 2: bell call in progress
		if(AppSettings.getInt("callingcontroller_bell_call_state", 0) != 2) {
			// alarm info
			final AlarmInfo device = (AlarmInfo)intent.getSerializableExtra("alarm_info");
			if(DeviceManager.getCurrentDevice() == null || DeviceManager.getCurrentDevice().getHandle() == null) {
				Intent sendIntent = new Intent(CydedexService.this, InformationActivity.class);
				sendIntent.putExtra("alarm_info", device);
				sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		        // NEW_TASK is required to start an activity from a service context; CLEAR_TOP
		        // brings an existing InformationActivity back to the top.
		        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		        		| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(sendIntent);
			}
			else {
				DeviceManager.getCurrentDevice().runWithDevice(new AlarmDialogTask(this, device, context));
			}
		}
    }
	
	void showAlarmDialog(Context context, AlarmInfo device){
		// A null alarm shows nothing.
		if(device!=null){
        	Intent intent = new Intent(context, BuzzerAlertDialogAcitivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("device_item", device);
            startActivity(intent);
		}
	}
	
	void waitForLogin(){
		AccountManager.addLoginCallback(new ServiceStartTask(this));
	}
	
	/**
	 * Holds postLoginTask's result; while true, reconnectAccServer posts no further login task, so
	 * repeated connection failures do not queue duplicates.
	 */
	boolean loginTaskPosted = false;
	void reconnectAccServer(){
		 if(!loginTaskPosted)
			 loginTaskPosted = AccountManager.postLoginTask(new LoginCallback(this));
	}
	
    protected void dispatchServerEvent(ZEventCode event, String content) {
		Logger.d("code="+event+","+content);
    	switch(event) {
    	// Both a failed and a broken connection to the account server fall through to the same
    	// reconnect attempt.
    	case Z_CONN_ACC_SRV_FAILED:  
    	case Z_CONN_ACC_SRV_BROKEN:	
    		reconnectAccServer();
    		break;   
    	case Z_RECV_PUSH_ALARM:
    		{
	    		Intent intent = new Intent();
	    		Logger.d("content=="+content);
				AlarmInfo device = AlarmInfo.parse(content);
				// Calling alarms go out as RECEIVE_CALLING and also notify the app object; all
				// other alarms go out as RECEIVE_ALERT. Either way the parsed alarm rides along
				// under "alarm_info".
				if(device.isCalling()) {
					intent.setAction("com.cydedex.receive.RECEIVE_CALLING.ACTION");
					CydedexApp.getInstance().onCallReceived();
				}
				else {
					intent.setAction("com.cydedex.receive.RECEIVE_ALERT.ACTION");
				}
				intent.putExtra("alarm_info", device);
				sendBroadcast(intent);
			}
    		break;
    	case Z_RECV_PUSH_ALARM_BACK:
					{
			    		// Handled the same way as Z_RECV_PUSH_ALARM, without the content log.
			    		Intent intent = new Intent();
						AlarmInfo device = AlarmInfo.parse(content);
						if(device.isCalling()) {
							intent.setAction("com.cydedex.receive.RECEIVE_CALLING.ACTION");
							CydedexApp.getInstance().onCallReceived();
						}
						else {
							intent.setAction("com.cydedex.receive.RECEIVE_ALERT.ACTION");
						}
						intent.putExtra("alarm_info", device);
						sendBroadcast(intent);
					}
						break;
    	case Z_CHAT_NEW_MSG:    		
    		// The unread flag is persisted before broadcasting, so a receiver that reads the
    		// setting in response already sees it.
    		AppSettings.setBoolean("has_unread_message", true);
    		sendBroadcast(new Intent("com.cydedex.receiver.CHAT_NEW_MSG.ACTION"));
    		break;
    	case Z_RECV_FRIEND_ADD:
    		AppSettings.setBoolean("has_new_friend", true);
    		sendBroadcast(new Intent("com.cydedex.receiver.FRIENDS_LIST_CHANGED.ACTION"));
    		break;
    	case Z_RECV_SHARE_OPERATE:
    		sendBroadcast(new Intent("com.cydedex.receiver.SHARE_OPERATE.ACTION"));
    		break;
    	case Z_REFRESH_DEVLIST:
    		sendBroadcast(new Intent("com.cydedex.receiver.REFRESH_DEVLIST.ACTION"));
    		break;       		
    	case Z_RECV_FORCE_OFFLINE:
    		sendBroadcast(new Intent("com.cydedex.receiver.TOKENID_FORCE.OFFLINE"));    		    		    		
    		break;
		default:
			break;
    	}
	}


	protected void showAlarmNotification(AlarmInfo device) {
		try {
			if(notificationManager == null) {
				notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			}
			
			String info = device.buildMessage(CydedexService.this);
			// An empty message posts nothing.
			if(!TextUtils.isEmpty(info)) {
				// alarm info
				int notificationId = 1;
				// Example: a calling alarm uses id 2 and an alert id 1, so one of each can show at
				// once, and a new alarm of the same kind replaces the old one.
				if(device.isCalling()) {
					notificationId = 2;
				}

				Intent sendIntent = new Intent(CydedexService.this, InformationActivity.class);
				sendIntent.putExtra("alarm_info", device);
				sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		        		| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The notification id doubles as the request code, so the calling and alert
				// pending intents stay distinct. FLAG_CANCEL_CURRENT replaces any earlier one so
				// the newest alarm extra is delivered.
				PendingIntent contentIntent = PendingIntent.getActivity(CydedexService.this, notificationId,
						sendIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				Notification notification = new Notification();
				notification.contentIntent = contentIntent;
				// AUTO_CANCEL removes the notification when it is tapped.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				notification.defaults = Notification.DEFAULT_LIGHTS 
						| Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
				notification.ledARGB = 0xFF0000FF;
		        notification.ledOnMS = 1000;
		        notification.icon = R.drawable.icon;
				// A custom layout shows the app icon next to the alarm text.
				RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_err_mesage);
				contentView.setImageViewResource(R.id.image, notification.icon);
				contentView.setTextViewText(R.id.text, info);
				notification.contentView = contentView;
				notificationManager.notify(notificationId, notification);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
    }

}
