/*
 * Reads the mode order that SceneModeOrderEditActivity saves under key_mode_sort_list, a JSON
 * array of index and mode_type objects, into a shared index-to-mode-type map.
 */
package com.cydedex.ui.scene;

import android.text.TextUtils;

import com.cydedex.data.SortModeItem;
import com.cydedex.n.preference.CommonPrefs;

import org.json.JSONArray;
import org.json.JSONException;

public class ModeSortCache {
    /**
     * Created on the first parsed item and reused on every later load.
     */
    private static androidx.collection.ArrayMap<Integer, Integer> sortMap;

    /**
     * Rebuilds the index to mode type map from the saved sort order.
     */
    public static androidx.collection.ArrayMap<Integer, Integer> loadSortMap() {
        // Clears the existing map rather than replacing it, so any caller still holding a
        // previously returned map sees it emptied.
        if (sortMap != null) {
            sortMap.clear();
        }
        String data = CommonPrefs.getString("key_mode_sort_list", "");
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    SortModeItem item = SortModeItem.createFromJson(array.getJSONObject(i));
                    if (item != null) {
                        if (sortMap == null) {
                            sortMap = new androidx.collection.ArrayMap<Integer, Integer>();
                        }
                        sortMap.put(item.index, item.mode_type);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Returns null if no item has ever been parsed; once the map exists, an empty preference
        // yields it empty. If a JSONException occurs partway through, the map keeps the items read
        // before the error.
        return sortMap;
    }

}
