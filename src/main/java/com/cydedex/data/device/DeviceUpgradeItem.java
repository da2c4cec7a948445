/*
 * Holds one device firmware upgrade record filled from JSON by Nson, then derives last_version
 * from the semicolon-separated newver list; the STATR constants label upgrade progress held in
 * state.
 */
package com.cydedex.data.device;

import android.text.TextUtils;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * Device Firmware Upgrade Item
 */
public class DeviceUpgradeItem extends SerializableItem
{
	private static final long serialVersionUID = 1L;

	/*************************************************************************
	 * State Value
	 ************************************************************************/
	public static final int STATR_Success = 0;
	public static final int STATR_Updating = 1;
	public static final int STATR_Failed = 2;
	public static final int STATR_Available = 3;

	public String last_version = "";
	public String url = "";
	public String urls = "";
	public int force = 0;
	public int silence = 0;
	public String newver;
	public String desc = "";
	public int state = STATR_Success;
	public int progress = 0;

	/**
	 * creat DeviceUpgradeItem by json data
	 * @param obj json data
	 * @return DeviceUpgradeItem instance
	 */
	public static DeviceUpgradeItem createFromJson(JSONObject obj) {
		// The boolean from fromJsonObj is not checked, so on a parse failure the caller still gets
		// an item holding defaults plus any fields set before the exception.
		DeviceUpgradeItem item = new DeviceUpgradeItem();
		item.fromJsonObj(obj);
		return item;
	}

	/**
	 * Get Data by json data
	 * @param obj json data
	 */
	@Override
	public boolean fromJsonObj(JSONObject obj) {
		try {
			Nson.fromJson(this, obj);
			if (!TextUtils.isEmpty(newver)) {
				// Line breaks are stripped before splitting so the chosen entry carries no stray
				// newline.
				if (newver.contains("\n")) {
					newver = newver.replace("\n", "");
				}

				// Example: "1.0.2;1.0.3" splits into two parts and last_version becomes "1.0.3";
				// split drops trailing empty strings, so "1.0.3;" gives the same result.
				String[] newversions = newver.split(";");
				if (newversions != null && newversions.length > 0)
					last_version =  newversions[newversions.length - 1];
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
