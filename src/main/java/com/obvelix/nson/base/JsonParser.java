/*
 * Fills an object that already exists from org.json data by reflection. It walks the declared
 * fields of the object's runtime class, then each superclass in turn. Primitive, wrapper and
 * String fields are read straight from the matching key, and List and Map fields are rebuilt from
 * JSONArrays. Other object fields are either built by a static method named in ParserAnnotation or
 * created reflectively and filled by the same recursive walk. Fields whose key is absent keep
 * their current value, and a failure on one field is printed without stopping the others.
 */
package com.obvelix.nson.base;

import com.obvelix.nson.annotation.ParserAnnotation;
import com.obvelix.nson.util.FilterUtils;
import com.obvelix.nson.util.TypeUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Parser for deserialization
 */
public class JsonParser {
    /**
     * Shared instance; the parser holds no instance fields, so one object can serve every call.
     */
    public  static JsonParser DEFAULT = new JsonParser();

    /**
     * Gets an instance of the true class pointing to the generic type
     */
    private Object getActualTypeInstance(Object parent, Type type) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // The type must be a plain Class; a parameterized or wildcard type here fails the cast
        // with ClassCastException.
        Class actualClass = (Class)type;
        // Only inner classes receive parent, which becomes the enclosing instance when the class
        // is non-static.
        if(TypeUtils.isInnerClass(actualClass)) {
            return getClassInstance(parent, actualClass);
        } else {
            return getClassInstance(null, actualClass);
        }
    }

    /**
     * Get instance by reflection
     * @param parent The parent class when the field instance is created, whose type is the outer of the field class,
     *               if the field class is a non-static inner class
     */
    private Object getClassInstance(Object parent, Field field) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // A null parent means the field type is built through its accessible no-argument
        // constructor.
        if(parent == null) {
            return field.getType().newInstance();
        } else {
            return getInnerInstance(parent, field);
        }
    }

    /**
     * Get instance of inner class
     */
    private Object getInnerInstance(Object parent, Field field) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Static nested types need no enclosing instance and are built like top-level classes in
        // the else branch.
        if (!Modifier.isStatic(field.getType().getModifiers())) {
            // A non-static inner class constructor takes the enclosing instance as its hidden
            // first parameter. The lookup uses the enclosing class of the field type, so parent
            // must be an instance of that class or of a subclass of it.
            Constructor constructor = field.getType().getDeclaredConstructor(field.getType().getEnclosingClass());
            constructor.setAccessible(true);
            return constructor.newInstance(parent);
        } else {
            return field.getType().newInstance();
        }
    }

    /**
     * Instance the field by using ParserAnnotation
     */
    private Object getInstanceByParserAnnotation(Class type, JSONObject jsonObject) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Callers check isAnnotationPresent first, so the annotation is non-null here.
        ParserAnnotation parserAnnotation = (ParserAnnotation)type.getAnnotation(ParserAnnotation.class);
        // getDeclaredMethod finds only a method declared on this exact class, not an inherited
        // one, and its single parameter must be exactly JSONObject.
        Method decodeMethod = type.getDeclaredMethod(parserAnnotation.method(), JSONObject.class);
        decodeMethod.setAccessible(true);
        // The null receiver requires the method to be static; its return value is used as the
        // deserialized value.
        return decodeMethod.invoke(null, jsonObject);
    }

    /**
     * Convert a JSON array value to the Java basic data type
     */
    private Object getPrimitiveTypeValue(Class type, JSONArray arr, int index) throws JSONException {
        // Types are compared by name. Short and Byte are narrowed from getInt, Float from getDouble
        // and Character is taken from getString; unlisted types fall through to getString.
        if(type.getName().equals(Short.class.getName()))
            return (short) arr.getInt(index);
        else if(type.getName().equals(Integer.class.getName()))
            return arr.getInt(index);
        else if(type.getName().equals(Byte.class.getName()))
            return (byte) arr.getInt(index);
        else if(type.getName().equals(Long.class.getName()))
            return arr.getLong(index);
        else if(type.getName().equals(Float.class.getName()))
            return (float) arr.getDouble(index);
        else if(type.getName().equals(Double.class.getName()))
            return arr.getDouble(index);
        else if(type.getName().equals(Character.class.getName()))
            return arr.getString(index).charAt(0);
        else if(type.getName().equals(Boolean.class.getName()))
            return arr.getBoolean(index);
        else
            return arr.getString(index);
    }

    /**
     * Processes the atomic type of a field and assigns a value to it
     */
    private void handlePrimitiveOrStringType(Object parent,Field field,JSONObject jsonObject) {
        // Any exception below is printed and leaves the field with whatever value it had.
        try {
            // An absent key leaves the field with its current value, such as a constructor
            // default.
            if (!jsonObject.has(field.getName())) {
                return;
            }
            if (field.getType() == int.class || field.getType() == Integer.class) {
                // A failure for an int field is caught and printed here; other types
                // reach the outer catch, which prints the trace.
                try {
                    field.set(parent, jsonObject.getInt(field.getName()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (field.getType() == boolean.class || field.getType() == Boolean.class) {
                field.set(parent, jsonObject.getBoolean(field.getName()));
            }  else if (field.getType() == double.class || field.getType() == Double.class) {
                field.set(parent, jsonObject.getDouble(field.getName()));
            } else if (field.getType() == long.class || field.getType() == Long.class) {
                field.set(parent, jsonObject.getLong(field.getName()));
            } else if (field.getType() == float.class || field.getType() == Float.class) {
                // Example: 1.5 is read as a double and narrowed to 1.5f.
                field.set(parent, (float) jsonObject.getDouble(field.getName()));
            } else if (field.getType() == short.class || field.getType() == Short.class) {
                // Narrowing wraps values out of range, so 40000 becomes -25536 for a short.
                field.set(parent, (short) jsonObject.getInt(field.getName()));
            } else if (field.getType() == byte.class || field.getType() == Byte.class) {
                field.set(parent, (byte) jsonObject.getInt(field.getName()));
            } else if (field.getType() == char.class || field.getType() == Character.class) {
                // Only the first character is kept: "xy" gives 'x', and an empty string throws,
                // which the outer catch prints.
                field.set(parent, jsonObject.getString(field.getName()).charAt(0));
            } else if (field.getType() == String.class) {
                // Types not listed above are left unassigned.
                field.set(parent, jsonObject.getString(field.getName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the walk at the top of the hierarchy, where getSuperclass returns null after Object.
     */
    private void handleSuperClass(Object parent, Class superClass, JSONObject jsonObject) {
        if(superClass == null) {
            return;
        }
        parseJson(parent, superClass, jsonObject);
    }

    /**
     * Deserializes the fields declared by the given class from the jsonObject and assigns them to parent.
     */
    private void handleThisClass(Object parent,Class type,JSONObject jsonObject){
        // getDeclaredFields covers only this class, private ones included; inherited fields come
        // later through handleSuperClass.
        Field[] fields = type.getDeclaredFields();
        if(fields != null && fields.length > 0) {
            for(Field field : fields) {
                // Needed so private fields can be written through Field.set.
                field.setAccessible(true);
                try {
                    // 1 marks deserialization
                    if (!FilterUtils.excluderAnnotationFilter(field, 1)) {
                        // A false result from the filter skips the field, leaving it untouched.
                        continue;
                    }
                    // Fields that are not primitive or String go to the collection path when their
                    // declared type is generic, otherwise to the object path.
                    if (!TypeUtils.isPrimitiveOrString(field.getType())) {
                        if (TypeUtils.isGenericType(field.getGenericType())) {
                            parseGenericTypeClass(parent, jsonObject, field);
                        } else {
                            parseClass(parent, jsonObject, field, TypeUtils.isInnerClass(field.getType()));
                        }
                    } else {
                        handlePrimitiveOrStringType(parent, field, jsonObject);
                    }
                } catch (Exception e) {
                    // Caught per field, so one failing field does not stop the rest of the loop.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Compares by name against the wrapper classes and String; primitive classes such as int.class
     * are not matched, which suits type arguments since those are always reference types.
     */
    private boolean isPrimitiveType(Class type) {
        return  type.getName().equals(String.class.getName()) ||
                type.getName().equals(Integer.class.getName()) ||
                type.getName().equals(Long.class.getName()) ||
                type.getName().equals(Float.class.getName()) ||
                type.getName().equals(Double.class.getName()) ||
                type.getName().equals(Character.class.getName()) ||
                type.getName().equals(Boolean.class.getName()) ||
                type.getName().equals(Byte.class.getName()) ||
                type.getName().equals(Short.class.getName());
    }

    private void parseClass(Object parent, JSONObject jsonObject,
                                Field field, boolean isInner) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        // An absent key leaves the field as it is and creates no instance.
        if(!jsonObject.has(field.getName())) {
            return;
        }
        // Throws JSONException if the value is not a JSON object; handleThisClass catches and
        // prints it.
        JSONObject innerJsonObject = jsonObject.getJSONObject(field.getName());
        Class type = field.getType();
        if(type.isAnnotationPresent(ParserAnnotation.class)) {
            // The annotated method builds the whole value, so its fields are not walked here.
            field.set(parent, getInstanceByParserAnnotation(type, innerJsonObject));
        } else {
           Object instance = null;
            if(isInner) {
                instance = getClassInstance(parent, field);
            } else {
                instance = getClassInstance(null, field);
            }
            // Filled using the instance's runtime class, so the object is complete before it is
            // assigned on the next line.
            parseJson(instance, instance.getClass(), innerJsonObject);
            field.set(parent, instance);
        }
    }

    private void parseGenericTypeClass(Object parent,JSONObject parentJsonObject,
                                Field field) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        ParameterizedType type = (ParameterizedType)field.getGenericType();
	    Type rawType = type.getRawType();
	    Type[] actualTypeArgs = type.getActualTypeArguments();
        // Only List/ArrayList and Map/HashMap raw types are handled; any other generic field type
        // leaves the field unassigned.
        String rawName = ((Class)rawType).getName();
        if(rawName.equals(List.class.getName()) || rawName.equals(ArrayList.class.getName())) {
            List list = new ArrayList();
            // Checked after the list is made, so an absent key still leaves the field unchanged.
            if(!parentJsonObject.has(field.getName())) {
                return;
            }
            JSONArray arr = parentJsonObject.getJSONArray(field.getName());
            // Example: for List<Integer> and [1, 2], each element goes through
            // getPrimitiveTypeValue, giving a list holding 1 and 2.
            for(int i = 0; arr != null && i < arr.length(); i++) {
                Class actualType = (Class)actualTypeArgs[0];
                if(isPrimitiveType(actualType)) {
                    list.add(getPrimitiveTypeValue(actualType, arr, i));
                } else {
                    // Elements of other types must be JSON objects; anything else throws and
                    // aborts the whole field.
                    JSONObject jsonObject = arr.getJSONObject(i);
                    if(TypeUtils.isPrimitiveOrString((Class)actualTypeArgs[0])) {
                        list.add(jsonObject);
                    } else {
                        Class actualClass = (Class)actualTypeArgs[0];
                        boolean hasParseAnnotation = actualClass.isAnnotationPresent(ParserAnnotation.class);
                        if(hasParseAnnotation) {
                            list.add(getInstanceByParserAnnotation(actualClass, jsonObject));
                        } else {
                            Object instance = null;
                            // parent is passed so that a non-static inner element class gets it as
                            // its enclosing instance.
                            instance = getActualTypeInstance(parent, actualTypeArgs[0]);
                            parseJson(instance, instance.getClass(), jsonObject);
                            list.add(instance);
                        }
                    }
                }
            }
            // The field receives a new list, replacing any list it held.
            field.set(parent, list);
        } else if(rawName.equals(Map.class.getName()) || rawName.equals(HashMap.class.getName())) {
            Map map = new HashMap();
            if(!parentJsonObject.has(field.getName())) {
                return;
            }
            // Each map entry is stored as a single-key JSONObject inside a JSONArray
            JSONArray arr = parentJsonObject.getJSONArray(field.getName());
            for(int i = 0; arr != null && i < arr.length(); i++) {
                // getJSONObject throws for an element that is not an object, aborting the whole
                // map field.
                JSONObject object = arr.getJSONObject(i);
                if(object != null) {
                    Iterator<String> iterator = object.keys();
                    // Only the first key of each entry object is read; extra keys are ignored and
                    // empty objects are skipped.
                    if(iterator.hasNext()) {
                        String next = iterator.next();
                        // Example: with Map<Integer, ...> the key "42" becomes 42, and a
                        // non-numeric key throws NumberFormatException; for any other key type the
                        // key stays a String.
                        Object key = actualTypeArgs[0] == Integer.class ? Integer.parseInt(next) : next;
                        // For String values, and as the default, the raw JSON value is kept
                        // without conversion.
                        Object value = object.get(next);
                        Class actualType = (Class)actualTypeArgs[1];
                        if(actualType == Integer.class) {
                            value = object.getInt(next);
                        } else if(actualType == Long.class) {
                            value = object.getLong(next);
                        } else if(actualType == Double.class) {
                            value = object.getDouble(next);
                        } else if(actualType == Boolean.class) {
                            value = object.getBoolean(next);
                        } else if (actualType != String.class){
                            if(actualType.isAnnotationPresent(ParserAnnotation.class)) {
                                // Like the reflective path below, the annotated method receives
                                // only the entry's value.
                                value = getInstanceByParserAnnotation(actualType, object.getJSONObject(next));
                            } else {
                                // The value must be a JSON object for the cast below; the new
                                // instance is filled before it is put.
                                Object instance = getActualTypeInstance(parent, actualType);
                                parseJson(instance, instance.getClass(), (JSONObject)value);
                                value = instance;
                            }
                        }
                        map.put(key, value);
                    }
                }
            }
            // The field receives a new HashMap, replacing any map it held.
            field.set(parent, map);
        }
    }

    /**
     * Assign values to the fields of the parent object by using JSON data and its type.
     * @param parent The object being assigned
     * @param type Assign the class of the object
     * @param jsonObject JSON data
     */
    private void parseJson(Object parent,Class type, JSONObject jsonObject) {
        // The declared fields of type are assigned before those of its superclasses, walking up to
        // Object.
        handleThisClass(parent, type, jsonObject);
        handleSuperClass(parent, type.getSuperclass(), jsonObject);
    }

    /**
     * Initialization of assignments starting with parent, and this parent instance should be inited before calling this
     */
    public void fromJson(Object parent, String json) throws JSONException {
        // Throws JSONException if json is not valid text for a JSON object.
        JSONObject jsonObject = new JSONObject(json);
        fromJson(parent, jsonObject);
    }

    public void fromJson(Object parent, JSONObject jsonObject) {
        // parent must be non-null and already constructed; its runtime class, not a declared type,
        // decides which fields are filled.
        parseJson(parent, parent.getClass(), jsonObject);
    }

    /**
     * Used for generic element types; a non-null parent is treated as a possible enclosing
     * instance.
     */
    private Object getClassInstance(Object parent, Class type) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        if(parent == null) {
            return type.newInstance();
        } else {
            return getInnerInstance(parent, type);
        }
    }

    private Object getInnerInstance(Object parent, Class type) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Object instance = null;
        // Static nested classes ignore parent and use their no-argument constructor.
        if(Modifier.isStatic(type.getModifiers())) {
            instance = type.newInstance();
        } else {
            // getDeclaredConstructor matches parameter types exactly, so the constructor is found
            // only when parent's runtime class is the enclosing class itself.
            Constructor constructor = type.getDeclaredConstructor(parent.getClass());
            constructor.setAccessible(true);
            instance = constructor.newInstance(parent);
        }
        return instance;
    }
}
