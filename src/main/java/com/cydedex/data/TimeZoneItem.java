/*
 * Stores one time zone row, with its id, UTC offset text and two descriptions, in the timezone
 * table, filled from JSON by Nson. getOffsetSeconds turns the offset text into a signed number of
 * seconds.
 */
package com.cydedex.data;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import org.json.JSONObject;

/**
 * The time zone bean for time zone
 */
@DBTableAnnotation(tableName = "timezone")
public class TimeZoneItem extends SerializableItem {
    private static final long serialVersionUID = 1L;

    /**
     * timezone identify
     */
    @DBFieldAnnotation(isUnique = true)
    private String timezone;

    /**
     * offset in the form [+|-]hours:minutes
     */
    @DBFieldAnnotation
    private String offset;

    /**
     * time zone description in Chinese
     */
    @DBFieldAnnotation
    private String desc_zh;

    /**
     * time zone description in English
     */
    @DBFieldAnnotation
    private String desc_en;

    public static TimeZoneItem createFromJson(JSONObject jsonObj) {
        return createFromJson(TimeZoneItem.class, jsonObj);
    }

    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        try {
            Nson.fromJson(this, jsonObj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getDesc_en() {
        return desc_en;
    }

    public String getDesc_zh() {
        return desc_zh;
    }

    public String getOffset() {
        return offset;
    }

    public int getOffsetSeconds() {
        // offset must not be null, because the builder is created before the try block and would
        // throw outside it.
        StringBuilder strOffset = new StringBuilder(offset);
        int symbol = 1;
        int hour = 0, min = 0;
        try {
            // Only the first "+" and the first "-" are removed; a minus sign makes the result
            // negative.
            int srvAdd = strOffset.indexOf("+");

            if (srvAdd >= 0) {
                strOffset.deleteCharAt(srvAdd);
            }

            int srvSub = strOffset.indexOf("-");
            if (srvSub >= 0) {
                symbol = -1;
                strOffset.deleteCharAt(srvSub);
            }
            // Example: "+08:00" gives 8 * 3600 = 28800, and "-05:30" gives -(18000 + 1800) =
            // -19800.
            String timeArray[] = strOffset.toString().split(":");
            hour = Integer.valueOf(timeArray[0]) * 3600;
            min = Integer.valueOf(timeArray[1]) * 60;
        } catch (Exception e) {
            // Integer.MAX_VALUE marks text that could not be parsed, such as one with no colon or
            // a non-numeric part, so callers need to test for it before using the value as an
            // offset.
            return Integer.MAX_VALUE;
        }
        return (hour + min) * symbol;
    }

    public String getTimezone() {
        return timezone;
    }

    /**
     * @param desc_en
     *            the desc_en to set
     */
    public void setDesc_en(String desc_en) {
        this.desc_en = desc_en;
    }

    /**
     * @param desc_zh
     *            the desc_zh to set
     */
    public void setDesc_zh(String desc_zh) {
        this.desc_zh = desc_zh;
    }

    /**
     * @param offset
     *            the offset to set
     */
    public void setOffset(String offset) {
        this.offset = offset;
    }

    /**
     * @param timezone
     *            the timezone to set
     */
    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    @Override
    public String toString() {
        return "TimeZoneBean [timezone=" + timezone + ", offset=" + offset + ", desc_zh=" + desc_zh + ", desc_en="
                + desc_en + "]";
    }
}
