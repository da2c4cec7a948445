package com.cydedex.data.custom;

import android.view.View;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * Custom Item
 */
public class CustomItem extends SerializableItem
{
	/*** Main Tab Page Setting. */
	public CustomTabPageItem main_tab_page = new CustomTabPageItem();
	/*** Home Action Setting. */
	public CustomActionItem home_action = new CustomActionItem();
	/*** Device Setting. */
	public CustomDevSettingItem dev_setting;
	/*** Device Add. */
	public CustomDevAddItem dev_add = new CustomDevAddItem();

	/**
	 * Get Data by json data
	 * @param obj json data
	 */
	@Override
	public boolean fromJsonObj(JSONObject obj) {
		// Unlike the other three members, dev_setting has no default instance. It stays null
		// unless Nson fills it, so check it before reading its flags.
		try {
			Nson.fromJson(this, obj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Return json object of Data
	 * @return The json data of Data instance
	 */
	@Override
	public JSONObject toJsonObj() {
		return Nson.toJson(this);
	}

	@Override
	public String toString() {
		return toJsonObj().toString();
	}

	/**
	 * get data visibility
	 * @param customStatus custom status
	 * @return visibility of view
	 */
	public static int getVisibility(int customStatus){
		// Only status 1 makes the view VISIBLE. A value of 0, 2 or a negative number gives GONE.
		return (!isNeeded(customStatus)) ? View.GONE : View.VISIBLE;
	}

	/**
	 * whether data is needed
	 * @param customStatus custom status
	 */
	public static boolean isNeeded(int customStatus){
		return (customStatus == 1) ? true : false;
	}
}
