/*
 * Wraps the native ClientCore connection to the account server in one shared engine. acquire
 * creates and initializes the instance once and asks it to connect; release disconnects and
 * uninitializes it. connect builds JSON parameters from LoginInfo and skips the call when a
 * connection is pending or up. ClientCore reports through OnGlobalEvent, which posts the code and
 * content to a main-looper handler; the handler updates state and passes the event to a snapshot
 * of the observers. state is 0 when idle, 1 after a connect request, 2 when connected and 3 after
 * a failure, a broken link or an invalid token.
 */
package com.cydedex.engine.oldplatform;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.draralia.ClientCore;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.AppConfig;
import com.cydedex.InstallationId;
import com.cydedex.CydedexApp;
import com.cydedex.data.LoginInfo;
import com.cydedex.support.util.ClientConfig;
import com.cydedex.support.util.FeatureSwitch;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class OldPlatformServerEngine implements GlobalObserver {

    /**
     * acquire creates this instance and release clears it, so a release followed by an acquire
     * builds a fresh instance and initializes ClientCore again.
     */
    private static OldPlatformServerEngine   instance       = null;

    private LoginInfo                   loginInfo;
    private HashSet<OnServerObserver >  observers           = new HashSet<OnServerObserver>();
    private int                         state                 = 0;
    /**
     * Bound to the main looper, so state changes and observer calls run on the main thread
     * whatever thread ClientCore reports from.
     */
    private Handler                     handler              = new EngineHandler(CydedexApp.getInstance().getMainLooper());

    private OldPlatformServerEngine(){}

    public static OldPlatformServerEngine acquire(LoginInfo loginInfo) {
        if (instance == null) {
            instance = new OldPlatformServerEngine();
            // Initialization runs only when the instance is created; later acquire calls reuse it
            // unchanged.
            ClientCore.Initialize(1, instance, InstallationId.getInstallationId(CydedexApp.getContext()), ClientConfig.getConfig());
            ClientCore.SetDecodeMode(1, FeatureSwitch.isEnabled()?0:2);
        }
        // A null loginInfo returns the instance without trying to connect.
        if (loginInfo != null) {
            instance.connect(loginInfo);
        }
        return instance;
    }

    /**
     * Disconnects before UnInitialize. Clearing the instance means the next acquire or
     * getInstanceOrAcquire initializes ClientCore again.
     */
    public static void release() {
        if (instance != null) {
            instance.disconnect();
            ClientCore.UnInitialize(1);
            instance = null;
        }
    }

    private String buildConnectParams(LoginInfo loginInfo) {
        String mServerAddress = loginInfo.mServerAddress;
        // Integer.valueOf throws NumberFormatException on a non-numeric port; the try below
        // catches only JSONException, so the exception reaches connect's caller.
        int mServerPort = Integer.valueOf(loginInfo.mServerPort);

        JSONObject params = new JSONObject();
        try {
            params.put("acc_srv_ip", mServerAddress);
            params.put("acc_srv_port", mServerPort);
            params.put("token_id", loginInfo.mTokenID);
            params.put("client_id", loginInfo.userId());
            params.put("encrypt_key", loginInfo.user.encrypt_key);
            params.put("encrypt_key_id", loginInfo.user.encrypt_key_id);
            params.put("client_version", ClientCore.GetVersion());
            params.put("client_type", 3);
            params.put("data_type", 0);
            params.put("cid", "" + AppConfig.platformCode);
            params.put("paramDic",""+ AppConfig.platformCode);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    /**
     * Returns the existing engine unchanged; otherwise it creates one from the stored session,
     * which also connects when a session exists.
     */
    public static OldPlatformServerEngine getInstanceOrAcquire() {
        if (instance != null) {
            return instance;
        } else {
            return acquire(OldPlatformSession.getLoginInfo());
        }
    }

    /**
     * 接收底层所有事件
     * @param code
     * @param content
     */
    @Override
    public void OnGlobalEvent(int code, String content) {
        // Code and content are copied into a Bundle on message 1 so that handling happens on the
        // handler's looper.
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        bundle.putString("content", content);
        Logger.logInfo("code = " + code + " -- content = " + content);
        Message msg = handler.obtainMessage(1);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    public boolean isConnected(){
        return state == 2;
    }

    public void connect(LoginInfo loginInfo) {
        Logger.logInfo("mServerState = " + state);
        // Without a network nothing happens and state is unchanged. A queued message 2 is removed
        // so handleMessage does not repeat this connect.
        if (SystemUtils.isNetworkAvailable(CydedexApp.getContext())) {
            handler.removeMessages(2);
            // In state 1 or 2 the stored loginInfo is kept and ConnectServer is not called again;
            // from 0 or 3 a new attempt starts.
            if (state != 1 && state != 2) {
                this.loginInfo = loginInfo;
                ClientCore.ConnectServer(1, buildConnectParams(loginInfo));
                state = 1;
            }
        }
    }

    public void removeObserver(GlobalObserver.OnServerObserver observer) {
        observers.remove(observer);
    }

    public void disconnect() {
        // DisConnectServer is called only while a connection is pending or up, but state is reset
        // to 0 in every case, so a failed engine in state 3 becomes idle.
        if (state == 1 || state == 2) {
            ClientCore.DisConnectServer(1);
        }

        state = 0;
    }

    public void addObserver(GlobalObserver.OnServerObserver observer) {
        observers.add(observer);
    }

    public void clearObservers() {
        observers.clear();
    }

    private class EngineHandler extends Handler {


        /////////////////////////////////////////////////////////////////////
        // init
        /////////////////////////////////////////////////////////////////////

        public EngineHandler(Looper looper) {
            super(looper);
        }

        /**
         * An exception from an observer is caught and printed, which also ends delivery to the
         * observers left in the snapshot.
         */
        private void dispatchEvent(ZEventCode code, String content) {
            try {
                if (!observers.isEmpty()) {
                    // copy first so observers may be added or removed during dispatch
                    HashSet<OnServerObserver> snapshot = new HashSet<OnServerObserver>();
                    for (OnServerObserver observer : observers) {
                        snapshot.add(observer);
                    }
                    for (OnServerObserver observer : snapshot) {
                        observer.onEvent(code, content);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /////////////////////////////////////////////////////////////////////
        // overridden methods
        /////////////////////////////////////////////////////////////////////

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                // Reconnects with the loginInfo saved by the last connect call.
                connect(loginInfo);
            } else if (msg.what == 1) {
                Bundle data = msg.getData();
                int code = data.getInt("code");
                String content = data.getString("content");
                // The native code is used as an ordinal of ZEventCode, so the enum order must
                // match the native numbering; a code outside the range throws
                // ArrayIndexOutOfBoundsException.
                ZEventCode evt = ZEventCode.values()[code];

                switch (evt) {
                case Z_CONN_ACC_SRV_OK: {
                    state = 2;
                    break;
                }
                case Z_DISCONN_ACC_SRV_OK: {
                    state = 0;
                    break;
                }
                case Z_CONN_ACC_SRV_FAILED: {
                    state = 3;
                    break;
                }
                case Z_CONN_ACC_SRV_BROKEN: {
                    state = 3;
                    break;
                }
                case Z_CONN_ACC_TOKEN_INVALID: {
                    state = 3;
                    break;
                }
                default:
                    break;
                }
                // Observers run after state has been updated, so isConnected already reflects the
                // event inside onEvent.
                dispatchEvent(evt, content);
            }
        }
    };
}
