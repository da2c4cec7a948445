/*
 * Formats second-based timestamps with a SimpleDateFormat pattern and turns millisecond durations
 * into Chinese hour, minute and second text.
 */
package com.cydedex.media;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatter
{
    public static String formatTime(long timeInSeconds, String pattern) {
        // The seconds become text, and formatDate appends "000" to make milliseconds, e.g. 5
        // becomes "5000".
        return formatDate("" + timeInSeconds, pattern);
    }

    public static String formatDuration(long millis) {
        if (millis < 1000) {
            return "0秒";
        }
        // Example: 3725000 ms gives total 3725, seconds 5 and minutes 62, which splits into hours
        // 1 and minutes 2, so the result is "1时02分05秒". 65000 ms gives "1分05秒".
        long total = millis / 1000;
        long seconds = total % 60;
        long minutes = total / 60;
        long hours = 0;
        if (minutes >= 60) {
            hours = minutes / 60;
            minutes = minutes % 60;
        }
        String timeText = "";
        if (seconds < 10) {
            timeText = "0" + seconds + "秒";
        } else {
            timeText = "" + seconds + "秒";
        }
        // Minutes are zero-padded only when an hour part will be shown.
        if (minutes < 10 && hours < 1) {
            timeText = minutes + "分" + timeText;
        } else {
            if (minutes < 10) {
                timeText = "0" + minutes + "分" + timeText;
            } else {
                timeText = minutes + "分" + timeText;
            }
        }
        String hourString = "";
        if (hours < 10) {
            hourString = hours + "时" + timeText;
        } else {
            hourString = hours + "时" + timeText;
        }
        if (hours == 0) {
            return timeText;
        } else {
            return hourString;
        }

    }

    public static String formatDate(String date, String pattern) {
        // The pattern is applied in the default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        Date dt = new Date(Long.valueOf(date + "000"));
        return dateFormat.format(dt);
    }
}
