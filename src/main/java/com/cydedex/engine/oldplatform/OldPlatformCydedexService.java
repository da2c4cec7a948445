/*
 * Keeps a foreground Android service connected to the old-platform account server and recovers the
 * session when the link drops. onStartCommand either connects the shared engine through
 * connectEngine or first restores the stored session. connectEngine acquires the engine and
 * registers a ServerEventObserver whose events reach onServerEvent. Failures, token-invalid
 * broadcasts and broken links feed scheduleRetry, which posts message 1 to mHandler; that runs
 * reLogin, and a successful login calls connectEngine again. A receiver registered in onCreate and
 * unregistered in onDestroy re-logs in when the network returns and disconnects the engine when it
 * goes away.
 */
package com.cydedex.engine.oldplatform;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.LoginInfo;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;

public class OldPlatformCydedexService extends Service {

    private NotificationManager         mNotificationManager    = null;

    // key step
    private OldPlatformServerEngine     mServerEngine           = null;
    /**
     * Observer currently registered on mServerEngine. connectEngine replaces it with a new
     * instance, and releaseEngine clears it together with the engine, so the two are set or
     * cleared as a pair.
     */
    private GlobalObserver.OnServerObserver mServerObserver     = null;

    /**
     * Empty binder returned by onBind; it offers clients no methods to call.
     */
    public class LocalBinder extends Binder {

    }

    /**
     * Handles the token-invalid action from AppConfig and platform connectivity changes, both
     * registered in onCreate.
     */
    private BroadcastReceiver mConnectionReceiver  = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                Logger.logInfo("action = " + action);
                if (action.equals(AppConfig.oldTokenInvalidAction)) {
                    Logger.logInfoWithTag("dev", "----ACTION_OLD_TOKENID_INVALID--brocast- ");
                    // Handled the same way as a token-invalid engine event: a short randomized
                    // retry of the login.
                    scheduleRetry(-1);
                } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    if (SystemUtils.isNetworkAvailable(OldPlatformCydedexService.this)) {
                        // The network is back. reLogin only sends a request when a session is in
                        // memory, and a successful result reconnects the engine.
                        reLogin();
                    } else {
                        // This uses only the engine this service has acquired. acquire's connect does
                        // nothing without a network, so the call below only resets the state to
                        // idle.
                        OldPlatformServerEngine instance = mServerEngine;
                        if (instance != null) {
                            instance.disconnect();
                        }
                    }
                }
            }
        }
    };

    /**
     * Forwards engine events to onServerEvent. connectEngine creates a fresh instance each time,
     * so removeObserver can drop the previous one by identity.
     */
    private class ServerEventObserver implements GlobalObserver.OnServerObserver {

        @Override
        public void onEvent(ZEventCode code, String content) {
            onServerEvent(code, content);
        }
    }

    private int mReentrantRun = 0;

    /**
     * Retry timer bound to the looper of the thread that constructs the service. Message 1, posted
     * by scheduleRetry, runs reLogin; reLogin's result handler removes pending message 1 on
     * success and on the codes it does not retry.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                reLogin();
            default:
                break;
            }
        }
    };

    /**
     * Does nothing unless both engine and observer are set. The observer is removed before the
     * shared engine is released, so later engine events are not routed back to this service.
     */
    private void releaseEngine() {
        Logger.logInfoWithCaller();
        if (mServerEngine != null && mServerObserver != null) {
            mServerEngine.removeObserver(mServerObserver);
            OldPlatformServerEngine.release();
            mServerObserver = null;
            mServerEngine = null;
        }
    }

    private boolean mReLogging = false;// 判断是否已经发起重登陆

    /**
     * Sends one re-login at a time. mReLogging takes autoLogin's return value, so it stays false
     * when no session is in memory or the request was not sent, and the result callback clears it.
     * Without a network nothing is sent and no retry is scheduled.
     */
    private void reLogin() {
        Logger.logInfoWithCaller();
        if (!mReLogging) {
            if (SystemUtils.isNetworkAvailable(CydedexApp.getContext())) {
                mReLogging = OldPlatformSession.autoLogin(new OldPlatformSession.ResultCallback() {
                    @Override
                    public void onResult(int ret) {
                        mReLogging = false;
                        // Success, the codes matched by isCode1003 and isCode1002, and the value
                        // 100000003 all cancel any pending retry; isCode1003 also broadcasts the
                        // force-offline action. Any other code retries after 12 seconds, except
                        // -3, which stops with no retry.
                        if (ResponseUtils.isSuccess(ret)) {
                            mHandler.removeMessages(1);
                            connectEngine();
                        } else if (ResponseUtils.isCode1003(ret)) {
                            mHandler.removeMessages(1);
                            sendBroadcast(new Intent(AppConfig.oldTokenForceOfflineAction));
                        } else if (ret == 100000003) {
                            mHandler.removeMessages(1);
                        } else if (ResponseUtils.isCode1002(ret)) {
                            mHandler.removeMessages(1);
                        } else if(ret != -3){
                            scheduleRetry(12000L);
                        }
                    }
                });
                return;
            }
        }
    }

    /**
     * Counts consecutive reconnects after broken links; the connected, failed, disconnected and
     * token-invalid events reset it to zero.
     */
    private int mRetryCount = 0;

    /**
     * Earlier pending messages are not removed, so overlapping retries can be queued; reLogin's
     * mReLogging check stops them from sending parallel requests.
     */
    private void scheduleRetry(long delay) {
        Logger.logInfoWithCaller();
        if (delay < 0) {
            // A negative delay becomes random: 10 + (int)(r * 2990) with r in [0, 1) gives 10 to
            // 2999 ms.
            delay = 10 + (int) (Math.random() * 2990);
        }
        mHandler.sendEmptyMessageDelayed(1, delay);
    }

    /**
     * 账号服务器事件
     * @param code
     * @param content
     */
    protected void onServerEvent(ZEventCode code, String content) {
        Logger.logInfo("code = " + code + " -- content = " + content);
        switch (code) {
        case Z_CONN_ACC_SRV_OK: {
            mRetryCount = 0;
            break;
        }
        case Z_CONN_ACC_TOKEN_INVALID: {
            mRetryCount = 0;
            scheduleRetry(-1);
            break;
        }
        case Z_DISCONN_ACC_SRV_OK: {
            mRetryCount = 0;
            break;
        }
        case Z_CONN_ACC_SRV_FAILED: {
            mRetryCount = 0;
            scheduleRetry(-1);
            break;
        }
        case Z_CONN_ACC_SRV_BROKEN: {
            // A broken link is reconnected directly, with no new login, while the token is valid.
            // The post-increment allows counts 0 through 4, so five breaks in a row reconnect, and
            // the sixth falls back to a timed re-login.
            if (mRetryCount++ < 5 && OldPlatformSession.isTokenValid()) {
                connectEngine();
            } else {
                scheduleRetry(-1);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Loads the stored session through OldPlatformSession.restoreSession. With a valid token it
     * connects and refreshes the device list; otherwise the service stops itself.
     */
    protected void autoLogin() {
        OldPlatformSession.restoreSession(new OldPlatformSession.CompletionCallback() {
            @Override
            public void onComplete() {
                if (OldPlatformSession.isTokenValid()) {
                    connectEngine();
                    DeviceManager deviceManager = DeviceManager.getInstance();
                    if (deviceManager != null) {
                        deviceManager.queryAllDevices(null);
                    }
                } else {
                    stopSelf();
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logInfoWithCaller();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConfig.oldTokenInvalidAction);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(mConnectionReceiver, filter);
    }

    @Override
    public void onDestroy() {
        Logger.logInfoWithCaller();
        // Queued retries are dropped first, so a delayed reLogin cannot run after the engine has
        // been released.
        mHandler.removeCallbacksAndMessages(null);
        releaseEngine();
        unregisterReceiver(mConnectionReceiver);

        if (mNotificationManager != null) {
            mNotificationManager.cancelAll();
            mNotificationManager = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logInfoWithCaller();
        AppUtils.startForegroundNotification(this);
        // A valid token with a non-null intent connects directly. A null intent, which a sticky
        // restart can deliver, falls through to the next check. If no session is in memory the
        // stored one is restored; a session in memory with an invalid token triggers neither
        // branch.
        if (OldPlatformSession.isTokenValid() && intent != null) {
            connectEngine();
        } else if (!OldPlatformSession.isLoggedIn()) {
            autoLogin();
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * 与账号服务器建立连接
     */
    protected void connectEngine() {
        Logger.logInfoWithCaller();
        LoginInfo info = OldPlatformSession.getLoginInfo();
        if (info != null) {
            // Without login info nothing happens. The old observer is removed before acquire
            // because acquire returns the same shared engine, and keeping both observers would
            // deliver each event twice. acquire's connect is skipped when a connection is already
            // pending or up.
            if (mServerEngine != null && mServerObserver != null) {
                mServerEngine.removeObserver(mServerObserver);
            }
            mServerObserver = new ServerEventObserver();
            mServerEngine = OldPlatformServerEngine.acquire(info);
            mServerEngine.addObserver(mServerObserver);
        }
    }
}
