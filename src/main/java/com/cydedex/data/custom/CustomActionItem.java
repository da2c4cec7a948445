package com.cydedex.data.custom;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * Home Action Item
 */
public class CustomActionItem extends SerializableItem
{
	/***  Light. */
	public int light;
	/***  Alert. */
	public int alert;
	/***  Video. */
	public int video;
	/***  Share. */
	public int share;
	/***  Gallery. */
	public int gallery;
	/***  Network. */
	public int network;
	/***  Contacts. */
	public int contacts;
	/***  Cloud Service. */
	public int cloud_service;
	/***  Assistant. */
	public int assistent;
	/***  Activity. */
	public int activity;
	/***  Public Live. */
	public int public_live;
	/***  Friend Group. */
	public int friend_group;
	/***  System Setting. */
	public int system_setting;
	/***  Help and Feedback. */
	public int help_feedback;
	/***  Shop. */
	public int shop;
	/***  Environment. */
	public int environment;

	/**
	 * Get Data by json data
	 * @param obj json data
	 */
	@Override
	public boolean fromJsonObj(JSONObject obj) {
		// Errors from Nson are printed and turned into false instead of being thrown, so callers
		// must check the return value.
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
		// The output is whatever Nson builds from this object's fields; no keys are added or
		// renamed here.
		return Nson.toJson(this);
	}
}
