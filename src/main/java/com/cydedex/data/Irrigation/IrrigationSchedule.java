/*
 * Holds one irrigation schedule read from JSON and derives display values from it. The UTC start
 * time, kept as text such as "HH:MM", is shifted by the device's current time-zone offset. It is
 * then printed either as 24-hour text or as 12-hour text with an am/pm suffix. Watering durations
 * per hole come from the JSON text in water_times, keyed "hole_<n>". The two list methods pair
 * holes 0 to 2 with the items HoleItemManager returns and keep those with a non-zero duration.
 */
package com.cydedex.data.Irrigation;

import com.cydedex.R;
import com.cydedex.data.base.BaseJsonModel;
import com.cydedex.data.device.HoleItem;
import com.cydedex.support.util.ResourceHelper;
import com.obvelix.nson.Nson;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class IrrigationSchedule extends BaseJsonModel {

    public int schedule_id;       /*计划Id*/
    public String schedule_name;  /*任务计划名*/
    public String start_time;     /*任务开始时间*/
    public int repeat_day;        /*任务重复周期*/
    /**
     * Parsed as a JSON object on every duration lookup; each "hole_<n>" value is divided by 60
     * when read.
     */
    public String water_times; /*灌溉小孔-分钟数*/
    public String create_time;    /*任务创建时间*/
    public String physical_id; /*关联的设备id*/
    public ArrayList<String> canceled_dates = new ArrayList<String>();

    @Override
    public boolean fromJsonObj(JSONObject jobj) {
        // Any exception from Nson.fromJson, checked or not, is printed and reported as false;
        // otherwise the result is true.
        try {
            Nson.fromJson(this, jobj);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /*将UTC开始时间转换为本地时间*/
    public String getFormatTime() {
        String time = start_time;
        String[] ss = time.split(":");

        // A non-numeric hour part is logged and treated as 0, and the conversion still goes on.
        int hour = 0;
        try {
            hour = Integer.valueOf(ss[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This is the offset at the current instant, not at the schedule's date. The offset is in
        // minutes, e.g. +05:30 gives 330; any part below a whole hour is carried into the minutes.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;

        // Whole hours of the offset move the hour, and offset % 60 keeps the offset's sign, so
        // negative zones subtract minutes. Example: "23:45" at +330 gives hour 28 and minute 75;
        // the carry makes 29 and 15, and the wrap below returns "05:15". Likewise "00:10" at -210
        // gives hour -3 and minute -20; the borrow makes -4 and 40, and the wrap gives "20:40".
        int start_hour = hour + offset / 60;
        if (ss.length == 2 && offset % 60 != 0) {
            try {
                int min = Integer.valueOf(ss[1]) + offset % 60;
                if (min >= 60) {
                    min -= 60;
                    start_hour++;
                } else if (min < 0) {
                    min += 60;
                    start_hour--;
                }
                ss[1] = "" + min;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (start_hour >= 24) {
            start_hour -= 24;
        } else if (start_hour < 0) {
            start_hour += 24;
        }

        ss[0] = "" + start_hour;
        // Without exactly one colon the input text is returned unchanged, dropping the shifted
        // hour; with one, both parts are zero-padded to two digits.
        if (ss.length == 2) {
            if (ss[0].length() == 1) {
                ss[0] = "0" + ss[0];
            }

            if (ss[1].length() == 1) {
                ss[1] = "0" + ss[1];
            }

            time = ss[0] + ":"+ ss[1];
        }
        return time;
    }

    public String getSectionTime() {
        String time = start_time;
        String[] ss = time.split(":");

        int hour = 0;
        try {
            hour = Integer.valueOf(ss[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;

        // Here the hour is wrapped into 0 to 23 before the minute carry, so the carry itself uses
        // modulo to stay in range.
        int start_hour = hour + offset / 60;
        if (start_hour >= 24) {
            start_hour -= 24;
        } else if (start_hour < 0) {
            start_hour += 24;
        }

        if (ss.length == 2) {
            // This parse is outside any try, so a non-numeric minute part throws
            // NumberFormatException to the caller.
            int min = Integer.valueOf(ss[1]) + offset % 60;
            if (min >= 60) {
                min -= 60;
                start_hour = (start_hour + 1) % 24;
            } else if (min < 0) {
                min += 60;
                start_hour = (start_hour + 23) % 24;
            }
            // Hours 12 to 23 lose 12 and take the pm string, others take am; with zero offset
            // "13:05" gives "01:05" plus pm and "12:30" gives "00:30" plus pm.
            if (start_hour > 11) {
                String temp = "" + (start_hour - 12);
                String tempmin = "" + min;
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }

                if (tempmin.length() == 1) {
                    tempmin = "0" + tempmin;
                }

                time = temp + ":"+ tempmin + ResourceHelper.getString(R.string.pm);
            } else {
                String temp = "" + start_hour;
                String tempmin = "" + min;
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }

                if (tempmin.length() == 1) {
                    tempmin = "0" + tempmin;
                }

                time = temp + ":"+ tempmin + ResourceHelper.getString(R.string.am);
            }
        }
        return time;
    }

    /*获取灌溉小孔的灌溉分钟数*/
    public int getHoleMinById(int holeId) {
        // Returns whole minutes: the stored value is divided by 60 with truncation, so 150 gives 2
        // and anything under 60 gives 0. A missing key, or water_times text that is not a JSON
        // object, also gives 0.
        int hole_min = 0;
        String key = "hole_"+ holeId;
        try {
            JSONObject jObject = new JSONObject(water_times);
            hole_min = jObject.getInt(key);
        } catch (JSONException e) {

        }

        return hole_min / 60;
    }

    /**
     * Same lookup as getHoleMinById; the argument is used directly as the n in "hole_<n>".
     */
    public int getHoleMin(int index) {
        int hole_min = 0;
        String key = "hole_"+ index;
        try {
            JSONObject jObject = new JSONObject(water_times);
            hole_min = jObject.getInt(key);
        } catch (JSONException e) {

        }

        return hole_min / 60;
    }

    /**
     * @return 已设置灌溉时长且已启用的灌溉小孔
     */
    public ArrayList<HoleItem> getWorkingHole() {
        // Only holes 0, 1 and 2 are checked. An item is kept when HoleItemManager returns it, its
        // duration is at least one whole minute and its enabled flag is 1. The result keeps hole
        // order and may be empty.
        int hole_1_min = getHoleMinById(0);
        int hole_2_min = getHoleMinById(1);
        int hole_3_min = getHoleMinById(2);

        ArrayList<HoleItem> settedHole = new ArrayList<HoleItem>();

        HoleItem holeItem_1 = HoleItemManager.getHoleItem(0);
        HoleItem holeItem_2 = HoleItemManager.getHoleItem(1);
        HoleItem holeItem_3 = HoleItemManager.getHoleItem(2);

        if (holeItem_1 != null && hole_1_min > 0 && holeItem_1.enabled == 1) {
            settedHole.add(holeItem_1);
        }

        if (holeItem_2 != null && hole_2_min > 0 && holeItem_2.enabled == 1) {
            settedHole.add(holeItem_2);
        }

        if (holeItem_3 != null && hole_3_min > 0 && holeItem_3.enabled == 1) {
            settedHole.add(holeItem_3);
        }

        return settedHole;
    }

    /**
     * @return 已设置灌溉时长的灌溉小孔
     */
    public ArrayList<HoleItem> getSettedHole() {
        // Same as getWorkingHole without the enabled check, so disabled holes that have a duration
        // are included.
        int hole_1_min = getHoleMinById(0);
        int hole_2_min = getHoleMinById(1);
        int hole_3_min = getHoleMinById(2);

        ArrayList<HoleItem> settedHole = new ArrayList<HoleItem>();

        HoleItem holeItem_1 = HoleItemManager.getHoleItem(0);
        HoleItem holeItem_2 = HoleItemManager.getHoleItem(1);
        HoleItem holeItem_3 = HoleItemManager.getHoleItem(2);

        if (holeItem_1 != null && hole_1_min > 0) {
            settedHole.add(holeItem_1);
        }

        if (holeItem_2 != null && hole_2_min > 0) {
            settedHole.add(holeItem_2);
        }

        if (holeItem_3 != null && hole_3_min > 0) {
            settedHole.add(holeItem_3);
        }

        return settedHole;
    }
}
