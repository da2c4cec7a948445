package com.cydedex.data.device;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * New Access Item
 */
public class NewAccessInfo extends SerializableItem
{
	public String physical_id = null;
	public int device_type = -1;
	public String pic_url = null;

	/**
	 * Get Data by json data
	 * @param obj json data
	 */
	@Override
	public boolean fromJsonObj(JSONObject obj) {
		// Parse errors are printed and reported as false. The null and -1 defaults remain if Nson
		// sets nothing.
		try {
			Nson.fromJson(this, obj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
