/*
 * Sends one operation record to the access host's report endpoint unless reporting is switched off
 * in CommonPrefs or the login token is invalid. The request carries app and device details plus a
 * JSON array holding one object, and the caller's listener receives the raw result.
 */
package com.cydedex.api;

import android.text.TextUtils;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ApiUrls.HostType;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestManager;
import com.cydedex.http.RequestManager.HttpResultListener;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpReporter extends HttpCallbacks {

	public static boolean reportOp(String did, int op_type, long op_time, String result, HttpResultListener callback)
	{
		// The flag defaults to 1, so reporting is on unless a stored value of exactly 0 turns it
		// off.
		if (CommonPrefs.getInt("key_op_report_flag", 1) == 0) 
		{
			return false;
		}
		
		if (LoginManager.isTokenValid())
		{
			HttpRequest apiRequest = new HttpRequest(HostType.HOST_TYPE_ACCESS, ApiUrls.opReportPath);

			if (!TextUtils.isEmpty(LoginManager.getToken())) 
			{
				apiRequest.addParam("token", LoginManager.getToken());
			}
			apiRequest.addParam("APPVer", CydedexApp.getVersionName());
			apiRequest.addIntParam("OSVer", android.os.Build.VERSION.SDK_INT);
			apiRequest.addParam("Phone", android.os.Build.MODEL);
			apiRequest.addIntParam("cid", AppConfig.platformCode);
			apiRequest.addIntParam("platform", AppConfig.brandCode);
			apiRequest.addIntParam("client", 0);
			
			try 
			{
				JSONArray array = new JSONArray();
				JSONObject item = new JSONObject();
			
				// An empty did is left out of the object instead of sent as an empty string.
				if (!did.isEmpty()) {
					item.put("did", did);
				}
				item.put("op_type", op_type);
				item.put("op_time", op_time);
				item.put("result", result);

				array.put(item);

				Logger.logInfoWithTag("op_report", "content:" + array.toString());
				apiRequest.addParam("content", array.toString());
			}
			catch (JSONException e) 
			{
				// On a JSON error the request is still sent, just without a content parameter.
				e.printStackTrace();
			}
			
			return RequestManager.sendRequest(apiRequest, callback);
		}
		return false;
	}
}
