/*
 * Holds a hub id, pipe index and pipe name in public fields; its fromJsonObj reads none of them
 * and returns false.
 */
package com.cydedex.data;

import com.cydedex.data.base.SerializableItem;

import org.json.JSONObject;

public class PipeItem extends SerializableItem{

	
	public String hub_id;
	public int pipe_index;
	public String pipe_name;
	
	
	@Override
	public boolean fromJsonObj(JSONObject jsonObj) {
		return false;
	}

}
