/*
 * Keeps the app's connection to the access server alive. Connectivity and token-invalid broadcasts
 * lead either to connectServer or to a delayed tryLogin. Events from the ServerEngine observer go
 * to handleEvent, which stores preferences, rebroadcasts intents, posts EventMessages or
 * reconnects. Every delay goes through timeoutHandler: msgRetry runs tryLogin, and msgLoginTimeout
 * clears loggingIn. A successful login calls connectServer. A password-change message reaches
 * onLoggedIn, which tears down network state and re-registers the FCM token through
 * FcmTokenCompleteListener.
 */
package com.cydedex.ui.service.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.messaging.FirebaseMessaging;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.FileDownloader;
import com.cydedex.http.RequestLoader;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.ui.login.StartActivity;
import com.cydedex.ui.service.NotificationHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CydedexServiceReceiver extends BroadcastReceiver
{
    private final String logTag = "MeshareReceiver2";

    private ServerEngine serverEngine;
    private GlobalObserver.OnServerObserver serverObserver;

    /**
     * FcmTokenCompleteListener sets this when bindPushToken reports the request was sent.
     * onLoggedIn resets it before each token request, so the listener's check reflects only the
     * current attempt.
     */
    boolean tokenUploaded = false;
    private int retryCount = 0;

    /**
     * Seconds to wait before retrying after Z_CONN_ACC_SRV_FAILED. updateBackoff keeps it at 1, 4,
     * 16 or 64.
     */
    private int retryBackoff = 1;
    private final int msgRetry = 1;
    private final int msgLoginTimeout = 2;
    private final int retryDelayMs = 12000;

    /**
     * Handler() with no arguments binds to the Looper of the thread that constructs this receiver,
     * so retries and the login timeout run on that thread.
     */
    private Handler timeoutHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgRetry:
                    // Uses the application context, not the context given to scheduleLogin, which
                    // only posts this message.
                    tryLogin(CydedexApp.getContext());
                    break;
                case msgLoginTimeout:
                    // Runs only when no login result came within 30 s of tryLogin. Clearing the
                    // flag lets the next retry start a new login.
                    loggingIn = false;
                    break;
            }
        }
    };

    /**
     * Without a "mode" key the stored scene mode stays unchanged. Malformed JSON is printed and
     * ignored.
     */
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

    private void handleCommonMessage(String content, Context context)
    {
        try
        {
            // The payload is double-encoded: the outer object holds msg_type and a content field
            // that is itself a JSON string, which is parsed again and handed to the posted events.
            // A missing key or unparsable content drops the whole message, and unlisted types are
            // ignored.
            JSONObject json = new JSONObject(content);
            int msgType = json.getInt("msg_type");
            json = new JSONObject(json.getString("content"));
            switch (msgType) {
                case 2:
                    Logger.logInfo("-----COM_MSG_USER_UPDATE_PADDWD-----");
                    // When the reset-password flag is set, onLoggedIn is skipped. The flag is
                    // cleared either way, so it suppresses only one message.
                    boolean isReset = UserPrefs.getBoolean("key_app_reset_pwd", false);
                    if (!isReset) {
                        Logger.logInfo("-----COM_MSG_USER_UPDATE_PADDWD-----1");
                        onLoggedIn(context);
                    }
                    UserPrefs.putBoolean("key_app_reset_pwd", false);
                    break;
                case 3:
                    PermissionResultPoster.postResult(new EventMessage(314, json));
                    break;
                case 4:
                    PermissionResultPoster.postResult(new EventMessage(315));
                    break;
                case 5:
                    PermissionResultPoster.postResult(new EventMessage(330, json));
                    break;
                case 6:
                    PermissionResultPoster.postResult(new EventMessage(326, json));
                    break;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Example: reset gives 1, and each failure multiplies by 4: 1, 4, 16, 64. The next step, 256,
     * exceeds 4^3 = 64 and wraps to 1.
     */
    private void updateBackoff(boolean reset) {
        if (reset) {
            this.retryBackoff = 1;
        } else {
            this.retryBackoff *= 4;
            if (this.retryBackoff > Math.pow(4, 3)) {
                this.retryBackoff = 1;
            }
        }
    }

    private boolean loggingIn = false;

    /**
     * Returns early when TimeUtils.checkInterval() is false. Otherwise it starts a login only when
     * none is in flight and a network is up. It arms a 30 s timeout and stores reLogin's return as
     * loggingIn. On success it clears pending retries and connects. isCode1003 results, 100000003
     * and isCode1002 results all stop retrying, and isCode1003 also forces offline. Any other
     * result retries after 12 s.
     */
    private void tryLogin(final Context context) {
        Logger.logInfo("mIsLogining = " + loggingIn);
        if (!TimeUtils.checkInterval()) {
            return;
        }

        if (!loggingIn && SystemUtils.isNetworkAvailable(CydedexApp.getContext())) {
            timeoutHandler.sendEmptyMessageDelayed(msgLoginTimeout, 30000);
            loggingIn = LoginManager.reLogin(new LoginManager.LoginResultListener() {
                @Override
                public void onLoginResult(int result, JSONObject extra) {
                    timeoutHandler.removeMessages(msgLoginTimeout);
                    loggingIn = false;

                    if (ResponseUtils.isSuccess(result)) {
                        timeoutHandler.removeMessages(msgRetry);
                        connectServer(context);
                    } else if (ResponseUtils.isCode1003(result)) {
                        timeoutHandler.removeMessages(msgRetry);
                        context.sendBroadcast(new Intent(AppConfig.tokenForceOfflineAction));
                    } else if (result == 100000003) {
                        timeoutHandler.removeMessages(msgRetry);
                    } else if (ResponseUtils.isCode1002(result)){
                        timeoutHandler.removeMessages(msgRetry);
                    } else{
                        scheduleLogin(context, retryDelayMs);//12s
                    }
                }
            });
        }
    }

    /**
     * Releases pending requests and server connections, then registers the FCM token again.
     */
    private void onLoggedIn(Context context) {
        // Teardown stops HTTP work and downloads before dropping engine connections and observers.
        // It also covers the old-platform engine when getInstanceOrAcquire returns one.
        UserPrefs.putBoolean("key_frist_refresh_data", true);
        RequestManager.release();
        FileDownloader.stopAll();
        RequestLoader.cancelAll();
        ServerEngine.getInstance().disconnect();
        ServerEngine.getInstance().clearObservers();
        if (OldPlatformServerEngine.getInstanceOrAcquire() != null) {
            OldPlatformServerEngine.getInstanceOrAcquire().clearObservers();
            OldPlatformServerEngine.getInstanceOrAcquire().disconnect();
        }

        // Without FCM support no token is requested, and tokenUploaded stays false.
        tokenUploaded = false;
        if (CydedexApp.getInstance().isFcmSupported()) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new FcmTokenCompleteListener(this, context));
        }
    }

    /**
     * retryCount counts reconnects after Z_CONN_ACC_SRV_BROKEN. The other connection cases reset
     * it.
     */
    private void handleEvent(final Context context, ZEventCode code, String content) {
        Logger.logInfo("code = " + code + " -- content = " + content);
        switch (code) {
            case Z_RECV_PUSH_ALARM:
            case Z_RECV_PUSH_ALARM_BACK: {
                // A push alarm is shown only when a token is present and the ignore flag is off.
                if (LoginManager.getToken() != null && !UserPrefs.getBoolean("key_is_ignore_evdavel_push_msg", false)) {
                    NotificationHelper.getInstance().handlePushAlarm(context, PushAlarmInfo.createFromString(content));
                }
                break;
            }
            case Z_RECV_FORCE_OFFLINE: {
                Intent intent = new Intent(AppConfig.tokenForceOfflineAction);
                context.sendBroadcast(intent);
                break;
            }
            case Z_RECV_SHARE_OPERATE: {
                PermissionResultPoster.postResult(new EventMessage(212));
                break;
            }
            case Z_RECV_FRIEND_ADD: {
                UserPrefs.putBoolean("has_new_friend", true);
                Intent intent = new Intent(AppConfig.friendsListChangedAction);
                context.sendBroadcast(intent);
                PermissionResultPoster.postResult(new EventMessage(309, Boolean.TRUE));
                break;
            }
            case Z_CHAT_NEW_MSG: {
                UserPrefs.putBoolean("has_unread_message", true);
                Intent intent = new Intent(AppConfig.chatNewMsgAction);
                context.sendBroadcast(intent);
                PermissionResultPoster.postResult(new EventMessage(214));
                break;
            }
            case Z_REFRESH_DEVLIST: {
                PermissionResultPoster.postResult(new EventMessage(308));
                break;
            }
            case Z_CONN_ACC_SRV_OK: {
                retryCount = 0;
                updateBackoff(true);
                break;
            }
            case Z_DISCONN_ACC_SRV_OK: {
                retryCount = 0;
                break;
            }
            case Z_CONN_ACC_SRV_FAILED: {
                retryCount = 0;
                // The delay uses the backoff before it grows, so repeated failures wait 1000,
                // 4000, 16000, 64000, then 1000 ms.
                scheduleRetry(retryBackoff * 1000);
                updateBackoff(false);
                break;
            }
            case Z_CONN_ACC_SRV_BROKEN: {
                // Example: with no cached count (-1) the default is 4, so reconnects happen while
                // retryCount is 0..3. The fifth break, or an invalid token, falls back to a
                // randomized login.
                int hostCount = ApiUrls.getCachedHostCount(ApiUrls.HostType.HOST_TYPE_USER_CONNECTION);
                if (hostCount == -1) {
                    hostCount = 4;
                }
                if ((retryCount++) < hostCount && LoginManager.isTokenValid()) {
                    connectServer(context);
                } else {
                    scheduleLogin(context, -1);
                }
                break;
            }
            case Z_CONN_ACC_TOKEN_INVALID: {
                retryCount = 0;
                scheduleLogin(context, 1);
                break;
            }
            case Z_MODE_CHANGE: {
                applySceneMode(content);
                break;
            }
            case Z_RECV_COMMON_MSG: {
                handleCommonMessage(content, context);
                break;
            }

        }
    }

    /**
     * Package-private so the FCM listener classes can call it. StartActivity opens once remote
     * logout reports any result code.
     */
    final void goToStartActivity(Context context) {
        NotificationHelper.getInstance().cancelAllNotifications(context);
        LoginManager.logoutRemote(new LoginManager.ResultListener() {
            @Override
            public void onResult(int code) {
                Intent intent = new Intent(context, StartActivity.class);
                context.startActivity(intent);
            }
        });
    }

    protected void scheduleRetry(int delay) {
        timeoutHandler.sendEmptyMessageDelayed(msgRetry, delay);
    }

    /**
     * Clearing the last engine's observers stops its events reaching handleEvent. The new observer
     * captures this call's context.
     */
    protected void connectServer(final Context context) {
        if (serverEngine != null) {
            serverEngine.clearObservers();
        }

        serverObserver = new GlobalObserver.OnServerObserver() {
            @Override
            public void onEvent(ZEventCode code, String content) {
                handleEvent(context, code, content);
            }
        };

        serverEngine = ServerEngine.initInstance(LoginManager.getLoginInfoLazy());
        serverEngine.addObserver(serverObserver);
    }
    /**
     * @param random In units of milliseconds
     */
    protected void scheduleLogin(Context context, long random) {
        // A negative delay is replaced by a random one. With key_wait_random_second on (default
        // true), a foreground app waits 10..2999 ms, a background app with FCM 60000..79999 ms,
        // and any other background app 1000..14999 ms; with it off, 10 ms. Example: Math.random()
        // = 0.5 in the foreground gives 10 + 1495 = 1505 ms.
        if (random < 0) {
            if (CommonPrefs.getBoolean("key_wait_random_second", true))
            {
                if (CydedexApp.isAppInForeground()) {
                    //前台 10-2999
                    random = 10 + ((int)(Math.random() * 2990));
                }else if(CommonPrefs.getBoolean("key_wait_random_second", true) && !CydedexApp.isAppInForeground() && CydedexApp.getInstance().isFcmSupported()){
                    //后台且支持FCM 60秒-80秒
                    random = 60*1000 + ((int)(Math.random() * 20*1000));
                }else{
                    //后台 1秒-15秒
                    random = 1000 + ((int)(Math.random() * 14*1000));
                }
            } else {
                random = 10;
            }
        }

        Logger.logInfo( "random = " + random);
        // Non-negative delays are used as given, such as 200 ms after the network returns. Each
        // call queues another msgRetry; loggingIn and the interval check limit overlapping logins.
        timeoutHandler.sendEmptyMessageDelayed(msgRetry, random);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.logInfo("action = " + action);
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {// network status changed
            if (SystemUtils.isNetworkAvailable(context))
            {// wifi or mobile network available
                if (LoginManager.isTokenValid()) {
                    connectServer(context);
                } else {
                    // Without a valid token it logs in first, and success then calls
                    // connectServer.
                    scheduleLogin(context, 200);
                }
            }
            else
            {// all network unavailable
                ServerEngine engine = ServerEngine.getInstance();
                if (engine != null) {
                    engine.disconnect();
                }
            }
        }
        else if (action.equals(AppConfig.tokenInvalidAction))
        {
            scheduleLogin(context, 1);
        }
    }

}
