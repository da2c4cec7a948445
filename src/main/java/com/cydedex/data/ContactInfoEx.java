/*
 * Pairs a ContactInfo with a friendship flag, both read from one JSON object. The contact is
 * rebuilt from that object only when it has an "id" key; otherwise the current contact, null by
 * default, is kept. is_friend keeps its current value when its key is absent. isFriend is true
 * only for the value 1.
 */
package com.cydedex.data;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.annotation.ExcluderAnnotation;

import org.json.JSONObject;

/**
 * 包含是否是好友的用户信息
 */
public class ContactInfoEx extends SerializableItem {
	
	public static final int FRIEND = 1;
	
	private static final long serialVersionUID = 1L;
	
	public int is_friend = 0;
	
	@ExcluderAnnotation
	public ContactInfo contact = null;
	
	/**
	 * 构造
	 */
	public ContactInfoEx() {}
	
	/**
	 * 构造
	 */
	public ContactInfoEx(ContactInfo info) {
		contact = info;
	}

	@Override
	public boolean fromJsonObj(JSONObject jo) {
		try {
			if (jo.has("id")) {
				contact = ContactInfo.createFromJson(jo);
			}
			is_friend = jo.optInt("is_friend", is_friend);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 从json对象构造
	 */
	public static ContactInfoEx createFromJson(JSONObject jo) {
		return createFromJson(ContactInfoEx.class, jo);
	}
	
	/**
	 * 用户是否是好友关系
	 */
	public boolean isFriend() {
		return is_friend == FRIEND;
	}
}
