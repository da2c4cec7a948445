/*
 * Holds a weekly schedule: a bit mask of selected weekdays plus an off time and an on time, each
 * in seconds since midnight. fromJsonObj parses repeat_day and the "HH:MM" strings off_at and
 * on_at into these fields. The setters keep both times in one TimeSliceItem that is created on
 * first use. formatTime renders a seconds value as a 24-hour or am/pm clock string.
 */
package com.cydedex.data;

import com.cydedex.R;
import com.cydedex.common.ClockTime;
import com.cydedex.data.base.SerializableItem;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data for schedule
 */
public class ScheduleData extends SerializableItem {

    private static final long serialVersionUID = 1L;

    /**
     * Hours at or past this value count as pm.
     */
    private static final int HALF_DAY_HOURS = 12;

    private static final String TIME_FORMAT = ":";

    /**
     * Bit positions in day: bit n marks weekday n, with Sunday first.
     */
    public static final int INDEX_SUN = 0;
    public static final int INDEX_MON = 1;
    public static final int INDEX_TUE = 2;
    public static final int INDEX_WED = 3;
    public static final int INDEX_THU = 4;
    public static final int INDEX_FRI = 5;
    public static final int INDEX_SAT = 6;

    /**
     * Distinct single bits, so several kinds can be combined in one int with OR.
     */
    public static final int TYPE_NOTIFY = 1; 
    public static final int TYPE_CAMERA = 1 << 1;
    public static final int TYPE_LIVEVIDEO = 1 << 2;
    public static final int TYPE_ANSWERING= 1<<3;
    public static final int TYPE_LIGTHT_SHCE= 1<<4;

    /**
     * Weekday bit mask; for example, Monday and Wednesday selected gives 2 + 8 = 10.
     */
    public int day = 0;
    public int is_limit = 0;

    /**
     * start holds the off time and end holds the on time, both in seconds since midnight; null
     * means neither has been set.
     */
    public TimeSliceItem time;

    public static ScheduleData createFromJson(JSONObject jsonObj) {
        return createFromJson(ScheduleData.class, jsonObj);
    }

    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        try {
            // repeat_day, off_at and on_at are required. A missing key, a time without a colon or
            // a non-numeric part lands in a catch and returns false, possibly after day or the off
            // time was already set.
            this.day = jsonObj.getInt("repeat_day");
            if (jsonObj.has("is_limit"))
                this.is_limit = jsonObj.getInt("is_limit");

            String offtime = jsonObj.getString("off_at");
            String ontime = jsonObj.getString("on_at");
            String offTimeArray[] = offtime.split(TIME_FORMAT);
            String onTimeArray[] = ontime.split(TIME_FORMAT);
            // Example: "07:30" becomes 7 * 3600 + 30 * 60 = 27000 seconds.
            setOffTime(Integer.valueOf(offTimeArray[0]), Integer.valueOf(offTimeArray[1]));
            setOnTime(Integer.valueOf(onTimeArray[0]), Integer.valueOf(onTimeArray[1]));

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void setSelectDay(int day, boolean isSelected) {
        // Indices outside Sunday to Saturday are ignored, so no stray bits enter the mask.
        if (day < INDEX_SUN || day > INDEX_SAT) {
            return;
        }
        if (isSelected) {
            this.day = this.day | 1 << day;
        } else {
            this.day = this.day & ~(1 << day);
        }
    }

    public boolean isSelectedDay(int day) {
        // Unlike setSelectDay, this does not range-check the index.
        return (this.day & 1 << day) != 0;
    }

    public void resetTime() {
        time = null;
    }

    /**
     * Set the off time for schedule
     * 
     * @param hour the hour of the off time
     * @param minute the minute of the off time
     */
    public void setOffTime(int hour, int minute) {

        if (time == null) {
            // The first setter to run creates the slice with the other time at 0, so setting only
            // the off time leaves an on time of midnight.
            time = new TimeSliceItem(3600 * hour + 60 * minute, 0);
        } else {
            time.start = 3600 * hour + 60 * minute;
        }

    }

    public void setOffSeconds(int seconds) {
        if (time == null) {
            time = new TimeSliceItem(seconds, 0);
        } else {
            time.start = seconds;
        }
    }

    public int getOffSeconds() {
        // Returns 0, meaning midnight, when no time has been set.
        if (time == null) {
            return 0;
        } else {
            return (int) time.start;
        }
    }

    /**
     * Set the on time for schedule
     */
    public void setOnTime(int hour, int minute) {
        if (time == null) {
            time = new TimeSliceItem(0, 3600 * hour + 60 * minute);
        } else {
            time.end = 3600 * hour + 60 * minute;
        }
    }

    public void setOnSeconds(int seconds) {
        if (time == null) {
            time = new TimeSliceItem(0, seconds);
        } else {
            time.end = seconds;
        }
    }

    public int getOnSeconds() {
        if (time == null) {
            return 0;
        } else {
            return (int) time.end;
        }
    }

    public void setTime(int offSeconds, int onSeconds) {
        if (time == null) {
            time = new TimeSliceItem(offSeconds, onSeconds);
        } else {
            time.start = offSeconds;
            time.end = onSeconds;
        }
    }

    public String timeToString(boolean isOff, boolean is24Hour) {
        return formatTime(isOff ? getOffSeconds() : getOnSeconds(), is24Hour);

    }

    public static String formatTime(int time, boolean is24Hour) {
        StringBuilder formatTime = new StringBuilder();

        ClockTime clockTime = ClockTime.fromSeconds(time);
        int hour = clockTime.hour();

        // Hours 12 to 23 are pm; in 12-hour mode they wrap to 0 to 11, and hour 0 is then shown as
        // 12. Example: 13:05 gives "01:05" plus the pm string, 0:00 gives "12:00" plus am, and in
        // 24-hour mode 13:05 stays "13:05" with no suffix.
        boolean amFlag = true;
        if (HALF_DAY_HOURS <= hour) {
            hour = is24Hour ? hour : (hour % 12);
            amFlag = false;
        }

        hour = (!is24Hour && hour == 0) ? 12 : hour;

        // Single-digit hours and minutes get a leading zero.
        String hourStr = (9 < hour) ? ("" + hour + TIME_FORMAT) : ("0" + hour + TIME_FORMAT);

        formatTime.append(hourStr);

        String minuteStr = (9 < clockTime.minute()) ? (clockTime.minute() + "") : ("0" + clockTime.minute());

        formatTime.append(minuteStr);

        if (!is24Hour) {
            formatTime.append(AppUtils.getStringById(amFlag ? R.string.am : R.string.pm));
        }

        return formatTime.toString();
    }
}
