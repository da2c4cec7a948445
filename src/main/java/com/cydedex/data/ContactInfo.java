/*
 * Holds one contact, stored in the "friend" table through the DB annotations and exchanged as
 * JSON. fromJsonObj maps JSON onto the fields with Nson. The four user-editable extras (label,
 * note, sharemoment, hidemoment) have their own expand methods, and toJsonObj appends them to the
 * base class output. Equality and hashing use only id, and showName picks the best non-empty name.
 */
package com.cydedex.data;

import android.text.TextUtils;

import com.cydedex.data.base.SerializableItem;
import com.cydedex.social.SocialType;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ExcluderAnnotation;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录信息
 */
@DBTableAnnotation(tableName = "friend")
public class ContactInfo extends SerializableItem {
	
	private static final long serialVersionUID = 1L;
	
	@DBFieldAnnotation
	public long create_time;
	
	/**
	 * id is the unique column and the only field that equals and hashCode look at.
	 */
	@DBFieldAnnotation(isUnique = true, notNull = false)
	public String id;

	@DBFieldAnnotation(notNull = false)
	public String email;

	@DBFieldAnnotation(notNull = false)
	public String username;
	
	@DBFieldAnnotation(notNull = false)
	public String nickname;
	
	@DBFieldAnnotation(notNull = false)
	public String photoid;
	
	public String own_idc;
	
	public String about;
	
	@DBFieldAnnotation
	public int gender;
	
	public int showdevice;
	
	@DBFieldAnnotation(notNull = false)
	public String location_level1;
	
	@DBFieldAnnotation(notNull = false)
	public String location_level2;
	
	@DBFieldAnnotation(notNull = false)
	public String location_level3;
	
	public int add;
	
	public int flag;
	
	@DBFieldAnnotation(notNull = false)
	public String account_id;
	
	@DBFieldAnnotation(notNull = false)
	public int account_type;
	
	/**
	 * label and note start empty rather than null, so a fresh instance writes empty strings in
	 * expandToJson.
	 */
	@DBFieldAnnotation(notNull = false)
	public String label = "";
	
	@DBFieldAnnotation(notNull = false)
	public String note = ""; // VARCHAR
	
	/**
	 * sharemoment defaults to 1 and hidemoment to 0 until JSON or a caller changes them.
	 */
	@DBFieldAnnotation(notNull = false)
	public int sharemoment = 1; // INTEGER
	
	public long timestamp1;
	
	public long timestamp2;

	@DBFieldAnnotation(notNull = false)
    public int hidemoment = 0; // INTEGER
	
	/**
	 * Carries ExcluderAnnotation and no DB annotation; it is read and written only through the
	 * getter and setter below.
	 */
	@ExcluderAnnotation
	private String sortLetters;
	
	/**
	 * 构造函数
	 */
	public ContactInfo() {}
	
	/**
	 * 构造函数
	 */
	public ContactInfo(String id) {
		this.id = id;
	}

	/**
	 * Copies profile fields from a UserInfo. photoid is first set from other.photoid and then
	 * overwritten by other.photo_url, so photo_url is the value kept. Account fields, the extras
	 * and create_time are not copied.
	 */
	public ContactInfo(UserInfo other) {
		this.id = other.id;
		this.email = other.email;
		this.username = other.username;
		this.nickname = other.nickname;
		this.photoid = other.photoid;
		this.photoid = other.photo_url;
		this.about = other.about;
		this.gender = other.gender;
		this.showdevice = other.showdevice;
		this.location_level1 = other.location_level1;
		this.location_level2 = other.location_level2;
		this.location_level3 = other.location_level3;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof ContactInfo) ) return false;
		ContactInfo compare = (ContactInfo)o;
		// Requires this.id to be non-null; a null id on the receiver throws NullPointerException.
		return id.equals(compare.id);
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, and equal ids give equal hashes, matching equals.
		return id == null ? 0 : id.hashCode();
	}
	
	@Override
	public boolean fromJsonObj(JSONObject jo) {
		try {
			Nson.fromJson(this, jo);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static ContactInfo createFromJson(JSONObject jo) {
		return createFromJson(ContactInfo.class, jo);
	}
	
	/**
	 * Only keys that are present overwrite fields; absent keys keep current values. A wrong-typed
	 * value throws part way through, so earlier keys may already be applied. For example, valid
	 * label and note with sharemoment "x" sets label and note, then returns false.
	 */
	public boolean expandFromJson(JSONObject jo) {
		try {
			if (jo.has("label")) {
				label = jo.getString("label");
			}
			if (jo.has("note")) {
				note = jo.getString("note");
			}
			if (jo.has("sharemoment")) {
				sharemoment = jo.getInt("sharemoment");
			}
			if (jo.has("hidemoment")) {
				hidemoment = jo.getInt("hidemoment");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Malformed text returns false before any field is touched.
	 */
	public boolean expandFromString(String str) {
		try {
			JSONObject jo = new JSONObject(str);
			return expandFromJson(jo);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Puts into the passed object and returns it, so callers can chain it onto an existing JSON
	 * object.
	 */
	public JSONObject expandToJson(JSONObject jo) {
		try {
			jo.put("label", label);
			jo.put("note", note);
			jo.put("sharemoment", sharemoment);
			jo.put("hidemoment", hidemoment);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}
	
	public String expandToString() {
		return expandToJson(new JSONObject()).toString();
	}
	
	/**
	 * 获取联系人显示名
	 */
	public String showName() {
		// Order is note, nickname, username, then id. For example, note "" and nickname "Ann"
		// gives "Ann"; if all three are empty the id is returned, which may be null.
		if (!TextUtils.isEmpty(note)) {
			return note;
		}
		if (!TextUtils.isEmpty(nickname)) {
			return nickname;
		}
		if (!TextUtils.isEmpty(username)) {
			return username;
		}
		return id;
	}

	@Override
	public JSONObject toJsonObj() {
		// Base fields come from super.toJsonObj, then the four extras are put over them, replacing
		// any same-named keys.
		return expandToJson(super.toJsonObj());
	}

	/**
	 * 获取账户类型
	 */
	public SocialType getAccountType() {
		return SocialType.valueOf(account_type);
	}

	/**
	 * 获取排序字母
	 */
	public String getSortLetters() {
		return sortLetters;
	}

	/**
	 * 设置排序字母
	 * @param sortLetters
	 */
	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
