/*
 * Holds small helpers for doorbell media: the cache folder for video files and a minute, second
 * and hundredths text for a duration.
 */
package com.cydedex.ui.media.doorbell;

import android.annotation.SuppressLint;

import com.cydedex.support.util.CacheFileUtils;

public class DoorbellMediaUtils {

    public static String getVideoPath() {
        return CacheFileUtils.getDirPath("/cydedex/video/");
    }

    @SuppressLint("DefaultLocale")
    public static String formatDuration(int duration_in_ms) {
        int seconds = duration_in_ms / 1000;
        // Hundredths, cut down rather than rounded: 75432 ms gives 75 s and 43, then 1 min 15 s,
        // so "01:15.43".
        int mseconds = (duration_in_ms % 1000) / 10;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%02d:%02d.%02d", minutes, seconds, mseconds);
    }

}
