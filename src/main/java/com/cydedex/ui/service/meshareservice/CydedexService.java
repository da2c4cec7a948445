/*
 * Android service that keeps the server engine connection for a logged-in user. connectServer
 * creates the ServerEngine and attaches an observer whose events go through dispatchEvent. Each
 * event goes first to the ConnectionRetryManager held as eventListener. Push alarms, forced
 * offline, friend, chat, device-list, mode and common messages then become notifications,
 * broadcasts, preference flags or EventMessages. A connectivity receiver reconnects or disconnects
 * as the network changes, and the nested InnerCydedexService runs a watchdog thread that binds to
 * this service through LocalBinder.
 */
package com.cydedex.ui.service.meshareservice;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.AppConfig;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.service.NotificationHelper;
import com.cydedex.ui.service.remote.CoreService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/> This Service keeps the server connection.
 * It performs login automatically when {@link #onStartCommand(Intent, int, int)} is called,
 * and stops itself when no user is logged in.
 */
public class CydedexService extends Service {


    /**
     * Observer attached to serverEngine. connectServer replaces it and disconnectServer removes
     * it.
     */
    private GlobalObserver.OnServerObserver serverObserver;
    private NotificationManager notificationManager;
    private NotificationChannel notificationChannel;
    private ServerEngine serverEngine;
    /**
     * Set in onCreate to the ConnectionRetryManager singleton. The receiver and dispatchEvent call
     * it without a null check, so they depend on onCreate having run.
     */
    private EventListener eventListener;
    /**
     * Registered in onCreate for the token-invalid and connectivity actions and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Forward event to listener
            eventListener.onConnectivityChanged(context, intent);
            // Only the connectivity action is handled here. The token-invalid action is acted on
            // by the listener call above.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (SystemUtils.isNetworkAvailable(CydedexService.this)) {
                    if (LoginManager.isTokenValid()) {
                        connectServer();
                    } else {
                        // Without a valid token, a re-login is scheduled 200 ms later instead of
                        // connecting.
                        ConnectionRetryManager.getInstance(CydedexService.this).scheduleReconnect(200);
                    }
                } else {
                    // Disconnects through the ServerEngine singleton rather than the serverEngine
                    // field, and does nothing when no instance exists.
                    final ServerEngine engine = ServerEngine.getInstance();
                    if (null != engine) {
                        engine.disconnect();
                    }
                }
            }
        }
    };


    /**
     * Runs for every engine event, through the observer created in connectServer.
     */
    private void dispatchEvent(final ZEventCode code, final String content) {
        Logger.logInfo("code = " + code + " -- content = " + content);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creates the channel on the first event only, because createNotificationChannel
            // checks the cached field.
            createNotificationChannel("11", "22", NotificationManager.IMPORTANCE_HIGH);
        }
        eventListener.onServerEvent(code, content);
        switch (code) {
            case Z_RECV_PUSH_ALARM:
            case Z_RECV_PUSH_ALARM_BACK:
                // Alarm pushes are dropped when there is no token or the user chose to ignore
                // them. The return also skips the rest of the switch.
                if (LoginManager.getToken() == null || UserPrefs.getBoolean("key_is_ignore_evdavel_push_msg", false)) {
                    return;
                }
                Logger.logInfo("----Z_RECV_PUSH_ALARM_BACK---- ");
                PushAlarmInfo info = PushAlarmInfo.createFromString(content);
                // Storing the manager in the field lets onDestroy cancel all notifications. The
                // field stays null until the first alarm arrives.
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationHelper.getInstance().handlePushAlarm(CydedexService.this, info);
                break;
            case Z_RECV_FORCE_OFFLINE:
                final Intent tokenForceOfflineIntent = new Intent(AppConfig.tokenForceOfflineAction);
                sendBroadcast(tokenForceOfflineIntent);
                break;
            case Z_RECV_SHARE_OPERATE:
                PermissionResultPoster.postResult(new EventMessage(212));
                break;
            case Z_RECV_FRIEND_ADD:
                // The flag is saved before the broadcast and the event are sent.
                UserPrefs.putBoolean("has_new_friend", true);
                final Intent friendIntent = new Intent(AppConfig.friendsListChangedAction);
                sendBroadcast(friendIntent);
                PermissionResultPoster.postResult(new EventMessage(309, Boolean.TRUE));
                break;
            case Z_CHAT_NEW_MSG:
                UserPrefs.putBoolean("has_unread_message", true);
                final Intent newMsgIntent = new Intent(AppConfig.chatNewMsgAction);
                sendBroadcast(newMsgIntent);
                PermissionResultPoster.postResult(new EventMessage(214));
                break;
            case Z_REFRESH_DEVLIST:
                PermissionResultPoster.postResult(new EventMessage(308));
                break;
            case Z_MODE_CHANGE:
                this.handleModeChange(content);
                break;
            case Z_RECV_COMMON_MSG:
                this.handleCommonMessage(content);
                break;
            default:
                break;
        }
    }

    /**
     * Content such as {"mode":2} stores 2 as the current scene mode. Content without a "mode" key
     * changes nothing, and malformed JSON is only printed.
     */
    private void handleModeChange(String contentStr) {
        try {
            JSONObject obj = new JSONObject(contentStr);
            if (obj.has("mode")) {
                UserPrefs.putInt("key_current_scene_mode", obj.getInt("mode"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelAlarm, String alarmDesc, int importance) {
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(channelAlarm, alarmDesc, importance);
            notificationChannel.setShowBadge(true);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Disconnect the server.
     */
    private void disconnectServer() {
        // Detaches the observer, releases the engine singleton and clears both fields, so a later
        // connectServer starts fresh.
        if (null != serverEngine) {
            serverEngine.removeObserver(serverObserver);
            ServerEngine.release();
            serverObserver = null;
            serverEngine = null;
        }
    }

    /**
     * The content is nested: the outer object holds msg_type and a "content" string that is parsed
     * again as JSON. For example, msg_type 5 posts event 330 with the inner object. Types other
     * than 3 to 6 are ignored, and a missing key or bad JSON is only printed.
     */
    private void handleCommonMessage(String contentStr) {
        try {
            JSONObject obj = new JSONObject(contentStr);
            int msgType = obj.getInt("msg_type");
            obj = new JSONObject(obj.getString("content"));
            switch (msgType) {
                case 3:
                    PermissionResultPoster.postResult(new EventMessage(314, obj));
                    return;
                case 4:
                    PermissionResultPoster.postResult(new EventMessage(315));
                    return;
                case 5:
                    PermissionResultPoster.postResult(new EventMessage(330, obj));
                    return;
                case 6:
                    PermissionResultPoster.postResult(new EventMessage(326, obj));
                    return;
                default:
                    return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEventBus(final EventMessage msg) {
        if (null == msg) {
            return;
        }
        switch (msg.what) {

        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new LocalBinder, which only hands back this service instance.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        Logger.logInfoWithCaller();
        super.onCreate();
        // Goes foreground, with id 10000 and an empty Notification, only below API 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(10000, new Notification());
        }
        // Register network state observer
        final IntentFilter connfilter = new IntentFilter();
        connfilter.addAction(AppConfig.tokenInvalidAction);
        connfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, connfilter);
        EventBus.getDefault().register(this);
        // After onDestroy has cleared the old singleton, getInstance builds one bound to this
        // service. resetBackoff then starts its failure delays at 1 s.
        eventListener = ConnectionRetryManager.getInstance(this);
        eventListener.resetBackoff();
    }

    @Override
    public void onDestroy() {
        // Disconnect server and cancel all notification
        disconnectServer();
        // Unregistering pairs with the registerReceiver call in onCreate, so no connectivity
        // broadcast reaches eventListener after its cleanup below.
        unregisterReceiver(connectivityReceiver);
        if (null != notificationManager) {
            notificationManager.cancelAll();
            notificationManager = null;
        }
        EventBus.getDefault().unregister(this);
        // Called after the receiver is gone, so clearing the manager's handler and singleton
        // cannot race with a new connectivity event.
        eventListener.onDestroy();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart passes a null intent, so that path skips the direct connect. When the
        // user is not logged in, checkLoginAndStart loads the login and either connects or stops
        // the service.
        if (LoginManager.isTokenValid() && intent != null) {
            connectServer();
        } else {
            if (!LoginManager.isLoggedIn()) {
                ConnectionRetryManager.getInstance(this).checkLoginAndStart();
            }
        }
        // Make the system recreate this service once its killed
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Called from the receiver, the retry manager and the watchdog binding. The old observer is
     * removed first so one engine does not dispatch each event twice; ServerEngine.initInstance
     * then gets the current login info.
     */
    protected void connectServer() {
        if (serverEngine != null && serverObserver != null) {
            serverEngine.removeObserver(serverObserver);
        }
        serverObserver = new GlobalObserver.OnServerObserver() {
            @Override
            public void onEvent(ZEventCode code, String content) {
                dispatchEvent(code, content);
            }
        };
        serverEngine = ServerEngine.initInstance(LoginManager.getLoginInfoLazy());
        serverEngine.addObserver(serverObserver);
    }

    /**
     * CydedexServiceConnection casts to this type, so the binding only succeeds within this
     * process.
     */
    public class LocalBinder extends Binder {
        public CydedexService getService() {
            return CydedexService.this;
        }
    }


    /**
     * Lets the retry policy hear the service's broadcasts and engine events, reset its backoff in
     * onCreate and clean up in onDestroy.
     */
    public interface EventListener {
        void onConnectivityChanged(final Context context, final Intent intent);

        void onServerEvent(final ZEventCode code, final String content);

        void resetBackoff();

        void onDestroy();
    }

    /**
     * Below API 25 it goes foreground with the same id 10000 as its starter, then stops itself in
     * onCreate. onStartCommand shows the app's foreground notification and asks not to be
     * restarted.
     */
    public static class InnerService extends Service {

        @Override
        public void onCreate() {
            super.onCreate();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                startForeground(10000, new Notification());
            }
            stopSelf();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            AppUtils.startForegroundNotification(this);
            return Service.START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * Watchdog service that periodically checks whether CydedexService is running and binds to it
     * when "run_after_exit" is set.
     */
    public static class InnerCydedexService extends Service {

        private CydedexService service;
        /**
         * Current binding to CydedexService. The watchdog thread replaces or drops it.
         */
        private CydedexServiceConnection connection;
        private Thread watchdog;
        /**
         * Volatile because onDestroy writes it on the main thread while the watchdog thread reads
         * it.
         */
        private volatile boolean destroyed;

        @Override
        public void onCreate() {
            super.onCreate();
            // Below API 25 it also goes foreground with id 10000; from API 18 up it starts
            // InnerService as well.
            AppUtils.startForegroundNotification(this);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                startForeground(10000, new Notification());
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                    startForeground(10000, new Notification());
                }
                AppUtils.startServiceCompat(this, new Intent(this, InnerService.class));
            }
            // First connects after 10 s, then every 30 s writes a line to the local socket and
            // checks CydedexService. Any exception, such as a refused connect or a failed write,
            // restarts CoreService and waits 30 s before reconnecting.
            watchdog = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!destroyed) {
                        Socket socket = null;
                        try {
                            Thread.sleep(10000);
                            socket = new Socket("127.0.0.1", 38459);
                            socket.setTrafficClass(123);
                            OutputStream os = socket.getOutputStream();
                            PrintWriter pw = new PrintWriter(os);
                            while (true) {
                                pw.println("keep alive CydedexService$InnerCydedexService");
                                pw.flush();
                                // PrintWriter hides IO errors, so checkError is how a dropped
                                // socket is noticed. Throwing leaves the inner loop for the catch
                                // block.
                                if (pw.checkError()) {
                                    throw new IOException("keep-alive write failed");
                                }
                                boolean isServiceRunning = false;
                                // Lists every running service and matches CydedexService by class
                                // name.
                                for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
                                    if (runningServiceInfo.service.getClassName().equals(CydedexService.class.getName())) {
                                        isServiceRunning = true;
                                        break;
                                    }
                                }
                                if (!isServiceRunning) {
                                    // With "run_after_exit" false, any binding is released and
                                    // nothing is restarted. When it is true, each check that finds
                                    // the service gone unbinds and rebinds with a new connection.
                                    boolean is_run_after_exit = CommonPrefs.getBoolean("run_after_exit", false);
                                    if (!is_run_after_exit) {
                                        if (connection != null) {
                                            unbindService(connection);
                                            connection = null;
                                        }
                                    } else {
                                        if (connection != null) {
                                            unbindService(connection);
                                        }
                                        connection = new CydedexServiceConnection();
                                        Intent intent = new Intent(InnerCydedexService.this, CydedexService.class);
                                        // BIND_AUTO_CREATE creates CydedexService if needed.
                                        // onServiceConnected then starts the server connection.
                                        bindService(intent, connection, Context.BIND_AUTO_CREATE);
                                    }
                                }
                                Thread.sleep(30000);
                            }
                        } catch (Exception e) {
                            // onDestroy interrupts a sleeping thread, which lands here. destroyed
                            // then ends the loop instead of restarting CoreService.
                            if (destroyed) {
                                break;
                            }
                            Intent intent = new Intent(InnerCydedexService.this, CoreService.class);
                            stopService(intent);
                            AppUtils.startServiceCompat(InnerCydedexService.this, intent);
                            e.printStackTrace();
                            // If this sleep is interrupted, the outer loop checks destroyed again
                            // before the next pass.
                            try {
                                Thread.sleep(30000);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        } finally {
                            // Closes the socket after each failed pass so the next pass opens a
                            // new one.
                            if (socket != null) {
                                try {
                                    socket.close();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
            watchdog.start();
        }

        @Override
        public void onDestroy() {
            // Set before the interrupt so the thread, once woken, sees it and exits.
            destroyed = true;
            if (watchdog != null) {
                watchdog.interrupt();
            }
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            AppUtils.startForegroundNotification(this);
            // START_STICKY asks the system to recreate the watchdog after it is killed. Each start
            // also refreshes the foreground notification.
            return Service.START_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        public class CydedexServiceConnection implements ServiceConnection {

            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                try {
                    // A ClassCastException or any other failure is printed and leaves service
                    // unchanged.
                    LocalBinder binder = (LocalBinder) iBinder;
                    if (binder != null) {
                        service = binder.getService();
                        service.connectServer();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }
    }
}
