/*
 * Holds a calendar date as year, month 1–12 and day, limited to years 1900 through 2298. The
 * factories validate input and return null when it is bad. The constructors take the current date,
 * a copy, or an epoch instant read through Calendar. addDays moves the date in place, with
 * rectifyDay and rectifyMonth calling each other to carry overflow across month and year
 * boundaries. getBeginMillis and getEndMillis give the UTC bounds of the day.
 */
package com.cydedex.common;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeRange implements Serializable {
	private static final long		serialVersionUID	= 1L;

	public static final int			MIN_VALID_YEAR		= 1900;
	public static final int			MAX_VALID_YEAR		= 2299;
	public static final int			DAY_SECONDS			= 24 * 60 * 60;
	public static final int			DAY_MILLIS			= DAY_SECONDS * 1000;
	/**
	 * Index 0 is padding so that a month number from 1 to 12 indexes the array directly.
	 * February's 28 is bumped to 29 in daysOnMonth.
	 */
	public static final int[]		MONTH_DAYS			= { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	public static final String		DATE_FORMAT			= "-";

	private static boolean isLeapYear(int year) {
		// This is the Gregorian rule: 2024 and 2000 are leap years, 1900 and 2100 are not.
		return year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
	}

	private static int daysOnMonth(int year, int month) {
		// A month outside 1–12 gives 0 days, which makes isValidDate fail for any day.
		return month == 2 && isLeapYear(year) ? MONTH_DAYS[month] + 1 : ((1 <= month && month <= 12) ? MONTH_DAYS[month] : 0);
	}

	/**
	 * month、day从1开始, 日期无效时返回null
	 */
	public static TimeRange fromYMD(int year, int month, int day) {
		if (isValidDate(year, month, day)) { return new TimeRange(year, month, day); }
		return null;
	}

	public static TimeRange fromString(String yearMonthDay) {
		if (!TextUtils.isEmpty(yearMonthDay)) {
			String[] ymdArr = yearMonthDay.split(DATE_FORMAT);
			// "2024-3-5" is accepted, since the parts need no zero padding. A non-numeric part
			// throws NumberFormatException, and any other part count returns null.
			if (ymdArr.length == 3) return fromYMD(Integer.valueOf(ymdArr[0]), Integer.valueOf(ymdArr[1]), Integer.valueOf(ymdArr[2]));
		}
		return null;
	}

	private static boolean isValidDate(int year, int month, int day) {
		// MAX_VALID_YEAR is exclusive, so 2298 is the last year accepted.
		return MIN_VALID_YEAR <= year && MAX_VALID_YEAR > year && 1 <= month && 12 >= month && 1 <= day && daysOnMonth(year, month) >= day;
	}

	int	year;
	int	month;
	int	day;

	public TimeRange() {
		Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, hence the + 1 to keep month in 1–12.
		month = cal.get(Calendar.MONTH) + 1;
		day = cal.get(Calendar.DAY_OF_MONTH);
	}

	public TimeRange(TimeRange ymd) {
		if (ymd != null) {
			year = ymd.year;
			month = ymd.month;
			day = ymd.day;
		} else {
			Calendar cal = Calendar.getInstance();
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH) + 1;
			day = cal.get(Calendar.DAY_OF_MONTH);
		}
	}

	public TimeRange(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH) + 1;
		day = cal.get(Calendar.DAY_OF_MONTH);
	}

	public TimeRange(long time, TimeZone timeZone) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		if (timeZone == null) {
			// With a null zone the date is read in GMT+0, so it is the UTC date of the instant.
			cal.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		} else {
			cal.setTimeZone(timeZone);
		}
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH) + 1;
		day = cal.get(Calendar.DAY_OF_MONTH);
	}

	public TimeRange(Date date) {
		// This reads the date in the default time zone through the long constructor.
		this(date.getTime());
	}

	/**
	 * This constructor does no validation. fromYMD calls it only after isValidDate passes.
	 */
	private TimeRange(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	private boolean rectifyMonth() {
		// Month 0 becomes December of the previous year. Month -12 takes year -= 1 + 1 and month =
		// 12 - 0 = 12, giving December two years back.
		if (0 >= month) {
			year -= (1 + (-month / 12));
			month = 12 - (-month % 12);
		} else if (12 < month) {
			// Month 13 gives year + 1 and month 1. Month 24 gives year + 23 / 12 = year + 1, then
			// 24 % 12 = 0, which is mapped to 12.
			year += (month - 1) / 12;
			month = month % 12;
			if (0 == month) {
				month = 12;
			}
		}
		// The result only reports whether the year is in range. year and month have already been
		// changed by then.
		return (MIN_VALID_YEAR <= year && MAX_VALID_YEAR > year);
	}

	private boolean rectifyDay(int days) {
		// For 2024-03-01 with addDays(-1), days is 0, so month becomes 2 and the call recurses
		// with 0 + 29, giving 2024-02-29.
		if (0 >= days) {
			month--;
			if (rectifyMonth()) {
				return rectifyDay(days + daysOnMonth(year, month));
			} else
				return false;
		}

		int monthDays = daysOnMonth(year, month);
		// For 2023-01-31 with addDays(1), days is 32, which is more than 31. That leaves 1, month
		// moves to 2, and the result is 2023-02-01.
		if (monthDays < days) {
			days -= monthDays;
			month++;
			if (rectifyMonth()) {
				return rectifyDay(days);
			} else
				return false;
		}
		day = days;
		return true;
	}

	public TimeRange addDays(int addDays) {
		// On failure the year and month may already have been moved before the exception is
		// thrown.
		if (!rectifyDay(day + addDays)) { throw new RuntimeException("The date is out of limited."); }
		return this;
	}

	/**
	 * @return 0表示同一天, 1表示ymd超过目标值(this > ymd), -1表示ymd小于目标值(this < ymd)
	 */
	public int compareTo(TimeRange timeRange) {
		// Fields are compared from year to day, so the first field that differs decides the
		// result.
		if (year < timeRange.year) {
			return -1;
		} else if (timeRange.year < year) { return 1; }
		if (month < timeRange.month) {
			return -1;
		} else if (timeRange.month < month) { return 1; }
		if (day < timeRange.day) {
			return -1;
		} else if (timeRange.day < day) { return 1; }
		return 0;
	}

	public int day() {
		return day;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof TimeRange)) return false;

		TimeRange ymd = (TimeRange) o;
		if (ymd.year == year && ymd.month == month && ymd.day == day) return true;
		return false;
	}

	@Override
	public int hashCode() {
		// month is below 13 and day below 32, so distinct valid dates give distinct hashes.
		return (year * 13 + month) * 32 + day;
	}

	public long getBeginMillis() {
		// Date.UTC takes the year minus 1900 and a 0-based month, and returns UTC midnight of this
		// date, not local midnight.
		return Date.UTC(year - 1900, month - 1, day, 0, 0, 0);
	}

	public long getEndMillis() {
		// A fixed 24-hour day is added, which gives the begin millis of the next day.
		return getBeginMillis() + DAY_MILLIS;
	}

	public TimeRange getLastDayThisMonth() {
		// fromYMD returns null if the year lies outside the valid range.
		return TimeRange.fromYMD(year, month, daysOnMonth(year, month));
	}

	public int month() {
		return month;
	}

	@Override
	public String toString() {
		// Month and day are padded to two digits, so the output looks like "2024-03-05", a form
		// fromString parses back.
		String monthStr = (9 < month ? ("") : ("0")) + month;
		String dayStr = ((9 < day ? ("") : ("0")) + day);
		return (year + DATE_FORMAT + monthStr + DATE_FORMAT + dayStr);
	}

	public int year() {
		return year;
	}
}
