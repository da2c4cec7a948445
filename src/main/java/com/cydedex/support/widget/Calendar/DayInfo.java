package com.cydedex.support.widget.Calendar;

/**
 * A day for {@link CustomCalendar}: either a date (year, month 1-12, day) that has recordings,
 * or a day of the shown month with a flag saying whether it has them.
 */
public class DayInfo {
    public int year;
    public int month;
    public int day;
    public boolean checked;

    public DayInfo(int day, boolean checked) {
        this.day = day;
        this.checked = checked;
    }

    public DayInfo(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.checked = true;
    }
}
