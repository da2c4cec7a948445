/*
 * Public device record filled from JSON by Nson, with helpers to choose an image URL from the
 * stored load-type preference and to pack the three image URLs into a JSON string. Equality and
 * hashing both use physical_id only, so two items with the same physical_id count as one in
 * hash-based collections.
 */
package com.cydedex.data.device;

import android.text.TextUtils;

import com.cydedex.n.preference.ImagePrefs;
import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;

import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicDeviceItem extends SerializableItem implements Comparator {
    private static final long serialVersionUID = 1L;

    public static final int TYPE_SCENE_FEATURED = 1;
    public static final int TYPE_SCENE_BUSINESS = 2;
    public static final int TYPE_SCENE_ATTRACTION = 3;
    public static final int TYPE_SCENE_DESTINATION = 4;

    public static final String IMG_TYPE_SMALL = "3";
    public static final String IMG_TYPE_BIG = "2";
    public static final String IMG_TYPE_DEF = "1";

    public String device_name = null;
    public String description = null;
    public String physical_id;
    public String device_scene = null;
    public String device_location = null;
    public String own_idc = null;
    public String time_zone = null;
    public String offset_seconds = null;
    public int is_like;
    public int like;

    public int device_extend_capacity = 0;
    public long device_supply_capacity = 0;

    public String aes_key = null;
    public int click;
    public String pic_small = null;
    public String pic_big = null;
    public String pic = null;
    public int    type;
    public String typeName;

    /**
     * Delegates to SerializableItem.createFromJson, passing this class so the result is typed as
     * PublicDeviceItem.
     */
    public static PublicDeviceItem createFromJson(JSONObject jsonObj) {
        return SerializableItem.createFromJson(PublicDeviceItem.class, jsonObj);
    }

    // 把数据解析到对象的实例
    public boolean fromJsonObj(JSONObject jsonObj) {
        // An exception is printed and gives false, so callers must check the result.
        try {
            Nson.fromJson(this, jsonObj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    public String getImageUrl(){
        // The preference falls back to 3 when it has never been stored.
        int loadType = ImagePrefs.getInt("default_image_load_type", 3);
        // For types 2 and 3, pic_big wins when it is non-empty and pic is used otherwise, even if
        // pic is empty too; type 1 uses pic when non-empty; every other case, such as type 1 with
        // empty pic or type 0, returns pic_small.
        if((loadType == 2 || loadType == 3) && !TextUtils.isEmpty(pic_big))
            return pic_big;
        else if((loadType == 3 && TextUtils.isEmpty(pic_big)) || (loadType == 2 && TextUtils.isEmpty(pic_big)) || (loadType == 1 && !TextUtils.isEmpty(pic)))
           return pic;
        else
        return pic_small;
    }
    @Override
    public int compare(Object o1, Object o2) {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Only physical_id is compared, so items differing in every other field are still equal.
        return physical_id.equals(((PublicDeviceItem)o).physical_id);
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, keeping the hashCode contract; a null physical_id hashes
        // to 0.
        return physical_id == null ? 0 : physical_id.hashCode();
    }

    /**
     * build image url json
     */
    public String toJsonUrl(){
        // Produces one array holding one object keyed by the IMG_TYPE codes, e.g.
        // [{"1":pic,"2":pic_big,"3":pic_small}]; org.json drops a key whose value is null, and any
        // exception is printed and gives null.
        try {
            JSONArray array = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(IMG_TYPE_DEF, pic);
            jsonObject.put(IMG_TYPE_BIG, pic_big);
            jsonObject.put(IMG_TYPE_SMALL, pic_small);
            array.put(jsonObject);
            return array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public void setTypeValue(int value, String name) {
        this.type = value;
        this.typeName = name;
    }
}
