package com.cydedex.data.custom;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * Tab Page Item
 */
public class CustomTabPageItem extends SerializableItem
{
	/*** Home page. */
	public int home;
	/*** Discovery page. */
	public int discovery;
	/*** Event page. */
	public int event;
	/*** Me page. */
	public int me;
	/*** Voice control page. */
	public int voice_control;

	/**
	 * Get Data by json data
	 * @param obj json data
	 */
	@Override
	public boolean fromJsonObj(JSONObject obj) {
		// A parse error is printed and returned as false. Tab flags Nson does not set stay 0,
		// which isNeeded treats as hidden.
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
}
