/*
 * Applies the same retry policy as ConnectionRetryManager, driven by CydeDexJobService. Engine
 * events and broadcasts arrive through the job service's EventListener, and reconnects call its
 * loadServerEngine. A singleton handler posts MSG_CONNECT to run tryLogin and MSG_TIMEOUT to clear
 * the logining flag after 30 s. Failures grow a backoff factor, and repeated broken connections
 * switch from direct reconnects to randomized re-login delays. start resets the backoff; onDestroy
 * empties the handler and clears the singleton.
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
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.TimeUtils;

import org.json.JSONObject;

/**
 * Description: connect server retry manager class for {@link CydeDexJobService}
 */

public class JobConnectionRetryManager implements CydeDexJobService.EventListener {


    private final int MSG_CONNECT = 1;
    private final int MSG_TIMEOUT = 2;
    private final int CONNECT_TIMEOUT_MS = 12000;
    private static JobConnectionRetryManager instance;
    private boolean logining = false;
    /**
     * The no-arg Handler binds to the looper of the thread that first calls getInstance, so
     * tryLogin and the timeout both run on that thread.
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
    private CydeDexJobService service;

    private JobConnectionRetryManager(final CydeDexJobService service) {
        this.service = service;
    }


    /**
     * Returns the existing instance until onDestroy clears it. The service passed in later calls
     * is ignored.
     */
    protected static JobConnectionRetryManager getInstance(final CydeDexJobService service) {
        synchronized (JobConnectionRetryManager.class) {
            if (null == instance) {
                instance = new JobConnectionRetryManager(service);
            }
        }
        return instance;
    }

    private int failCount = 0;
    private int backoffFactor = 1;

    /**
     * Successive connect failures wait 1 s, 4 s, 16 s, 64 s, then 1 s again, because 256 exceeds
     * 4^3 and wraps to 1. Success resets the factor to 1.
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
        // Negative means pick a delay: 10–2999 ms in the foreground, 60–80 s in the background
        // with FCM, 1–15 s otherwise, and 10 ms when the preference is off. Non-negative values
        // are used as the delay in ms.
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


    private void tryLogin() {
        // A false result drops this attempt without scheduling another.
        if (!TimeUtils.checkInterval()) {//限定时间间隔
            return;
        }
        Logger.logInfo("mIsLogining = " + logining);
        if (!logining && SystemUtils.isNetworkAvailable(CydedexApp.getContext())) {
            // 12000 + 18000 ms gives a 30 s guard that clears logining if the callback never
            // comes.
            handler.sendEmptyMessageDelayed(MSG_TIMEOUT, CONNECT_TIMEOUT_MS + 18000);
            logining = LoginManager.reLogin(new LoginManager.LoginResultListener() {
                @Override
                public void onLoginResult(int status, JSONObject json) {
                    // A result that arrives after onDestroy is ignored.
                    if (handler == null) {
                        return;
                    }
                    handler.removeMessages(MSG_TIMEOUT);
                    logining = false;
                    // Every handled outcome except the generic failure cancels pending connects.
                    // Only the final branch retries, 12 s later.
                    if (ResponseUtils.isSuccess(status)) {
                        //登陆成功
                        handler.removeMessages(MSG_CONNECT);
                        service.loadServerEngine();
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

    @Override
    public void start() {
        // Starts the next connect failure's delay at 1 s.
        backoffFactor = 1;
    }

    @Override
    public void onServerEvent(ZEventCode code, String objs) {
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
                // The delay uses the factor before adjustBackoff grows it.
                sendDelayedConnect(1000 * backoffFactor);
                adjustBackoff(false);
                break;
            case Z_CONN_ACC_SRV_BROKEN:
                //连接中断
                int hostCount = ApiUrls.getCachedHostCount(ApiUrls.HostType.HOST_TYPE_USER_CONNECTION);
                // failCount++ compares the old value. With the default of 4, broken events at
                // counts 0 to 3 reload the engine directly, and the fifth falls back to
                // scheduleReconnect(-1). Only other events reset the count.
                int maxRetry = hostCount == -1 ? 4 : hostCount;
                if (failCount++ < maxRetry && LoginManager.isTokenValid()) {
                    service.loadServerEngine();
                } else {
                    scheduleReconnect(-1);
                }
                break;
            case Z_CONN_ACC_TOKEN_INVALID:
                //token无效
                failCount = 0;
                // An invalid token triggers a re-login after 1 ms.
                scheduleReconnect(1);
                break;
        }
    }

    @Override
    public void onBroadcast(Context context, Intent intent) {
        // Only the token-invalid action is acted on; other broadcasts are ignored.
        if (intent.getAction().equals(AppConfig.tokenInvalidAction)) {
            scheduleReconnect(1);
        }
    }

    @Override
    public void onDestroy() {
        // The null check lets a second onDestroy call run without failing.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        handler = null;
        instance = null;
    }


}
