/*
 * Caches the current device's cruise points in static fields that the whole process shares.
 * loadItems fetches the preset list through DeviceApi, parses it with Gson, and stores the list
 * and its count; it sets status to 1 on success or 0 on failure. removeByIds, updateName and
 * incrementCount then edit that cached list or count in place, so they need a successful load
 * first. incrementCount changes only count, which can then differ from items.size() until
 * removeByIds or loadItems recomputes it.
 */
package com.cydedex.cruise.favourite;

import android.util.Log;

import com.google.gson.Gson;

import com.cydedex.api.DeviceApi;
import com.cydedex.cruise.model.ItemListResponse;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 巡航点数据缓存
 */
public class CruiseStore {

    /**
     * -1 from the start of a load until its response arrives, 0 after a failed response, 1 after a
     * successful one; isLoaded checks only for 1.
     */
    public static int status = -1;
    /** 巡航点数据 */
    public static ArrayList<ItemListResponse.ItemInfo> items;
    /** 巡航点数量 */
    static int count;

    /**
     * 删除 ppIds 对应的巡航点
     * @param ppIds 欲删除的巡航点 id
     */
    public static void removeByIds(ArrayList<String> ppIds) {
        // Matches are collected first and removed afterwards, because removing from items inside
        // the for-each loop would throw ConcurrentModificationException.
        ArrayList<ItemListResponse.ItemInfo> removedItems = new ArrayList<>();
        for(ItemListResponse.ItemInfo item:items){
            for(String ppId:ppIds){
                if( ppId.equals(item.pp_id))
                    removedItems.add(item);
            }
        }

        items.removeAll(removedItems);
        // Recomputing from the list undoes any earlier incrementCount that the list does not
        // reflect.
        count = items.size();
    }

    /** 巡航点数量加 1 */
    public static void incrementCount() {
        ++count;
    }

    /** 获取巡航点数量 */
    public static int getCount() { return count; }

    /** 修改 ppId 对应的巡航点的名字 */
    public static void updateName(String ppId, String name) {
        // Every entry with a matching pp_id is renamed, duplicates included; with no match nothing
        // changes.
        for(ItemListResponse.ItemInfo item : items) {
            if(ppId.equals(item.pp_id)) {
                item.pp_name = name;
            }
        }
    }

    /**
     * 加载当前设备巡航点
     * @param ppId 多通道的子设备 id
     * @param callback 数据加载处理回调对象
     */
    public static void loadItems(String ppId, final LoadCallback callback) {
        // Reset before the request so isLoaded reports false while the request is pending.
        status = -1;
        DeviceApi.getPresetList(ppId, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject json) {
                // On failure the callback receives null and the previously cached items and count
                // are kept.
                if(!ResponseUtils.isSuccess(code)) {
                    if(callback != null) {
                        callback.onLoaded(null);
                    }
                    status = 0;
                    Log.e("aaa", "status====================  " + status);
                    return;
                }
                ItemListResponse response = new Gson().fromJson(json.toString(), ItemListResponse.class);
                status = 1;
                Log.e("aaa", "status====================  " + status);
                // The cached list is replaced as a whole by the parsed data, so any local edits
                // made since the last load are discarded.
                items = response.getData();
                count = items.size();
                if(callback != null) {
                    callback.onLoaded(items);
                }
            }
        });
    }

    /** 巡航点信息初始化是否完成 */
    public static boolean isLoaded() {
        return status == 1;
    }

    /**
     * 巡航点信息加载回调接口
     */
    public static interface LoadCallback {
        public void onLoaded(ArrayList<ItemListResponse.ItemInfo> items);
    }
}
