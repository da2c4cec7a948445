package com.cydedex.ui.media.calendar;

/**
 * A day of the month grid: year, month 1 to 12 and day, plus the weekday column it was picked
 * from. The fields are public because the calendar card steps the month in place.
 */
public class CalendarDate {
    public int year;
    public int month;
    public int day;
    public int week;

    public CalendarDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /** A new date in the same month as the given one, on the given day. */
    public static CalendarDate modifyDayForObject(CalendarDate date, int day) {
        return new CalendarDate(date.year, date.month, day);
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    @Override
    public String toString() {
        return year + "-" + month + "-" + day;
    }
}
