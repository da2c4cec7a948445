package com.cydedex.ui.media.calendar.cache;

import com.cydedex.common.TimeRange;
import com.cydedex.engine.DevicePlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Record dates of the device's SD card by month, so that paging back to a month already seen asks
 * the device no more. Each month is asked for through a playback player of its own,
 * whose handle the caller has created.
 */
public class CalendarDataCache {
    private static CalendarDataCache instance;

    private final Map<String, List<TimeRange>> months = new HashMap<String, List<TimeRange>>();

    public static synchronized CalendarDataCache getInstance() {
        if (instance == null) {
            instance = new CalendarDataCache();
        }
        return instance;
    }

    public void clearCache() {
        months.clear();
    }

    /**
     * Answers the record dates of the month that begins at monthStart, from the cache or else from
     * the device. The player is released once the device answers.
     */
    public void loadMonth(final DevicePlayer player, TimeRange monthStart, final DevicePlayer.RecordDateCallback callback) {
        final String key = monthStart.year() + "-" + monthStart.month();
        List<TimeRange> cached = months.get(key);
        if (cached != null) {
            if (player != null) {
                player.release();
            }
            callback.onRecordDates(cached, null);
            return;
        }
        if (player == null) {
            callback.onRecordDates(null, "no device");
            return;
        }
        boolean sent = player.requestRecordDates(monthStart, monthStart.getLastDayThisMonth(), new DevicePlayer.RecordDateCallback() {
            @Override
            public void onRecordDates(List<TimeRange> dates, String error) {
                player.release();
                if (dates != null) {
                    months.put(key, dates);
                }
                callback.onRecordDates(dates, error);
            }
        });
        if (!sent) {
            player.release();
            callback.onRecordDates(null, "no playback handle");
        }
    }
}
