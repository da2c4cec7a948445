/*
 * Singleton that forwards requests to DeviceApi: two methods pass a caller's listener straight to
 * the status and account-unlink requests, and two fetch a URL, read data.url from the response and
 * pass it to a callback.
 */
package com.cydedex.data.url;

import com.cydedex.api.DeviceApi;
import com.cydedex.http.RequestManager;

import org.json.JSONObject;

public class CloudUrlFetcher {
    /**
     * Created once when the class loads, so getInstance never returns null.
     */
    private static CloudUrlFetcher instance = new CloudUrlFetcher();

    public static CloudUrlFetcher getInstance() {
        return instance;
    }

    /**
     * Sends DeviceApi's account-unlink request with the listener as its result handler rather than
     * detaching a listener.
     */
    public void removeListener(RequestManager.HttpResultListener listener) {
        DeviceApi.unlinkAlexaAccount(listener);
    }

    public interface UrlCallback {
        void onUrlReceived(String url);
    }

    public void fetchUrl(UrlCallback callback) {
        // The callback runs only when response.data is a JSONObject holding url; a missing key,
        // wrong type or null response throws inside the try, so the callback never fires.
        DeviceApi.getAlexaAppUrl((code, response) -> {
            try {
                JSONObject urlData = (JSONObject) response.get("data");
                callback.onUrlReceived(urlData.getString("url"));
            } catch (Exception e) {
                // responses without a url are ignored
            }
        });
    }

    public void addListener(RequestManager.HttpResultListener listener) {
        // Starts DeviceApi's status request with this listener as its result handler.
        DeviceApi.getAlexaStatus(listener);
    }
    public void fetchUrlAlternate(UrlCallback callback) {
        // Same parsing as fetchUrl against the fallback endpoint, so a response without data.url
        // also leaves the callback uncalled.
        DeviceApi.getAlexaFallbackUrl((code, response) -> {
            try {
                JSONObject urlData = (JSONObject) response.get("data");
                callback.onUrlReceived(urlData.getString("url"));
            } catch (Exception e) {
                // responses without a url are ignored
            }
        });
    }
}
