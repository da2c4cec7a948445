/*
 * Passed to bindPushToken. Whatever code or data the upload returns, it logs out remotely and
 * opens the start screen through the listener's receiver.
 */
package com.cydedex.ui.service.remote;

import com.cydedex.http.RequestManager;

import org.json.JSONObject;

class FcmTokenUploadCallback implements RequestManager.HttpResultListener {
    final FcmTokenCompleteListener completeListener;

    FcmTokenUploadCallback(FcmTokenCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    @Override
    public void onHttpResult(int code, JSONObject data) {
        completeListener.receiver.goToStartActivity(completeListener.context);
    }
}
