/*
 * Holds a device's position in an ordering, read from JSON through createFromJson, the method
 * named in the class annotation.
 */
package com.cydedex.data;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ParserAnnotation;

import org.json.JSONObject;

@ParserAnnotation(method = "createFromJson")
public class SortDeviceItem extends SerializableItem {

	public int index;
	public String physical_id = "";

	public static SortDeviceItem createFromJson(JSONObject jsonObj) {
		return SerializableItem.createFromJson(SortDeviceItem.class, jsonObj);
	}

	@Override
	public boolean fromJsonObj(JSONObject jsonObj) {
		try {
			// Returns false, after logging, if Nson.fromJson throws.
			Nson.fromJson(this, jsonObj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
