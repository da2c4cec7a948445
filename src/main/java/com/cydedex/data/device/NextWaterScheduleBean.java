/*
 * Record of a watering schedule and its next run time; Nson.fromJson fills this instance from a
 * JSONObject and Nson.toJson builds a JSONObject from it.
 */
package com.cydedex.data.device;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;

import java.util.List;

import org.json.JSONObject;

public class NextWaterScheduleBean extends SerializableItem {

    private static final long serialVersionUID = 3515191974761906574L;

    public String physical_id;
    public String schedule_id;
    public String user_id;
    public String schedule_name;
    public String start_time;
    public String water_times;
    public String repeat_day;
    public long next_water_time;
    public List<String> canceled_dates;
    public String create_time;

    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        // Any exception from Nson is printed and becomes false, so callers must check the result
        // before trusting the fields.
        try {
            Nson.fromJson(this, jsonObj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public JSONObject toJsonObj() {
        return Nson.toJson(this);
    }

}
