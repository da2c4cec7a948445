/*
 * Singleton that turns connection events from CydedexService into reconnects and re-logins. Server
 * events reset or grow a failure count and a backoff factor. Failures post a delayed MSG_CONNECT
 * to the handler, which runs tryLogin, and a successful re-login calls back into the service's
 * connectServer. The logining flag stops re-logins from overlapping; the login callback clears it,
 * or a MSG_TIMEOUT does after 30 s. onDestroy clears the handler and the static instance, so the
 * next getInstance builds a fresh one.
 */
package com.cydedex.ui.service.meshareservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.draralia.ZEventCode;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ResponseUtils;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.TimeUtils;

import org.json.JSONObject;

/**
 * Description: connect server retry manager  class
 */
public class ConnectionRetryManager implements CydedexService.EventListener {

    private final int MSG_CONNECT = 1;
    private final int MSG_TIMEOUT = 2;
    private final int CONNECT_TIMEOUT_MS = 12000;
    /**
     * Shared by every caller of getInstance. The service from the first call is kept for the life
     * of the instance.
     */
    private static ConnectionRetryManager instance;
    /**
     * True while a reLogin request is outstanding. tryLogin will not start another until the
     * callback or MSG_TIMEOUT clears it.
     */
    private boolean logining = false;
    /**
     * The no-arg Handler binds to the creating thread's looper. The first getInstance call is in
     * CydedexService.onCreate, so it runs on the main thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CONNECT:
                    tryLogin();
                    break;
                case MSG_TIMEOUT:
                    logining = false;
                    break;
            }
        }
    };
    private CydedexService service;

    private ConnectionRetryManager(final CydedexService service) {
        this.service = service;
    }

    /**
     * Later calls ignore their service argument and return the existing instance until onDestroy
     * sets it to null.
     */
    protected static ConnectionRetryManager getInstance(final CydedexService service) {
        synchronized (ConnectionRetryManager.class) {
            if (null == instance) {
                instance = new ConnectionRetryManager(service);
            }
        }
        return instance;
    }

    /**
     * Counts direct reconnects after broken connections. Every other connection event sets it back
     * to 0.
     */
    private int failCount = 0;
    private int backoffFactor = 1;

    /**
     * On failure the factor cycles 1, 4, 16, 64, then back to 1, because 256 exceeds 4^3 = 64;
     * success resets it to 1. Worked through the failure case: successive connect failures wait 1
     * s, 4 s, 16 s, 64 s, then 1 s again.
     */
    private void adjustBackoff(boolean success) {
        if (success) {
            backoffFactor = 1;
        } else {
            backoffFactor *= 4;
            if (backoffFactor > Math.pow(4, 3)) {
                backoffFactor = 1;
            }
        }
    }

    protected void sendDelayedConnect(int millSeconds) {
        handler.sendEmptyMessageDelayed(MSG_CONNECT, millSeconds);
    }

    /**
     *  android 连接超时或者异常中断 重连机制
     *  超时重连逻辑
     */
    protected void scheduleReconnect(long random) {
        // A non-negative argument is the delay in ms. A negative one picks a delay: 10–2999 ms in
        // the foreground, 60–80 s in the background when FCM is supported, 1–15 s otherwise. If
        // the "key_wait_random_second" preference is false, the delay is a fixed 10 ms.
        if (random < 0) {
            if (CommonPrefs.getBoolean("key_wait_random_second", true)) {
                if (CydedexApp.isAppInForeground()) {
                    random = (int) (Math.random() * 2990.0) + 10;
                } else {
                    if (CommonPrefs.getBoolean("key_wait_random_second", true) && !CydedexApp.isAppInForeground() && CydedexApp.getInstance().isFcmSupported()) {
                        random = (int) (Math.random() * 20.0 * 1000.0) + 60000;
                    } else {
                        random = (int) (Math.random() * 14.0 * 1000.0) + 1000;
                    }
                }
            } else {
                random = 10;
            }
        }
        Logger.logInfo("random = " + random);
        handler.sendEmptyMessageDelayed(MSG_CONNECT, random);
    }

    @Override
    public void resetBackoff() {
        backoffFactor = 1;
    }

    @Override
    public void onServerEvent(ZEventCode code, String content) {
        switch (code) {
            case Z_CONN_ACC_SRV_OK:
                //连接成功
                failCount = 0;
                adjustBackoff(true);
                break;
            case Z_DISCONN_ACC_SRV_OK:
                //断开连接成功
                failCount = 0;
                break;
            case Z_CONN_ACC_SRV_FAILED:
                //连接失败
                failCount = 0;
                // The delay uses the factor before adjustBackoff grows it, so the first failure
                // waits 1 s.
                sendDelayedConnect(1000 * backoffFactor);
                adjustBackoff(false);
                break;
            case Z_CONN_ACC_SRV_BROKEN:
                //连接中断
                int hostCount = ApiUrls.getCachedHostCount(ApiUrls.HostType.HOST_TYPE_USER_CONNECTION);
                // An unknown host count (-1) allows 4 direct reconnects. failCount++ compares the
                // old value, so broken events seen at counts 0 to 3 reconnect at once. The fifth
                // event, or any event without a valid token, falls back to a randomized re-login.
                int maxRetry = hostCount == -1 ? 4 : hostCount;
                if (failCount++ < maxRetry && LoginManager.isTokenValid()) {
                    service.connectServer();
                } else {
                    scheduleReconnect(-1);
                }
                break;
            case Z_CONN_ACC_TOKEN_INVALID:
                //token无效
                failCount = 0;
                // A 1 ms delay runs the re-login almost at once on the handler's thread.
                scheduleReconnect(1);
                break;
        }
    }

    @Override
    public void onConnectivityChanged(final Context context, final Intent intent) {
        if (intent.getAction().equals(AppConfig.tokenInvalidAction)) {
            scheduleReconnect(1);
        }
    }

    @Override
    public void onDestroy() {
        // Pending MSG_CONNECT and MSG_TIMEOUT messages are removed before the handler is nulled,
        // so none of them reaches tryLogin afterwards.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        instance = null;
    }

    /**
     * Loads the stored login asynchronously. With a valid token it connects and refreshes the
     * device list; otherwise it stops the service.
     */
    protected void checkLoginAndStart() {
        LoginManager.loadLoginInfo(new LoginManager.LoginCompleteListener() {
            @Override
            public void onComplete() {
                if (LoginManager.isTokenValid()) {
                    service.connectServer();
                    final DeviceManager manager = DeviceManager.getInstance();
                    if (null != manager) {
                        manager.queryAllDevices(null);
                    }
                } else {
                    //there is not a login user
                    service.stopSelf();
                }
            }
        });
    }

    private void tryLogin() {
        // When checkInterval returns false, this attempt is dropped and nothing is rescheduled.
        if (!TimeUtils.checkInterval()) {
            return;
        }
        Logger.logInfo("mIsLogining = " + logining);
        if (!logining && SystemUtils.isNetworkAvailable(CydedexApp.getContext())) {
            // The 30 s guard (12000 + 18000 ms) clears logining if no result arrives, so later
            // MSG_CONNECT messages can try again.
            handler.sendEmptyMessageDelayed(MSG_TIMEOUT, CONNECT_TIMEOUT_MS + 18000);
            // logining takes reLogin's return value, so a false return leaves the flag clear.
            logining = LoginManager.reLogin(new LoginManager.LoginResultListener() {
                @Override
                public void onLoginResult(int status, JSONObject result) {
                    if (handler == null) {
                        return;
                    }
                    handler.removeMessages(MSG_TIMEOUT);
                    logining = false;
                    // Success, forced offline, status 100000003 and code 1002 all cancel pending
                    // connects. Only the remaining failures retry, 12 s later.
                    if (ResponseUtils.isSuccess(status)) {
                        //登陆成功
                        handler.removeMessages(MSG_CONNECT);
                        service.connectServer();
                    } else if (ResponseUtils.isCode1003(status)) {
                        //强制下线
                        handler.removeMessages(MSG_CONNECT);
                        final Intent tokenForceOfflineIntent = new Intent(AppConfig.tokenForceOfflineAction);
                        service.sendBroadcast(tokenForceOfflineIntent);
                    } else if (status == 100000003) {
                        handler.removeMessages(MSG_CONNECT);
                    } else if (ResponseUtils.isCode1002(status)) {
                        handler.removeMessages(MSG_CONNECT);
                    } else {
                        scheduleReconnect(CONNECT_TIMEOUT_MS);
                    }
                }
            });
        }
    }
}
