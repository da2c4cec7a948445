/*
 * Handles Firebase token refreshes. A non-empty token is logged and written to a log file, then
 * sent to the server through PushManager. When the asynchronous result arrives, whether binding
 * succeeded is recorded in preferences.
 */
package com.cydedex.ui.service.fcm;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.cydedex.push.PushManager;
import com.cydedex.http.HttpApi;
import com.cydedex.http.ResultCodes;
import com.cydedex.storage.preference.PreferenceStore;
import com.cydedex.support.util.FileLog;
import com.cydedex.support.util.Logger;

import org.json.JSONObject;

/**
 * FCM注册服务类
 */
public class FCMIDService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // A null or empty token is dropped, so nothing is sent and the stored flag stays
        // unchanged.
        if (!TextUtils.isEmpty(token)) {
            Logger.log("FCMIDService", "FCM tokenA  " + token);
            FileLog.write(FileLog.getStoragePath("/cydedex/log/") + "test.txt", "FCMIDService -- Bind FCM token = " + token);
            PushManager.bindToken(token, new HttpApi.OnHttpResultListener() {
                @Override
                public void onHttpResult(int results, JSONObject json) {
                    FileLog.write(FileLog.getStoragePath("/cydedex/log/") + "test.txt", "FCMIDService -- Bind FCM token result: " + (ResultCodes.isSuccess(results) ? "SUCCESS" : "Failed"));
                    // A failed result writes false, which overwrites any earlier success for the
                    // previous token.
                    PreferenceStore.putBoolean("key_is_ignore_evdavel_push_msg", ResultCodes.isSuccess(results));
                }
            });
        }
    }
}
