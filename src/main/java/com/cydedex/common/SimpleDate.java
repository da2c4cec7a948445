/*
 * Holds a calendar date as year, 1-based month and day. It is built from now, from millis in the
 * default time zone, by copy, or by validated factory methods that accept years 1900 to 2298.
 * plusDays moves the date in place by walking month by month through normalize and daysInMonth,
 * and throws when the result leaves that year range. Equality, hash, comparison and a zero-padded
 * year-month-day string all use the three fields.
 */
package com.cydedex.common;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 *	Date Info
 */
public class SimpleDate implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Index 0 is unused so that a 1-based month indexes directly. February holds 28, and
	 * daysInMonth adds the leap day.
	 */
	public static final int DAYS_IN_MONTH[] = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	int year;
	int month;
	int day;

	public SimpleDate() {
		Calendar now = Calendar.getInstance();
		this.year = now.get(Calendar.YEAR);
		this.month = now.get(Calendar.MONTH) + 1;
		this.day = now.get(Calendar.DATE);
	};

	private SimpleDate(int y, int m, int d) {
		this.year = y;
		this.month = m;
		this.day = d;
	}

	public SimpleDate(long millis) {
		Calendar t = Calendar.getInstance();
		t.setTimeInMillis(millis);
		this.year = t.get(Calendar.YEAR);
		this.month = t.get(Calendar.MONTH) + 1;
		this.day = t.get(Calendar.DATE);
	}
	
	/**
	 * A null source yields today's date instead of failing.
	 */
	public SimpleDate(SimpleDate date) {
		if(date != null) {
			this.year = date.year;
			this.month = date.month;
			this.day = date.day;
		} else {
			Calendar now = Calendar.getInstance();
			this.year = now.get(Calendar.YEAR);
			this.month = now.get(Calendar.MONTH) + 1;
			this.day = now.get(Calendar.DATE);
		}
	}
	
	/**
	 * get number of days of a month.
	 * 
	 * @param y
	 *            the year.
	 * @param m
	 *            the month, 1 to 12.
	 * @return the number of day of the month, or 0 for an invalid month.
	 */
	private static int daysInMonth(int y, int m) {
		// Out-of-range months fall through both branches and return 0; for example, m = 13 gives
		// 0.
		int d = 0;
		if ((m == 2) && isLeapYear(y))
			d = DAYS_IN_MONTH[m] + 1;
		else if ((1 <= m) && (m <= 12))
			d = DAYS_IN_MONTH[m];
		return d;
	}

	public static SimpleDate of(int y, int m, int d) {
		if (isValid(y, m, d)) {
			return new SimpleDate(y, m, d);
		}
		return null;
	}

	public static SimpleDate parse(String from) {
		if (!TextUtils.isEmpty(from)) {
			// Needs exactly three dash-separated parts, such as 2021-2-4. Non-numeric parts throw
			// NumberFormatException, and a date that of rejects returns null.
			String segs[] = from.split("-");
			int list = segs.length;
			if (list == 3) {
				return of(Integer.valueOf(segs[0]), Integer.valueOf(segs[1]), Integer.valueOf(segs[2]));
			}
		}
		return null;
	}

	private static boolean isLeapYear(int y) {
		return (((y % 4) == 0) && ((y % 100) != 0)) || ((y % 400) == 0);
	}

	private boolean normalize() {
		// Folds an out-of-range month into 1..12 and shifts the year. Month 0 becomes December of
		// the year before, month -1 becomes November of the year before, month 13 becomes January
		// of the next year, and month 24 becomes December of the next year. Returns whether the
		// year is still in range.
		if (month <= 0) {
			year -= -month / 12 + 1;
			month = 12 - -month % 12;
		} else if (12 < month) {
			year += (month - 1) / 12;
			month = month % 12;
			if (month == 0)
				month = 12;
		}
		return 1900 <= year && year < 2299;
	}

	/**
	 * plus is a target day counted from the start of the current month. Zero or less borrows the
	 * previous month's length, and more than the month's length carries into the next month,
	 * recursing until it fits. For example, 2021-01-30 plus 5 gives addDays(35), and 35 minus 31
	 * leaves 4 in February, so 2021-02-04. Likewise, 2020-03-01 minus 1 gives addDays(0), which
	 * steps to February and adds 29, so 2020-02-29.
	 */
	private boolean addDays(int plus) {
		if (plus <= 0) {
			month--;
			if (normalize()) {
				return addDays(plus + daysInMonth(year, month));
			}
			return false;
		}

		int d = daysInMonth(year, month);
		if (d < plus) {
			plus = plus - d;
			month++;
			if (normalize()) {
				return addDays(plus);
			}
			return false;
		}
		day = plus;
		return true;
	}

	private static boolean isValid(int y, int m, int d) {
		return (1900 <= y && y < 2299) && (1 <= m && m <= 12) && (1 <= d && d <= daysInMonth(y, m));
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

	public long toMillis() {
		// Uses the deprecated Date constructor, which gives local midnight of this date.
		return new Date(year - 1900, month - 1, day).getTime();
	}

	public long nextDayMillis() {
		// Adds a fixed 24 hours to that midnight.
		return toMillis() + 86400000L;
	}

	/**
	 * Orders by year, then month, then day. Returns 0 only when all three match, consistent with
	 * equals.
	 */
	public int compareTo(SimpleDate o) {
		if (year < o.year)
			return -1;
		else if (o.year < year)
			return 1;
		if (month < o.month)
			return -1;
		else if (o.month < month)
			return 1;
		if (day < o.day)
			return -1;
		else if (o.day < day)
			return 1;

		return 0;
	}

	/**
	 * 
	 * increase/decrease some days for current object;
	 */
	public SimpleDate plusDays(int d) {
		// Mutates this date and returns it for chaining.
		if (!addDays(day + d)) {
			throw new RuntimeException("The date is out of limited.");
		}
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof SimpleDate)) {
			return false;
		}
		SimpleDate info = (SimpleDate) o;
		return info.year == this.year && info.month == this.month && info.day == this.day;
	}

	@Override
	public int hashCode() {
		return (year * 31 + month) * 31 + day;
	}

	@Override
	public String toString() {
		// Pads month and day to two digits, so 2021-2-4 prints as 2021-02-04, which parse reads
		// back.
		String m = (9 < month) ? "" + month : "0" + month;
		String d = (9 < day) ? "" + day : "0" + day;
		return year + "-" + m + "-" + d;
	}
}
