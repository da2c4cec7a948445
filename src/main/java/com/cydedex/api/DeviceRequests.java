/*
 * Builds token-authenticated requests to the backend and passes them to RequestManager, returning
 * false without sending anything when the login token is not valid. The music-list query wraps its
 * caller's listener in MusicListCallback, which turns the response's "data" array into MusicItem
 * objects before reporting. The video-clip request hands the raw result straight to the caller's
 * listener.
 */
package com.cydedex.api;

import com.cydedex.data.MusicItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestManager;
import com.cydedex.http.RequestManager.HttpResultListener;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.LoginManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRequests {

    /**
     * Receives the result code and the parsed list; the list is null when the call failed or the
     * "data" array was missing or unreadable.
     */
    public interface MusicListListener {
        void onResult(int result, List<MusicItem> list);
    }

    /**
     * 根据类型查询音乐列表
     *
     * @param type     类型
     * @param listener 结果监听器
     * @return TRUE表示消息发送成功，FALSE表示消息发送失败
     */

    public static boolean getMusicListByType(String type, MusicListListener listener) {
        if (!LoginManager.isTokenValid()) {
            return false;
        }

        // The music list goes to the access host and names its token parameter "tokenid", while
        // the clip request below uses the device-manager host and "token".
        HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_ACCESS, ApiUrls.clipResourcesPath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("type", type);
        return RequestManager.sendRequest(request, new MusicListCallback(listener));
    }

    /**
     * 向设备发送请求将录像片段传到设备
     *
     * @param phyId    设备物理ID
     * @param startT   开始时间
     * @param fileName 文件名
     * @param lenth    长度
     * @param bOSD     是否叠加OSD
     * @param listener 结果监听器
     * @return TRUE表示消息发送成功，FALSE表示消息发送失败
     */
    public static boolean requestVideoClip(String phyId, long startT, String fileName,
                                           long lenth, boolean bOSD, HttpResultListener listener) {
        if (!LoginManager.isTokenValid()) {
            return false;
        }

        HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.videoClipPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", phyId);
        request.addLongParam("start_time", startT);
        request.addParam("clip_name", fileName);
        request.addLongParam("time_length", lenth);
        // The OSD flag travels as an integer: 1 for true, 0 for false.
        request.addIntParam("attach_osd", bOSD ? 1 : 0);
        return RequestManager.sendRequest(request, listener);
    }

    /******************************************************
     **********************Callbacks***********************
     ******************************************************/

    static class MusicListCallback implements HttpResultListener {
        /**
         * May be null, in which case the parsed result is dropped.
         */
        MusicListListener listener;

        public MusicListCallback(MusicListListener listener) {
            super();
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int result, JSONObject response) {

            List<MusicItem> list = null;
            try {

                // Returning here still runs the finally block, so a failed result reaches the
                // listener with a null list.
                if (!ResponseUtils.isSuccess(result)) {
                    return;
                }

                JSONArray array = response.getJSONArray("data");

                // The list exists before the loop starts, so a JSONException on, say, the third
                // element leaves the first two items in the list that is reported.
                list = new ArrayList<MusicItem>();

                for (int i = 0; i < array.length(); i++) {
                    MusicItem item = MusicItem.createFromJsonObj(array.getJSONObject(i));
                    list.add(item);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path (success, failure or exception), so a non-null listener hears
                // exactly once per response.
                if (listener != null) {
                    listener.onResult(result, list);
                }
            }
        }
    }


}
