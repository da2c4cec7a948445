package com.cydedex.data.device;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * Device Adding Item
 */
public class AddingDeviceItem extends SerializableItem
{
	private static final long serialVersionUID = 1L;

	public int device_type;
	public String physical_id;
	public String pic_url;
	public int device_state;
	public int trial_duration;

	/**
	 * Get Data by json data
	 * @param obj json data
	 */
	@Override
	public boolean fromJsonObj(JSONObject obj) {
		// Parse errors are printed and reported as false. No derived fields are computed after
		// parsing.
		try {
			Nson.fromJson(this, obj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
