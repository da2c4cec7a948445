/*
 * Describes one recorded time span for a device, stored in the cloud_record table and filled from
 * JSON by Nson. Times are held in seconds while the getters return milliseconds, and record_type
 * tells plain recordings apart from main and sub alert clips.
 */
package com.cydedex.data;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import org.json.JSONObject;

@DBTableAnnotation(tableName = "cloud_record")
public class RecordSlice extends SerializableItem {

    private static final long serialVersionUID = 1L;

    public String events = "";


    public static final int TYPE_RECORD = 0;
    public static final int TYPE_MAIN_ALERT = 1;
    public static final int TYPE_SUB_ALERT = 2;



    @DBFieldAnnotation
    public String physical_id;

    @DBFieldAnnotation
     public long start_time; //in seconds

    @DBFieldAnnotation
     public long end_time; //in seconds

    @DBFieldAnnotation
    private int record_type = 0;

    public static RecordSlice createFromJson(JSONObject jsonObj) {
        return createFromJson(RecordSlice.class, jsonObj);
    }

    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {

        try {
            Nson.fromJson(this, jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * recordType takes one of the TYPE_ constants; the three-argument constructor leaves
     * record_type at TYPE_RECORD.
     */
    public RecordSlice(String physical_id, long start_time, long end_time, int recordType) {
        this.physical_id = physical_id;
        this.start_time = start_time;
        this.end_time = end_time;
        this.record_type = recordType;
    }

    public RecordSlice(String physical_id, long start_time, long end_time) {
        super();
        this.physical_id = physical_id;
        this.start_time = start_time;
        this.end_time = end_time;
    }

    public RecordSlice() {

    }


    /**
     * Return slice start time in milliseconds
     */
    public long getStartTime() {
        // Converts seconds to milliseconds, so 1500 becomes 1500000. start_time is a long, so the
        // product is computed in long arithmetic.
        return start_time * 1000;
    }

    /**
     * Return slice end time in milliseconds
     */
    public long getEndTime() {
        return end_time * 1000;
    }

    /***
     * Set the slice start time
     */
    public void setStartTime(long time) {
        // The value is stored unchanged, so callers must pass seconds even though getStartTime
        // returns milliseconds.
        start_time = time;
    }


    /**
     * Set the slice endtime
     */
    public void setEndTime(long time) {
        end_time = time;
    }

    /**
     * True for each of the three defined types, so it is false only for a record_type outside 0 to
     * 2.
     */
    public boolean isVideoRecord() {
        return record_type == TYPE_RECORD || record_type == TYPE_MAIN_ALERT || record_type == TYPE_SUB_ALERT;
    }

    public boolean isTypeNormalRecord() {
        return record_type == TYPE_RECORD;
    }

    public boolean isTypeMainRecord() {
        return record_type == TYPE_MAIN_ALERT;
    }

    public boolean isTypeSubRecord() {
        return record_type == TYPE_SUB_ALERT;
    }


}
