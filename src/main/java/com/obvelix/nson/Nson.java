/*
 * Static facade over the default JsonParser and JsonWriter instances. The fromJson methods fill an
 * existing bean from a JSON string or JSONObject, and the writers turn a bean into JSON.
 */
package com.obvelix.nson;

import com.obvelix.nson.base.JsonParser;
import com.obvelix.nson.base.JsonWriter;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Nson implements Serializable {
    private static final long serialVersionUID = 1L;

    public static void fromJson(Object bean, String json) throws JSONException {
        JsonParser.DEFAULT.fromJson(bean, json);
    }

    public static JSONObject toJson(Object bean) {
        // A null bean yields an empty JSONObject here, while toJsonString returns null for it.
        if (bean == null) {
            return new JSONObject();
        }
        return JsonWriter.DEFAULT.toJson(bean);
    }

    public static String toJsonString(Object bean) {
        if (bean == null) {
            return null;
        }
        return JsonWriter.DEFAULT.toJson(bean).toString();
    }

    public static void fromJson(Object bean, JSONObject json) {
        JsonParser.DEFAULT.fromJson(bean, json);
    }
}
