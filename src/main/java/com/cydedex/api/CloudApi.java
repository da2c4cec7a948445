/*
 * Wraps the cloud storage HTTP endpoints. Each public method builds an HttpRequest with the login
 * token and device parameters, passes it to RequestManager.sendRequest and returns that boolean.
 * The JSON answer arrives later in an anonymous HttpResultListener, which parses it and calls the
 * caller's callback. Record list queries go through requestRecordList, which sends itself again to
 * a new host with a new token when the server answers with a redirect, then end in
 * parseRecordList. Storage-list answers are filtered by the stored key_cvr_service_status
 * preference, and the status query also reads the cloudRemind block into a CloudStatus.
 */
package com.cydedex.api;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.cydedex.common.TimeRange;
import com.cydedex.data.RecordSlice;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.CloudStatus;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ApiUrls.HostType;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云存储服务相关的http API
 */
@SuppressLint("DefaultLocale")
public class CloudApi
{
    /**
     * Receives the parsed cloud record slices. records is null unless the parsed result code
     * counts as success, and offset is 0 when it was not read.
     */
    public interface RecordListCallback
    {
        public void onRecordList(int eCode, List<RecordSlice> records, int offset);
    }
    
    /**
     * Receives the filtered devices, at most one expiry notice and the server message. devices and
     * cs may be null, and message stays empty unless the server reported failure.
     */
    public interface CloudStatusCallback
    {
        public void onCloudStatus(int eCode, List<CloudDeviceItem> devices, CloudStatus cs,String message);
    }
    
    /**
     * Receives the result code and the response JSON exactly as they arrived, with nothing parsed.
     */
    public interface CloudOperationCallback
    {
        public void onOperationResult(int eCode, JSONObject joInfo);
    }
    
    /**
     * Same as CloudStatusCallback, but without the CloudStatus notice.
     */
    public interface CloudDeviceListCallback {
        public void onCloudDevices(int eCode, List<CloudDeviceItem> devices, String message);
    }

    /**
     * 请求云录像列表，服务器要求重定向时按返回的地址重新请求
     */
    private static boolean requestRecordList(HostType hostType, String requrl, final String token, final String id,
            final int channel, final TimeRange date, final RecordListCallback listener) {
        // hostType and requrl are the device manager defaults on the first call. After a redirect
        // they are HOST_TYPE_NULL and a full https URL built from the response.
        HttpRequest request = new HttpRequest(hostType, requrl);
        request.addParam("token", token);
        request.addParam("physical_id", id);
        request.addIntParam("channel_id", channel);
        request.addIntParam("record_cloud", 1);

        // With no date, record_date is left out of the request entirely.
        if (null != date) {
            // 把时间转化为符合云端的数据格式: 前一天_当天_后一天 (yyyy-MM-dd)
            String queryDate = TimeUtils.formatGmt("yyyy-MM-dd", date.getBeginMillis() - 86400 * 1000) + "_" + 
                    TimeUtils.formatGmt("yyyy-MM-dd", date.getBeginMillis()) + "_" + 
                    TimeUtils.formatGmt("yyyy-MM-dd", date.getBeginMillis() + 86400 * 1000);
            // 86400 * 1000 is one day in milliseconds, 86,400,000, which still fits in an int. All
            // three days are formatted in GMT, so they follow GMT days rather than the device's
            // time zone.
            request.addParam("record_date", queryDate);
        }

        return RequestManager.sendRequest(request, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int eCode, JSONObject joInfo) {
                try {
                    // On redirect, the token, ip and port from the response replace the originals,
                    // and the same id, channel, date and listener are sent again. This repeats for
                    // as long as the server keeps redirecting, and the boolean from the inner send
                    // is discarded.
                    if (ResponseUtils.isRedirect(joInfo)) {
                        String newToken = joInfo.getString("token");
                        String newUrl = String.format("https://%s:%d/device/recordlist", joInfo.getString("ip"),
                                joInfo.getInt("port"));

                        requestRecordList(HostType.HOST_TYPE_NULL, newUrl, newToken, id, channel, date,
                                listener);
                    } else {
                        parseRecordList(id, joInfo, listener);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 解析录像列表结果并回调
     */
    protected static void parseRecordList(String id, JSONObject joInfo, RecordListCallback listener) {
        // The result code is parsed from the JSON body, not taken from the transport code. A
        // failed answer still reaches the listener, with elements null and offset 0.
        int eCode = ResponseUtils.parseResultCode(joInfo);
        List<RecordSlice> elements = null;
        int offset = 0;
        try {
            if (ResponseUtils.isSuccess(eCode)) {
                // 服务器时间转本地时间需要偏移的秒数
                offset = joInfo.getInt("offset_seconds");
                elements = new ArrayList<RecordSlice>();
                JSONArray resultArray = joInfo.getJSONArray("data");
                // Each array entry becomes a RecordSlice built from start, end and type, tagged
                // with the queried id. Null entries are skipped.
                for (int index = 0; index < resultArray.length(); ++index) {
                    JSONObject obj = resultArray.getJSONObject(index);
                    if (null != obj) {
                        elements.add(new RecordSlice(id, obj.getLong("start"), obj.getLong("end"), obj.getInt("type")));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is caught here, even one thrown partway through the array. In that
            // case the listener gets the slices added before the failure.
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onRecordList(eCode, elements, offset);
        }
    }

    /**
     * 获取云存储设备列表及服务状态
     */
    public static boolean queryCloudStatus(String id,final CloudStatusCallback listener){
        // Uses the same storage-list endpoint as queryCloudDeviceList. An empty or null id leaves
        // physical_id out, so the query is not narrowed to one device.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.storageListPath);
        
        request.addParam("token", LoginManager.getToken());
        if (!TextUtils.isEmpty(id)) {
            request.addParam("physical_id", id);
        }
        
        return RequestManager.sendRequest(request, new RequestManager.HttpResultListener() {
            
            @Override
            public void onHttpResult(int eCode, JSONObject joInfo) {
                CloudStatus cs = null;
                String message = "";
                List<CloudDeviceItem> items = null;
                try {
                    // Here the transport eCode, not a code parsed from the body, decides whether
                    // the data array is read.
                    if (ResponseUtils.isSuccess(eCode)) {
                        items = new ArrayList<CloudDeviceItem>();
                        JSONArray resultArray = joInfo.getJSONArray("data");
                        for (int index = 0; index < resultArray.length(); ++index) {
                            CloudDeviceItem item = CloudDeviceItem.createFromJson(resultArray.getJSONObject(index));
                            // When the preference equals 1, every non-null item is kept. Otherwise
                            // only items with support_cvr equal to 1 are kept, so under the
                            // default of 0 devices without that flag are dropped. The preference
                            // is read again for each item.
                            if (CommonPrefs.getInt("key_cvr_service_status", 0) == 1) { //该用户有录像服务信息
                                if (item != null) {
                                     items.add(item);
                                }
                            }else{
                                if (item != null && item.support_cvr == 1) {
                                    items.add(item);
                                }
                            }
                        }
                        
                        //继而判断云存储服务是否过期 
                        if (joInfo.has("cloudRemind")) {
                            // Only one notice is produced. free is checked before cloud, and
                            // inside each one end is checked before surplus. For example, a free
                            // block holding both end and surplus yields only the end notice.
                            JSONObject info = joInfo.getJSONObject("cloudRemind");
                            Logger.logInfoWithTag("CloudRequest", "----cloudRemind----:"+info.toString());
                            if (info.has("free")) {
                                JSONObject info_free = info.getJSONObject("free");
                                if(info_free.has("end")) {// 1.1 free: end
                                    JSONObject fEnd = info_free.getJSONObject("end");
                                    JSONArray jEnds = fEnd.getJSONArray("pid");
                                    cs = new CloudStatus();
                                    // type is set to 0 for an end block and to 1 for a surplus
                                    // block, the same way under free and under cloud.braintree.
                                    cs.type = 0;
                                    cs.day = fEnd.getInt("day");
                                    cs.template = fEnd.getString("template");
                                    for (int i = 0; i < jEnds.length(); i++) {
                                        cs.pid.add((String)jEnds.get(i)); 
                                    }
                                    Logger.logInfoWithTag("CloudRequest", "--free--csEnd----:"+cs.toString());
                                    
                                }else if(info_free.has("surplus")){ // 1.2 free: surplus
                                    JSONObject fSur = info_free.getJSONObject("surplus");
                                    JSONArray jSurs = fSur.getJSONArray("pid");
                                    cs = new CloudStatus();
                                    cs.type = 1;
                                    cs.day = fSur.getInt("day");
                                    cs.template = fSur.getString("template");
                                    for (int i = 0; i < jSurs.length(); i++) {
                                        cs.pid.add((String)jSurs.get(i)); 
                                    }
                                    Logger.logInfoWithTag("CloudRequest", "--free--csSur----:"+cs.toString());
                                }
                            }else if (info.has("cloud")) {// 2. cloud: braintree
                                JSONObject cloud = info.getJSONObject("cloud");
                                if (cloud.has("braintree")) {
                                    JSONObject braintree = cloud.getJSONObject("braintree");
                                    if(braintree.has("end")) {// 2.1 cloud: braintree: end
                                        JSONObject bEnd = braintree.getJSONObject("end");
                                        JSONArray jEnds = bEnd.getJSONArray("pid");
                                        cs = new CloudStatus();
                                        cs.type = 0;
                                        cs.day = bEnd.getInt("day");
                                        cs.template = bEnd.getString("template");
                                        for (int i = 0; i < jEnds.length(); i++) {
                                            cs.pid.add((String)jEnds.get(i)); 
                                        }
                                        Logger.logInfoWithTag("CloudRequest", "--cloud--csEnd----:"+cs.toString());
                                    }else if (braintree.has("surplus")){// 2.2 cloud: braintree: surplus.
                                        JSONObject bSur = braintree.getJSONObject("surplus");
                                        JSONArray jSurs = bSur.getJSONArray("pid");
                                        cs = new CloudStatus(); 
                                        cs.type = 1;
                                        cs.day = bSur.getInt("day");
                                        cs.template = bSur.getString("template");
                                        for (int i = 0; i < jSurs.length(); i++) {
                                            cs.pid.add((String)jSurs.get(i)); 
                                        }
                                        Logger.logInfoWithTag("CloudRequest", "--cloud--csSur----:"+cs.pid+"  "+cs.type + "  "+cs.day + "   "+cs.template);
                                    }
                                }
                            }
                        }

                    }else{
                        // On failure the server's message text is passed on and items stays null.
                        message = joInfo.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }  finally{
                    // The finally block calls the listener even after a JSONException, with
                    // whatever was filled in so far. For example, items may be set while cs is
                    // null if cloudRemind failed to parse.
                    if (listener != null) {
                        listener.onCloudStatus(eCode, items, cs,message);
                    }
                }
                
            }
        });
    }
    
    /**
     * 操作录像续费状态
     */
    public static boolean operateCloudService(String id, int channel, int period, int pay_type, int operation, final CloudOperationCallback listener){
        // Unlike the other calls in this class, this one sends the token under the name tokenid.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.storagePlanPath);
        
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("physical_id", id);
        request.addIntParam("channel_id", channel);
        request.addIntParam("period", period);
        request.addIntParam("pay_type", pay_type);
        request.addIntParam("operation", operation);
        
        return RequestManager.sendRequest(request, new RequestManager.HttpResultListener() {
            
            @Override
            public void onHttpResult(int eCode, JSONObject joInfo) {
                // The raw JSON is forwarded with no success check. listener has no null guard
                // here, so callers must pass one.
                listener.onOperationResult(eCode, joInfo);
            }
        });
    }

    /**
     * 点击播放的时候，根据代理地址、sn、channelId、拼接播放推流的URL
     * @param proxy_ip              代理服务器地址
     * @param id                    sn
     * @param channel               channel id
     * @return                      rtmp://用简单的拼接
     */
    public static String buildPlaybackUrl(String proxy_ip, String id, int channel) {
        return (null != proxy_ip ? String.format("rtmp://%s/playback/%s_%d?code=%s", proxy_ip, id, channel,
                LoginManager.getToken()) : null);
    }

    /**
     * 根据设备id和时间段去请求云录像 获取list
     * @param date				需要拿某一天的录像
     */
    public static boolean queryRecordList(String id, int channel, TimeRange date, final RecordListCallback listener) {
        boolean result = false;

        // Returns false without sending anything when id is empty or the token is not valid. In
        // that case the listener is never called.
        if (!TextUtils.isEmpty(id) && LoginManager.isTokenValid()) {
            result = requestRecordList(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.recordListPath, LoginManager.getToken(),
                    id, channel, date, listener);
        }

        return result;
    }
    
    /**
     * 获取云存储设备列表
     */
    public static boolean queryCloudDeviceList(String id, final CloudDeviceListCallback listener) {
        // Same request and device filtering as queryCloudStatus, but cloudRemind is not read.
        HttpRequest req = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.storageListPath);
        
        req.addParam("token", LoginManager.getToken());
        if (!TextUtils.isEmpty(id)) {
            req.addParam("physical_id", id);
        }
        
        return RequestManager.sendRequest(req, new RequestManager.HttpResultListener() {
            
            @Override
            public void onHttpResult(int eCode, JSONObject joInfo) {
                String message = "";
                List<CloudDeviceItem> items = null;
                try {
                    if (ResponseUtils.isSuccess(eCode)) {
                        items = new ArrayList<CloudDeviceItem>();
                        JSONArray resultArray = joInfo.getJSONArray("data");
                        for (int index = 0; index < resultArray.length(); ++index) {
                            CloudDeviceItem item = CloudDeviceItem.createFromJson(resultArray.getJSONObject(index));
                           
                            // The preference is read per item: 1 keeps every non-null item, and
                            // any other value keeps only items with support_cvr equal to 1.
                            if (CommonPrefs.getInt("key_cvr_service_status", 0) == 1) { //该用户有录像服务信息
                                if (item != null) {
                                     items.add(item);
                                }
                            }else{
                                if (item != null && item.support_cvr == 1) {
                                    items.add(item);
                                }
                            }
                        }
                    }else{
                        message = joInfo.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }  finally{
                    if (listener != null) {
                        // Called from finally, so a parse failure still reports the items
                        // collected before it, or null.
                        listener.onCloudDevices(eCode, items,message);
                    }
                }
                
            }
        });
    }

}
