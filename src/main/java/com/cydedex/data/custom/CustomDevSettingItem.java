package com.cydedex.data.custom;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * Device Setting Item
 */
public class CustomDevSettingItem extends SerializableItem
{
	/***  Blue Tooth Setting. */
	public int blue_tooth;
	/***  Device Temperature. */
	public int temperature;
	/***  Door Chime. */
	public int door_chime;
	/***  Voice Message. */
	public int voice_msg;
	/***  Ring Alert. */
	public int ring_alert;
	/***  Smart Access. */
	public int smart_access;
	/***  Z-Smart. */
	public int z_smart;
	/***  Buzzer Setting. */
	public int buzzer_setting;
	/***  Night Light Setting. */
	public int night_light_setting;
	/***  Light Schedule. */
	public int light_schedule;
	/***  Thermostat Schedule. */
	public int thermostat_schedule;
	/***  Device Humidity. */
	public int humidity;
	/***  Signal Strength. */
	public int signal_strength;
	/***  Back Light Adjust. */
	public int back_light_adjust;
	/***  Network State. */
	public int network_state;
	/***  Storage Management. */
	public int storage_mgr;
	/***  Share Management. */
	public int share_mgr;
	/***  Usage Data. */
	public int usage_data;
	/***  Cloud Service. */
	public int cloud_service;
	/***  Device Volume. */
	public int device_volume;
	/***  Power Management. */
	public int power_management;
	/***  Temperature Protection. */
	public int temp_protect;
	/***  Frame Rate. */
	public int frame_rate;
	/***  Detection Area. */
	public int detection_area;
	/***  Motion Clip Length. */
	public int motion_clip_length;
	/***  Night Vision Schedule. */
	public int night_vision_schedule;
	/***  Mode Setting. */
	public int mode_setting;
	/***  Preset Setting. */
	public int preset_setting;
	/***  Sound Detection. */
	public int sound_detection;
	/***  Detection Setting. */
	public int detection_setting;
	/***  Light Control. */
	public int light_control;
	/***  Motion Trace. */
	public int motion_trace;
	/***  Night Vision. */
	public int night_vision;

	/**
	 * Get Data by json data
	 * @param obj json data
	 */
	@Override
	public boolean fromJsonObj(JSONObject obj) {
		// A parse error is printed and reported as false, never thrown. Any field Nson leaves
		// untouched stays 0, and CustomItem.isNeeded treats 0 as not needed, so the matching
		// setting is hidden.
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
		// Every public int flag is written through Nson. Field names therefore act as the JSON
		// keys, so renaming a field changes the format.
		return Nson.toJson(this);
	}
}
