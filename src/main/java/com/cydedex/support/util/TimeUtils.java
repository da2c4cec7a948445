/*
 * Formats instants and durations as text in the device zone, GMT or UTC, checks daylight saving
 * for a date in a named zone, and rate-limits callers. The pattern formatters all go through
 * formatWithPattern, which swaps some English patterns for Chinese word order under a Chinese
 * locale before Android's DateFormat renders them. checkInterval chains two gates that keep their
 * timestamps and counter in static fields shared by all callers: a minimum gap of intervalMillis,
 * then a cap per throttle window.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import com.cydedex.common.TimeRange;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;

@SuppressLint("SimpleDateFormat")
public final class TimeUtils {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static long lastIntervalCheck = 0;
    private static long lastCheckTime = 0;
    /**
     * Minimum gap, in milliseconds, between calls that isIntervalElapsed lets through.
     */
    private static long intervalMillis = 6000;
    private static long lastThrottleTime = 0;
    private static long lastSeenTime = 0;
    private static long throttleWindowMillis = 600000L; // 10分钟
    private static int throttleCount = 0;

    public static String formatNow(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    public static String formatLocal(String format, long time) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return formatWithPattern(format, calendar);
    }

    /**
     * Converts milliseconds to whole seconds first: 3725000 gives 1 h, 2 min, 5 s, shown as
     * "1:02:05". 125000 has no hours and is shown as "02:05".
     */
    public static String formatDuration(long duration) {
        duration /= 1000;
        long s = duration % 60;
        long min = duration / 60 % 60;
        long h = duration / 3600;
        StringBuilder formatBuilder = new StringBuilder();
        final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
        formatBuilder.setLength(0);
        return h > 0 ? formatter.format("%d:%02d:%02d", h, min, s).toString()
                : formatter.format("%02d:%02d", min, s).toString();
    }

    /**
     * Takes a one-based month and checks midnight of that date in the device zone against the
     * named zone. It returns false below API 24, when the zone has no daylight saving, or when
     * anything throws.
     */
    public static boolean isDaylightTime(int year, int month, int day, String value) {
        boolean bRet = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                android.icu.util.TimeZone timeZone = android.icu.util.TimeZone.getTimeZone(value);
                Date date = new GregorianCalendar(year,month -1,day).getTime();
                if (timeZone.useDaylightTime()) {
                    bRet = timeZone.inDaylightTime(date) ? true : false;
                }
            }
        } catch (Exception ex) {
        }
        return bRet;
    }

    /**
     * Example: 125 gives 2 h and 5 min, shown as "02:05"; 600 gives "10:00". Zero or negative
     * input returns "00:00".
     */
    public static String formatMinutes(int min) {
        if (min <= 0)
            return "00:00";
        int h = min / 60;
        int m = min % 60;
        String strTime = "";
        if (h < 10)
            strTime += "0" + h ;
        else
            strTime += h + "";
        strTime += ":";
        if (m < 10)
            strTime += "0" + m;
        else
            strTime += m + "";
        return strTime;
    }

    /** 限制每个10分钟窗口内放行的次数 */
    private static boolean allowThrottled() {
        long now = System.currentTimeMillis();
        lastSeenTime = now;
        // The window is measured from the call that last reset the count, not on fixed clock
        // boundaries.
        if (now - lastThrottleTime > throttleWindowMillis) { // 10分钟, 重新计数
            lastThrottleTime = now;
            throttleCount = 0;
            return true;
        }
        // After a reset returns true with the count at 0, the next 99 calls raise it to 1 through
        // 99 and pass, so 100 calls pass per window. From 100 on, calls fail until the window
        // expires.
        return ++throttleCount < 100;
    }

    public static boolean checkInterval() {
        Log.e("aaa", "===========  checkIntreval");
        // The throttle only counts calls that have already passed the interval gate, so a call
        // rejected for coming too soon uses up none of the window's allowance.
        if (isIntervalElapsed()) {
            return allowThrottled();
        }
        return false;
    }

    public static String formatUtc(long time) {
        SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmtFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        return gmtFormat.format(new Date(time));
    }

    /** 判断距上次放行是否已超过 intervalMillis */
    private static boolean isIntervalElapsed() {
        long now = System.currentTimeMillis();
        lastCheckTime = now;
        // A call within the gap fails and does not move lastIntervalCheck, so the gap is timed
        // from the last call that passed.
        if (now - lastIntervalCheck > intervalMillis) {
            lastIntervalCheck = now;
            return true;
        }
        return false;
    }

    /**
     * 比较日期和当前日期是否出现几天减一个小时的问题
     */
    public static int compareDateToNow(int year, int month, int day, String value) {
        // Returns 1 when the given date is outside daylight saving but today is inside it, -1 for
        // the reverse, and 0 when both agree or below API 24. Today is taken from the date fields
        // TimeRange reports for the current instant in GMT.
        int nRet = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            long now = System.currentTimeMillis();
            TimeRange timeRange = new TimeRange(now, new SimpleTimeZone(0, "GMT"));
            boolean bDate = isDaylightTime(year, month, day, value);
            boolean bNow = isDaylightTime(timeRange.year(), timeRange.month(), timeRange.day(), value);
            if (!bDate && bNow)
                nRet = 1;
            else if (bDate && !bNow)
                nRet = -1;
        }
        return nRet;
    }
    /**
     * 按指定格式格式化GMT时间
     * @param format 时间格式,与DateFormat.format定义一致
     * @param time 时间，单位为毫秒
     * @return 返回按指定格式化的GMT时间
     */
    public static String formatGmt(String format, long time) {
        // Calendar.setTimeZone keeps the instant and recomputes the fields, so the pattern renders
        // the GMT wall-clock time rather than the local one.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.setTimeZone(java.util.TimeZone.getTimeZone("GMT+0"));
        return formatWithPattern(format, calendar);
    }

    /**
     * Does the same work as formatGmt: the instant is rendered in GMT through formatWithPattern.
     */
    public static String formatGmtValue(String pattern, long time) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.setTimeZone(java.util.TimeZone.getTimeZone("GMT+0"));
        return formatWithPattern(pattern, calendar);
    }

    private static String formatWithPattern(String pattern, final Calendar calendar) {
        // Only the six listed patterns are rewritten, for example "hh:mm:ss a" becomes "a
        // hh:mm:ss". Any other pattern, or any non-Chinese locale, passes through unchanged.
        if (SystemUtils.isChineseLocale()) {
            switch (pattern) {
                case "MMM dd, yyyy":
                    pattern = "M月d日,yyyy年";
                    break;
                case "dd/MMM":
                    pattern = "d日/M月";
                    break;
                case "M/d/yyyy hh:mm:ss a":
                    pattern = "M/d/yyyy a hh:mm:ss";
                    break;
                case "M/d hh:mm:ss a":
                    pattern = "M/d a hh:mm:ss";
                    break;
                case "hh:mm:ss a":
                    pattern = "a hh:mm:ss";
                    break;
                case "dd/MM hh:mm a":
                    pattern = "MM/dd hh:mm a";
                    break;

            }
        }
        return DateFormat.format(pattern, calendar).toString();
    }
}
