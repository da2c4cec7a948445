/*
 * Record of a preset tied to a trigger and device, with two on/off flags and a fromJsonObj that
 * lets Nson fill the public fields from a JSONObject.
 */
package com.cydedex.data.device;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class PresetItem extends SerializableItem {

    private static final long serialVersionUID = 1L;

    public static final int STATE_ON = 1;
    public static final int STATE_OFF = 0;

    public String hub_id;
    public String trigger_id;
    public String device_name;
    public String preset_name;
    public String pic_url = null;
    public int use_on = STATE_OFF;
    public int preset_on = STATE_ON;
    public int device_type;

    /**
     * Any nonzero value counts as on, not only STATE_ON; a new item reports true here because
     * preset_on starts at STATE_ON.
     */
    public boolean isPreseton() {
        return (preset_on != STATE_OFF);
    }

    /**
     * A new item reports false, since use_on starts at STATE_OFF.
     */
    public boolean isUseon() {
        return (use_on != STATE_OFF);
    }

    public static PresetItem createFromJson(JSONObject json) {
        return null;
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
}
