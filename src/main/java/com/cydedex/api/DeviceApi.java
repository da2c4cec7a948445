/*
 * Builds and sends the app's device-related HTTP calls. Each static method creates an HttpRequest
 * for one host type and path, adds the session token and its own parameters, and passes the
 * request to RequestManager. The reply goes either to the caller's listener as is or to a wrapper
 * that parses the JSON first. Many methods check LoginManager.isTokenValid (or OldPlatformSession
 * for the old platform) and return false without sending; the others send with whatever token
 * LoginManager currently holds. Methods that take isNewPlatform use that one flag to pick both the
 * host and the token source. The nested observers turn replies into a count, two schedule lists or
 * a flattened device list before calling back.
 */
package com.cydedex.api;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.CloudVaildDay;
import com.cydedex.data.ImageItem;
import com.cydedex.data.LoginInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.base.JsonItem;
import com.cydedex.data.base.ParcelableItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.DoorChimeInfo;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.data.device.PresetItem;
import com.cydedex.engine.oldplatform.OldPlatformSession;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ApiUrls.HostType;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestManager;
import com.cydedex.http.RequestManager.HttpResultListener;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields, and every method is static and builds a fresh HttpRequest per call, so
 * no call depends on an earlier one. The boolean a method returns is whatever
 * RequestManager.sendRequest reports, or false when a guard stops the request before it is built.
 */
public class DeviceApi extends HttpCallbacks {

	/**
	 * Sends one integer setting for a device mode to the user-manager host, and the caller-chosen
	 * key string itself becomes the parameter name. The wrapper passes only the result code to
	 * callback and drops the JSON body. A null callback is allowed. With an invalid token nothing
	 * is sent and callback is never invoked.
	 */
	public static boolean setModeSetting(String phID, int devType, int modeType, String key, int value, final ResultCallback callback){
		if(LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.deviceModeSetPath);
			request.addParam("token", LoginManager.getToken());
			request.addParam("physical_id", phID);
			request.addIntParam("mode_type", modeType);
			request.addIntParam("dev_type", devType);
			request.addIntParam(key, value);
			return RequestManager.sendRequest(request, new HttpResultListener() {
				
				@Override
				public void onHttpResult(int result, JSONObject json) {
					if(callback != null) callback.onResult(result);
				}
			});
		}
		return false;
	}
	
	/**
	 * Picks the host and token from isNewPlatform, and checks the token of the chosen platform
	 * only. For example, isNewPlatform=false with a valid new-platform session but no old-platform
	 * session returns false. physicalIds is passed through as one string. The reply is parsed by
	 * ListCallback into JsonItem entries for listener.
	 */
	public static boolean getDeviceCount(boolean isNewPlatform, int deviceType, String physicalIds, ListStringResultListener<JsonItem> listener){
		if((isNewPlatform && LoginManager.isTokenValid())||(!isNewPlatform && OldPlatformSession.isTokenValid())){
			HttpRequest request = new HttpRequest(isNewPlatform ? HostType.HOST_TYPE_ZINK : HostType.HOST_TYPE_OLD_APP, ApiUrls.DEVICE_COUNT);
			request.addParam("token", isNewPlatform ? LoginManager.getToken() : OldPlatformSession.getToken());
			request.addParam("physical_id", physicalIds);
			request.addIntParam("device_count", deviceType);
			return RequestManager.sendRequest(request, new ListCallback<JsonItem>(JsonItem.class, listener));
		}
		return false;
	}
	
	/**
	 * Has no token check, so a request goes out even with an expired session and SimpleCallback
	 * reports whatever the server returns. All six values are sent unconditionally; nothing is
	 * treated as optional here.
	 */
	public static boolean setTriggerRule(String phID, int ruleIndex,  String trigPhID, int  trigType,  int  enabled, final ResultCallback callback)
	{
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.devTriggerSetPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id", phID);
		request.addIntParam("dev_type", ruleIndex);
		request.addParam("trigger_device_id", trigPhID);
		request.addIntParam("trigger_device_type", trigType);
		request.addIntParam("trigger_on", enabled);
		return RequestManager.sendRequest(request, new SimpleCallback(callback));
	}
	
	/**
	 * Writes alarm_interval through the generic device-modify path. The caller's listener receives
	 * the raw result code and JSON, with no wrapping.
	 */
	public static boolean setAlarmInterval(String phID, int interval, final HttpResultListener callback) {
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.deviceModifyPath);
			request.addParam("token", LoginManager.getToken());
			request.addParam("physical_id", phID);
			request.addIntParam("alarm_interval", interval);
			return RequestManager.sendRequest(request, callback);
		}
		return false;
	}
	
	/**
	 * Every String argument is optional (null leaves its key out) and every int argument except
	 * light_on_type is optional through -1. Several keys differ from the argument names:
	 * white_percent goes out as breathe_switch, rgb_percent as rgb, light_on_from/light_on_to as
	 * sunrise/sunset, dev_sat as color_id and dev_ch as theme_id.
	 */
	public static boolean setLightSettings(String physical_id, String light_switch, String white_switch, String white_percent, String rgb_percent,
			int color_template_id, int light_on_type, String light_on_from, String light_on_to, int dev_sat, int dev_ch, final ResultCallback callback)
	{
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.doorLightSetPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id", physical_id);
		if (light_switch != null)	request.addParam("light_switch", light_switch);
		if (white_switch != null)	request.addParam("white_switch", white_switch);
		if (white_percent != null)	request.addParam("breathe_switch", white_percent);
		if (rgb_percent != null)	request.addParam("rgb", rgb_percent);
		// -1 is the "leave out" marker for the int fields, so 0 is still sent. For example,
		// color_template_id=0 adds color_template_id=0, while -1 adds nothing.
		if (color_template_id != -1)	request.addIntParam("color_template_id", color_template_id);
		if (light_on_from != null)	request.addParam("sunrise", light_on_from);
		if (light_on_to != null)	request.addParam("sunset", light_on_to);
		if (dev_sat != -1)	request.addIntParam("color_id", dev_sat);
		if (dev_ch != -1)	request.addIntParam("theme_id", dev_ch);
		
		return RequestManager.sendRequest(request, new SimpleCallback(callback));
	}
	
	/**
	 * A null item returns false before any request is built. Otherwise the request is sent without
	 * a token check, and device_type comes from item.type(), not from a field.
	 */
	public static boolean setMute(DeviceItem item, int mute, final ResultCallback callback)
	{
		if(item == null) return false;
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.setMutePath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id", item.physical_id);
		request.addIntParam("mute", mute);
		request.addIntParam("device_type", item.type());
		return RequestManager.sendRequest(request, new SimpleCallback(callback));
	}

	/**
	 * Returns nothing, so a caller cannot tell whether a request was made. With an invalid token
	 * the callback is simply never called. It shares the literal device-modify path with
	 * setOnvifSwitch and setCruiseSettings.
	 */
	public static void setOnvifPassword(String physicalId, String password, HttpResultListener callback){
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/device_modify");
			request.addParam("token", LoginManager.getToken());
			request.addParam("physical_id", physicalId);
			request.addParam("onvif_passwd", password);
			RequestManager.sendRequest(request, callback);
		}
	}

	/**
	 * Same shape as setOnvifPassword but sends an integer onvif_switch. It is void and silent when
	 * the token is invalid.
	 */
	public static void setOnvifSwitch(String physicalId, int value, HttpResultListener callback){
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/device_modify");
			request.addParam("token", LoginManager.getToken());
			request.addParam("physical_id", physicalId);
			request.addIntParam("onvif_switch", value);
			RequestManager.sendRequest(request, callback);
		}
	}

	/**
	 * Only alarm_duration changes on the device-modify path. The raw reply goes to callback.
	 */
	public static boolean setAlarmDuration(String physicalId, int duration, HttpResultListener callback){
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.deviceModifyPath);
			request.addParam("token", LoginManager.getToken());
			request.addParam("physical_id", physicalId);
			request.addIntParam("alarm_duration", duration);
			return RequestManager.sendRequest(request, callback);
		}
		return false;
	}
	
	/**
	 * 设置hub设备的子设备
	 * @param item
	 * @param subList
	 * @param result
	 */
	public static boolean setHubSubDevices(DeviceItem item, String subList, final ResultCallback result) {
		// item is the hub itself here: its own physical_id becomes hub_id. By contrast,
		// setHubDeviceList and updateHubDevices pass a child item and read its hub_id and
		// hub_type. item must be non-null.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.relationSetPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("hub_id", item.physical_id);
		request.addParam("list", subList);
		
		return RequestManager.sendRequest(request, new SimpleCallback(result));
	}
	
	/**
	 * Same relation-set path as setHubSubDevices, but the caller supplies hubID and the dev_type
	 * directly instead of a DeviceItem.
	 */
	public static boolean setHubSubDeviceList(String hubID, int subType, String dev_list, final ResultCallback callback)
	{
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.relationSetPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("hub_id", hubID);
		request.addIntParam("dev_type", subType);
		request.addParam("list", dev_list);
		return RequestManager.sendRequest(request, new SimpleCallback(callback));
	}
	/**
	 * 设置运动时间表
	 * @param physicalId
	 * @param schedule_list
	 * @param result
	 */
	public static boolean setMotionSchedule(String physicalId, String schedule_list, final HttpResultListener result) {
		// Schedule type 6 is fixed here. updateMotionSchedule builds exactly the same request, and
		// getSchedule reads type 6 back.
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.scheduleSetPath);
			request.addParam("token", LoginManager.getToken());
			request.addParam("physical_id", physicalId);
			request.addIntParam("schedule_type", 6);
			request.addParam("list", schedule_list);
			return RequestManager.sendRequest(request, result);
		}
		return false;
	}

	/**
	 * 设置直接触发关系
	 * @param item
	 * @param trigger
	 * @param passon
	 * @param result
	 */
	public static boolean setTriggerOnAccess(AccessItem item, AccessItem trigger, int passon, final ResultCallback result) {
		// The trigger's type comes from the AccessItem device_type field. setTriggerOnDevice takes
		// a DeviceItem and uses type() instead. Neither item may be null.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.DIRECT_TRIGGER_SET);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id", item.physical_id);
		request.addParam("trigger_physical_id", trigger.physical_id);
		request.addIntParam("trigger_device_type", trigger.device_type);
		request.addIntParam("trigger_on", passon);
		return RequestManager.sendRequest(request, new SimpleCallback(result));
	}

	/**
	 * 设置直接触发关系
	 * @param item
	 * @param trigger
	 * @param passon
	 * @param result
	 */
	public static boolean setTriggerOnDevice(AccessItem item, DeviceItem trigger, int passon, final ResultCallback result) {
		// Same request as setTriggerOnAccess, except that the trigger is a DeviceItem whose type
		// is computed by type().
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.DIRECT_TRIGGER_SET);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id", item.physical_id);
		request.addParam("trigger_physical_id", trigger.physical_id);
		request.addIntParam("trigger_device_type", trigger.type());
		request.addIntParam("trigger_on", passon);
		return RequestManager.sendRequest(request, new SimpleCallback(result));
	}
	
	/**
	 * 设置分享用户
	 * @param item
	 * @param user
	 * @param share_flag
	 * @param list
	 * @param result
	 */
	public static boolean setSharingUser(DeviceItem item, String user, int share_flag, String list, final ResultCallback result)
	{
		// user_id is added only when user is non-empty, so null and "" both leave it out. flag and
		// list are always sent; a null list is passed straight to addParam.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.scheduleSetPath);
		request.addParam("token", LoginManager.getToken());
		
		request.addParam("physical_id", item.physical_id);
		if(!TextUtils.isEmpty(user))
		{
			request.addParam("user_id", user);
		}
		request.addIntParam("flag", share_flag);		

		request.addParam("list", list);
		return RequestManager.sendRequest(request, new SimpleCallback(result));
	}
	
	/**
	 * item is a child of a hub: hub_id and hub_type are read from the child.
	 * DeviceListObserver.addPassiveDevices sets these for passive children, and the NVR pass sets
	 * hub_type to 1.
	 */
	public static boolean setHubDeviceList(DeviceItem item, String dev_list, HttpResultListener httpResultListener) {
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.relationSetPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("hub_id", item.hub_id);
		request.addIntParam("dev_type", item.hub_type);
		request.addParam("list", dev_list);
		return RequestManager.sendRequest(request, httpResultListener);
	}
	
	/**
	 * 设置hub单个设备
	 * 
	 * @param item
	 * @param cmd
	 * @param hubDevList
	 * @param httpResultListener
	 * @return
	 */
	public static boolean setHubDeviceOperation(DeviceItem item, int cmd, String hubDevList, HttpResultListener httpResultListener) {
		// Targets one child (physical_id) under its hub (hub_id, hub_type from the same item). cmd
		// goes out as op_type, and hubDevList as list.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.HUB_DEVICE_OPERATION);
		request.addParam("token", LoginManager.getToken());
		request.addParam("hub_id", item.hub_id);
		request.addIntParam("dev_type", item.hub_type);
		request.addParam("physical_id", item.physical_id);
		request.addIntParam("op_type", cmd);
		request.addParam("list", hubDevList);
		return RequestManager.sendRequest(request, httpResultListener);

	}
	
	/**
	 * Builds the same request as updateHubSubDevices: the child item's hub_id and hub_type plus
	 * the list string, sent through SimpleCallback.
	 */
	public static boolean updateHubDevices(DeviceItem item, String subList, final ResultCallback callback) {
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.relationSetPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("hub_id", item.hub_id);
		request.addIntParam("dev_type", item.hub_type);
		request.addParam("list", subList);
		return RequestManager.sendRequest(request, new SimpleCallback(callback));
	}

	//修改hub子设备
	public static boolean updateHubSubDevices(DeviceItem item, String subDevice, final ResultCallback result) {
		// Identical to updateHubDevices; both post the hub relation list under the child's hub
		// identity.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.relationSetPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("hub_id", item.hub_id);
		request.addIntParam("dev_type", item.hub_type);
		request.addParam("list", subDevice);
		
		return RequestManager.sendRequest(request, new SimpleCallback(result));
	}
	
	
	/**
	 * 按当前语言获取列表
	 */
	public static boolean getLocalizedList(String classes,final ResultCallback callback){
		// An empty or null class list returns false with no request. The language code is read
		// from CydedexApp at call time, so it follows the current app language.
		if(TextUtils.isEmpty(classes)){
			return false;
		}
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.LOCALIZED_LIST);
		request.addParam("token", LoginManager.getToken());
		request.addParam("language", CydedexApp.getLanguageCode());
		request.addParam("list", classes);
		return RequestManager.sendRequest(request, new SimpleCallback(callback));
	}

	/**
	 * 设置分享设备或者视频ID
	 * @param videoID
	 * @param type
	 * @param callback
	 */
	public static boolean setShareItem(int videoID, int type, final ResultCallback callback){
		// Shares SHARE_ITEM_SET with setSharePermission. This variant sends type, while the other
		// sends permission, and both address the item by the integer id.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.SHARE_ITEM_SET);
		request.addParam("token", LoginManager.getToken());
		request.addIntParam("id", videoID);
		request.addIntParam("type", type);
		return RequestManager.sendRequest(request, new SimpleCallback(callback));
	}

	/**
	 * Same endpoint as setShareItem, but only the permission string changes; no type is sent.
	 */
	public static boolean setSharePermission(int videoID, String permission, final ResultCallback callback){
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.SHARE_ITEM_SET);
		request.addParam("token", LoginManager.getToken());
		request.addIntParam("id", videoID);
		request.addParam("permission",permission);
		return RequestManager.sendRequest(request, new SimpleCallback(callback));
	}

	public static boolean queryHubDevice(DeviceItem item, HttpResultListener httpResultListener) {
		// Reads hub_id and hub_type from the child item together with its own physical_id, the
		// same identity setHubDeviceOperation uses.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.HUB_DEVICE_QUERY);
		request.addParam("token", LoginManager.getToken());
		request.addParam("hub_id", item.hub_id);
		request.addIntParam("dev_type", item.hub_type);
		request.addParam("physical_id", item.physical_id);
		return RequestManager.sendRequest(request, httpResultListener);
	}
	
	/**
	 * 重新排序preset
	 * @param physicalId
	 * @param list
	 * @param listener
	 */
	public static boolean reorderPresets(String physicalId, String list, HttpResultListener listener) {
		// Shares the preset-position path with deletePreset; only op_type differs ("reorder"
		// here). pp_ids is the caller's pre-built id list in the order wanted.
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/preset_pos_change");
			request.addParam("token", LoginManager.getToken());
			request.addParam("physical_id", physicalId);
			request.addParam("pp_ids", list);
			request.addParam("op_type", "reorder");
			return RequestManager.sendRequest(request, listener);
		}
		return false;
	}

    /**
     * Generic sender for endpoints without a dedicated method. The token is added first by
     * applyToken, and then each map entry is added by its runtime type. pairs must be non-null
     * because entrySet() is called on it.
     */
    public static boolean requestCustom(HostType host, String api, HashMap<String, Object> pairs, HttpResultListener listener){
        HttpRequest request = new HttpRequest(host, api);
        applyToken(request);
        for(Map.Entry<String, Object> entry : pairs.entrySet()){
            String key = entry.getKey();
            Object value = entry.getValue();
            // Null values are skipped, and any type other than String, Integer or Long falls
            // through every branch and is also dropped. For example,
            // {"a":"x","b":5,"c":true,"d":null} sends a=x and b=5 only. Entry order follows
            // HashMap iteration, not insertion.
            if(value == null) {
                continue;
            }else if(value instanceof String){
                request.addParam(key, (String)value);
            }else if(value instanceof Integer){
                request.addIntParam(key, (Integer)value);
            }else if(value instanceof Long){
                request.addLongParam(key, (Long)value);
            }
        }
        return RequestManager.sendRequest(request, listener);
    }
	
	public static boolean getRecordList(String physicalId, int avType, int startID, int count, int flag,
										int channelId, int start_time, int end_time, HttpResultListener listener)
	{
		// All eight values are sent as given, with no -1 or empty-value filtering, so callers must
		// pass real start_time/end_time values even when they mean "unbounded".
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.recordListPath);
			request.addParam("token", LoginManager.getToken());
			request.addParam("physical_id", physicalId);
			request.addIntParam("start", startID);
			request.addIntParam("count", count);
			request.addIntParam("type", avType);
			request.addIntParam("channel_id", channelId);
			request.addIntParam("flag", flag);
			
			request.addIntParam("start_time", start_time);
			request.addIntParam("end_time", end_time);
			
			return RequestManager.sendRequest(request, listener);
		}
		return false;
	}
	
	/**
	 * 取消alexa的授权
	 * @param result
	 */
	public static boolean unlinkAlexaAccount(HttpResultListener result) {
		// Uses the access host and a literal path. The token is the only parameter.
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ACCESS, "/alexa/unlink_account");
			request.addParam("token", LoginManager.getToken());
			
			return RequestManager.sendRequest(request, result);
		}
		return false;
	}
	
	/**
	 * 删除hub子设备
	 * @param hubId
	 * @param type
	 * @param delList
	 * @param result
	 */
	public static boolean deleteHubDevices(String hubId, int type, String delList, final ResultCallback result) {
		// type is not sent; the request removes entries by hub id with op_type "del".
		// removeSubDevices sends the same request built from a DeviceItem.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.relationBindAltPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("hub_id", hubId);
		request.addParam("op_type", "del");
		request.addParam("list", delList);
		
		return RequestManager.sendRequest(request, new SimpleCallback(result));
	}
	

	/**
	 * Receives a single integer, which CountCallback fills with the parsed count or 0.
	 */
	public interface IntCallback{
		void onResult(int result);
	}
	
	/**
	 * Goes to the discovery host, and the reply is reduced by CountCallback to one integer, so
	 * callback never sees the JSON.
	 */
	public static boolean discoverDevices(int devType, String physicalId, final IntCallback callback) {
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DISCOVERY, ApiUrls.pubDevOperatePath);
			request.addParam("token", LoginManager.getToken());
			request.addIntParam("type", devType);
			request.addParam("physical_id",physicalId);
			return RequestManager.sendRequest(request, new CountCallback(callback));
		}
		return false;
	}
	
	/**
	 * Adapts HttpResultListener to IntCallback by extracting data.count from a successful reply.
	 */
	private static class CountCallback implements HttpResultListener{
		private IntCallback callback;
		
		public CountCallback(IntCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onHttpResult(int result, JSONObject json) {
			// Stays 0 on a failed result code, a missing data object or a missing count field, so
			// callers cannot tell "none found" from a failure.
			int count = 0;
			try{
				if(ResponseUtils.isSuccess(result)){
					JSONObject json_data = json.getJSONObject("data");
					count = json_data.getInt("count");
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Running in finally means the callback fires exactly once per reply, even when
				// parsing threw. For example, a success reply without "data" still yields
				// onResult(0).
				if(callback != null){
					callback.onResult(count);
				}
			}
		}
	}

	public static boolean getHubSubDeviceCount(DeviceItem item, HttpResultListener result) {
		// item is the hub itself (its physical_id is sent as hub_id). There is no token check.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.connectedDevGetPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("hub_id", item.physical_id);
		
		return RequestManager.sendRequest(request, result);
	}

    /**
     * 请求设备升级
     *
     * @param physicalId
     * @param resultListener
     */
    public static boolean requestUpgrade(String physicalId, String passive_id, String tag, String urls, String IP, boolean isOldServer, HttpResultListener resultListener) {
        // The gate checks the new-platform token even when isOldServer is true. The old-platform
        // branch then takes its credential from OldPlatformSession instead.
        if (LoginManager.isTokenValid()) {
            Log.e("aaa","平台============  "+isOldServer);
            HttpRequest request = new HttpRequest(isOldServer ? HostType.HOST_TYPE_OLD_APP : HostType.HOST_TYPE_DEVICE_MGR, isOldServer ? ApiUrls.devUpdatePath : ApiUrls.deviceUpgradePath);
            if(isOldServer){
                LoginInfo info = OldPlatformSession.getLoginInfo();
                // The old server expects the key tokenid with the LoginInfo token id. When no
                // LoginInfo exists, the request goes out with no credential at all.
                if(info != null) request.addParam("tokenid", info.mTokenID);
            }else{
                request.addParam("token", LoginManager.getToken());
            }
            request.addParam("physical_id", physicalId);
            if(!TextUtils.isEmpty(passive_id)) request.addParam("passive_id", passive_id);
            // update_urls is sent only to the new server and only for a non-empty IP. update_url,
            // the singular key, is always sent from urls, even when urls is null.
            if (!TextUtils.isEmpty(IP) && !isOldServer) request.addParam("update_urls", IP);
            request.addParam("version_latest", tag);
            request.addParam("update_url", urls);
            Log.e("aaa","升级链接   "+request.buildUrl());
            return RequestManager.sendRequest(request, resultListener);
        }
        return false;
    }
	
	/**
	 * 获取alexa的授权状态
	 * @param result
	 */
	public static boolean getAlexaStatus(HttpResultListener result) {
		// Same token-only request shape as the other Alexa calls on the access host.
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ACCESS, "/alexa/status");
			request.addParam("token", LoginManager.getToken());
			
			return RequestManager.sendRequest(request, result);
		}
		return false;
	}

	/**
	 * 删除预置位
	 * @param physicalId
	 * @param list
	 * @param listener
	 */
	public static boolean deletePreset(String physicalId, String list, HttpResultListener listener) {
		// Same path as reorderPresets with op_type "delete"; pp_ids names the presets to remove.
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/preset_pos_change");
			request.addParam("token", LoginManager.getToken());
			request.addParam("physical_id", physicalId);
			request.addParam("pp_ids", list);
			request.addParam("op_type", "delete");
			return RequestManager.sendRequest(request, listener);
		}
		return false;
	}

	/**
	 * 获取设备列表详细信息
	 * @param list
	 * @param result
	 * @return
	 */
    public static boolean getDeviceInfos(String list, final ResultCallback result) {
        // Takes a pre-joined id list under physical_ids. There is no token check, and
        // SimpleCallback reports only through callback.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.DEVICE_INFOS);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_ids", list);
        return RequestManager.sendRequest(request, new SimpleCallback(result));
    }

    public static boolean getGroupInfo(String gid, final ResultCallback callback)
    {
        // Looks up one group by gid; there is no token check.
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.GROUP_INFO);
        request.addParam("token", LoginManager.getToken());
        request.addParam("gid", gid);
        return RequestManager.sendRequest(request, new SimpleCallback(callback));
    }

	public static boolean getImageList(String list, ListResultCallback<ImageItem> callback) {
		// Sends the caller's list string on the access host and parses the reply with ListCallback
		// into ImageItem entries.
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ACCESS, ApiUrls.imgRefreshPath);
			request.addParam("token", LoginManager.getToken());
			request.addParam("list", list);
			Logger.logInfo("devlist" + list);
			// Sent through sendRequestOnPool, not sendRequest.
			return RequestManager.sendRequestOnPool(request, new ListCallback<ImageItem>(ImageItem.class, callback));
		}
		return false;
	}
	
	public static boolean getHubInfo(String physicalId, int type, HttpResultListener listener) {
		// type is not sent. Only the hub id reaches connectedDevGetPath, the same request
		// getHubSubDeviceCount builds from an item.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.connectedDevGetPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("hub_id", physicalId);
		return RequestManager.sendRequest(request, listener);
	}
	
	/**
	 * 单台详情信息
	 * @param physical_id
	 * @param result
	 * @return
	 */
	public static boolean getDeviceInfo(final String physical_id, final HttpResultListener result) {
		// An empty physical_id leaves the key out entirely, so the request carries only the token.
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.DEVICE_INFO);
			request.addParam("token", LoginManager.getToken());
			if(!TextUtils.isEmpty(physical_id)) request.addParam("physical_id", physical_id);
			return RequestManager.sendRequest(request, result);
		}
		return false;
	}
	
	/**
	 * get list infomation
	 * @param list
	 * @param result
	 * @return
	 */
	public static boolean getDeviceList(String list, final HttpResultListener result) {
		// The page is fixed at start 0 and count 300 with app_version "5.0", so more than 300
		// devices are cut off at the server's first page.
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.deviceListPath);
			request.addParam("token", LoginManager.getToken());
			request.addIntParam("start", 0);
			request.addIntParam("count", 300);
			request.addParam("physical_ids", list);
			request.addParam("app_version", "5.0");
			return RequestManager.sendRequest(request, result);
		}
		return  false;
	}
	
	/**
	 * 获取设备列表状态信息
	 * @param isNewPlatform true:新平台; false:旧平台
	 * @param list
	 * @param result
	 * @return
	 */
	public static boolean getStatusList(boolean isNewPlatform, String list, final HttpResultListener result) {
		// There is no token check for either platform. The host and the token source both follow
		// isNewPlatform.
		HttpRequest request = new HttpRequest(isNewPlatform ? HostType.HOST_TYPE_DEVICE_MGR : HostType.HOST_TYPE_OLD_APP, ApiUrls.STATUS_LIST);
		request.addParam("token", isNewPlatform ? LoginManager.getToken() : OldPlatformSession.getToken());
		request.addParam("list", list);
		return RequestManager.sendRequest(request, result);
	}
	
	/**
	 * 请求升级信息
	 * @param physical_id
	 * @param result
	 */
	public static boolean checkUpgrade (final String physical_id, boolean isNewPlatform, final HttpResultListener result){
		// Only the new-platform token gates and authenticates this request. The third HttpRequest
		// argument is true here, as it is in requestBatchUpgrade and getSharingList.
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_UPGRADE, ApiUrls.checkUpgradePath, true);
			request.addParam("token", LoginManager.getToken());
			request.addParam("physical_id", physical_id);
			return RequestManager.sendRequest(request, result);
		}
		return false;
	}
	
	/**
	 * Uses the same DEVICE_INFO path as getDeviceInfo and adds live-play flags. An empty phID
	 * omits physical_id.
	 */
	public static boolean setPlayLiveParams(String phID, int playAV, int channelID, int mediaType, final HttpResultListener listener)
	{
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.DEVICE_INFO);
			request.addParam("token", LoginManager.getToken());
			if(!TextUtils.isEmpty(phID)) request.addParam("physical_id", phID);
			request.addIntParam("is_play_live_video", playAV);
			request.addIntParam("channel_id", channelID);
			request.addIntParam("media_type", mediaType);
			return RequestManager.sendRequest(request, listener);
		}
		return false;
	}
	
	public static boolean getPhysicalDeviceList(String list, final HttpResultListener result)
	{
		// Goes to the user-manager host, not the device host. There is no token check.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.PHYSICAL_DEVICE_LIST);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id_list", list);
		return RequestManager.sendRequest(request, result);
	}
	
	/**
	 * 获取设备列表
	 * @param start
	 * @param count
	 * @param type
	 * @param callback
	 */
	public static boolean getDeviceListPage(int start, int count, int type, DeviceListCallback callback) {
		// Pages the new-platform device list and hands the reply to a DeviceListObserver, which
		// parses it on a background task before calling back.
		if(LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.deviceListPath);
			request.addParam("token", LoginManager.getToken());
			request.addIntParam("start", start);
			request.addIntParam("count", count);
			// the type filter is omitted for this default value
			if(type != 131059){
				request.addIntParam("device_types", type);
			}
			request.addParam("app_version", "5.0");
			// The returned value reflects only the new-platform send; the old-platform request
			// below does not affect it.
			boolean ret = RequestManager.sendRequest(request, new DeviceListObserver(type, callback));
			// also request the list from the old platform
			if(!AppConfig.isGlobalBuild()) getOldDeviceList(start, count, type, null); 
			return ret;
		}
		return false;
	}
	
	/**
	 * get the app url for login with amazon
	 * @param result
	 */
	public static boolean getAlexaAppUrl(final HttpResultListener result) {
		// Another token-only Alexa request on the access host.
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ACCESS, "/alexa/alexa_app_url");
			request.addParam("token", LoginManager.getToken());
			
			return RequestManager.sendRequest(request, result);
		}
		return false;
	}


	/**
	 * 删除hub预置位
	 * @param item
	 * @param name
	 * @param result
	 */
	public static boolean deletePresetByName(DeviceItem item, String name, final ResultCallback result) {
		// item is the hub (its physical_id is hub_id). The preset is addressed by name, not by id,
		// with op_type "del".
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.ptPresetSetPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("hub_id", item.physical_id);
		request.addParam("op_type", "del");
		request.addParam("preset_name", name);
		
		return RequestManager.sendRequest(request, new SimpleCallback(result));
	}

	/**
	 * 获取模式列表
	 * @param physicalId
	 * @param modeType
	 * @param listener
	 */
	public static boolean getUserModeList(String physicalId, int modeType, HttpResultListener listener) {

		// Both filters are optional: an empty physicalId omits physical_id and -1 omits mode_type.
		// getPushAlarms sends the same request but parses the reply.
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.deviceModeGetPath);
			request.addParam("token", LoginManager.getToken());
			if(!TextUtils.isEmpty(physicalId)) request.addParam("physical_id", physicalId);
			if(-1 != modeType){
				request.addIntParam("mode_type", modeType);
			}
			return RequestManager.sendRequest(request, listener);
		}

		return false;
	}
	
	/**
	 * 获取hub面板信息
	 * @param isNewPlatform true:新平台; false:旧平台
	 * @param hubID
	 * @param zero
	 * @param listener
	 */
	public static boolean getHubDetails(boolean isNewPlatform, String hubID, int zero, HttpResultListener listener) {
		// Checks the token for the chosen platform only. The int argument is not sent; only hub_id
		// goes with the token.
		if((isNewPlatform && LoginManager.isTokenValid())||(!isNewPlatform && OldPlatformSession.isTokenValid())){
			HttpRequest request = new HttpRequest(isNewPlatform ? HostType.HOST_TYPE_DEVICE_MGR : HostType.HOST_TYPE_OLD_APP, ApiUrls.HUB_DETAILS);
			request.addParam("token", isNewPlatform ? LoginManager.getToken() : OldPlatformSession.getToken());
			request.addParam("hub_id", hubID);
			return RequestManager.sendRequest(request, listener);
		}
		return false;
	}
	
	/**
	 * 请求alexa回调的地址
	 * @param result
	 * @return
	 */
	public static boolean getAlexaFallbackUrl(HttpResultListener result) {
		// Token-only Alexa request; the reply carries the address the server uses for the Alexa
		// return step.
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ACCESS, "/alexa/fallback_url");
			request.addParam("token", LoginManager.getToken());
			
			return RequestManager.sendRequest(request, result);
		}
		return false;
	}

	/**
	 * 批量升级
	 * @param devlist
	 * @param result
	 * @return
	 */
	public static boolean requestBatchUpgrade (String devlist, final HttpResultListener result){
		// Batch upgrade check for several devices at once. pass is always 1, and devlist is passed
		// as one string under devs.
		if(LoginManager.isTokenValid()){
			final boolean isSpeacalBulid = AppConfig.usesCustomUpgradeHost() || AppConfig.usesPartnerUpgradeHost() || AppConfig.usesOemUpgradeHost();
			// Any one of the three AppConfig upgrade flags switches the host; the path is
			// devsCheckPath either way, so only the host changes between builds.
			HttpRequest request = new HttpRequest(isSpeacalBulid ? HostType.HOST_TYPE_UPGRADE_Leftrice_checkupgrade : HostType.HOST_TYPE_UPGRADE, isSpeacalBulid ? ApiUrls.devsCheckPath : ApiUrls.devsCheckPath, true);
			request.addParam("token",LoginManager.getToken());
			request.addIntParam("pass" ,1);
			request.addParam("devs", devlist);
			return RequestManager.sendRequest(request, result);
		}
		return false;
	}

	/**
	 * 生成设备分组(modify)
	 * @param gname
	 * @param physical_list
	 * @param result
	 * @return
     */
	public static boolean modifyGroup(String gname, String physical_list, final HttpResultListener result) {
		// physical_ids is left out when empty, so a group name can be sent without members. There
		// is no token check.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.groupAddPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("gname", gname);
		if(!TextUtils.isEmpty(physical_list)) request.addParam("physical_ids", physical_list);
		return RequestManager.sendRequest(request, result);
	}

	/**
	 * 删除分组(delete)
	 * @param gid
	 * @param result
	 * @return
     */
	public static boolean deleteGroup(String gid, final HttpResultListener result) {
		// Deletes by gid only; there is no token check.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.groupDelPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("gid", gid);
		return RequestManager.sendRequest(request, result);
	}
	/**
	 * 生成设备分组
	 * @param isNewPlatform true:新平台; false:旧平台
	 * @param gname (分组名称)
	 * @param physical_list 
	 * @param result(回调)
	 * @return
	 */
	public static boolean createGroup(boolean isNewPlatform, String gname, String physical_list, final HttpResultListener result) {
		// Platform selects host and token, and physical_ids is always sent, even when empty or
		// null.
		HttpRequest request = new HttpRequest(isNewPlatform ? HostType.HOST_TYPE_DEVICE_MGR : HostType.HOST_TYPE_OLD_APP, ApiUrls.groupAddAltPath);
		request.addParam("token", isNewPlatform ? LoginManager.getToken() : OldPlatformSession.getToken());
		request.addParam("gname", gname);
		request.addParam("physical_ids", physical_list);
		return RequestManager.sendRequest(request, result);
	}
	
	/**
	 * 获取设备模式灯测参数
	 * @param physical_id
	 * @param result（回调）
	 * @return
	 */
	public static boolean getDeviceSettings(String physical_id, final HttpResultListener result) {
		// Plain token-plus-id read on DEVICE_SETTINGS with the raw reply handed back.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.DEVICE_SETTINGS);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id", physical_id);
		return RequestManager.sendRequest(request, result);
	}

	/**
	 * 查询hub子设备信息
	 * @param hubID
	 * @param type
	 * @return
	 */
	public static boolean getNewAccessInfo(boolean isNewPlatform, String hubID, int type, ListIntResultListener<NewAccessInfo> listener) {
		// Gated on the chosen platform's token. ListCallback parses the reply into NewAccessInfo
		// entries and reports through ListIntResultListener. The type argument is not sent.
		if((isNewPlatform && LoginManager.isTokenValid()) || (!isNewPlatform && OldPlatformSession.isTokenValid())){
			HttpRequest request = new HttpRequest(isNewPlatform ? HostType.HOST_TYPE_DEVICE_MGR : HostType.HOST_TYPE_OLD_APP, ApiUrls.NEW_ACCESS_INFO);
			request.addParam("token", isNewPlatform ? LoginManager.getToken() : OldPlatformSession.getToken());
			request.addParam("hub_id", hubID);
			return RequestManager.sendRequest(request, new ListCallback<NewAccessInfo>(NewAccessInfo.class, listener));
		}
		return false;
	}
	
	/**
	 * 获取设备的时间表
	 * @param item  DeviceItem
	 * @param zero 	user id
	 * @param scheduleType
	 * @param listener ScheduleListCallback
	 * @return
	 */
	public static boolean getScheduleList(DeviceItem item, String zero, int scheduleType, final ScheduleListCallback listener) {
		// The user id is optional (empty omits it), while scheduleType always goes out as flag.
		// item must be non-null. The anonymous listener splits the returned entries into two lists
		// before calling back.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.scheduleGetPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id", item.physical_id);
		if(!TextUtils.isEmpty(zero)) request.addParam("user_id", zero);
		request.addIntParam("flag", scheduleType);
		return RequestManager.sendRequest(request, new HttpResultListener() {
					@Override
					public void onHttpResult(int retCode, JSONObject hsRsp) {
						List<ScheduleData> limitItems = null;
						List<ScheduleData> scheItems = null;
						try {
							if (ResponseUtils.isSuccess(retCode)) {
								JSONArray array = hsRsp.getJSONArray("data");
								for(int i = 0; i < array.length(); i++){
									JSONObject object = array.getJSONObject(i);
									ScheduleData data = ScheduleData.createFromJson(object);
									// Entries with is_limit 0 go to the first list and every other
									// value goes to the second. For example, is_limit values [0,
									// 1, 0] give two limits and one schedule. A list stays null
									// when no entry falls into it, so callers must null-check
									// both.
									if(data.is_limit == 0){
										if(limitItems == null) limitItems = new ArrayList<ScheduleData>();
										limitItems.add(data);
									}else{
										if(scheItems == null) scheItems = new ArrayList<ScheduleData>();
										scheItems.add(data);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Always reached, so listener sees the result code even on a failure
							// or a parse exception. After an exception partway through, it gets
							// the entries parsed up to that point.
							if(listener != null) listener.onScheduleList(retCode, limitItems, scheItems);
						}
					}
				});
	}
	
	//get the access devices
	public static boolean getAccessList(DeviceItem item, ListResultCallback<AccessItem> callback){
		// item is the hub, and its own type() goes as dev_type. ListCallback parses the reply into
		// AccessItem entries.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.relationListPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("hub_id", item.physical_id);
		request.addIntParam("dev_type", item.type());
		return RequestManager.sendRequest(request, new ListCallback<AccessItem>(AccessItem.class, callback));
	}
	
	/**
	 * 将设备添加到分组(生成修改模式)
	 * @param cid(分组ID)
	 * @param gname(分组名称)
	 * @param physical_ids(设备ID)
	 * @param result(回调)
	 * @return
	 */
	public static boolean modifyGroupDevices(String cid, String gname, String physical_ids, final HttpResultListener result) {
		// gname is sent only when non-empty, so passing null keeps the current name and changes
		// only the member ids.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.groupModifyPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("gid", cid);
		if(!TextUtils.isEmpty(gname))request.addParam("gname", gname);
		request.addParam("physical_ids", physical_ids);
		return RequestManager.sendRequest(request, result);
	}
	
	/**
	 * Sends one integer setting, named by key, on the door-light path used by setLightSettings.
	 */
	public static boolean setDeviceParam(String physicalId, String key, int value, final ResultCallback callback){
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.doorLightSetPath);
		request.addParam("token",LoginManager.getToken());
		request.addParam("physical_id",physicalId);
		request.addIntParam(key,value);
		return RequestManager.sendRequest(request, new SimpleCallback(callback));
	
	}
	/**
	 * Generic integer write on the device-modify path. The device type goes under dev_type,
	 * whereas setDeviceProperty uses device_type.
	 */
	public static boolean setDeviceOption(DeviceItem item, String key, int value, final ResultCallback callback){
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.deviceModifyPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id", item.physical_id);
		request.addIntParam("dev_type", item.type());
		request.addIntParam(key, value);
		return RequestManager.sendRequest(request, new SimpleCallback(callback));
	}
	/**
	 * String variant of setDeviceOption. Note that the type key here is device_type.
	 */
	public static boolean setDeviceProperty(DeviceItem item, String key, String value, final ResultCallback callback){
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.deviceModifyPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id", item.physical_id);
		request.addIntParam("device_type", item.type());
		request.addParam(key, value);
		return RequestManager.sendRequest(request, new SimpleCallback(callback));
	}
	/**
	 * Takes a raw id and type instead of a DeviceItem. devType -1 omits dev_type, while any other
	 * value, 0 included, is sent.
	 */
	public static boolean setDeviceField(String physicalId, int devType, String key, int value, final ResultCallback callback){
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.deviceModifyPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id", physicalId);
		if(devType != -1) request.addIntParam("dev_type", devType);
		request.addIntParam(key, value);
		return RequestManager.sendRequest(request, new SimpleCallback(callback));
	}

	/**
	 * 获取某设备的时间表
	 * @param physicalId
	 * @param listener
	 */
	public static boolean getSchedule(String physicalId, HttpResultListener listener) {
		// Reads the type-6 schedule that setMotionSchedule and updateMotionSchedule write.
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.scheduleGetPath);
			request.addParam("token", LoginManager.getToken());
			request.addIntParam("schedule_type", 6);
			request.addParam("physical_id", physicalId);
			return RequestManager.sendRequest(request,listener);
		}
		return false;
	}

	/**
	 * alexa授权
	 * @param code
	 * @param state
	 * @param result
	 */
	public static boolean linkAlexaAccount(String code, String state, HttpResultListener result) {
		// Passes the code and state strings to the access host, where the account link is
		// completed server-side.
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ACCESS, "/alexa/link_account");
			request.addParam("token", LoginManager.getToken());
			request.addParam("code", code);
			request.addParam("state", state);
			return RequestManager.sendRequest(request, result);
		}
		return false;
	}

	/**
	 * config is a JSON string, and only four known keys are copied into the request. Any other
	 * keys are ignored.
	 */
	public static boolean setLightConfig(DeviceItem item, String config, final ResultCallback callback){
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.deviceModifyPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id", item.physical_id);
		request.addIntParam("dev_type", item.type());
		// A malformed config, or a value getInt cannot convert, throws JSONException. Keys added
		// before the failure stay in the request, the rest are skipped, and the request is still
		// sent. For example, {"light_mode":"x","light_to":"06:00"} sends neither light_mode nor
		// light_to.
		try{
			JSONObject json = new JSONObject(config);
			if(json.has("light_mode")){
				request.addIntParam("light_mode", json.getInt("light_mode"));
			}
			if(json.has("light_from")){
				request.addParam("light_from", json.getString("light_from"));
			}
			if(json.has("light_to")){
				request.addParam("light_to", json.getString("light_to"));
			}
			if(json.has("light_off_after")){
				request.addIntParam("light_off_after", json.getInt("light_off_after"));
			}			
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return RequestManager.sendRequest(request, new SimpleCallback(callback));
	}
	
	/**
	 * Writes both device_on and device_schedule in one device-modify call.
	 */
	public static boolean setDeviceOnSchedule(DeviceItem item, int on, int sch, final ResultCallback result){
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.deviceModifyPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id", item.physical_id);
		request.addIntParam("dev_type", item.type());
		request.addIntParam("device_on", on);
		request.addIntParam("device_schedule", sch);
		return RequestManager.sendRequest(request, new SimpleCallback(result));
	}

    /**
     * 获取指定type的方案
     * @param physicalId    设备physicalId
     * @param modeType
     * @param observable    回调
     */
    public static boolean getPushAlarms(String physicalId, int modeType, ItemCallback<PushAlarmItem> observable) {
        // Same request as getUserModeList, with the same optional filters. ParcelableListCallback
        // parses the reply into PushAlarmItem objects for the ItemCallback.
        if (LoginManager.isTokenValid()){
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.deviceModeGetPath);
            request.addParam("token", LoginManager.getToken());
            if(!TextUtils.isEmpty(physicalId)) request.addParam("physical_id", physicalId);
            if(-1 != modeType){
                request.addIntParam("mode_type", modeType);
            }
            return RequestManager.sendRequest(request, new ParcelableListCallback<PushAlarmItem>(PushAlarmItem.class, observable));
        }
        return false;
    }
	
	public static boolean getDoorChimeInfo(String physicalID, int devType, ItemCallback<DoorChimeInfo> callback)
	{
		// No token check. ParcelableListCallback parses the reply into DoorChimeInfo for callback.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.DOOR_CHIME_INFO);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id", physicalID);
		request.addIntParam("dev_type", devType);
		return RequestManager.sendRequest(request, new ParcelableListCallback<DoorChimeInfo>(DoorChimeInfo.class, callback));
	}

	public static boolean getPassiveDevices(String physicalID, int devType, ListResultCallback<AccessItem> callback){
		// Same relation-list request as getAccessList, but built from a raw id and type.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.relationListPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("hub_id", physicalID);
		request.addIntParam("dev_type", devType);
		return RequestManager.sendRequest(request, new ListCallback<AccessItem>(AccessItem.class, callback));
	}
	
	public static boolean getCloudDays(final DeviceItem item, final ParcelableObjectResultListener<CloudVaildDay> listener) {
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.recordDatePath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id", item.physical_id);
		request.addIntParam("channel_id", item.channel_id);
		return RequestManager.sendRequest(request, new HttpResultListener() {
			@Override
			public void onHttpResult(int retCode, JSONObject hsRsp) {
				// A failed request or a response without a data array reaches the listener with a
				// failure code (-3 in place of success) and no days. The whole response object, not
				// the "data" array, is passed to createFromJson.
				try {
					// The returned array is discarded; the call exists only to throw when "data"
					// is missing or is not an array, which sends control to the catch.
					hsRsp.getJSONArray("data");
					listener.onObjectResult(retCode, (CloudVaildDay) ParcelableItem.createFromJson(CloudVaildDay.class, hsRsp));
				} catch (Exception e) {
					listener.onObjectResult(ResponseUtils.isSuccess(retCode) ? -3 : retCode, null);
				}
			}
		});
	}
	
	/**
	 * item here represents a group: its physical_id is sent as gid, and the request goes to the
	 * user-manager host.
	 */
	public static boolean setUserGroupOption(DeviceItem item, String key, int value, final ResultCallback callback){
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.groupSetPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("gid", item.physical_id);
		request.addIntParam(key, value);
		return RequestManager.sendRequest(request, new SimpleCallback(callback));
	}
	
	
	
	//设置hub预置位
	public static boolean setPreset(DeviceItem item, String name, int preset_on, final ResultCallback result) {
		// item is the hub, and the preset is named. op_type "set" pairs with the "del" used by
		// deletePresetByName on the same path.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.ptPresetSetPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("hub_id", item.physical_id);
		request.addParam("op_type", "set");
		request.addParam("preset_name", name);
		request.addIntParam("preset_on", preset_on);
		return RequestManager.sendRequest(request, new SimpleCallback(result));
	}

	/**
	 * 取单台设备信息
	 * @param item
	 * @param listener
	 * @return
     */
	public static boolean getDeviceDetail(DeviceItem item, HttpResultListener listener) {
		// Token-gated single-device read on DEVICE_DETAIL; item must be non-null.
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.DEVICE_DETAIL);
			request.addParam("token", LoginManager.getToken());
			request.addParam("physical_id", item.physical_id);
			return RequestManager.sendRequest(request,listener);
		}
		return false;
	}

	
	
	public static boolean setDeviceSetting(DeviceItem item, String key, int value, final ResultCallback callback){
		// Integer write on the user-device-set path, which is separate from device-modify, so
		// settings sent here are stored per user.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.userDeviceSetPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id", item.physical_id);
		request.addIntParam("dev_type", item.type());
		request.addIntParam(key, value);
		return RequestManager.sendRequest(request, new SimpleCallback(callback));
	}
	
	public static boolean getPresetList(String physicalId, HttpResultListener listener){
		// Token-gated read of preset positions on a literal path, the list that reorderPresets and
		// deletePreset change.
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/preset_pos_list");
			request.addParam("token", LoginManager.getToken());
			request.addParam("physical_id", physicalId);
			return RequestManager.sendRequest(request, listener);
		}
		return false;
	}
	
	/**
	 * Old-platform counterpart of getDeviceListPage. It sends the type filter unconditionally as
	 * dev_type. getDeviceListPage calls it with a null callback.
	 */
	public static boolean getOldDeviceList(int start, int count, final int type, final DeviceListCallback callback){
		if (OldPlatformSession.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_OLD_APP, ApiUrls.deviceListPath);
			request.addParam("token", OldPlatformSession.getToken());
			request.addIntParam("start", start);
			request.addIntParam("count", count);
			request.addIntParam("dev_type", type);
			request.addParam("app_version", "5.0");
			return RequestManager.sendRequest(request, new DeviceListObserver(type, callback));
		}
		return false;
	}
	
	/**
	 * Looks devices up by an ids string. There is no token check, and the result goes through
	 * SimpleCallback.
	 */
	public static boolean getDeviceByIds(String ids, final ResultCallback callback){
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.DEVICE_BY_IDS);
		request.addParam("token", LoginManager.getToken());
		request.addParam("ids", ids);
		return RequestManager.sendRequest(request, new SimpleCallback(callback));
	}

	/**
	 * 	获取时间表配置
	 * @param physical_id
	 * @param result
	 * @return
	 */
	public static boolean getScheduleConfig(String physical_id, final HttpResultListener result) {
		// Reads schedule type 7, the type that setScheduleConfig, updateScheduleConfig and
		// saveScheduleConfig write.
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/schedule_get");
			request.addParam("token", LoginManager.getToken());
			request.addParam("physical_id", physical_id);
			request.addIntParam("schedule_type", 7);
			return RequestManager.sendRequest(request, result);
		}
		return false;
	}

	public static boolean getSharingList(String phID, int startID, int count, final ListIntResultListener<SharingInfo> listener){

		// An empty phID omits physical_id. ListCallback parses the reply into SharingInfo entries
		// for listener.
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.shareListPath, true);
			request.addParam("token", LoginManager.getToken());
			if(!TextUtils.isEmpty(phID)) request.addParam("physical_id", phID);
			request.addIntParam("start", startID);
			request.addIntParam("count", count);
			return RequestManager.sendRequest(request, new ListCallback<>(SharingInfo.class, listener));
		}
		return false;
	}

    /**
     * String variant of setDeviceSetting on the user-device-set path; no device type is sent.
     */
    public static boolean setDeviceKeyValue(DeviceItem item, String key, String value, final ResultCallback callback){
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.userDeviceSetPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", item.physical_id);
        request.addParam(key, value);
        return RequestManager.sendRequest(request, new SimpleCallback(callback));
    }
    /**
     * Builds the same request as deleteHubDevices, with the hub id taken from the item's own
     * physical_id.
     */
    public static boolean removeSubDevices(DeviceItem item, String list, final ResultCallback callback) {
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.relationBindAltPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("hub_id", item.physical_id);
        request.addParam("op_type", "del");
        request.addParam("list", list);
        return RequestManager.sendRequest(request, new SimpleCallback(callback));
    }

	/**
	 * Writes schedule type 7. The type argument is not sent.
	 */
	public static boolean setScheduleConfig(String physicalId, int type, String list, HttpResultListener listener) {
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/schedule_set");
			request.addParam("token", LoginManager.getToken());
			request.addParam("physical_id", physicalId);
			request.addIntParam("schedule_type", 7);
			request.addParam("list", list);
			return RequestManager.sendRequest(request, listener);
		}
		return false;
	}

	/**
	 * Builds exactly the same request as setScheduleConfig.
	 */
	public static boolean updateScheduleConfig(String physicalId, int type, String list, HttpResultListener listener) {
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/schedule_set");
			request.addParam("token", LoginManager.getToken());
			request.addParam("physical_id", physicalId);
			request.addIntParam("schedule_type", 7);
			request.addParam("list", list);
			return RequestManager.sendRequest(request, listener);
		}
		return false;
	}

	/**
	 * Builds exactly the same request as setScheduleConfig and updateScheduleConfig.
	 */
	public static boolean saveScheduleConfig(String physicalId, int type, String list, HttpResultListener listener) {
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/schedule_set");
			request.addParam("token", LoginManager.getToken());
			request.addParam("physical_id", physicalId);
			request.addIntParam("schedule_type", 7);
			request.addParam("list", list);
			return RequestManager.sendRequest(request, listener);
		}
		return false;
	}

	/**
	 * Each cruise value is optional through -1, so a call can change one field and leave the
	 * others untouched. For example, (id, -1, 2, -1) sends only cruise_mode=2.
	 */
	public static boolean setCruiseSettings(String physicalId, int autoCruise, int cruiseMode, int cruisePlan, HttpResultListener listener) {
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, "/device/device_modify");
			request.addParam("token", LoginManager.getToken());
			request.addParam("physical_id", physicalId);
			if(autoCruise != -1) request.addIntParam("auto_cruise", autoCruise);
			if(cruiseMode != -1) request.addIntParam("cruise_mode", cruiseMode);
			if(cruisePlan != -1) request.addIntParam("cruise_plan", cruisePlan);
			return RequestManager.sendRequest(request, listener);
		}
		return false;
	}

	/**
	 * Returns nothing and sends without a token check. The forwarding listener calls callback
	 * unconditionally, so callback must be non-null.
	 */
	public static void setMotionTrace(String physicalId, int value, final HttpResultListener callback) {
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.deviceModifyPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id", physicalId);
		request.addIntParam("motion_trace", value);
		RequestManager.sendRequest(request, new HttpResultListener() {
			@Override
			public void onHttpResult(int result, JSONObject json) {
				callback.onHttpResult(result, json);
			}
		});
	}

	/**
	 * Either lookup key may be empty and is then left out. With both empty, only the token is
	 * sent.
	 */
	public static boolean getModelInfo(String deviceModel, String physicalId, HttpResultListener listener) {
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.MODEL_INFO);
		request.addParam("token", LoginManager.getToken());
		if(!TextUtils.isEmpty(deviceModel)) request.addParam("device_model", deviceModel);
		if(!TextUtils.isEmpty(physicalId)) request.addParam("physical_id", physicalId);
		return RequestManager.sendRequest(request, listener);
	}

	/**
	 * passiveId is dropped only when null, so an empty string is still sent. passiveType -1 omits
	 * passive_type, and hubType is not sent.
	 */
	public static boolean getPassiveDeviceInfo(String hubId, int hubType, String passiveId, int passiveType, ListResultCallback<AccessItem> callback) {
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.relationListPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("hub_id", hubId);
		if(passiveId != null) request.addParam("passive_id", passiveId);
		if(passiveType != -1) request.addIntParam("passive_type", passiveType);
		return RequestManager.sendRequest(request, new ListCallback<AccessItem>(AccessItem.class, callback));
	}

	/**
	 * Platform selects host and token with no validity check. op_type "add" is the counterpart of
	 * the "del" requests on the alternative bind path.
	 */
	public static boolean addHubDevices(boolean isNewPlatform, String hubId, int type, String list, final ResultCallback callback) {
		HttpRequest request = new HttpRequest(isNewPlatform ? HostType.HOST_TYPE_DEVICE_MGR : HostType.HOST_TYPE_OLD_APP, ApiUrls.relationBindPath);
		request.addParam("token", isNewPlatform ? LoginManager.getToken() : OldPlatformSession.getToken());
		request.addParam("hub_id", hubId);
		request.addParam("op_type", "add");
		request.addParam("list", list);
		return RequestManager.sendRequest(request, new SimpleCallback(callback));
	}

	/**
	 * Looks up how a device is added (adding_token, add_mode) by its model or its id; either may
	 * be empty and is then left out.
	 */
	public static boolean searchDevices(String deviceModel, String physicalId, HttpResultListener listener) {
		// Uses the same host as getDeviceCount's new-platform branch.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ZINK, ApiUrls.getDevAddInfoPath);
		request.addParam("token", LoginManager.getToken());
		if (!TextUtils.isEmpty(deviceModel)) request.addParam("device_model", deviceModel);
		if (!TextUtils.isEmpty(physicalId)) request.addParam("physical_id", physicalId);
		return RequestManager.sendRequest(request, listener);
	}

	/**
	 * Binds a device to the account. extra is sent only when it is not empty.
	 */
	public static boolean addDevice(boolean isHub, String physicalId, String extra, HttpResultListener listener) {
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.deviceAddPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id", physicalId);
		// The boolean is sent as 1 or 0.
		request.addIntParam("is_hub", isHub ? 1 : 0);
		if (!TextUtils.isEmpty(extra)) request.addParam("extra", extra);
		return RequestManager.sendRequest(request, listener);
	}

	/**
	 * Adds the current new-platform token. Only requestCustom calls it.
	 */
	private static void applyToken(HttpRequest request) {
		request.addParam("token", LoginManager.getToken());
	}

	/**
	 * opType picks the operation on the reset path; both it and devType are sent without
	 * filtering.
	 */
	public static boolean setDeviceOperation(String physicalId, int devType, int opType, HttpResultListener listener) {
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.deviceResetPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id", physicalId);
		request.addIntParam("op_type", opType);
		request.addIntParam("dev_type", devType);
		return RequestManager.sendRequest(request, listener);
	}

	/**
	 * item is the hub. ListCallback parses the reply into PresetItem entries.
	 */
	public static boolean getHubPresets(DeviceItem item, ListResultCallback<PresetItem> callback) {
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.ptPresetGetPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("hub_id", item.physical_id);
		return RequestManager.sendRequest(request, new ListCallback<PresetItem>(PresetItem.class, callback));
	}

	/**
	 * Switches the account-wide mode on the user-manager host; no device is named. Only the result
	 * code reaches callback, and a null callback is allowed.
	 */
	public static boolean switchMode(int modeType, final ResultCallback callback) {
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR, ApiUrls.userConfigSetPath);
			request.addParam("token", LoginManager.getToken());
			request.addIntParam("mode_type", modeType);
			return RequestManager.sendRequest(request, new HttpResultListener() {
				@Override
				public void onHttpResult(int result, JSONObject json) {
					if(callback != null) callback.onResult(result);
				}
			});
		}
		return false;
	}

	/**
	 * Gated on the new-platform token even when isNewPlatform is false. The old platform receives
	 * OldPlatformSession's token under the key tokenid instead of token.
	 */
	public static boolean getAddingDevices(boolean isNewPlatform, ListIntResultListener<AddingDeviceItem> listener) {
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(isNewPlatform ? HostType.HOST_TYPE_DEVICE_MGR : HostType.HOST_TYPE_OLD_APP, ApiUrls.getAddingDevsPath);
			if(isNewPlatform){
				request.addParam("token", LoginManager.getToken());
			}else{
				request.addParam("tokenid", OldPlatformSession.getToken());
			}
			return RequestManager.sendRequest(request, new ListCallback<AddingDeviceItem>(AddingDeviceItem.class, listener));
		}
		return false;
	}

	/**
	 * Builds exactly the same request as setMotionSchedule.
	 */
	public static boolean updateMotionSchedule(String physicalId, String schedule_list, final HttpResultListener result) {
		if (LoginManager.isTokenValid()){
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.scheduleSetPath);
			request.addParam("token", LoginManager.getToken());
			request.addParam("physical_id", physicalId);
			request.addIntParam("schedule_type", 6);
			request.addParam("list", schedule_list);
			return RequestManager.sendRequest(request, result);
		}
		return false;
	}

	/**
	 * item is the hub (its id and type go as hub_id and dev_type), and physicalId names the target
	 * device. Only the result code is forwarded, and a null callback is allowed.
	 */
	public static boolean setBuzzerMode(DeviceItem item, String physicalId, int modeBuzzer, final ResultCallback callback) {
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.deviceModeBuzzerPath);
		request.addParam("token", LoginManager.getToken());
		request.addParam("physical_id", physicalId);
		request.addParam("hub_id", item.physical_id);
		request.addIntParam("dev_type", item.type());
		request.addIntParam("mode_buzzer", modeBuzzer);
		return RequestManager.sendRequest(request, new HttpResultListener() {
			@Override
			public void onHttpResult(int result, JSONObject json) {
				if(callback != null) callback.onResult(result);
			}
		});
	}

    /**
     * Parses a device-list reply on a background AsyncTask and delivers the flattened list on the
     * main thread. The flattened list holds groups, top-level devices and synthesized passive
     * children. One instance serves one request, because the result code and addition count are
     * stored in fields between the two phases.
     */
    private static class DeviceListObserver implements HttpResultListener {
		private int deviceType;
		private DeviceListCallback callback = null;
		public DeviceListObserver(int type, DeviceListCallback callback){
			deviceType = type;
			this.callback = callback;
		}
		
		/**
		 * Written during the reply and read in onPostExecute; addition stays 0 when the reply
		 * failed or its "addition" field could not be read.
		 */
		private int addition = 0;
		private int resultCode = 0;
		
		/**
		 * Turns each passive device listed under a hub into its own DeviceItem, inserted into
		 * deviceList right after the hub. Shared state (key, online flag, capacity masks, owner,
		 * permission, image, time zone) is copied from the hub, and per-device fields come from
		 * the AccessItem.
		 */
		private void addPassiveDevices(DeviceItem device, List<DeviceItem> deviceList){
			for(int i = 0; device.passive_device != null && i < device.passive_device.size(); i++){
				AccessItem access = device.passive_device.get(i);
				// newInstance receives the access item's own device_type, but device_type is
				// overwritten with 31 below after the hub fields are copied.
				DeviceItem item = DeviceItem.newInstance(access.physical_id, access.device_type);
				item.aes_key = device.aes_key;
				item.device_online = device.device_online;
				item.device_extend_capacity = device.device_extend_capacity;
				item.device_supply_capacity = device.device_supply_capacity;
				item.hub_id = device.physical_id;
				item.hub_type = device.type();
				item.image_url = device.image_url;
				item.time_zone  = device.time_zone;
				item.device_capacity_func = device.device_capacity_func;
				item.device_capacities = device.device_capacities;
				item.device_on = device.device_on;
				item.is_owner = device.is_owner;
				item.owner_id = device.owner_id;
				item.from_email = device.from_email;
				item.permission = device.permission;
				item.physical_id = access.physical_id;
				item.device_type = 31;
				item.device_name = access.device_name;
				item.device_model = access.device_model;
				item.device_backlight = access.device_backlight;
				item.device_volume = access.device_volume;
				item.mute = access.mute;
				item.imageflip = access.imageflip;
				item.no_read_num = access.no_read_num;
				// Bit 0 of the access capacity sets bits 11 and 16 of the extended mask (0x800 =
				// 1<<11, 0x10000 = 1<<16) and bit 7 of the supply mask (0x80 = 1<<7), on top of
				// whatever was copied from the hub.
				if((access.device_capacity & (1 << 0)) != 0){
					item.device_extend_capacity |= 0x800L;
					item.device_extend_capacity |= 0x10000L;
					item.device_supply_capacity |= 0x80L;
				}else{
					if (item.isExtendValid(11, false)) {
						item.device_extend_capacity = SystemUtils.flipBit(item.device_extend_capacity, 11, 64);
					}
					if (item.isExtendValid(16, false)) {
						item.device_extend_capacity = SystemUtils.flipBit(item.device_extend_capacity, 16, 64);
					}
					if (item.isExtendValid(7, true)) {
						item.device_supply_capacity = SystemUtils.flipBit(item.device_supply_capacity, 7, 64);
					}
				}
				// Bit 1 of the access capacity adds bit 20 of the extended mask (0x100000 =
				// 1<<20). Bit 20 is the position tested below for the image-flip switch.
				if((access.device_capacity & (1 << 1)) != 0){
					item.device_extend_capacity |= 0x100000L;
				}
				item.alarm_duration = access.alarm_duration;
				item.device_version = access.device_version;
				item.frame_rate = access.frame_rate;
				item.channel_id = access.channel_id;
				// Maps the percentage to a level with strict lower bounds: 76-100 FULL, 51-75
				// HIGH_75, 21-50 HIGH_50, 6-20 LOW, 5 or less EMPTY. For example, exactly 50 gives
				// HIGH_50. The level is written back into the access item as well.
				if(access.battery_percent > 75){
					access.battery_level = BatteryLevel.FULL.value();
				}else if(access.battery_percent > 50){
					access.battery_level = BatteryLevel.HIGH_75.value();
				}else if(access.battery_percent > 20){
					access.battery_level = BatteryLevel.HIGH_50.value();
				}else if(access.battery_percent > 5){
					access.battery_level = BatteryLevel.LOW.value();
				}else{
					access.battery_level = BatteryLevel.EMPTY.value();
				}
				item.battery_level = access.battery_level;
				item.battery_percent = access.battery_percent;
				// The switch mask marks which toggles exist and the status mask which are on. Bit
				// 2 follows extended bit 16 and isMuteon(). Bit 4 follows extended bit 20 and
				// imageflip == 3.
				if(item.isExtendValid(16, false)){
					item.capacity_setting_switch |= 2L;
					if(item.isMuteon()){
						item.capacity_setting_switch_status |= 2L;
					}
				}
				if(item.isExtendValid(20, false)){
					item.capacity_setting_switch |= 4L;
					if(item.imageflip == 3){
						item.capacity_setting_switch_status |= 4L;
					}
				}
				// Two setting-item bits are set for every passive device. Two more depend on
				// supply-capacity positions 7 and 19.
				item.capacity_setting_item |= 0x8000L | 0x100000000L;
				if(item.isExtendValid(7, true)){
					item.capacity_setting_item |= 0x800000L;
				}
				if(item.isExtendValid(19, true)){
					item.capacity_setting_item |= 0x200000000L;
				}

				item.create_time = access.create_time;
				deviceList.add(item);
			}
		}
		
		@Override
		public void onHttpResult(int resultCode, JSONObject json) {
			// Stored so onPostExecute can read it; the background code itself uses the parameter
			// of the same name.
			this.resultCode = resultCode;
			// Parsing runs off the main thread, and AsyncTask delivers onPostExecute back on it,
			// which is where the callback is invoked.
			AsyncTask<String, Void, Object> task = new AsyncTask<String, Void, Object>() {
				@Override
				protected Object doInBackground(String... params) {
					Logger.logInfoWithTag("andy", "-----OnGetListObserver-----1");
					List<DeviceItem> deviceList = null;
					try {
						if(ResponseUtils.isSuccess(resultCode)){
							// Read first, so a reply without "addition" throws before deviceList
							// is created and the callback receives null. A throw later in parsing
							// returns the partial list built so far.
							addition = json.getInt("addition");
							deviceList = new ArrayList<DeviceItem>();
							Set<String> nvrIDs = new HashSet<String>();
							Map<String,DeviceItem> groups = new HashMap<String,DeviceItem>();
							// Group entries are added before devices, so they lead the returned
							// list. They are also indexed by gid so each device can take its
							// group's name in the pass below.
							if(json.has("group")){
								JSONArray groupList = json.getJSONArray("group");
								Logger.logInfo("group_list = " + groupList.toString());
								for(int i = 0; i < groupList.length(); i++){
									JSONObject jsonObject = groupList.getJSONObject(i);
									DeviceItem item = DeviceItem.createFromJson(jsonObject);
									if(item != null){
										deviceList.add(item);
										groups.put(item.gid, item);
									}
								}
							}
							if(json.has("data")){
								JSONArray array = json.getJSONArray("data");
								for(int i = 0; i < array.length(); i++){
									JSONObject jsonObject = array.getJSONObject(i);
									DeviceItem item = DeviceItem.createFromJson(jsonObject);
									if(item != null){
										deviceList.add(item);
										if(item.isNvr()){
											nvrIDs.add(item.physical_id);
										}
										// A device whose type() is 30 has its passive children
										// appended immediately after it.
										if(item.type() == 30){
											addPassiveDevices(item, deviceList);
										}
									}
								}
							}
							// Runs after every entry is known, because a child may come before its
							// NVR in the array. Any item whose hub_id matches an NVR in this reply
							// gets hub_type 1, and any item whose gid matches a group takes that
							// group's gname.
							for(DeviceItem item : deviceList){
								if(nvrIDs.contains(item.hub_id)){
									item.hub_type = 1;
								}
								if(groups.containsKey(item.gid)){
									item.gname = groups.get(item.gid).gname;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					Logger.logInfoWithTag("andy", "-----OnGetListObserver-----2");
					return deviceList;
				}

				@Override
				protected void onPostExecute(Object result) {
					// Reads resultCode through DeviceListObserver.this, the field saved in
					// onHttpResult. result is null on failure.
					if(callback != null) callback.onDeviceList(DeviceListObserver.this.resultCode, (List<DeviceItem>) result, addition);
				};
			};
			task.execute();
		}
	}
    
	/**
	 * limits holds the entries with is_limit 0 and schedules holds all the others. Either list may
	 * be null when it received no entries or the reply failed.
	 */
	public interface ScheduleListCallback{
		void onScheduleList(int resultCode, List<ScheduleData> limits, List<ScheduleData> schedules);
	}

	/**
	 * list is null when the request failed or parsing stopped before the list was created.
	 * addition is the reply's "addition" value, or 0 in those cases.
	 */
	public interface DeviceListCallback{
		void onDeviceList(int resultCode, List<DeviceItem> list, int addition);
	}
}
