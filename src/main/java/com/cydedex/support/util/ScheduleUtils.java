/*
 * Converts weekly schedules between ScheduleData records, a seven-slot list of TimeSliceItem lists
 * indexed by day, and a JSON array. buildWeekSlices, appendSchedule and expandSchedule fill the
 * day slots, creating a slot's list on first use. Times are seconds from midnight, with 86400
 * marking the end of a day, and one TimeSliceItem object can sit in several days. toMergedJson and
 * toJsonByDay write JSON entries with HH:MM strings from formatTime and a repeat_day mask where
 * bit n stands for day index n.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.cydedex.R;
import com.cydedex.data.ScheduleData;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 计划任务工具类
 * 支持为每天配置多个计划表
 */
@SuppressLint("UseSparseArrays")
public class ScheduleUtils {

    /**
     * 将第一天的计划表转换为JSON数组
     * @param weekSchedules 7天的计划表列表，每天可以有多个时间段
     * @return 包含计划的JSON数组字符串
     */
    public static String toJsonByDay(List<List<TimeSliceItem>> weekSchedules) {
        JSONArray jsonArray = new JSONArray();

        if (SystemUtils.isListEmpty(weekSchedules)) {
            return jsonArray.toString();
        }
        
        // 只处理第一天
        for (int dayIndex = 0; dayIndex < 1; dayIndex++) {
            // Only index 0 is read, so every entry gets repeat_day 1 and later days never appear
            // in the output.
            List<TimeSliceItem> daySchedules = weekSchedules.get(dayIndex);
            if (daySchedules == null) {
                continue;
            }
            
            // 遍历每天的多个时间段
            for (TimeSliceItem schedule : daySchedules) {
                // A failure on one slice skips just that entry.
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("on_at",formatTime(schedule.start));
                    jsonObj.put("off_at", formatTime(schedule.end));
                    jsonObj.put("repeat_day", 1 << dayIndex);
                    jsonArray.put(jsonObj);
                } catch (Exception e) {
                }
            }
        }
        
        return jsonArray.toString();
    }

    public static List<List<TimeSliceItem>> expandSchedule(List<List<TimeSliceItem>> dayList,ScheduleData scheduleData){
        // && binds tighter than ||, so the input is returned unchanged when scheduleData is null
        // or has neither a time nor any selected day.
        if (scheduleData == null || scheduleData.time == null && scheduleData.day == 0) {
            return dayList;
        }

        // A non-null dayList must already hold seven entries, since slots are read and set by
        // index.
        if (dayList == null) {
            dayList = new ArrayList<>();
            for (int loop = 0; loop < 7; loop ++) {
                dayList.add(null);
            }
        }

        for (int dayIndex = 0; dayIndex < 7; dayIndex ++) {
            if (!scheduleData.isSelectedDay(dayIndex)) {
                continue;
            }
            if (scheduleData.time == null) {
                continue;
            }

            List<TimeSliceItem> list = dayList.get(dayIndex);
            if (list == null) {
                list = new ArrayList<>();
                dayList.set(dayIndex,list);
            }
            // When end is after start, the same object is stored. An end of 0 means until midnight
            // and becomes start..86400.
            if (scheduleData.time.end > scheduleData.time.start) {
                list.add(scheduleData.time);
            }else if (scheduleData.time.end == 0){
                list.add(new TimeSliceItem(scheduleData.time.start,86400));
            }else {
                // 跨天的时间段拆分到下一天
                list.add(new TimeSliceItem(scheduleData.time.start,86400));
                // Example: 22:00 to 02:00 on day 2 (79200, 7200) gives 79200..86400 on day 2 and
                // 0..7200 on day 3, and day 6 wraps to day 0. An end equal to a non-zero start
                // also lands here and covers a full 24 hours across the two days.
                if (dayIndex == 6) {
                    if (dayList.get(0) == null) {
                        dayList.set(0,new ArrayList<TimeSliceItem>());
                    }
                    dayList.get(0).add(new TimeSliceItem(0,scheduleData.time.end));

                }else {
                    if (dayList.get(dayIndex + 1) == null) {
                        dayList.set(dayIndex + 1,new ArrayList<TimeSliceItem>());
                    }
                    dayList.get(dayIndex + 1).add(new TimeSliceItem(0,scheduleData.time.end));
                }
            }
        }
        return dayList;
    }

    public static String formatTime(long seconds) {

        // Values of a day or more wrap, so 86400 prints as 00:00; leftover seconds below a minute
        // are dropped.
        if (86400 <= seconds) {
            seconds = seconds %  86400;
        }
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        // Pads each part to two digits: 3725 gives 1 h 2 min, "01:02", and 45000 gives "12:30".
        if (9 < hours && 9 < minutes) {
            return hours + ":" + minutes;
        }else if (9 < hours) {
            return hours + ":0" + minutes;
        }else if (9 < minutes) {
            return "0" + hours + ":" + minutes;
        }
        return "0" + hours + ":0" + minutes;
    }

    /**
     * 将新的计划任务追加到现有的7天计划表中
     * @param weekSchedules 现有的7天计划表列表，每天可以有多个时间段
     * @param newSchedule 新的计划任务
     * @return 更新后的7天计划表列表
     */
    public static List<List<TimeSliceItem>> appendSchedule(List<List<TimeSliceItem>> weekSchedules, ScheduleData newSchedule) {
        // 没有计划数据，或既无时间段也未选择任何天数时，直接返回原列表
        if (newSchedule == null || newSchedule.time == null && newSchedule.day == 0) {
            return weekSchedules;
        }

        // 确保有7天的数据结构
        if (weekSchedules == null) {
            weekSchedules = new ArrayList<>();
            for (int loop = 0; loop < 7; loop ++) {
                weekSchedules.add(null);
            }
        }

        // 为每个选中的日期添加新的计划任务
        for (int dayIndex = 0; dayIndex < 7; dayIndex ++) {
            // Unlike expandSchedule, a range crossing midnight is stored as is, without splitting.
            if (!newSchedule.isSelectedDay(dayIndex)) {
                continue;
            }

            List<TimeSliceItem> list = weekSchedules.get(dayIndex);
            // The selected day's list is created even when time is null, so that slot becomes
            // empty rather than null.
            if (list == null) {
                list = new ArrayList<>();
                weekSchedules.set(dayIndex,list);
            }
            // time may be null here when days are selected; no entry is then added.
            if (newSchedule.time != null) {
                list.add(newSchedule.time);
            }
        }
        
        return weekSchedules;
    }
    
    /**
     * 构建7天的计划表数据结构
     * @param context 上下文
     * @return 7天的计划表数据，每天是一个包含多个TimeSliceItem的列表
     */
    public static List<List<TimeSliceItem>> buildWeekSlices(Context context, List<ScheduleData> scheduleData) {
    	// Returns null, not seven empty slots, when there are no schedules.
    	if (SystemUtils.isListEmpty(scheduleData)) {
    		return null;
    	}
    	
        List<List<TimeSliceItem>> weekSchedules = new ArrayList<>();
        for (int index = 0; index < 7; index++) {
        	weekSchedules.add(null);
        }
        
        // Each tempData.time must be non-null. Its color is overwritten in place, so the caller's
        // ScheduleData objects change too.
        for (ScheduleData tempData : scheduleData) {
            // 根据 is_limit 设置不同的颜色
            if (tempData.is_limit == 0) {
                // 灰色
            	tempData.time.color = context.getResources().getColor(R.color.gray_4); 
            } else {
                // 红色
            	tempData.time.color = context.getResources().getColor(R.color.red);
            }
            
            // 遍历选中的星期几，向每天的计划列表中添加计划项
            for (int i = 0; i < 7; i++) {
                if (tempData.isSelectedDay(i)) {
                    List<TimeSliceItem> daySchedules = weekSchedules.get(i);
                    if (daySchedules == null) {
                        daySchedules = new ArrayList<>();
                        weekSchedules.set(i, daySchedules);
                    }
                    // The same TimeSliceItem is shared by every selected day, so later changes
                    // such as repeat_day in toMergedJson show on all of them.
                    daySchedules.add(tempData.time);
                }
            }
        }
        
        return weekSchedules;
    }

    /**
     * 将7天的计划表合并相同时间段后转换为JSON数组
     * @param context 上下文
     * @param weekSchedules 7天的计划表列表，每天可以有多个时间段
     * @return 包含所有计划的JSON数组字符串
     */
    public static String toMergedJson(Context context, List<List<TimeSliceItem>> weekSchedules) {
        JSONArray jsonArray = new JSONArray();
        
        if (SystemUtils.isListEmpty(weekSchedules)) {
            return jsonArray.toString();
        }

        // 合并后的时间段列表，相同起止时间的时间段只保留一个
        List<TimeSliceItem> mergedSchedules = new ArrayList<>();
        
        // 遍历每天
        for (int day = 0; day < weekSchedules.size(); day++) {
            List<TimeSliceItem> daySchedules = weekSchedules.get(day);
            if (daySchedules == null) {
                continue;
            }
            
            // 遍历该天的所有时间段
            for (TimeSliceItem time : daySchedules) {
                // 尝试找到完全匹配的时间信息
                boolean found = false;
                // Slices merge only on identical start and end. For example, 08:00-10:00 on days 0
                // and 2 becomes one entry with repeat_day 1 | 4 = 5.
                for (TimeSliceItem merged : mergedSchedules) {
                    if (time.start == merged.start && time.end == merged.end) {
                        // 将日标识添加到现有的计划中
                    	merged.repeat_day |= (1 << day);
                        found = true;
                        break;
                    }
                }
                
                // 如果没有找到匹配的时间信息，创建新的计划
                if (!found) {
                	// The first slice with a given range is itself kept and its repeat_day
                	// overwritten, so the input items are modified.
                	time.repeat_day = (1 << day);
                	mergedSchedules.add(time);
                }
            }
        }
        
        // 将合并后的计划转换为JSON
        for (TimeSliceItem schedule : mergedSchedules) {
            try {
                JSONObject jsonObj = new JSONObject();
                // Start is written under off_at and end under on_at, the reverse of the key
                // pairing in toJsonByDay.
                jsonObj.put("off_at", formatTime(schedule.start));
                jsonObj.put("on_at", formatTime(schedule.end));
                jsonObj.put("repeat_day", schedule.repeat_day);
                jsonArray.put(jsonObj);
            } catch (Exception e) {
                // ignore this item
            }
        }
        
        return jsonArray.toString();
    }
    

}
