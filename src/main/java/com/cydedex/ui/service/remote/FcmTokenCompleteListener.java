/*
 * Handles the FCM token requested in onLoggedIn. A failed task, an exception from getResult or an
 * empty token ends quietly. Otherwise it unsubscribes from the topic named by the user id, sends
 * the token through bindPushToken, and opens the start screen at once if the send did not start.
 */
package com.cydedex.ui.service.remote;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.Logger;

class FcmTokenCompleteListener implements OnCompleteListener<String> {
    final CydedexServiceReceiver receiver;
    final Context context;

    FcmTokenCompleteListener(CydedexServiceReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context;
    }

    @Override
    public void onComplete(Task<String> task) {
        if (!task.isSuccessful()) {
            return;
        }

        String token;
        try {
            token = task.getResult();
        } catch (Exception e) {
            return;
        }

        if (!TextUtils.isEmpty(token)) {
            Logger.logInfoWithTag("FCMIDService", "FCM tokenC received");
            String userId = LoginManager.getUserId();
            if (!TextUtils.isEmpty(userId)) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(userId);
            }
            boolean send = LoginManager.bindPushToken(token, new FcmTokenUploadCallback(this));
            if (send) {
                receiver.tokenUploaded = true;
            }

            // When bindPushToken returned true, FcmTokenUploadCallback opens the start screen
            // after the HTTP result instead.
            if (!receiver.tokenUploaded) {
                receiver.goToStartActivity(context);
            }
        }
    }
}
