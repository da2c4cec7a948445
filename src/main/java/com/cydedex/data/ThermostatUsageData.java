/*
 * Holds one day's thermostat usage figures, filled key by key from a JSON object.
 */
package com.cydedex.data;

import com.cydedex.data.base.SerializableItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *功能描述 ：用电量
 */

public class ThermostatUsageData extends SerializableItem
{
    public int year; ///< 年
    public int mon; ///< 月
    public int day; ///< 日
    public int cooltime; //制冷时间
    public int heattime; //制热时间
    public int airwavetime;//扫风时间
    public int coolsavetime;//制冷时省电时间
    public int heatsavetime;//制热的省电时间
    
    public static ThermostatUsageData createFromJson(JSONObject json)
    {
        return createFromJson(ThermostatUsageData.class, json);
    }
    
    
    @Override
    public boolean fromJsonObj(JSONObject obj)
    {
        // Each key is read only when present, so absent keys leave the field as it was (0 on a new
        // object). A value that cannot be read as an int throws JSONException and returns false,
        // with the earlier fields already assigned.
        try {
            if (obj.has("year"))
            {
                year = obj.getInt("year");
            }
            if (obj.has("mon"))
            {
                mon = obj.getInt("mon");
            }
            if (obj.has("day"))
            {
                day = obj.getInt("day");
            }
            if (obj.has("cooltime"))
            {
                cooltime = obj.getInt("cooltime");
            }
            if (obj.has("heattime"))
            {
                heattime = obj.getInt("heattime");
            }
            if (obj.has("airwavetime"))
            {
                airwavetime = obj.getInt("airwavetime");
            }
            if (obj.has("coolsavetime"))
            {
                coolsavetime = obj.getInt("coolsavetime");
            }
            if (obj.has("heatsavetime"))
            {
                heatsavetime = obj.getInt("heatsavetime");
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
