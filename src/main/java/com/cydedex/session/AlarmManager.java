/*
 * Wraps the alarm HTTP API behind a single shared instance: queries, deletion, read marking, and
 * loading or saving alarm images. Every list query hands AlarmApi a callback that sorts the
 * returned items in place by their natural order and then forwards the response code, the list and
 * an adjusted tag to the caller's listener; each query returns AlarmApi's own boolean. Successful
 * deletes and read marks are also broadcast through notifyListeners to every registered
 * OnAlarmUpdatedListener, so other screens learn of them without making the request. Image methods
 * try the local cache copy first and fall back to a network URL with a token.
 */
package com.cydedex.session;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.cydedex.api.AlarmApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.AlarmItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Alarm manager
 */


public class AlarmManager {
    /**
     * Guarded by synchronizing on the set itself; a HashSet keeps each listener once, so adding
     * the same listener twice still gives one callback.
     */
    protected Set<OnAlarmUpdatedListener> listeners = new HashSet<>();

    /**
     * Receives the sorted list; listItems is forwarded as null when the API delivers null.
     */
    public interface OnAlarmListResultListener {
        /**
         * extTag arrives already reduced by the calling query method, by 20 or by 100 depending on
         * the query.
         */
        public void onAlarmListResult(int rspCode, List<AlarmItem> listItems, int extTag);
    }

    public interface OnAlarmUpdatedListener {
        /**
         * rspCode here is the update type passed to notifyListeners; listIds is filled for deletes
         * with a null item, and alarmInfo for read marks with null ids.
         */
        public void onAlarmUpdated(int rspCode, List<String> listIds, AlarmItem alarmInfo);
    }

    public interface OnAlarmIdsResultListener {
        public void onResult(int rspCode, List<String> listIds);
    }

    public interface OnImageLoadListener {
        public void onImageLoaded(int status, Bitmap bitmap);
    }

    private static volatile AlarmManager instance;
    public static AlarmManager getInstance() {
        // Double-checked locking: the volatile field makes the instance fully built before other
        // threads see it, and the second null check stops two threads that both passed the first
        // one from creating two instances.
        if (instance == null) {
            synchronized (AlarmManager.class) {
                if (instance == null)
                    instance = new AlarmManager();
            }
        }
        return instance;
    }

    /**
     * 添加事件更新监听器（已读、删除等）
     * @param listener 更新监听器
     */
    public void addListener(OnAlarmUpdatedListener listener) {
        // Adding is synchronized with the copy made in notifyListeners, so a listener added during
        // a broadcast is called from the next broadcast on.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * 删除事件更新监听器
     * @param listener 更新监听器
     */
    public void removeListener(OnAlarmUpdatedListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * 事件更新广播
     * @param rspCode 更新类型：1 删除，2 已读
     * @param listIds 删除的事件id列表
     * @param alarmInfo 标记已读的事件
     */
    protected void notifyListeners(int rspCode, List<String> listIds, AlarmItem alarmInfo) {
        if (listeners.size() <= 0) {
            return;
        }
        // Listeners are copied under the lock and called outside it, so a callback may add or
        // remove listeners without a ConcurrentModificationException and without holding the lock
        // while it runs.
        Set<OnAlarmUpdatedListener> set = new HashSet<>();
        synchronized (listeners) {
            for (OnAlarmUpdatedListener listener : listeners) {
                set.add(listener);
            }
        }
        for (OnAlarmUpdatedListener listener : set) {
            listener.onAlarmUpdated(rspCode, listIds, alarmInfo);
        }
    }

    /**
     * 查询事件，结果经过排序
     *
     * @param userID    用户id
     * @param listener  数据回调
     */
    public boolean queryAllAlarms(String userID, String token,
            final OnAlarmListResultListener listener) {
        // Passes 1, 0, 20, 0, 0 for the numeric arguments and null for the remaining strings; the
        // sort needs AlarmItem to be Comparable, and a null list is forwarded unsorted.
        return AlarmApi.queryAlarmsByMain(userID, null, token, null, 1, 0, 20, 0, 0, null,
                new HttpCallbacks.ListIntResultListener<AlarmItem>() {
                    @Override
                    public void onListResultWithInt(int rspCode, List<AlarmItem> listItems,
                                                    int extTag) {
                        if (listener != null) {
                            if (listItems != null)
                                Collections.sort(listItems);
                            // E.g. an extTag of 25 reaches the listener as 5.
                            listener.onAlarmListResult(rspCode, listItems,
                                    extTag - 20);
                        }
                    }
                });
    }

    /**
     * 查询事件，经过排序
     *
     * @param listener  数据回调
     */
    public boolean queryAllAlarmsSorted(
            final OnAlarmListResultListener listener) {
        // Uses empty strings rather than null and requests 10 items; otherwise it handles the
        // result as queryAllAlarms does.
        return AlarmApi.queryAlarmsByMain("", "", "", "", 0, 0, 10, 0, 0, "",
                new HttpCallbacks.ListIntResultListener<AlarmItem>() {
                    @Override
                    public void onListResultWithInt(int rspCode, List<AlarmItem> listItems,
                                                    int extTag) {
                        if (listener != null) {
                            if (listItems != null)
                                Collections.sort(listItems);
                            listener.onAlarmListResult(rspCode, listItems, extTag - 20);
                        }
                    }
                });
    }

    /**
     * Query device alarm
     *
     * @param userID    用户id
     * @param size      count to request each time
     * @param listener  数据返回处理器
     */
    public boolean queryAlarmsByRange(String userID, String oid, String devID, String androidId,
                                 String page, long eid, int size, long beginTime, long endTime,
                                 final OnAlarmListResultListener listener) {
        // Passes 3 as the fifth argument and forwards eid, size and the time range as given.
        return AlarmApi.queryAlarmsByMain(userID, oid, devID, androidId, 3, eid,
                size, beginTime, endTime, page, new HttpCallbacks
                        .ListIntResultListener<AlarmItem>() {
                    @Override
                    public void onListResultWithInt(int rspCode, List<AlarmItem> listItems,
                                                    int extTag) {
                        if (listener != null) {
                            if (listItems != null)
                                Collections.sort(listItems);
                            // This path subtracts 100 from extTag instead of 20, so 130 arrives as
                            // 30.
                            listener.onAlarmListResult(rspCode, listItems, extTag - 100);
                        }
                    }
                });
    }


    public boolean queryAlarmsByDateRange(String userID, String oid, String devID, String androidId,
                                 String page, long beginTime, long endTime, long valTime,
                                 OnAlarmListResultListener listener) {
        // Fixes the size at 100; beginTime, endTime and valTime fill queryAlarmsByRange's eid,
        // beginTime and endTime slots, in that order.
        return queryAlarmsByRange(userID, oid, devID, androidId, page, beginTime, 100,
                endTime, valTime, listener);
    }


//    批量删除alarm
    public boolean deleteAlarms(final Set<AlarmItem> alarms,final OnAlarmIdsResultListener listener) {
        // Ids are collected in the set's iteration order, which a HashSet leaves unspecified, and
        // joined with "-": items a, b, c give "a-b-c". When SystemUtils.isSetEmpty reports the set
        // empty, keys stays null and lists empty, and the request is still sent.
        final List<String> lists = new ArrayList<String>();
        String keys = null;
        if (!SystemUtils.isSetEmpty(alarms)) {
            int i = 0;
            for (AlarmItem item : alarms) {
                lists.add(item.id);
                keys = (i == 0 ? item.id : (keys + "-" + item.id));
                i++;
            }
        }
        return AlarmApi.deleteAlarm(keys, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int rspCode) {
                // The caller hears the result first; the broadcast follows only when ResponseUtils
                // reports success, with type 1, the deleted ids and no item.
                if (listener != null) {
                    listener.onResult(rspCode, lists);
                }
                if (ResponseUtils.isSuccess(rspCode)) {
                    notifyListeners(1, lists, null);
                }
            }
        });
    }

    /**
     * delete alarm
     *
     * @param alarmItem item to delete
     * @param listener  to receive delete result
     * @return false if alarmItem is null
     */
    public boolean deleteAlarm(final AlarmItem alarmItem, final OnAlarmIdsResultListener listener) {
        // Wraps the single item in a set so that deletion and its broadcast go through
        // deleteAlarms.
        if (alarmItem == null)
            return false;
        Set<AlarmItem> set = new HashSet<AlarmItem>();
        set.add(alarmItem);
        return deleteAlarms(set, listener);
    }

    /**
     * 标记单个Alarm已读
     *
     * @param alarmItem alarm to read
     * @param isReaded   read state to set
     * @param listener to receive send result
     */
    public boolean markAlarmRead(final AlarmItem alarmItem, final int isReaded,
                                 final HttpCallbacks.ResultCallback listener) {
        // alarmItem is dereferenced here, so it must not be null.
        return AlarmApi.markAlarmRead(alarmItem.id, isReaded, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int rspCode) {
                if (listener != null) {
                    listener.onResult(rspCode);
                }
                if (ResponseUtils.isSuccess(rspCode)) {
                    // The local item is changed only after the server accepts the change, then
                    // broadcast with type 2 and no id list.
                    alarmItem.if_read = isReaded;
                    notifyListeners(2, null, alarmItem);
                }
            }
        });
    }

    public boolean loadImage(int type, final String imgUrl, final OnImageLoadListener listener) {
        if (TextUtils.isEmpty(imgUrl))
            return false;
        // The local lookup uses the cache path derived from the URL; a failed load from it, not an
        // empty result, triggers the network load.
        String filePath = CacheFileUtils.buildImagePath(imgUrl);
        // The loader is given a file URL for the cached copy, so this first attempt makes no
        // network request.
        ImageLoader.loadImage(UrlUtils.toFileUrl(filePath), new com.facebook.fresco.helper.listener.SimpleImageLoadingListener() {

            @Override
            public void onSuccess(Bitmap bitmap) {
                // A null bitmap from the cache load is dropped without a callback; both success
                // paths report status 0.
                if (listener != null && bitmap != null) {
                    listener.onImageLoaded(0, bitmap);
                }

            }

            @Override
            public void onFailure(String error) {
                Logger.logInfo("error, local file does not exist(" + error + ")");
                // The fallback URL is built from the original image URL with the token added, not
                // from the cache path.
                ImageLoader.loadImage(UrlUtils.buildUrlWithToken(imgUrl), new com.facebook.fresco.helper.listener.SimpleImageLoadingListener() {
                    @Override
                    public void onFailure(String error) {
                        // When both loads fail the listener is never called, so callers get no
                        // failure callback.
                        Logger.logInfo("error, net image deos not exist(" + error + ")");
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        if (listener != null) {
                            listener.onImageLoaded(0, bitmap);
                        }
                    }
                });
            }
        });
        // true means only that loading started, not that an image was delivered.
        return true;
    }
    

    /**
     * download and save alarm image
     *
     * @param imgUrl alarm image url
     * @return false if imgUrl is empty
     */
    public boolean saveImageToGallery(final String imgUrl, final Context context) {
        if (TextUtils.isEmpty(imgUrl))
            return false;
        String filePath = CacheFileUtils.buildImagePath(imgUrl);
        // The gallery file name is the MD5 of the cache path plus ".jpg", so the same URL always
        // maps to the same file and a repeat save finds it already present.
        String saveName = CryptoUtil.md5(filePath);
        saveName = saveName + ".jpg";
        final String saveFilePath = CacheFileUtils.getDirPath("/cydedex/photo/") + saveName;
        // When the file already exists nothing is loaded or broadcast, yet the method still
        // returns true.
        if (new File(saveFilePath).exists() != true){
            // The cache copy is tried first. If it fails, a network download is started, and the
            // scan broadcast is sent once a copy has been saved.
            ImageLoader.loadImage(UrlUtils.toFileUrl(filePath), saveFilePath,
                    new OnSaveListener() {
                        @Override
                        public void onResult(boolean result) {
                            Logger.logInfo("ImageLoader.loadImage=" + result);
                            if (result == false) {
                                // The network load saves to the same target path, so either source
                                // ends up at saveFilePath.
                                ImageLoader.loadImage(UrlUtils.buildUrlWithToken(imgUrl), saveFilePath,
                                        new OnSaveListener() {
                                            @Override
                                            public void onResult(boolean netResult) {
                                                Logger.logInfo("ImageLoader.loadImage(net)=" + netResult);
                                                if (netResult) {
                                                    try {
                                                        Uri uri = Uri.parse("file://" + saveFilePath);
                                                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                return;
                            }
                            // Reached only when the cache copy was saved; the scan broadcast asks
                            // the media scanner to index the new file, and any exception is
                            // printed and ignored.
                            try {
                                Uri uri = Uri.parse("file://" + saveFilePath);
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                                context.sendBroadcast(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
        // true reports that saving was handled or started; the save result itself appears only in
        // the log.
        return true;
    }

    /**
     * weather snapshot of alarm image url has been saved
     *
     * @param imgUrl alarm image url
     * @return false if imgUrl is empty
     */
    public boolean isImageSaved(Context context,final String imgUrl) {
        if (TextUtils.isEmpty(imgUrl))
            return false;
        // Checks the cache path derived from the URL through CacheFileUtils.hasPhoto, not the
        // gallery file name built in saveImageToGallery.
        String filePath = CacheFileUtils.buildImagePath(imgUrl);
        return CacheFileUtils.hasPhoto(context,filePath);
    }

    /**
     * @param userID    用户id
     * @param listener  数据回调
     */
    public boolean queryAlarmsBefore(String userID, String token, String gid, long lastTime,
                               final OnAlarmListResultListener listener) {
        // Uses AlarmApi.queryAlarmsByGidFilter with lastTime as the bound and a count of 20;
        // queryAlarmsSince differs only in calling queryAlarmsByGid with firstTime.
        return AlarmApi.queryAlarmsByGidFilter(userID, token, lastTime, 20,
                gid, new HttpCallbacks.ListIntResultListener<AlarmItem>() {
                    @Override
                    public void onListResultWithInt(int rspCode, List<AlarmItem> listItems,
                                                    int extTag) {
                        if (listener != null) {
                            if (listItems != null)
                                Collections.sort(listItems);
                            listener.onAlarmListResult(rspCode, listItems, extTag - 20);
                        }
                    }
                });
    }

    /**
     * @param userID    用户id
     * @param listener  数据回调
     */
    public boolean queryAlarmsSince(String userID, String token, String gid, long firstTime,
                               final OnAlarmListResultListener listener) {
        return AlarmApi.queryAlarmsByGid(userID, token, firstTime, 20,
                gid, new HttpCallbacks.ListIntResultListener<AlarmItem>() {
                    @Override
                    public void onListResultWithInt(int rspCode, List<AlarmItem> listItems,
                                                    int extTag) {
                        if (listener != null) {
                            if (listItems != null)
                                Collections.sort(listItems);
                            listener.onAlarmListResult(rspCode, listItems, extTag - 20);
                        }
                    }
                });
    }

    /**
     * @param userID     用户id
     * @param listener   数据回调
     */
    public boolean queryLatestAlarms(String userID,
                                     String token,
                                     String gid,
                                     String physicalID,
                                     long lastTime,
                                     final OnAlarmListResultListener listener) {
        // Chains through queryAlarmsSorted and queryAlarmsByType to AlarmApi.queryAlarmsByMain,
        // passing null in the first filter slot and 0 for firstTime and pos, with the count fixed
        // at 20 further down.
        return queryAlarmsSorted(userID, token, null, gid, physicalID, lastTime, 0, 0, listener);
    }

    /**
     * @param userID     用户id
     * @param listener   数据回调
     */
    public boolean queryLatestAlarmsByDevice(String userID,
                                             String token,
                                             String gid,
                                             String physicalID,
                                             long lastTime,
                                             final OnAlarmListResultListener listener) {
        // Chains through queryAlarmsByDateRange and queryAlarmsByRange, so this request uses a
        // size of 100, 3 as the fifth API argument and 100 subtracted from extTag.
        return queryAlarmsByDateRange(userID, token, null, gid, physicalID, lastTime, 0, 0, listener);
    }

    /**
     * @param userID     用户id
     * @param listener   数据回调
     */
    public boolean queryAlarmsByTimeRange(String userID,
                                          String token,
                                          String gid,
                                          String physicalID,
                                          String events,
                                          long lastTime,
                                          long firstTime,
                                          long pos,
                                          final OnAlarmListResultListener listener) {
        // Fixes the count at 20 and forwards the rest unchanged to queryAlarmsByTypeAndDevice.
        return queryAlarmsByTypeAndDevice(userID,
                token,
                gid,
                physicalID,
                events,
                lastTime,
                20,
                firstTime,
                pos,
                listener);
    }

    /**
     * @param userID     用户id
     * @param listener   数据回调
     */
    public boolean queryAlarmsSorted(String userID,
                                     String token,
                                     String gid,
                                     String physicalID,
                                     String events,
                                     long lastTime,
                                     long firstTime,
                                     long pos,
                                     final OnAlarmListResultListener listener) {
        // Same shape as queryAlarmsByTimeRange but ends in queryAlarmsByType, so the request goes
        // to queryAlarmsByMain instead of queryAlarmsByFilter.
        return queryAlarmsByType(userID,
                token,
                gid,
                physicalID,
                events,
                lastTime,
                20,
                firstTime,
                pos,
                listener);
    }

    /**
     * @param userID     用户id
     * @param listener   数据回调
     */
    public boolean queryLatestAlarmsFirst(String userID, String token,
                                     String gid, String physicalID, long lastTime, final OnAlarmListResultListener listener) {
        // Chains through queryAlarmsByTimeRange and queryAlarmsByTypeAndDevice to
        // AlarmApi.queryAlarmsByFilter, with firstTime and pos both 0.
        return queryAlarmsByTimeRange(userID, token, null, gid, physicalID, lastTime, 0, 0, listener);

    }


    /**
     * @param userID     用户id
     * @param listener   数据回调
     */
    public boolean queryAlarmsByType(String userID,
                                     String token,
                                     String gid,
                                     String physicalID,
                                     String events,
                                     long lastTime,
                                     int count,
                                     long firstTime,
                                     long pos,
                                     final OnAlarmListResultListener listener) {
        // Passes 0 as the fifth argument and the caller's count, so this is the general form that
        // the fixed-count wrappers above reduce to.
        return AlarmApi.queryAlarmsByMain(userID, token, gid, physicalID, 0, lastTime, count, firstTime, pos, events,
                new HttpCallbacks.ListIntResultListener<AlarmItem>() {
                    @Override
                    public void onListResultWithInt(int rspCode, List<AlarmItem> listItems,
                                                    int extTag) {
                        if (listener != null) {
                            if (listItems != null)
                                Collections.sort(listItems);
                            listener.onAlarmListResult(rspCode, listItems, extTag - 20);
                        }
                    }
                });
    }

    public boolean queryAlarmsByTypeAndDevice(String userID, String token,
                                        String gid, String physicalID, String events, long lastTime,
                                        int count, long firstTime, long pos, final OnAlarmListResultListener listener) {
        // Mirrors queryAlarmsByType argument for argument but calls AlarmApi.queryAlarmsByFilter.
        return AlarmApi.queryAlarmsByFilter(userID, token, gid, physicalID, 0, lastTime, count,
                firstTime, pos, events, new HttpCallbacks.ListIntResultListener<AlarmItem>() {
                    @Override
                    public void onListResultWithInt(int rspCode, List<AlarmItem> listItems,
                                                    int extTag) {
                        if (listener != null) {
                            if (listItems != null)
                                Collections.sort(listItems);
                            listener.onAlarmListResult(rspCode, listItems, extTag - 20);
                        }
                    }
                });
    }

    public boolean queryAlarmsWithPage(String userID, String token, String gid, String physicalID,
                                 String events, String page, long lastTime,
                                 long firstTime, long pos, final OnAlarmListResultListener listener) {
        // Fixes the count at 20; page is forwarded into queryAlarmsWithFilter's type parameter.
        return queryAlarmsWithFilter(userID, token, gid, physicalID, events, page, lastTime, 20,
                firstTime, pos, listener);
    }

    public boolean queryAlarmsWithFilter(String userID, String token, String gid, String physicalID,
                                         String events, String type, long lastTime, int count,
                                         long firstTime, long pos, final OnAlarmListResultListener listener) {
        // The only query that also sends a type string, placed after events in the call to
        // AlarmApi.queryAlarmsByPhysical.
        return AlarmApi.queryAlarmsByPhysical(userID, token, gid, physicalID, 0, lastTime, count,
                firstTime, pos, events, type,
                new HttpCallbacks.ListIntResultListener<AlarmItem>() {
                    @Override
                    public void onListResultWithInt(int rspCode, List<AlarmItem> listItems,
                                                    int extTag) {
                        if (listener != null) {
                            if (listItems != null)
                                Collections.sort(listItems);
                            listener.onAlarmListResult(rspCode, listItems, extTag - 20);
                        }
                    }
                });
    }
    }
