/*
 * Turns an object's non-static fields into entries of a JSONObject by reflection, for storage in a
 * database table. toJson looks up the table annotation on the class chain, then parseJavaClass
 * walks the declared fields of the class and each superclass in turn. Each field goes to a handler
 * by type: primitives and strings are written as-is, List and Map fields become arrays, and other
 * objects are parsed recursively into a nested object stored as a string. Top-level fields without
 * a field annotation are gathered into one nested object under the key held in mJson_data.
 */
package com.evdavel.ndao.base;

import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBFieldExcluderAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;
import com.evdavel.ndao.util.FilterUtils;
import com.evdavel.ndao.util.TypeUtils;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbJsonWriter {

	/**
	 * Key under which unannotated top-level fields are grouped; toJson overwrites it only when the
	 * class chain carries a table annotation, otherwise it keeps its previous value on this
	 * instance.
	 */
	private String mJson_data = "_json_data";

	/**
	 * A null instance leaves object unchanged; the top level is parsed with isDBField true so
	 * annotated names and the grouped key apply only there.
	 */
	public void toJson(Object instance, JSONObject object) {
		if (instance == null) {
			return;
		}

		DBTableAnnotation annotation = getDBTableAnnotation(instance.getClass());
		if (annotation != null) {
			mJson_data = annotation.jsonField();
		}

		parseJavaClass(instance, instance.getClass(), object, true);
	}

	private void handleCommonClass(Object instance, Field field, JSONObject object,
			boolean isDBField) throws IllegalAccessException, JSONException {
		if (instance.getClass() == Object.class) {
			return;
		}
		// Null field values are skipped, so the key is absent rather than set to JSON null.
		Object value = field.get(instance);
		JSONObject jobject = new JSONObject();
		if (value == null) {
			return;
		}
		// Nested objects are parsed with isDBField false, so every field inside them is written
		// under its plain Java name and nothing is grouped.
		parseJavaClass(value, value.getClass(), jobject, false);
		if (isDBField) {
			String fieldName = field.getName();
			if (field.isAnnotationPresent(DBFieldAnnotation.class)) {
				DBFieldAnnotation dbFieldAnnotation = field.getAnnotation(DBFieldAnnotation.class);
				// An empty or null annotation name falls back to the Java field name, e.g.
				// fieldName "" on field age writes key age.
				if (dbFieldAnnotation.fieldName() == null
						|| dbFieldAnnotation.fieldName().equals("")) {
					object.put(fieldName, jobject.toString());
				} else {
					object.put(dbFieldAnnotation.fieldName(), jobject.toString());
				}
			} else {
				pushJsonData(object, fieldName, jobject.toString());
			}
		} else {
			object.put(field.getName(), jobject.toString());
		}
	}
	
	/**
	 * Returns null for a bare Object, which callers skip instead of adding an empty entry.
	 */
	private JSONObject handleCommonClass(Object value) {
		if (value.getClass() == Object.class) {
			return null;
		}
		JSONObject jobject = new JSONObject();
		parseJavaClass(value, value.getClass(), jobject, false);
		return jobject;
	}
	
	
	
	private void handlePrimitiveOrStringType(Object instance, Field field, JSONObject object,
			boolean isDBField) throws IllegalAccessException, JSONException {
		Object value = field.get(instance);
		if (isDBField) {
			String fieldName = field.getName();
			if (field.isAnnotationPresent(DBFieldAnnotation.class)) {
				DBFieldAnnotation dbFieldAnnotation = field
						.getAnnotation(DBFieldAnnotation.class);
				if (dbFieldAnnotation.fieldName() == null
						|| dbFieldAnnotation.fieldName().equals("")) {
					object.put(fieldName, value);
				} else {
					object.put(dbFieldAnnotation.fieldName(), value);
				}
			} else {
				pushJsonData(object, fieldName, value);
			}
		} else {
			object.put(field.getName(), value);
		}
	}

	
	/**
	 * Stops at null, which getSuperclass returns above Object, ending the recursion.
	 */
	private void handleSuperClass(Object instance, Class clazz, JSONObject object,
			boolean isDBField) {
		if (clazz == null)
			return;
		parseJavaClass(instance, clazz, object, isDBField);
	}

	private void handleThisClass(Object instance, Class clazz, JSONObject object,
			boolean isDBField) {
		Field[] fields = clazz.getDeclaredFields();
		if (fields != null && fields.length > 0) {
			Field field = null;
			for (int j = 0; j < fields.length; j++) {
				field = fields[j];
				// Needed so field.get can read private fields.
				field.setAccessible(true);
				try {
					if (FilterUtils.isNotStaticOrShadow(field)
							&& !field.isAnnotationPresent(DBFieldExcluderAnnotation.class)) {
						if (TypeUtils.isPrimitiveOrString(field.getType())) {
							handlePrimitiveOrStringType(instance, field, object, isDBField);
						} else {
							if (TypeUtils.isGenericType(field.getGenericType())) {
								parseGenericTypeClass(instance, field, object, isDBField);
							} else {
								handleCommonClass(instance, field, object, isDBField);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}


	}

	/**
	 * Matches by class name against String and the eight boxed types, so a list element of any of
	 * these is put into the array unwrapped.
	 */
	private boolean isPrimitiveType(Object value){
		return value.getClass().getName().equals(
				String.class.getName())
				|| value.getClass().getName().equals(
						Integer.class.getName())
				|| value.getClass().getName().equals(
						Long.class.getName())
				|| value.getClass().getName().equals(
						Float.class.getName())
				|| value.getClass().getName().equals(
						Double.class.getName())
				|| value.getClass().getName().equals(
						Character.class
								.getName())
				|| value.getClass().getName().equals(
						Boolean.class.getName())
				|| value.getClass().getName().equals(
						Byte.class.getName())
				|| value.getClass().getName().equals(
						Short.class.getName());

	}
	
	private void parseGenericTypeClass(Object instance, Field field, JSONObject object,
			boolean isDBField) throws IllegalAccessException, JSONException {
		Type genericType = field.getGenericType();
		Class firstClass = (Class)
		((ParameterizedType) genericType).getRawType();

		String name = firstClass.getName();

		// Only fields declared as List, ArrayList, Map or HashMap are written; any other
		// parameterized type adds nothing.
		if (name.equals(List.class.getName())
				|| name.equals(ArrayList.class.getName())) {
			List list = (List) field.get(instance);
			if (list != null) {
				JSONArray jsonArray = new JSONArray();

				for (int i = 0; i < list.size(); i++) {
					Object value = list.get(i);
					if(value != null && isPrimitiveType(value)){
						jsonArray.put(value);
					} else {
						if (value == null)
							continue;
						JSONObject o = null;
						if (TypeUtils.isPrimitiveOrString(field.getType())) {
							o = new JSONObject();
							o.put("" + i, value);
						} else {
							// Non-primitive elements become nested objects, e.g. a list of two
							// beans gives an array of two JSONObjects; null elements are dropped,
							// so indexes can shift.
							o = handleCommonClass(value);
						}
						if(o != null) {
							jsonArray.put(o);
						}
					}
				}

				// Unlike maps and nested objects, a list on the top level is stored as a
				// JSONArray, not as its string form.
				if (isDBField) {
					String fieldName = field.getName();
					if (field.isAnnotationPresent(DBFieldAnnotation.class)) {
						DBFieldAnnotation dbFieldAnnotation = field.getAnnotation(DBFieldAnnotation.class);
						if (dbFieldAnnotation.fieldName() == null
								|| dbFieldAnnotation.fieldName().equals("")) {
							object.put(fieldName, jsonArray);
						} else {
							object.put(dbFieldAnnotation.fieldName(), jsonArray);
						}
					} else {
						pushJsonData(object, fieldName, jsonArray);
					}
				} else {
					object.put(field.getName(), jsonArray);
				}
			}
		} else if (name.equals(Map.class.getName())
				|| name.equals(HashMap.class.getName())) {
			Map map = (Map) field.get(instance);
			if (map != null) {
				JSONArray jsonArray = new JSONArray();

				Set set = map.keySet();
				Iterator iter = set.iterator();

				while (iter.hasNext()) {
					Object key = iter.next();
					Object value = map.get(key);
					if (value == null)
						continue;
					JSONObject o = null;
					// Each entry becomes its own single-key object, e.g. map {a=1, b=2} gives
					// [{"a":1},{"b":2}]; the key is turned into a string by concatenation.
					if(TypeUtils.isPrimitiveOrString(value.getClass())) {
						o = new JSONObject();
						o.put(key + "", value);
					} else {
						o = handleCommonClass(value);
					}
					if(o != null) {
						jsonArray.put(o);
					}
				}
				
				if (isDBField) {
					String fieldName = field.getName();
					String jsonString = jsonArray.toString();
					if (field.isAnnotationPresent(DBFieldAnnotation.class)) {
						DBFieldAnnotation dbFieldAnnotation = field.getAnnotation(DBFieldAnnotation.class);
						if (dbFieldAnnotation.fieldName() == null
								|| dbFieldAnnotation.fieldName().equals("")) {
							object.put(fieldName, jsonString);
						} else {
							object.put(dbFieldAnnotation.fieldName(), jsonString);
						}
					} else {
						pushJsonData(object, fieldName, jsonString);
					}
				} else {
					object.put(field.getName(), jsonArray);
				}
			}
		}

	}

	/**
	 * Fields of the class itself are put before those of its superclasses, so if two share a key
	 * the superclass value overwrites.
	 */
	private void parseJavaClass(Object instance, Class clazz, JSONObject object,
			boolean isDBField) {
		handleThisClass(instance, clazz, object, isDBField);
		handleSuperClass(instance, clazz.getSuperclass(), object, isDBField);
	}

	/**
	 * Reuses the existing group object when present, e.g. unannotated fields a=1 and b="x" end as
	 * {"_json_data":{"a":1,"b":"x"}} with the default key.
	 */
	private void pushJsonData(JSONObject jobject, String fieldName, Object value) {
		try {
			String jsonField = mJson_data;
			JSONObject js = null;
			if (jobject.has(jsonField)) {
				js = jobject.getJSONObject(jsonField);
			} else {
				js = new JSONObject();
			}
			js.put(fieldName, value);
			jobject.put(jsonField, js);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static final DbJsonWriter DEFAULT = new DbJsonWriter();

	/**
	 * Walks up from clazz until a class carries the annotation, returning null when the chain
	 * reaches a class with no superclass; clazz must not be null.
	 */
	public DBTableAnnotation getDBTableAnnotation(final Class clazz) {
		Class classNext = clazz;
		while (!classNext.isAnnotationPresent(DBTableAnnotation.class)) {
			if (classNext.getSuperclass() == null) {
				return null;
			}
			classNext = classNext.getSuperclass();
		}
		return (DBTableAnnotation) classNext
				.getAnnotation(DBTableAnnotation.class);
	}

}
