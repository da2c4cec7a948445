/*
 * Reads the saved device order from CommonPrefs as a JSON array and turns it into a map from saved
 * position to physical id.
 */
package com.cydedex.ui.homedevice;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.data.SortDeviceItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSortStore {
    /**
     * One map is shared across calls: each load clears and refills the same instance, so a caller
     * holding an earlier result sees it change.
     */
    private static ArrayMap<Integer, String> sortMap;

    public static ArrayMap<Integer, String> loadSortMap() {
        if (sortMap != null) {
            sortMap.clear();
        }
        String jsonString = CommonPrefs.getString(
                "key_device_sort_list", "");
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONArray array = new JSONArray(jsonString);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    SortDeviceItem device = SortDeviceItem.createFromJson(object);
                    // Entries SortDeviceItem cannot parse are skipped; a repeated index keeps the
                    // last id read.
                    if (device == null) {
                        continue;
                    }
                    if (sortMap == null) {
                        sortMap = new ArrayMap<>();
                    }
                    sortMap.put(device.index, device.physical_id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Null when nothing was ever parsed; after a JSON error, entries read before it stay in
        // the map.
        return sortMap;
    }
}
