/*
 * Singleton that serves the timezone list from a local table and refetches it from the
 * device-management server when the login's timezone version differs from the stored one or the
 * table yields nothing. Each successful fetch queues a write of the list through executeTask and
 * stores the version in CommonPrefs under "timezone_version", which is what isVersionChanged
 * compares against. Per-timezone offsets are fetched separately and memoized in a static in-memory
 * map. findTimeZoneItem matches a java.util.TimeZone to a list entry by id first, then by raw
 * offset.
 */
package com.cydedex.session;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cydedex.data.TimeZoneItem;
import com.cydedex.database.DatabaseHelper;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.support.util.JsonUtil;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.AbstractDao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeZoneCache extends BaseDaoManager<TimeZoneItem> {

    private static TimeZoneCache instance = null;

    private TimeZoneCache() {
    }

    public static TimeZoneCache getInstance() {
        if (null == instance) {
            synchronized (TimeZoneCache.class) {
                if (null == instance) {
                    instance = new TimeZoneCache();
                }
            }
        }
        return instance;
    }

    public interface OffsetCallback {
        void onOffsetResult(int result, long offset);
    }

    public interface TimeZoneListCallback {
        void onResult(int result, List<TimeZoneItem> timezones);
    }

    /**
     * Keyed by the timezone string, values in milliseconds. Only successful lookups are stored,
     * and entries are never removed while the process lives.
     */
    private static Map<String, Long> offsetCache = new HashMap<String, Long>();

    /**
     * Returns false, never calling the callback, when the login token is invalid. Otherwise it
     * returns true and the callback is answered either from the local table or from the network.
     */
    public static boolean loadTimeZones(final TimeZoneListCallback callback) {

        if (!LoginManager.isTokenValid())
            return false;

        final String version = LoginManager.getTimeZoneVersion();
        final TimeZoneCache cache = getInstance();

        // An empty version counts as unchanged, so the local table is tried first in that case.
        if (isVersionChanged(version) || null == cache) {
            if (null != cache) {
                cache.fetchTimeZoneList(version, callback);
                return true;
            }

            return false;
        }

        cache.executeTask(1, null,
                new OnTokenResultListener() {
                    @Override
                    public void onTokenResult(boolean result, Object data) {

                        // A null callback or null data also triggers a network fetch, which still
                        // stores the list and version.
                        if (null == callback || null == data) {
                            cache.fetchTimeZoneList(version, callback);
                        } else {
                            @SuppressWarnings("unchecked")
                            List<TimeZoneItem> list = (List<TimeZoneItem>) data;
                            if (list.size() > 0) {
                                callback.onResult(0,
                                        list);
                            } else {
                                cache.fetchTimeZoneList(version, callback);
                            }
                        }
                    }
                });

        return true;
    }

    public static void fetchTimeZoneOffset(final String timezone,
            final OffsetCallback callback) {

        // A cache hit answers synchronously with result 0, without any network call.
        if (offsetCache.containsKey(timezone)) {
            if (null != callback) {
                callback.onOffsetResult(0,
                        offsetCache.get(timezone));
            }
            return;
        }

        HttpRequest request = new HttpRequest(
                ApiUrls.HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.timezoneGetPath);

        request.addParam("token", LoginManager.getToken());
        request.addParam("time_zone", timezone);

        RequestManager.sendRequest(request,
                new RequestManager.HttpResultListener() {

                    @Override
                    public void onHttpResult(int response, JSONObject result) {
                        // -1 is what the callback receives when the request fails, the fields are
                        // missing or parsing throws. The finally block ensures the callback runs
                        // exactly once either way. Example: offset_seconds 28800 gives 28800000
                        // ms.
                        long offset = -1;

                        try {

                            if (ResponseUtils.isSuccess(response)) {
                                if (result.has("data")) {
                                    JSONObject object = result
                                            .getJSONObject("data");
                                    if (object.has("offset_seconds")) {
                                        offset = object.getInt("offset_seconds") * 1000;
                                        offsetCache.put(timezone, offset);
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                        } finally {
                            if (null != callback) {
                                callback.onOffsetResult(
                                        response, offset);
                            }
                        }
                    }
                });
    }

    /**
     * timezones must be non-null. An exact id match (case-insensitive) wins; otherwise the first
     * item whose offset is 0 to 30 seconds above the local raw offset is used. Example: a raw
     * offset of 3600000 ms gives 3600 s, so an item at 3600 or 3630 matches but one at 3570 does
     * not. getRawOffset ignores daylight saving.
     */
    public static TimeZoneItem findTimeZoneItem(List<TimeZoneItem> timezones,
            TimeZone timezone) {

        if (null == timezone)
            return null;

        String tz_id = timezone.getID();

        if (null == timezone || TextUtils.isEmpty(tz_id))
            return null;

        TimeZoneItem timeZoneItem = null;

        for (TimeZoneItem item : timezones) {
            if (tz_id.equalsIgnoreCase(item.getTimezone())) {
                timeZoneItem = item;
                break;
            }
        }

        if (null == timeZoneItem) {

            int local_offset = (int) (timezone.getRawOffset() / 1000);

            for (TimeZoneItem item : timezones) {
                int offset = item.getOffsetSeconds() - local_offset;
                if ((offset >= 0) && offset <= 30) {
                    timeZoneItem = item;
                    break;
                }
            }

        }

        return timeZoneItem;
    }

    /**
     * When no version has been stored, the default text "null" is compared, so any other non-empty
     * version counts as changed.
     */
    public static boolean isVersionChanged(String version) {

        if (TextUtils.isEmpty(version))
            return false;

        String old_version = CommonPrefs.getString(
                "timezone_version", "null");

        return !old_version.equals(version);
    }

    /**
     * On success the "data" array is parsed and queued for storage, and the version is saved. On
     * failure list stays null. The callback receives the response code in both cases.
     */
    private void fetchTimeZoneList(final String version,
            final TimeZoneListCallback callback) {
        HttpRequest httpRequest = new HttpRequest(
                ApiUrls.HostType.HOST_TYPE_DEVICE_MGR, ApiUrls.timezoneListPath);

        String token = LoginManager.getToken();
        httpRequest.addParam("token", token);

        RequestManager.sendRequest(httpRequest,
                new RequestManager.HttpResultListener() {

                    @Override
                    public void onHttpResult(int response, JSONObject result) {

                        List<TimeZoneItem> list = null;
                        if (ResponseUtils.isSuccess(response)) {
                            list = JsonUtil.getSerializableList(result, "data",
                                    TimeZoneItem.class);
                            executeTask(6, list,
                                    null);
                            // The version is saved whenever the response succeeds, whether or not
                            // the parsed list has any entries.
                            CommonPrefs.putString(
                                    "timezone_version", version);
                        }

                        if (null != callback) {
                            callback.onResult(response, list);
                        }
                    }
                });
    }

    /**
     * Upgrading from database version 25 or older drops and recreates the timezone table, so the
     * next load finds nothing locally and refetches.
     */
    public void upgradeTimeZoneTable(SQLiteDatabase db, int oldVersion,
            int newVersion) {
        if (oldVersion <= 25) {
            AbstractDao dao = getDao();
            if (null != dao) {
                dao.dropTable(db);
                dao.createTable(db);
            }
        }
    }

    /**
     * Returns the inherited field when set; otherwise it obtains a DAO from Ndao on each call
     * without keeping it.
     */
    @Override
    protected BaseDao<TimeZoneItem> getDao() {
        if (null != dao) {
            return dao;
        }

        return Ndao.getBaseDao(TimeZoneItem.class,
                DatabaseHelper.getInstance());
    }

}
