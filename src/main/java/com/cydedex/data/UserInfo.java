/*
 * Carries a user's profile parsed from JSON and converts the numeric account_type into a
 * SocialType after Nson fills the fields. fromString parses raw text before handing it to
 * fromJsonObj. toJsonObj writes the SocialType back as account_type, so both directions agree on
 * that key.
 */
package com.cydedex.data;

import android.text.TextUtils;

import com.cydedex.data.base.SerializableItem;
import com.cydedex.social.SocialType;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ExcluderAnnotation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bean for user information
 */

public class UserInfo extends SerializableItem {

    private static final long serialVersionUID = 1L;

    public String about = "";
    public String contact_email;
    public int gender = -1;
    public String nickname = "";
    public String username = "";
    public String location_level1;
    public String location_level2;
    public String location_level3;
    public String photo_url;
    public String photoid = "";
    public String security_email;
    public String email;
    public int showdevice = -1;
    public int status;
    public String enable_2fa;

    /**
     * Returned by userId and used as the last fallback in showName.
     */
    protected String id; // user id
    public int account_type;
    @ExcluderAnnotation
    public SocialType socialType = SocialType.MESAHRE;

    public static UserInfo createFromJson(JSONObject jsonObj) {
        return createFromJson(UserInfo.class, jsonObj);
    }

    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        try {
            Nson.fromJson(this, jsonObj);

            // When id is still empty after Nson, it is taken from "userid" and then from "id", so
            // "id" wins if both are present.
            if (TextUtils.isEmpty(id)) {
                if (jsonObj.has("userid"))
                    id = jsonObj.getString("userid");

                if (jsonObj.has("id"))
                    id = jsonObj.getString("id");
            }

            // Runs on every successful parse, so socialType always follows the account_type just
            // read.
            socialType = SocialType.valueOf(account_type);

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean fromString(String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            return fromJsonObj(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    public String userId() {
        return id;
    }

    public String showName() {
        // Falls back from nickname to username to id, skipping null or empty values.
        if (!TextUtils.isEmpty(nickname))
            return nickname;
        if (!TextUtils.isEmpty(username))
            return username;
        return id;
    }

    public boolean isCydedexUser() {
        return socialType == SocialType.MESAHRE;
    }

    public boolean isFacebookUser() {
        return socialType == SocialType.FACEBOOK;
    }

    public boolean isGoogleUser() {
        return socialType == SocialType.GOOGLEPLUS;
    }

    @Override
    public JSONObject toJsonObj() {
        // The base result is replaced by Nson's output and is returned only if Nson.toJson throws
        // a JSONException.
        JSONObject jObj = super.toJsonObj();
        try {
            jObj = Nson.toJson(this);
            // Overwrites the account_type field with the value of socialType, so the output
            // follows socialType even if it was changed directly.
            jObj.put("account_type", socialType.value());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    @Override
    public String toString() {
        JSONObject jObj = toJsonObj();
        return jObj.toString();
    }
}
