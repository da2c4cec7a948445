/*
 * Represents one scheduled entry: a start and end time as "H:M" strings, a mode taken from a scene
 * id, a weekday bitmask and an id. It can be filled from JSON through Nson or rebuilt from a
 * Parcel. On both paths, as in the full constructor, the numeric start pair is parsed from
 * start_time. getDaysString turns the weekday mask into a comma-separated list of localized day
 * names.
 */
package com.cydedex.data.sceneschedule;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydedex.R;
import com.cydedex.data.base.ParcelableItem;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class ScheduleInfo extends ParcelableItem {
    public String start_time = "0:0";
    public String end_time = "0:0";
    public int mode = 0;
    public int id = -1;
    public int repeat_day = 0;
    public int fakeType = 0;
    /**
     * Hour and minute derived from start_time, so "8:30" gives {8, 30}; it is not parceled and is
     * recomputed when read back.
     */
    public int start[] = new int[2];
    /**
     * Indexed by bit position of repeat_day: bit 0 is Sunday through bit 6 Saturday.
     */
    private final static int[] DATE_IDS = {
        R.string.sun, R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat
    };

    public ScheduleInfo() {
    }

    public ScheduleInfo(String start, String end, int scene_id, int repeat_day, int id) {
        this.mode = scene_id;
        this.repeat_day = repeat_day;
        this.start_time = start;
        this.end_time = end;
        this.start = getTime(start);
        this.id = id;
    }
    /**
     * Splits on ':' and parses the first two parts after trimming; a string without a colon or
     * with a non-numeric part throws, and only fromJsonObj catches that.
     */
    private int[] getTime(String string_time) {
        String times[] = string_time.split(":");
        return new int[] {Integer.parseInt(times[0].trim()), Integer.parseInt(times[1].trim())};
    }

    @Override
    public boolean fromJsonObj(JSONObject jsonObject){
        try {
            Nson.fromJson(this, jsonObject);
            this.start = getTime(start_time);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Appends the name for each set bit 0 to 6 followed by ", ". Trimming drops the final space
     * and the substring drops the final comma, so bits 0 and 1 give "Sun, Mon" when those are the
     * resource texts. No bits set gives "".
     */
    public String getDaysString() {
        String string = "";
        for (int i = 0; i < 7; i++) {
            if (SystemUtils.isBitSet(repeat_day, i)) {
                string += (AppUtils.getStringById(DATE_IDS[i]) + ", ");
            }
        }
        Logger.logInfo("string=" + string);
        string = string.trim();
        if (string.length() == 0)
            return "";
        else
            return string.substring(0,string.length()-1);
    }

    public static final Parcelable.Creator<ScheduleInfo> CREATOR = new Parcelable.Creator<ScheduleInfo>() {

        @Override
        public ScheduleInfo createFromParcel(Parcel source) {
            return new ScheduleInfo(source);
        }

        @Override
        public ScheduleInfo[] newArray(int size) {
            return new ScheduleInfo[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes five fields in the order the Parcel constructor reads them; start is rebuilt there
     * from start_time, and fakeType is not written, so a copy keeps its default 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(start_time);
        dest.writeString(end_time);
        dest.writeInt(mode);
        dest.writeInt(repeat_day);
        dest.writeInt(id);

    }

    /**
     * Static form of the instance method for callers that hold only a mask; it builds the same
     * text without the log line.
     */
    public static String getDaysString(int repeat_day) {
        String string = "";
        for (int i = 0; i < 7; i++) {
            if (SystemUtils.isBitSet(repeat_day, i)) {
                string += (AppUtils.getStringById(DATE_IDS[i]) + ", ");
            }
        }

        string = string.trim();
        if (string.length() == 0)
            return "";
        else
            return string.substring(0,string.length()-1);
    }

    protected ScheduleInfo(Parcel in) {
        // same order as writeToParcel
        start_time = in.readString();
        end_time = in.readString();
        mode = in.readInt();
        repeat_day = in.readInt();
        id = in.readInt();
        this.start = getTime(start_time);
    }

}
