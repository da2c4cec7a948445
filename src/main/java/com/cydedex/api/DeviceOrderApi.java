/*
 * Wraps the device-manager order endpoints. Each static method builds an HttpRequest for the
 * device-manager host and adds the login token only when one is present. It then adds the order
 * parameters and returns whatever RequestManager.sendRequest returns. Replies reach callers
 * through two adapters. OrderStatusAdapter reduces a JSON reply to a result, a status and an order
 * id. OrderResultAdapter reduces it to a result and error text. The two device-list queries pass
 * the caller's raw listener through instead, and split the order list by whether it contains the
 * vdr_ marker, so at most one of them sends for a given string.
 */
package com.cydedex.api;

import android.text.TextUtils;

import com.cydedex.session.LoginManager;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ApiUrls.HostType;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceOrderApi {

    /**
     * On success orderId is the server's order id. On failure the same argument carries the
     * server's error text and status is 0.
     */
    public interface OrderStatusCallback {
        void onOrderStatus(int result, int status, String orderId);
    }

    /**
     * On success error is empty. On failure result is the numeric code the server put in its
     * reply, when it sent one.
     */
    public interface OrderResultCallback {
        void onOrderResult(int result, String error);
    }

    public static boolean queryOrderStatus(String orderId, OrderStatusCallback callback) {
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.gpaChargePath);
        String token = LoginManager.getToken();
        // The token is optional: without a login the request still goes out, just without the
        // token parameter.
        if(!TextUtils.isEmpty(token))
            request.addParam("token", token);
        request.addParam("order_id", orderId);
        // The boolean is only the send outcome; the order status arrives later through
        // OrderStatusAdapter.
        return RequestManager.sendRequest(request, new OrderStatusAdapter(callback));
    }

    /**
     * Sends the order id and an integer failure reason to the order-fail endpoint. The reply is
     * reduced to a code and error text.
     */
    public static boolean cancelOrder(String orderId, int reason, OrderResultCallback callback) {
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.gpaOrderFailPath);
        String token = LoginManager.getToken();
        if(!TextUtils.isEmpty(token))
            request.addParam("token", token);
        request.addParam("order_id", orderId);
        request.addIntParam("failure_reason", reason);
        return RequestManager.sendRequest(request, new OrderResultAdapter(callback));
    }

    /**
     * Posts order_id and failure_reason to the order-fail endpoint, with the reply delivered
     * through OrderResultAdapter.
     */
    public static boolean markOrderFailed(String orderId, int reason, OrderResultCallback callback) {
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.gpaOrderFailPath);
        String token = LoginManager.getToken();
        if(!TextUtils.isEmpty(token))
            request.addParam("token", token);
        request.addParam("order_id", orderId);
        request.addIntParam("failure_reason", reason);
        return RequestManager.sendRequest(request, new OrderResultAdapter(callback));
    }

    public static boolean queryDevices(String orders, RequestManager.HttpResultListener listener) {
        // Lists containing vdr_ belong to queryVdrDevices, so false here means nothing was sent.
        // orders must be non-null, since contains is called on it directly.
        if(orders.contains("vdr_"))
            return false;

        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.gpaConfirmPath);
        String token = LoginManager.getToken();
        if(!TextUtils.isEmpty(token))
            request.addParam("token", token);
        request.addParam("list", orders);
        return RequestManager.sendRequest(request, listener);
    }

    public static boolean queryVdrDevices(String orders, RequestManager.HttpResultListener listener) {
        // Mirror of queryDevices: only lists with the vdr_ marker go to the vdr confirm endpoint.
        if(!orders.contains("vdr_"))
            return false;

        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.vdrGpaConfirmPath);
        String token = LoginManager.getToken();
        if(!TextUtils.isEmpty(token))
            request.addParam("token", token);
        request.addParam("list", orders);
        return RequestManager.sendRequest(request, listener);
    }

    /**
     * Sends the order with the integer mode and the linked device token to the vdr charge
     * endpoint.
     */
    public static boolean bindOrder(String orderId, int type, String deviceToken, OrderStatusCallback callback) {
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.vdrGpaChargePath);
        String token = LoginManager.getToken();
        if(!TextUtils.isEmpty(token))
            request.addParam("token", token);
        request.addParam("order_id", orderId);
        request.addIntParam("mode", type);
        request.addParam("linked_token", deviceToken);
        return RequestManager.sendRequest(request, new OrderStatusAdapter(callback));
    }

    /**
     * Same parameters as bindOrder, but sent to the non-vdr charge endpoint.
     */
    public static boolean confirmOrder(String orderId, int type, String deviceToken, OrderStatusCallback callback) {
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.gpaChargePath);
        String token = LoginManager.getToken();
        if(!TextUtils.isEmpty(token))
            request.addParam("token", token);
        request.addParam("order_id", orderId);
        request.addIntParam("mode", type);
        request.addParam("linked_token", deviceToken);
        return RequestManager.sendRequest(request, new OrderStatusAdapter(callback));
    }

    /**
     * Looks up an order on the vdr charge endpoint, sending only the token and order id.
     */
    public static boolean queryOrder(String orderId, OrderStatusCallback callback) {
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.vdrGpaChargePath);
        String token = LoginManager.getToken();
        if(!TextUtils.isEmpty(token))
            request.addParam("token", token);

        request.addParam("order_id", orderId);
        return RequestManager.sendRequest(request, new OrderStatusAdapter(callback));
    }

    /**
     * Converts a raw HTTP reply into an OrderStatusCallback call, treating success and failure
     * replies differently.
     */
    static class OrderStatusAdapter implements RequestManager.HttpResultListener {
        private DeviceOrderApi.OrderStatusCallback callback;
        public OrderStatusAdapter(DeviceOrderApi.OrderStatusCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int result, JSONObject object) {
            // object may be null when the request fails at the network level.
            Logger.logInfoWithTag("httpreq", "result:" + result + "  data:" + object);
            // On success the callback fires only if the reply has a data object. A missing
            // order_id or status falls back to "" and 0. With no data key, no callback is made at
            // all.
            if (ResponseUtils.isSuccess(result)) {
                try {
                    if (object.has("data")) {
                        JSONObject data = object.getJSONObject("data");
                        String id = "";
                        int status = 0;
                        if (data.has("order_id"))
                            id = data.getString("order_id");
                        if (data.has("status"))
                            status = data.getInt("status");
                        callback.onOrderStatus(result, status, id);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // Returning here keeps the failure path below from also firing after a successful
                // reply.
                return;
            }
            try {
                String error = "";
                // object may be null on failure, so the error text stays empty and is passed in
                // the orderId slot with status 0.
                if (object != null && object.has("error"))
                    error = object.getString("error");
                callback.onOrderStatus(result, 0, error);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts a raw HTTP reply into an OrderResultCallback call carrying a code and error text.
     */
    static class OrderResultAdapter implements RequestManager.HttpResultListener {
        private DeviceOrderApi.OrderResultCallback callback;
        public OrderResultAdapter(DeviceOrderApi.OrderResultCallback callback) {
            this.callback = callback;
        }
        @Override
        public void onHttpResult(int result, JSONObject object) {
            // A failure with a null object produces no callback.
            if (ResponseUtils.isSuccess(result)) {
                callback.onOrderResult(result, "");
            } else if (object != null){
                try {
                    int error = result;
                    if (object.has("result"))
                        error = object.optInt("result", result);
                    String info = "";
                    if (object.has("error"))
                        info = object.getString("error");
                    // The error code comes from the "result" field; when that field is absent or
                    // not numeric, the transport result is passed instead.
                    callback.onOrderResult(error, info);
                } catch (Exception e) {

                }
            }
        }
    }
}
