/*
 * Keeps the old-platform server connection alive with a simpler policy than
 * CydedexServiceReceiver. The constructor connects at once when the token is valid, or restores
 * the session. Broadcasts trigger a randomized retry or a background autoLogin, and engine events
 * drive reconnects. retryHandler's msgRetry runs tryLogin, whose success calls connectOldServer.
 * The constructor's context is used for the force-offline broadcast. There is no login timeout or
 * interval check.
 */
package com.cydedex.ui.service.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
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
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OldCydedexReceiver extends BroadcastReceiver {
    private final String logTag = "OldMeshareReceiver2";

    private OldPlatformServerEngine oldEngine = null;
    private GlobalObserver.OnServerObserver serverObserver = null;
    private Context context;

    private int retryCount = 0;
    private final int msgRetry = 1;
    private final int msgConnect = 2;
    private final int retryDelayMs = 12000;

    /**
     * When the token is invalid but the session is logged in, nothing starts until a broadcast or
     * event schedules a retry.
     */
    public OldCydedexReceiver(Context context) {
        this.context = context;
        if (OldPlatformSession.isTokenValid()) {
            connectOldServer();
        } else {
            if (!OldPlatformSession.isLoggedIn()) {
                initOldPlatform();
            }
        }
    }

    /**
     * Like every field initializer, this runs before the constructor body, so it exists even
     * though it is declared after the constructor. Only msgRetry is acted on.
     */
    private Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == msgRetry) {
                tryLogin();
            }
        }
    };

    private boolean loggingIn = false;

    /**
     * Same result handling as CydedexServiceReceiver.tryLogin, except that -3 neither retries nor
     * clears pending retries.
     */
    private void tryLogin() {
        Logger.logInfoWithCaller();
        if (!loggingIn && SystemUtils.isNetworkAvailable(CydedexApp.getContext())) {
            loggingIn = OldPlatformSession.autoLogin(new OldPlatformSession.ResultCallback() {
                @Override
                public void onResult(int result) {
                    loggingIn = false;

                    if (ResponseUtils.isSuccess(result)) {
                        retryHandler.removeMessages(msgRetry);
                        connectOldServer();
                    } else if (ResponseUtils.isCode1003(result)) {
                        retryHandler.removeMessages(msgRetry);
                        context.sendBroadcast(new Intent(AppConfig.oldTokenForceOfflineAction));
                    } else if (result == 100000003) {
                        retryHandler.removeMessages(msgRetry);
                    } else if (ResponseUtils.isCode1002(result)){
                        retryHandler.removeMessages(msgRetry);
                    } else if (result != -3){
                        scheduleRetry(12000);//12s
                    }
                }
            });
        }
    }

    private void handleEvent(ZEventCode code, String content) {
        Logger.logInfo("code = " + code + " -- content = " + content);
        switch (code) {
            case Z_CONN_ACC_SRV_OK:
                retryCount = 0;
                break;
            case Z_DISCONN_ACC_SRV_OK:
                retryCount = 0;
                break;
            // This only resets the counter; no retry is scheduled for a failed connect.
            case Z_CONN_ACC_SRV_FAILED:
                retryCount = 0;
                break;
            case Z_CONN_ACC_SRV_BROKEN:
                // Allows up to five reconnects (retryCount 0..4) while the token is valid. The
                // sixth break, or an invalid token, schedules a login after 10..2999 ms.
                if ((retryCount++) < 5 && OldPlatformSession.isTokenValid()) {
                    connectOldServer();
                } else {
                    scheduleRetry(-1);
                }
                break;
            case Z_CONN_ACC_TOKEN_INVALID:
                retryCount = 0;
                scheduleRetry(-1);
                break;
            case Z_MODE_CHANGE:
                applySceneMode(content);
                // Unlike CydedexServiceReceiver, a mode change here also posts event 307 after
                // storing the mode.
                PermissionResultPoster.postResult(new EventMessage(307));
                break;

        }
    }

    private void applySceneMode(String content) {
        try
        {
            JSONObject json = new JSONObject(content);
            if (json.has("mode")) {
                UserPrefs.putInt("key_current_scene_mode", json.getInt("mode"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing without login info. The previous observer is removed from the previous engine
     * before the new one is added, so only one observer from this receiver stays attached.
     */
    protected void connectOldServer() {
        Logger.logInfoWithCaller();
        LoginInfo loginInfo = OldPlatformSession.getLoginInfo();
        if (loginInfo != null) {
            if (oldEngine != null && serverObserver != null) {
                oldEngine.removeObserver(serverObserver);
            }

            serverObserver = new GlobalObserver.OnServerObserver() {
                @Override
                public void onEvent(ZEventCode code, String content) {
                    handleEvent(code, content);
                }
            };
            oldEngine = OldPlatformServerEngine.acquire(loginInfo);
            oldEngine.addObserver(serverObserver);
        }
    }

    /**
     * 延迟后重新登录, random < 0 时随机延迟
     */
    protected void scheduleRetry(long random) {
        Logger.logInfoWithCaller();
        if (random < 0) {
            // Example: Math.random() = 0.25 gives 10 + 747 = 757 ms.
            random = 10 + ((int)(Math.random() * 2990));//10-2999
        }
        Logger.logInfo("random = " + random);
        retryHandler.sendEmptyMessageDelayed(msgRetry, random);
    }

    /**
     * After the stored session is restored, a valid token connects and refreshes the device list
     * with no listener.
     */
    protected void initOldPlatform() {
        OldPlatformSession.restoreSession(new OldPlatformSession.CompletionCallback() {
            @Override
            public void onComplete() {
                if (OldPlatformSession.isTokenValid()) {
                    connectOldServer();
                    DeviceManager deviceManager = DeviceManager.getInstance();
                    if (deviceManager != null) {
                        deviceManager.queryAllDevices(null);
                    }
                }
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Null or empty actions are ignored.
        if (!TextUtils.isEmpty(action))
        {
            Logger.logInfo("action = " + action);
            if (action.equals(AppConfig.oldTokenInvalidAction))
            {
                scheduleRetry(-1);
            }
            else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {// network status changed
                if (SystemUtils.isNetworkAvailable(context))
                {// wifi or mobile network available
                    // The callback is null, so this path neither sets loggingIn nor calls
                    // connectOldServer.
                    OldPlatformSession.autoLogin(null);
                }
                else
                {// all network unavailable
                    OldPlatformServerEngine engine = OldPlatformServerEngine.getInstanceOrAcquire();
                    if (engine != null) {
                        engine.disconnect();
                    }
                }
            }
        }
    }

}
