/*
 * Month arithmetic for the calendar grid: the weekday a month starts on and how many days it has,
 * for month numbers 1 to 12.
 */
package com.cydedex.ui.media.calendar;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarUtils {
    /*
     * 特定时间点
     */
    @SuppressLint("SimpleDateFormat")
    public static Date createDate(int year, int month) {
        Date date = null;
        // Zero-pads single-digit months: 3 becomes -03 and 11 stays -11, then day 01 is appended.
        String m = "-0" + month;
        if (month > 9) m = "-" + month;
        String d = year + m + "-01";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            date = format.parse(d);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
        }
        return date;
    }

    /*
     * 当月第一天时
     */
    public static int getFirstWeekday(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        Date date = createDate(year, month);
        calendar.setTime(date);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the result is 0 to 6 with Sunday in
        // grid column 0.
        int first_day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (first_day < 0)
            first_day = 0;
        return first_day;
    }

    /*
     * 根据当月日数
     */
    public static int getDaysInMonth(int year, int month) {
        // One step out of range wraps into the neighbouring year, so month 0 reads December of the
        // year before. Months further out index past the table, the exception is caught, and 0 is
        // returned.
        if (month > 12) {
            month = 1;
            year += 1;
        } else if (month < 1) {
            month = 12;
            year -= 1;
        }
        int[] days = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int day_number = 0;
        // Gregorian leap rule: divisible by 4 but not by 100, or divisible by 400.
        if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) {
            days[1] = 29;
        }
        try {
            day_number = days[month - 1];
        } catch (Exception e) {
            e.getStackTrace();
        }
        return day_number;
    }
}
