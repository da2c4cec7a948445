/*
 * Holds a mode's position in an ordering, read from JSON through createFromJson, the method named
 * in the class annotation.
 */
package com.cydedex.data;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ParserAnnotation;

import org.json.JSONObject;

@ParserAnnotation(method = "createFromJson")
public class SortModeItem extends SerializableItem {

	public int index;
	/**
	 * Stays -1 until a mode_type is read.
	 */
	public int mode_type = -1;
	
	public static SortModeItem createFromJson(JSONObject jsonObj) {
		return SerializableItem.createFromJson(SortModeItem.class, jsonObj);
	}

	@Override
	public boolean fromJsonObj(JSONObject jsonObj) {
		try {
			Nson.fromJson(this, jsonObj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
