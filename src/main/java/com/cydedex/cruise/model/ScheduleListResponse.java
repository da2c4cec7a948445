/*
 * Serializable holder for a schedule-list response: ScheduleInfo2 records with owner and
 * shared-user ids, on/off times, repeat days and interval as plain fields, plus result and
 * addition strings; only the list has a getter.
 */
package com.cydedex.cruise.model;

import java.io.Serializable;
import java.util.List;

public class ScheduleListResponse implements Serializable {

    private List<ScheduleInfo2> data;

    public List<ScheduleInfo2> getData() {
        return data;
    }

    public static class ScheduleInfo2 implements Serializable {
        public String schedule_id;
        public String schedule_owner_id;// 创建者
        public String schedule_user_id;// 被分享人
        public String schedule_type;
        public int repeat_day;// 重复天数
        public String on_at;
        public String off_at;
        public int interval;// 间隔
        public int is_limit;
    }

    private String result;
    private String addition;


}
