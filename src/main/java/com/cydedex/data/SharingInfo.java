/*
 * Represents one sharing relation for a device account, parsed from JSON. Nson fills most fields.
 * Explicit code afterwards fills the permission map and the account type. The accessors read and
 * update that map, with -1 standing for an unset entry.
 */
package com.cydedex.data;

import com.cydedex.data.base.SerializableItem;
import com.cydedex.social.SocialType;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ExcluderAnnotation;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * the item for sharing account
 */
public class SharingInfo extends SerializableItem {

    private static final long serialVersionUID = 1L;

    /**
     * Values for an on/off state, where -1 means unset.
     */
    public static final int STATE_NULL = -1;
    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;

    /**
     * Values compared against is_owner; isAccepter tests for USER_TYPE_ACCEPTED.
     */
    public static final int USER_TYPE_ACCEPTED = 0;
    public static final int USER_TYPE_OWENER = 1;
    public static final int USER_TYPE_SHARING = 2;
    public static final int USER_TYPE_REFUSED = 3;
    public static final int USER_TYPE_LOCKED = 4;

    public String friend_name;
    public String from_email;
    public String to_email;
    public int id = 0;
    public String photo_url;
    public int share_on;
    public String to_phone;
    public int is_owner;

    public String user_id;
    public String physical_id;

    @ExcluderAnnotation
    public SocialType account_type = SocialType.MESAHRE;
    @ExcluderAnnotation
    public HashMap<String, Integer> permission = null;

    
    public static SharingInfo createFromJson(JSONObject jsonObj) {
        return createFromJson(SharingInfo.class, jsonObj);
    }

    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        try {
            Nson.fromJson(this, jsonObj);

            // The permission value is read as a string and parsed again as a JSON object of int
            // values. A parse failure is only logged, leaving permission null or partly filled,
            // and the method still returns true.
            if (jsonObj.has("permission")) {
                try {
                    String permis = jsonObj.getString("permission");
                    JSONObject permisJson = new JSONObject(permis);
                    permission = new HashMap<String, Integer>();
                    @SuppressWarnings("unchecked")
                    Iterator<String> map_key = permisJson.keys();
                    while (map_key.hasNext()) {
                        String k = map_key.next();
                        Integer v = permisJson.getInt(k);
                        permission.put(k, v);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Without an account_type key, the default SocialType.MESAHRE is kept.
            if (jsonObj.has("account_type")) {
                account_type = SocialType.valueOf(jsonObj.getInt("account_type"));
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean isShareon() {
        // Any nonzero value counts as on, including -1.
        return share_on != 0;
    }

    /**
     * return whether the permission item is open
     */
    public boolean isPermOpen(String key) {
        // Only an explicit 1 counts as open; unset (-1) and 0 both count as closed.
        return getPermission(key) == 1;
    }

    /**
     * return the permission item for accepter, -1 if it is not set
     */
    @SuppressWarnings("boxing")
    public int getPermission(String key) {
        if (permission == null || !permission.containsKey(key)) {
            return -1;
        } else {
            return permission.get(key);
        }
    }

    /**
     * check if it is the accepter's item
     */
    public boolean isAccepter() {
        return is_owner == USER_TYPE_ACCEPTED;
    }

    /**
     * 
     * @param key
     * @param value
     * @return old value of key
     */
    @SuppressWarnings({ "boxing" })
    public int setPermission(String key, int value) {
        // Returns -1 both when the key was new and when no map exists; in the second case the
        // value is not stored either.
        int origin = -1;
        if (permission != null) {
            if (permission.containsKey(key))
                origin = permission.get(key);
            permission.put(key, value);
        }
        return origin;
    }
}
