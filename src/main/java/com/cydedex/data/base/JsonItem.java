/*
 * Wraps any JSON object as a string-keyed map so values can be read back with typed getters and
 * written out again. fromJsonObj fills keyValues, turning nested objects into nested JsonItem
 * instances through createFromJson, and toJsonObj reverses this recursively. The map is the only
 * state, and copy() uses Object.clone, which copies fields shallowly, so a copy shares the same
 * map.
 */
package com.cydedex.data.base;

import com.cydedex.support.util.JsonValueConverter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds any JSON object as a key-to-value map; nested objects become nested JsonItems, arrays
 * stay JSONArrays.
 */
public class JsonItem extends SerializableItem
{
    private static final long serialVersionUID = 1L;

    // constructor
    public JsonItem()
    {
        super();
    }

    /**
     * Returns null for a null jsonObj or a failed parse; the base method instantiates by
     * reflection, so the no-argument constructor must stay public.
     */
    public static JsonItem createFromJson(JSONObject jsonObj) {
        return SerializableItem.createFromJson(JsonItem.class, jsonObj);
    }

    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        try {
            // Members are added to entries already present, and a repeated key replaces its value;
            // values of other types, such as JSONObject.NULL, are skipped, so has() is false for
            // them.
            for (Iterator<String> keys = jsonObj.keys(); keys.hasNext();) {
                String key = keys.next();
                Object value = jsonObj.get(key);
                if (value instanceof String) {
                    keyValues.put(key, value);
                } else if (value instanceof Number) {
                    keyValues.put(key, value);
                } else if (value instanceof Boolean) {
                    keyValues.put(key, value);
                } else if (value instanceof JSONArray) {
                    keyValues.put(key, value);
                } else if (value instanceof JSONObject) {
                    // If the nested parse fails this is null, and the key is still stored with a
                    // null value.
                    JsonItem jsonItem = createFromJson((JSONObject) value);
                    keyValues.put(key, jsonItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /*
     * ========== Public Functions ==========
     */

    public Object get(String key) {
        return keyValues.get(key);
    }

    public Boolean getBoolean(String key) {
        return JsonValueConverter.toBoolean(get(key));
    }

    public Double getDouble(String key) {
        return JsonValueConverter.toDouble(get(key));
    }

    public Integer getInt(String key) {
        return JsonValueConverter.toInteger(get(key));
    }

    /**
     * Returns null both for a missing key and for a value of another type, such as a JSONArray.
     */
    public JsonItem getJsonItem(String key) {
        Object obj = get(key);
        if (obj instanceof JsonItem) {
            return (JsonItem) obj;
        } else {
            return null;
        }
    }

    public Long getLong(String key) {
        return JsonValueConverter.toLong(get(key));
    }

    public String getString(String key) {
        return JsonValueConverter.toStringValue(get(key));
    }

    public boolean has(String key) {
        return keyValues.containsKey(key);
    }

    @Override
    public JSONObject toJsonObj() {
        // Nested JsonItem values are converted recursively, while JSONArray values are put as the
        // same instance that was parsed.
        JSONObject jsonObj = super.toJsonObj();
        try {
            for (Map.Entry<String, Object> entry : keyValues.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof JsonItem) {
                    value = ((JsonItem) value).toJsonObj();
                }
                jsonObj.put(entry.getKey(), value);
            }
        } catch (JSONException e) {
            // On a failed put, the entries already written are returned and the remaining ones are
            // dropped.
            e.printStackTrace();
        }
        return jsonObj;
    }

    /*
     * ========== Member Variables ==========
     */
    private final HashMap<String, Object> keyValues = new HashMap<String, Object>();
}
