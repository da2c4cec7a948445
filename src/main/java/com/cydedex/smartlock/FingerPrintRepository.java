/*
 * A lazily created singleton that loads a lock's fingerprint list over HTTP and hands it to a
 * callback. loadFingerPrints parses the whole JSON response with Gson into FingerListResponse and
 * passes its data list with true on a success code, or false with a null list otherwise.
 */
package com.cydedex.smartlock;

import com.google.gson.Gson;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.fingerprint.FingerListResponse;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 指纹管理，数据仓库
 */
public class FingerPrintRepository {
    private static FingerPrintRepository instance;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized FingerPrintRepository getInstance() {

        if (instance == null) {
            instance = new FingerPrintRepository();
        }

        return instance;
    }


    //加载指纹
    public void loadFingerPrints(DeviceItem deviceItem, final FingerPrintListCallback callback) {

        DeviceApi.queryHubDevice(deviceItem, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                if (ResponseUtils.isSuccess(code)) {
                    // The response is parsed with a new Gson each time, and the list passed on is
                    // whatever getData returns.
                    FingerListResponse info = new Gson().fromJson(response.toString(), FingerListResponse.class);
                    List<FingerListResponse.FingerItem> result = info.getData();
                    callback.onResult(true, result);
                } else {
                    callback.onResult(false, null);
                }
            }
        });

    }


    /**
     * On failure the list is null, so callers must check success before using it.
     */
    public interface FingerPrintListCallback {
        void onResult(boolean success, List<FingerListResponse.FingerItem> fingerprints);
    }
}
