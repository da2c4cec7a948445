/*
 * Reads values and typed lists from org.json data, catching errors and signalling them with a
 * fixed fallback value instead of exceptions. String inputs are parsed with JSONTokener and cast
 * to JSONObject, list helpers build items through the ParcelableItem or SerializableItem
 * factories, and readRawJsonObject loads a raw resource through readStream before parsing. The
 * class has no fields, so no state carries between calls.
 */
package com.cydedex.support.util;

import android.content.Context;

import com.cydedex.data.base.ParcelableItem;
import com.cydedex.data.base.SerializableItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtil {

	public static String getString(String json, String key) {
		String value;
		try {
			JSONTokener jsonTokener = new JSONTokener(json);
			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
			// A missing key, non-object input or parse error all yield an empty string, which
			// looks the same as a stored empty value.
			value = jsonObject.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
			value = "";
		}

		return value;
	}

	public static int getInt(String json, String key) {
		int value;
		try {
			JSONTokener jsonTokener = new JSONTokener(json);
			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
			value = jsonObject.getInt(key);
		} catch (Exception e) {
			e.printStackTrace();
			// -1 marks any failure, so a stored -1 looks the same as a missing key.
			value = -1;
		}

		return value;
	}

	public static <T extends ParcelableItem> ArrayList<T> getParcelableList(JSONObject jsonObject, String key, Class<T> clazz) {
		ArrayList<T> list = null;
		try {
			// Returns null when the key is missing or not an array; the list is created before the
			// loop, so an error on a later element returns the items added so far.
			JSONArray jsonArray = jsonObject.getJSONArray(key);
			list = new ArrayList<T>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				T item = ParcelableItem.createFromJson(clazz, json);
				// Items the factory returns as null are skipped rather than failing the whole
				// list.
				if (item != null) {
					list.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}
	
	private static String readStream(InputStream is) throws IOException{  
        // Decodes with the platform default charset and appends a newline after every line,
        // including the last.
        InputStreamReader isReader = new InputStreamReader(is);  
        BufferedReader bReader = new BufferedReader(isReader);  
        StringBuffer strBuffer = new StringBuffer("");  
        String line = null;  
        while((line = bReader.readLine()) != null){  
            strBuffer.append(line);  
            strBuffer.append("\n");  
        }  
        return strBuffer.toString();  
    }  

	public static <T extends SerializableItem> ArrayList<T> getSerializableList(JSONObject jsonObject, String key, Class<T> clazz) {
		ArrayList<T> list = null;
		try {
			JSONArray jsonArray = jsonObject.getJSONArray(key);
			list = new ArrayList<T>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				// Same null-skipping and partial-result rules as getParcelableList.
				T item = SerializableItem.createFromJson(clazz, json);
				if (item != null) {
					list.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}
	
	public static JSONObject readRawJsonObject(Context context, int id) {
        InputStream is = null;
        JSONObject jsonObject = null;
        try {
            is = context.getResources().openRawResource(id);
            String json = readStream(is);
            
            if (json != null) {
            	jsonObject = new JSONObject(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
       
        // Null when the resource cannot be opened or does not hold a JSON object.
        return jsonObject;
    }

	public static HashMap<String, String> getStringMap(String json, String[] keyArray) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			JSONTokener jsonTokener = new JSONTokener(json);
			// Only JSONException is caught: keys are filled in order, so a missing key stops the
			// loop and leaves earlier entries in the map, while a top-level value that is not an
			// object throws ClassCastException to the caller.
			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
			for (int i = 0; i < keyArray.length; ++i) {
				String value = jsonObject.getString(keyArray[i]);

				map.put(keyArray[i], value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return map;
	}

}
