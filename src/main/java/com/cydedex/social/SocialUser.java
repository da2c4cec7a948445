/*
 * Holds one social-login user's profile (type, id, name, icon, gender, Google account) and access
 * token, and converts it to and from JSON. fromJsonObj reads camelCase keys, where userType,
 * userId and userName are required and the rest are optional. toJsonObj writes the same keys on
 * top of the base class's JSON. toCacheJsonObj writes a separate snake_case form with only id,
 * name and icon, which fromJsonObj cannot read back.
 */
package com.cydedex.social;

import com.cydedex.data.base.SerializableItem;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialUser extends SerializableItem {

	private static final long serialVersionUID = 1L;

	private SocialType userType;
	private String userId;
	private String userName = "";
	private String userIcon = "";
	private String accessToken = "";

	private String googleAccount = null;	// 用户谷歌帐号
	/**
	 * Meant to hold one of the GENDER_ constants and starts as GENDER_HARDSAY, but setUserGender
	 * and fromJsonObj store any int without a range check.
	 */
	private int userGender = GENDER_HARDSAY;	// 用户性别
	
	// 用户性别选择值
	public static final int  GENDER_HARDSAY = 0, // 保密
							 GENDER_MALE = 1,    // 男
							 GENDER_FEMALE = 2;  // 女

	public SocialUser() {

	}

	public SocialUser(SocialType type) {
		userType = type;
	}

	/**
	 * Builds the instance through the shared SerializableItem factory, passing this class so the
	 * result is typed as SocialUser.
	 */
	public static SocialUser createFromJson(JSONObject obj) {
		return SerializableItem.createFromJson(SocialUser.class, obj);
	}

	@Override
	public boolean fromJsonObj(JSONObject obj) {
		try {
			userType = SocialType.valueOf(obj.getInt("userType"));
			userId = obj.getString("userId");
			userName = obj.getString("userName");
			if (obj.has("userIcon")) {
				userIcon = obj.getString("userIcon");
			}

			if (obj.has("accessToken")) {
				accessToken = obj.getString("accessToken");
			}
			if (obj.has("userGender")) {
				userGender = obj.getInt("userGender");
			}	
			if (obj.has("googleAccount")) {
				googleAccount = obj.getString("googleAccount");
			}	
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public String getAccessToken() {
		return accessToken;
	}
	
	public String getGoogleAccount() {
		return googleAccount;
	}
	
	public int getUserGender() {
		return userGender;
	}
	
	public String getUserIcon() {
		return userIcon;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public SocialType getUserType() {
		return userType;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	public void setGoogleAccount(String googleAccount) {
		this.googleAccount = googleAccount;
	}
	
	public void setUserGender(int userGender) {
		this.userGender = userGender;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Uses different, snake_case key names from toJsonObj and omits type, token, gender and Google
	 * account, so this output is not a valid input for fromJsonObj.
	 */
	public JSONObject toCacheJsonObj() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("user_id", userId);
			obj.put("user_name", userName);
			obj.put("user_icon", userIcon);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public JSONObject toJsonObj() {
		// userType must be set before this is called, because the no-arg constructor leaves it
		// null and value() is called on it directly.
		JSONObject obj = super.toJsonObj();
		try {
			obj.put("userType", userType.value());
			obj.put("userId", userId);
			obj.put("userName", userName);
			obj.put("userIcon", userIcon);
			obj.put("accessToken", accessToken);
			obj.put("userGender", userGender);
			obj.put("googleAccount", googleAccount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public String toString() {
		// Returns the full toJsonObj text, including the access token.
		return toJsonObj().toString();
	}

}
