/*
 * Turns one server JSON response into static, process-wide state: a few preference ints, a main
 * popup, a promotion page, a bottom ad, a top banner list and an unread message count.
 * parseFromJson writes the required and optional ints to CommonPrefs. It then fills the shared
 * nested objects in place through their fromJsonObj, and finally calls saveToPreferences, which
 * copies them into UserPrefs under version rules. The nested objects are reused across calls and
 * only overwrite keys that are present, so a field missing from a later response keeps its earlier
 * value.
 */
package com.cydedex.data;

import android.text.TextUtils;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.data.base.SerializableItem;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopInfo {
	
	
	
	/**
	 * Shared by every caller through getBanners; its contents are replaced only when a response
	 * carries main_top_banner, otherwise the previous call's banners stay.
	 */
	private static List<Banner> banners = new ArrayList<PopInfo.Banner>();
	
	/**
	 * Each of these instances lives for the whole process and is refilled in place by
	 * parseFromJson, then read by saveToPreferences.
	 */
	private static MainPopup mainPopup = new MainPopup();
	private static PromotionPage promotionPage = new PromotionPage();
	public static MsgList msgList = new MsgList();
	private static MainBotad mainBotad = new MainBotad();
	/**
	 * Returns true only when the whole pass, including saveToPreferences, finishes; any exception
	 * returns false, but preference writes made before the failure are kept.
	 */
	public static boolean parseFromJson(JSONObject jobj) {
		try {
			// These three keys are required: getInt throws when one is missing or not numeric, so
			// none of the CommonPrefs writes below happen and the method returns false.
			int alarmSavedTime = jobj.getInt("alarm_saved_time");
			int cloudFreeTime = jobj.getInt("cloud_free_time");
			int cvrIsOpen = jobj.getInt("cvr_service_status");
			CommonPrefs.putInt("key_alarm_saved_time", alarmSavedTime);	//录像时长
			CommonPrefs.putInt("key_cloud_free_time", cloudFreeTime);		//免费云服务时长
			CommonPrefs.putInt("key_cvr_service_status", cvrIsOpen);		//是否开通了连续云录
			// Optional flags are written only when present, so an absent key leaves the previously
			// stored value in CommonPrefs.
			if (jobj.has("playback_flag")) {
				int playBackIsPrivate = jobj.getInt("playback_flag");
				Logger.logInfo("playback_flag = " + playBackIsPrivate);
				CommonPrefs.putInt("key_use_private_cloud_play", playBackIsPrivate);
			}
			if (jobj.has("op_report_flag")) {
				int opReportFlag = jobj.getInt("op_report_flag");
				Logger.logInfo("op_report_flag = " + opReportFlag);
				CommonPrefs.putInt("key_op_report_flag", opReportFlag);
			}
			if (jobj.has("popup_list")) {
				JSONObject jpopupsObj = jobj.getJSONObject("popup_list");
				if (jpopupsObj != null && jpopupsObj.has("main_popup")) {
					JSONObject jmainPopupObj = jpopupsObj.getJSONObject("main_popup");
					// The nested parse's boolean is ignored: a wrong-typed key inside main_popup
					// leaves the fields read before it updated, and parsing carries on with the
					// next section.
					getMainPopup().fromJsonObj(jmainPopupObj);
				}
				if (jpopupsObj != null && jpopupsObj.has("promotion_page")) {
					JSONObject jpromotionPageObj = jpopupsObj.getJSONObject("promotion_page");
					getPromotionPage().fromJsonObj(jpromotionPageObj);
				}
				//弹窗广告
				if (jpopupsObj != null && jpopupsObj.has("main_botad")) {
					JSONObject jmainBotadObj = jpopupsObj.getJSONObject("main_botad");
					getMainBotad().fromJsonObj(jmainBotadObj);
				}
				
				if (jpopupsObj != null && jpopupsObj.has("main_top_banner")) {
					JSONArray jbannersArr= jpopupsObj.getJSONArray("main_top_banner");
					// Cleared only inside this branch, so an empty array gives an empty list while
					// a missing key keeps the old banners.
					getBanners().clear();
					for (int i = 0; i < jbannersArr.length(); i++) {
						// A fresh Banner per entry, so defaults such as id apply to entries that
						// lack that key instead of values carried over from another banner.
						Banner newBanner = new Banner();
						newBanner.fromJsonObj(jbannersArr.getJSONObject(i));
						// The list is cleared above, so it holds only the banners of this call.
						getBanners().add(newBanner);
					}
					
				}
			}
			// Read from the top-level object.
				if (jobj != null && jobj.has("message_list")) {
					// Looked up on the top-level response, not inside popup_list like the sections
					// above.
					JSONObject jmshList = jobj.getJSONObject("message_list");
					if(null != jmshList) {
						getMsgList().fromJsonObj(jmshList);
					}
				}
					
				
			// Runs after every section is parsed so it sees this response's values; sections
			// absent from the response are saved from whatever earlier calls left.
			saveToPreferences();
			return true;
		}catch (Exception e) {
			return false;
		}
	}
	
	public static MainPopup getMainPopup() {
		return mainPopup;
	}
	
	/**
	 * Applies different rules per item: the main popup and promotion page are stored only on a
	 * higher version, the unread count is always stored, and the bottom ad is always stored after
	 * updating a same-version flag.
	 */
	public static void saveToPreferences() {
		int mainPopup_version = mainPopup.version;
		String mainPopup_url = mainPopup.url;
		int mainPopup_time = mainPopup.time;
		// Gate on a strictly higher version than stored (default 0): stored 3 and incoming 4 sets
		// the show flag and saves url and time; incoming 3 or a popup never parsed (version 0)
		// changes nothing.
		if (mainPopup_version > UserPrefs.getInt("key_show_home_main_popup_version", 0)) {
			UserPrefs.putBoolean("key_show_home_main_popup", true);
			UserPrefs.putInt("key_show_home_main_popup_version", mainPopup_version);
			UserPrefs.putString("key_show_home_main_popup_url", mainPopup_url);
			UserPrefs.putInt("key_show_home_main_popup_time", mainPopup_time);
		}
		
		int promotionPage_version = promotionPage.version;
		String promotionPage_url = promotionPage.url;
		String promotionPage_link = promotionPage.link;
		int promotionPage_time = promotionPage.time;
		// On a higher version, version, url, link and time are all stored, but the show flag is
		// set only for a non-empty url and is never cleared here.
		if (promotionPage_version > UserPrefs.getInt("key_promotion_page_version", 0)) {
			if (!TextUtils.isEmpty(promotionPage_url)) {
				UserPrefs.putBoolean("key_promotion_page", true);
			}
			UserPrefs.putInt("key_promotion_page_version", promotionPage_version);
			UserPrefs.putString("key_promotion_page_url", promotionPage_url);
			UserPrefs.putString("key_promotion_page_link_url", promotionPage_link);
			UserPrefs.putInt("key_promotion_page_time", promotionPage_time);
			// The image is preloaded only when the version rises, through the token-bearing URL.
			ImageLoader.loadImage(UrlUtils.buildUrlWithToken(promotionPage_url),null);
		}
		//保存消息个数
		int mshCount = msgList.messages;
		// Written on every call: the count from message_list, or the value left by an earlier
		// call, or 0 if none was ever parsed.
		UserPrefs.getPrefs().putInt("key_unread_msg_number", mshCount);
		
		//弹窗广告
		int mAd_version = mainBotad.version;
		String mAd_url = mainBotad.url;
		String mAd_link = mainBotad.link;
		int mAd_time = mainBotad.time;
		// -1 means no version stored yet, so the first save marks the ad as the same; later a
		// different version sets false, and an equal version leaves the flag as it was. Stored 2
		// and incoming 3 sets false, and a later incoming 3 leaves it false.
		if(UserPrefs.getPrefs().getInt("key_main_ad_version", -1) == -1){
			UserPrefs.putBoolean("key_main_ad_same", true);
		}else if(UserPrefs.getPrefs().getInt("key_main_ad_version", -1) != mAd_version){
			UserPrefs.putBoolean("key_main_ad_same", false);
		}
		// The ad fields are overwritten on every save, whatever the version comparison gave.
		UserPrefs.putInt("key_main_ad_version", mAd_version);
		UserPrefs.putString("key_main_ad_url", mAd_url);
		UserPrefs.putString("key_main_ad_link", mAd_link);
		UserPrefs.putInt("key_main_ad_time", mAd_time);
		
		
	}
	
	public static MsgList getMsgList() {
		return msgList;
	}
	public static PromotionPage getPromotionPage() {
		return promotionPage;
	}
	
	public static List<Banner> getBanners() {
		return banners;
	}
	
	public static MainBotad getMainBotad() {
		return mainBotad;
	}
	
	/**
	 * 主页弹窗广告
	 */
	 public static class MainBotad extends SerializableItem {
		private static final long serialVersionUID = 1L;
		/**
		 * Filled from the main_botad object; version starts at 0 and content at "", so toJsonObj
		 * emits those values even if the keys never arrived.
		 */
		public String url;
		public String link;
		public int time;
		public int version = 0;
		public String content = "";
		/**
		 * Overwrites only keys present in jobj; a wrong-typed value throws JSONException, returns
		 * false, and keeps the fields already assigned before it.
		 */
		@Override
		public boolean fromJsonObj(JSONObject jobj) {
			try {
				if (jobj.has("url")) {
					url = jobj.getString("url");
				}
				if (jobj.has("link")) {
					link = jobj.getString("link");
				}
				if (jobj.has("time")) {
					time = jobj.getInt("time");
				}
				if (jobj.has("version")) {
					version = jobj.getInt("version");
				}
				if(jobj.has("content")){
					content = jobj.getString("content");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		@Override
		public JSONObject toJsonObj() {
			// Adds this item's fields on top of the base object; in org.json, putting a null url
			// or link removes that key, so unset strings are absent from the output.
			JSONObject jobj = super.toJsonObj();
			try {
				jobj.put("url", url);
				jobj.put("link", link);
				jobj.put("time", time);
				jobj.put("version", version);
				jobj.put("content", content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jobj;
		}
	}

	/**
	 * Same parse and serialize rules as MainBotad, without a content field; saveToPreferences
	 * compares its version with the stored one.
	 */
	public static class MainPopup extends SerializableItem {
		private static final long serialVersionUID = 1L;
		public String url;
		public String link;
		public int time;
		public int version = 0;
		@Override
		public boolean fromJsonObj(JSONObject jobj) {
			try {
				if (jobj.has("url")) {
					url = jobj.getString("url");
				}
				if (jobj.has("link")) {
					link = jobj.getString("link");
				}
				if (jobj.has("time")) {
					time = jobj.getInt("time");
				}
				if (jobj.has("version")) {
					version = jobj.getInt("version");
				}

			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		@Override
		public JSONObject toJsonObj() {
			JSONObject jobj = super.toJsonObj();
			try {
				jobj.put("url", url);
				jobj.put("link", link);
				jobj.put("time", time);
				jobj.put("version", version);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jobj;
		}
	}
	
	/**
	 * Same shape as MainPopup; saveToPreferences stores it only on a higher version and uses url
	 * to decide the show flag and preload.
	 */
	public static class PromotionPage extends SerializableItem {
		private static final long serialVersionUID = 1L;
		public String url;
		public String link;
		public int time;
		public int version = 0;
		@Override
		public boolean fromJsonObj(JSONObject jobj) {
			try {
				if (jobj.has("url")) {
					url = jobj.getString("url");
				}
				if (jobj.has("link")) {
					link = jobj.getString("link");
				}
				if (jobj.has("time")) {
					time = jobj.getInt("time");
				}
				if (jobj.has("version")) {
					version = jobj.getInt("version");
				}

			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		@Override
		public JSONObject toJsonObj() {
			JSONObject jobj = super.toJsonObj();
			try {
				jobj.put("url", url);
				jobj.put("link", link);
				jobj.put("time", time);
				jobj.put("version", version);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jobj;
		}
	}
	
	
	/**
	 * Carries only the unread count; it keeps the base class's toJsonObj, so messages is not
	 * written by any override here.
	 */
	public static class MsgList extends SerializableItem {
		private static final long serialVersionUID = 1L;
		
		public int messages;
		
		
		@Override
		public boolean fromJsonObj(JSONObject jobj) {
			try {
				
				if(jobj.has("messages")) {
					messages = jobj.getInt("messages");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}
	


	/**
	 * One entry of main_top_banner; id keeps its default when the entry has no id key, and the
	 * other strings stay null.
	 */
	public static class Banner extends SerializableItem {
	
		private static final long serialVersionUID = 1L;
		public String id = "aaaa";
		public String url;
		public String link;
		public int redirect;
		public int version = 0;
		public String title;
		@Override
		public boolean fromJsonObj(JSONObject jobj) {
			try {
				if (jobj.has("id")) {
					id = jobj.getString("id");
				}
				if (jobj.has("url")) {
					url = jobj.getString("url");
				}
				if (jobj.has("link")) {
					link = jobj.getString("link");
				}
				if (jobj.has("redirect")) {
					redirect = jobj.getInt("redirect");
				}
				if (jobj.has("version")) {
					version = jobj.getInt("version");
				}
				if (jobj.has("title")) {
					title = jobj.getString("title");
				}

			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		/**
		 * Writes all six fields; null strings such as a missing title are dropped by
		 * JSONObject.put.
		 */
		@Override
		public JSONObject toJsonObj() {
			JSONObject jobj = super.toJsonObj();
			try {
				jobj.put("id", id);
				jobj.put("url", url);
				jobj.put("link", link);
				jobj.put("redirect", redirect);
				jobj.put("version", version);
				jobj.put("title", title);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jobj;
		}
	}
}
