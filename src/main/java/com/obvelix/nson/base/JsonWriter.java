/*
 * Turns an object into a JSONObject by reflection, walking the declared fields of its runtime
 * class and then each superclass. Primitive, wrapper and String fields are put as they are, List
 * and Map fields become JSONArrays, and other object fields are written by a recursive toJson
 * call. Maps are written as an array of single-key objects, the layout JsonParser reads back. A
 * per-thread identity set holds the objects currently being written, so a reference back to one of
 * them is left out instead of recursing without end.
 */
package com.obvelix.nson.base;

import com.obvelix.nson.util.FilterUtils;
import com.obvelix.nson.util.TypeUtils;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonWriter {

    public static final JsonWriter DEFAULT = new JsonWriter();

    /**
     * Keyed by identity, so only the same object, not an equal one, counts as in progress; held
     * per thread, so concurrent calls on the shared instance do not see each other's entries.
     */
    private final ThreadLocal<Map<Object, Boolean>> inProgress = new ThreadLocal<Map<Object, Boolean>>() {
        @Override
        protected Map<Object, Boolean> initialValue() {
            return new IdentityHashMap<Object, Boolean>();
        }
    };

    private void handleCommonClass(Object parent, Field field, JSONObject jsonObject) throws IllegalAccessException, JSONException {
        Object value = field.get(parent);
        if(value == null || value.getClass() != Object.class) { // 所有类都继承自Object，但是暂时不处理Object类
            // A null value, or one already being written higher up, gives null from toJson, and
            // then no key is written.
            JSONObject innerJsonObject = toJson(value);
            if(innerJsonObject != null) {
                jsonObject.put(field.getName(), innerJsonObject);
            }
        }
    }

    private JSONObject handleCommonClass(Object parent) {
        if(parent.getClass() != Object.class) { // 所有类都继承自Object，但是暂时不处理Object类
            return toJson(parent);
        }
        return null;
    }

    private void handlePrimitiveOrStringType(Object parent, Field field, JSONObject jsonObject) throws IllegalAccessException, JSONException {
        Object value = field.get(parent);
        // org.json removes the key when the value is null, so a null field produces no key.
        jsonObject.put(field.getName(), value);
    }

    private void handleSuperClass(Object parent,Class superClass,JSONObject jsonObject) {
        // Ends the walk after Object, whose getSuperclass is null.
        if (superClass == null) {
            return;
        }
        parseJavaClass(parent, superClass, jsonObject);
    }

    private void handleThisClass(Object parent,Class type,JSONObject jsonObject){
        Field[] fields = type.getDeclaredFields();
        if(fields != null && fields.length > 0) {
            for(Field field : fields) {
                field.setAccessible(true);
                try {
                    // 2 marks serialization
                    if (!FilterUtils.excluderAnnotationFilter(field, 2)) {
                        // A false filter result leaves the field out of the output.
                        continue;
                    }
                    if (!TypeUtils.isPrimitiveOrString(field.getType())) { // 不是基本数据类型&String
                        if (TypeUtils.isGenericType(field.getGenericType())) {
                            parseGenericTypeClass(parent, field, jsonObject);
                        } else {
                            handleCommonClass(parent, field, jsonObject);
                        }
                    } else {
                        handlePrimitiveOrStringType(parent, field, jsonObject);
                    }
                } catch (Exception e) {
                    // Caught per field: a failing field is printed and skipped, and the rest are
                    // still written.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Matched by runtime class name, so callers must rule out null before calling this.
     */
    private boolean isPrimitiveType(Object object) {
        return  object.getClass().getName().equals(String.class.getName()) ||
                object.getClass().getName().equals(Integer.class.getName()) ||
                object.getClass().getName().equals(Long.class.getName()) ||
                object.getClass().getName().equals(Float.class.getName()) ||
                object.getClass().getName().equals(Double.class.getName()) ||
                object.getClass().getName().equals(Character.class.getName()) ||
                object.getClass().getName().equals(Boolean.class.getName()) ||
                object.getClass().getName().equals(Byte.class.getName()) ||
                object.getClass().getName().equals(Short.class.getName());
    }

    private void parseGenericTypeClass(Object parent,Field field, JSONObject jsonObject) throws IllegalAccessException, JSONException {
        ParameterizedType type = (ParameterizedType)field.getGenericType();
        Type rawType = type.getRawType();
        String rawName = ((Class)rawType).getName();
        if(rawName.equals(List.class.getName()) || rawName.equals(ArrayList.class.getName())) {
            List list = (List)field.get(parent);
            if(list != null) {
                JSONArray arr = new JSONArray();
                for(int i = 0; i < list.size(); i++) {
                    Object value = list.get(i);
                    // Elements whose class is a wrapper or String go into the array as plain
                    // values.
                    if(value != null && isPrimitiveType(value)) {
                        arr.put(value);
                    } else {
                        // Null elements are dropped, so [1, null, 2] is written as [1, 2].
                        if (value != null) {
                            JSONObject jo2 = null;
                            if (TypeUtils.isPrimitiveOrString(field.getType())) {
                                jo2 = new JSONObject();
                                jo2.put("" + i, value);
                            } else {
                                // An element already being written higher up gives null and is
                                // left out of the array.
                                jo2 = handleCommonClass(value);
                            }
                            if (jo2 != null) {
                                arr.put(jo2);
                            }
                        }
                    }
                }
                jsonObject.put(field.getName(), arr);
            }
        } else if(rawName.equals(Map.class.getName()) || rawName.equals(HashMap.class.getName())) {
            Map map = (Map)field.get(parent);
            if(map != null) {
                // Each map entry is written as a single-key JSONObject inside a JSONArray
                JSONArray arr = new JSONArray();
                Iterator iterator = map.keySet().iterator();
                while(iterator.hasNext()) {
                    Object key = iterator.next();
                    Object value = map.get(key);
                    // Entries with a null value are left out.
                    if(value != null) {
                        JSONObject jo2 = null;
                        if (TypeUtils.isPrimitiveOrString(value.getClass())) {
                            jo2 = new JSONObject();
                            // Example: key 7 with value 3 becomes {"7":3}; the key is always
                            // written in its string form.
                            jo2.put("" + key, value);
                        } else {
                            // For a non-primitive value the entry holds the value's own fields
                            // under the map key.
                            jo2 = handleCommonClass(value);
                            if (jo2 != null) {
                                jo2 = new JSONObject().put("" + key, jo2);
                            }
                        }
                        if (jo2 != null) {
                            arr.put(jo2);
                        }
                    }
                }
                jsonObject.put(field.getName(), arr);
            }
        }
    }

    private void parseJavaClass(Object parent,Class type,JSONObject jsonObject) {
        handleThisClass(parent, type, jsonObject);
        handleSuperClass(parent, type.getSuperclass(), jsonObject);
    }

    public JSONObject toJson(Object parent) {
        if(parent == null) {
            return null;
        }
        Map<Object, Boolean> visiting = inProgress.get();
        // An object already being written higher up the chain is not written again.
        if(visiting.containsKey(parent)) {
            return null;
        }
        // Marked before the fields are walked, so a cycle back to this object is caught.
        visiting.put(parent, Boolean.TRUE);
        try {
            JSONObject jsonObject = new JSONObject();
            parseJavaClass(parent, parent.getClass(), jsonObject);
            return jsonObject;
        } finally {
            // Removed in finally, so only ancestors block a repeat: if two fields point at the
            // same object it is written under both, while a field pointing back to an ancestor is
            // left out.
            visiting.remove(parent);
        }
    }

}
