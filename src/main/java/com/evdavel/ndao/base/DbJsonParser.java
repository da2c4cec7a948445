/*
 * Fills an existing object from a JSONObject in two passes. JsonParser.DEFAULT receives the whole
 * JSON first, and then the object stored under the table's jsonField key is mapped onto fields by
 * reflection. parseJson handles the fields declared by one class and then recurses into each
 * superclass until getSuperclass returns null. Each field is routed by type: primitives and String
 * are set directly, parameterized List or Map fields are rebuilt from JSON arrays, and other types
 * become nested objects built either by the static method named in ParserAnnotation or by
 * instantiation followed by recursion. Failures are printed per field, and that field keeps its
 * value.
 */
package com.evdavel.ndao.base;

import com.obvelix.nson.annotation.ParserAnnotation;
import com.obvelix.nson.base.JsonParser;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;
import com.evdavel.ndao.util.FilterUtils;
import com.evdavel.ndao.util.TypeUtils;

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

public class DbJsonParser {
    public static final DbJsonParser DEFAULT = new DbJsonParser();

    /**
     * Fallback key used when no class in the hierarchy has DBTableAnnotation; it equals the
     * annotation's default jsonField.
     */
    private String mJson_data = "_json_data";

    /**
     * 处理具体类型实例
     */
    private Object getActualTypeInstance(Object container, Type type)
            throws IllegalAccessException, InstantiationException, InvocationTargetException,
            NoSuchMethodException {
        // The type must be a plain Class; a nested parameterized or wildcard type argument such as
        // List<List<String>> makes this cast throw.
        Class classType = (Class) type;
        // Types that TypeUtils.isInnerClass accepts get the container, so a non-static inner class
        // can receive its enclosing instance; other types are built without one.
        return TypeUtils.isInnerClass(classType) ? getClassInstance(container, classType)
                : getClassInstance(null, classType);
    }

    /**
     * 根据是否内部类，采取不同的初始化手段
     */
    private Object getClassInstance(Object container, Field field)
            throws InvocationTargetException, IllegalAccessException, InstantiationException,
            NoSuchMethodException {
        return container == null ? field.getType().newInstance()
                : getInnerInstance(container, field);
    }

    /**
     * 获取内部类的实例
     */
    private Object getInnerInstance(Object container, Field field)
            throws InvocationTargetException, IllegalAccessException, InstantiationException,
            NoSuchMethodException {
        return getInnerInstance(container, field.getType());
    }

    /**
     * 获取指定类型的实例，此实例拥有 @ParserAnnotation 注解
     */
    private Object getInstanceByParserAnnotation(Class classType, JSONObject jsonObject)
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        Object instance = null;
        ParserAnnotation parserAnnotation = (ParserAnnotation) classType.getAnnotation(ParserAnnotation.class);
        // getDeclaredMethod only finds a method declared on this exact class, not an inherited
        // one, and it must take a single JSONObject parameter.
        Method method = classType.getDeclaredMethod(parserAnnotation.method(), JSONObject.class);
        method.setAccessible(true);
        // The receiver is still null, so the method must be static; its return value becomes the
        // parsed object.
        instance = method.invoke(instance, jsonObject);
        return instance;
    }

    /**
     * 根据 类型 访问 JSONArray 集合中的第index个元素
     */
    private Object getPrimitiveTypeValue(Class clsType, JSONArray array, int index) throws JSONException {
        // Short, Byte and Integer are read as int, Float and Double as double, and each is returned
        // as its own boxed type. Character takes the first char of the string. Every other type
        // is read as a string.
        if (clsType.getName().equals(Short.class.getName())) {
            return (short) array.getInt(index);
        } else if (clsType.getName().equals(Byte.class.getName())) {
            return (byte) array.getInt(index);
        } else if (clsType.getName().equals(Character.class.getName())) {
            // An empty string throws StringIndexOutOfBoundsException, which propagates out of the
            // list loop and leaves the whole field unset.
            return array.getString(index).charAt(0);
        } else if (clsType.getName().equals(Integer.class.getName())) {
            return array.getInt(index);
        } else if (clsType.getName().equals(Long.class.getName())) {
            return array.getLong(index);
        } else if (clsType.getName().equals(Float.class.getName())) {
            return (float) array.getDouble(index);
        } else if (clsType.getName().equals(Double.class.getName())) {
            return array.getDouble(index);
        } else if (clsType.getName().equals(Boolean.class.getName())) {
            return array.getBoolean(index);
        } else {
            return array.getString(index);
        }
    }

    /**
     * 处理基础类型成员变量赋值，为 这个变量赋值为 json 对象中相应容器中对应的值
     */
    private void handlePrimitiveOrStringType(Object container, Field itemField, JSONObject jsonObject) {
        try {
            // A missing key leaves the field untouched. Only int, boolean, double, long, their
            // boxes and String are assigned; fields such as float or short pass this check but
            // keep their value. A value that the getter cannot coerce throws, is printed, and the
            // field keeps its value.
            if (jsonObject.has(itemField.getName())) {
                if (itemField.getType() == int.class || itemField.getType() == Integer.class) {
                    itemField.set(container, jsonObject.getInt(itemField.getName()));
                } else if (itemField.getType() == boolean.class || itemField.getType() == Boolean.class) {
                    itemField.set(container, jsonObject.getBoolean(itemField.getName()));
                } else if (itemField.getType() == double.class || itemField.getType() == Double.class) {
                    itemField.set(container, jsonObject.getDouble(itemField.getName()));
                } else if (itemField.getType() == long.class || itemField.getType() == Long.class) {
                    itemField.set(container, jsonObject.getLong(itemField.getName()));
                } else if (itemField.getType() == String.class) {
                    itemField.set(container, jsonObject.getString(itemField.getName()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理父类
     */
    private void handleSuperClass(Object container, Class<?> superClass, JSONObject jsonObject) {
        if (superClass == null) {
            return;
        }
        // Recursion ends once getSuperclass returns null, after java.lang.Object has been
        // processed.
        parseJson(container, superClass, jsonObject);
    }

    /**
     * 解析这个 Class
     */
    private void handleThisClass(Object container, Class<?> thisClass, JSONObject jsonObject) {
        Field[] declaredFields = thisClass.getDeclaredFields();
        if (declaredFields == null || declaredFields.length <= 0) {
            return;
        }
        for (Field itemField : declaredFields) {
            // Made accessible before filtering so that private fields can be written by Field.set.
            itemField.setAccessible(true);// 可访问
            try {
                // Fields carrying DBFieldAnnotation are skipped in this pass; the others must also
                // pass both FilterUtils checks, the second one with type code 1.
                if (FilterUtils.isNotStaticOrShadow(itemField))// 不为静态成员变量，与自身拥有者
                    if(!itemField.isAnnotationPresent(DBFieldAnnotation.class))
                        if (FilterUtils.excluderAnnotationFilter(itemField, 1)) {// 未被排除的
                            if (TypeUtils.isPrimitiveOrString(itemField.getType())) {
                                handlePrimitiveOrStringType(container, itemField, jsonObject);
                            } else if (TypeUtils.isGenericType(itemField.getGenericType())) {// 泛型类型
                                parseGenericTypeClass(container, jsonObject, itemField);
                            } else {// 默认处理其余类型
                                parseClass(container, jsonObject, itemField, TypeUtils.isInnerClass(itemField.getType()));
                            }
                        }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Integer, String, Float, Double, Long, Short, Byte,andCharacter,
     */
    private boolean isPrimitiveType(Class cls) {
        // Compares names, so primitive classes such as int.class (name int) do not match; these
        // are the element types that getPrimitiveTypeValue reads.
        return cls.getName().equals(String.class.getName()) ||
                cls.getName().equals(Integer.class.getName()) ||
                cls.getName().equals(Long.class.getName()) ||
                cls.getName().equals(Float.class.getName()) ||
                cls.getName().equals(Double.class.getName()) ||
                cls.getName().equals(Character.class.getName()) ||
                cls.getName().equals(Boolean.class.getName()) ||
                cls.getName().equals(Byte.class.getName()) ||
                cls.getName().equals(Short.class.getName());
    }

    /**
     * 解析这个 Class，使其回复为 Java 对象
     */
    private void parseClass(Object container, JSONObject jsonObject, Field itemField, boolean nonStaticInnerClass)
            throws IllegalAccessException, InstantiationException, InvocationTargetException,
            NoSuchMethodException, JSONException {
        // No key means the field keeps its current value.
        if (!jsonObject.has(itemField.getName())) {
            return;
        }
        String jsonValue = jsonObject.getString(itemField.getName());
        // The value is read as a string and reparsed; Android's getString coerces a nested object
        // to its JSON text, so either a nested object or a string holding JSON works.
        JSONObject itemObject = new JSONObject(jsonValue);// 为这个成员变量转json
        Class itemClass = itemField.getType();// 获取这个成员变量的Class
        if (itemClass.isAnnotationPresent(ParserAnnotation.class)) {// 是否具有反序列化注解
            Object obj = getInstanceByParserAnnotation(itemClass, itemObject);
            itemField.set(container, obj);
        } else {// 不具有注解
            // When nonStaticInnerClass is true the container is passed on, and getInnerInstance
            // calls a non-static type's constructor that takes the container, e.g. Address(Outer)
            // for a field of type Outer.Address.
            Object itemObj = getClassInstance(nonStaticInnerClass ? container : null, itemField);
            // Recurses with the new instance's runtime class, so its own fields and those of its
            // superclasses are filled from itemObject.
            parseJson(itemObj, itemObj.getClass(), itemObject);
            itemField.set(container, itemObj);
        }
    }

    /**
     * 解析这个 GenericType Class，使其回复为 Java 对象
     */
    private void parseGenericTypeClass(Object container, JSONObject jsonObject, Field itemField)
            throws IllegalAccessException, InstantiationException, InvocationTargetException,
            NoSuchMethodException, JSONException {
        ParameterizedType parameterizedType = (ParameterizedType) itemField.getGenericType();// 泛型
        Type rawType = parameterizedType.getRawType();// 原始 Type
        Type[] typeArguments = parameterizedType.getActualTypeArguments();// 泛型参数
        String rawTypeName = ((Class) rawType).getName();

        // Only the List, ArrayList, Map and HashMap raw types are handled; any other parameterized
        // field, such as Set<String>, is left unchanged.
        if (rawTypeName.equals(List.class.getName()) ||
                rawTypeName.equals(ArrayList.class.getName())) {// list
            List list = new ArrayList();
            // Checked after the list is created, so a missing key leaves the field as it was
            // rather than setting an empty list.
            if (!jsonObject.has(itemField.getName())) {
                return;
            }
            String jsonArrayValue = jsonObject.getString(itemField.getName());
            JSONArray jsonArray = new JSONArray(jsonArrayValue);
            for (int i = 0; i < jsonArray.length(); i++) {
                Class cls = (Class) typeArguments[0];// 集合里面的数据类型
                // Boxed and String elements are read directly from the array; any other element
                // must be a JSON object.
                if (isPrimitiveType(cls)) {// 是不是原始类型
                    Object value = getPrimitiveTypeValue(cls, jsonArray, i);
                    list.add(value);
                } else {
                    JSONObject itemObject = jsonArray.getJSONObject(i);
                    if (!TypeUtils.isPrimitiveOrString((Class) typeArguments[0])) {
                        Class c = (Class) typeArguments[0];
                        Object itemObj = null;
                        // Each element either goes through its type's ParserAnnotation factory or
                        // is instantiated, with the container offered for inner classes, and then
                        // parsed recursively.
                        if (c.isAnnotationPresent(ParserAnnotation.class)) {// 是否具有反序列化注解
                            itemObj = getInstanceByParserAnnotation(c, itemObject);
                            list.add(itemObj);
                        } else {// 不具有注解
                            itemObj = getActualTypeInstance(container, typeArguments[0]);
                            parseJson(itemObj, itemObj.getClass(), itemObject);
                            list.add(itemObj);
                        }
                    } else {
                        list.add(itemObject);
                    }
                }
            }
            itemField.set(container, list);
        } else if (rawTypeName.equals(Map.class.getName()) ||
                rawTypeName.equals(HashMap.class.getName())) {// Map
            // Maps are stored as a JSON array of one-key objects: [{"1":"a"},{"2":"b"}] read into
            // a Map<Integer,String> gives keys 1 and 2 mapped to a and b.
            Map map = new HashMap();
            if (!jsonObject.has(itemField.getName())) {
                return;
            }
            String jsonArrayValue = jsonObject.getString(itemField.getName());
            JSONArray jsonArray = new JSONArray(jsonArrayValue);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                if (object == null) continue;
                Iterator<String> iterator = object.keys();
                // Empty objects are skipped, and only the first key of each object is used.
                if (!iterator.hasNext()) continue;
                String oneKey = iterator.next();
                Object key = oneKey;
                if (typeArguments[0] == Integer.class) {
                    // A non-numeric key throws NumberFormatException, which abandons the whole map
                    // field.
                    key = Integer.parseInt(oneKey);
                }
                Object value = object.get(oneKey);
                if (typeArguments[1] == Integer.class) {
                    // optInt yields 0 when the value cannot be read as an int.
                    value = object.optInt(oneKey);
                } else if (typeArguments[1] == String.class) {
                    value = String.valueOf(value);
                } else if (typeArguments[1] != String.class) {
                    // Any value type other than Integer and String is treated as a nested object:
                    // the value must be a JSONObject and the type must be constructible, otherwise
                    // the exception abandons the whole map field.
                    Object valueObj = getActualTypeInstance(container, typeArguments[1]);
                    parseJson(valueObj, valueObj.getClass(), (JSONObject) value);
                    value = valueObj;
                }
                // A repeated key keeps the later entry's value.
                map.put(key, value);
            }
            itemField.set(container, map);
        }
    }

    /**
     * json 转 对象
     */
    private void parseJson(Object object, Class<?> cls, JSONObject jsonObject) {
        // Subclass fields are assigned before superclass fields.
        handleThisClass(object, cls, jsonObject);
        handleSuperClass(object, cls.getSuperclass(), jsonObject);
    }

    public void fromJson(JSONObject json, Object object) {
        // The whole JSON goes to JsonParser.DEFAULT first; fields later set from the nested data
        // object therefore end with the nested values.
        JsonParser.DEFAULT.fromJson(object, json);
        DBTableAnnotation tableAnnotation = getDBTableAnnotation(object.getClass());
        String jsonDataKey = mJson_data;
        if (tableAnnotation != null) {
            // The key is chosen per call; unannotated classes use the default key.
            jsonDataKey = tableAnnotation.jsonField();
        }
        if(json.has(jsonDataKey)){// 如果json中具有 mJson_data 这个键值对
            try {
                // The value must be a JSON object; otherwise the JSONException is printed and the
                // second pass is skipped.
                json = json.getJSONObject(jsonDataKey);// 辅助解析特殊json
                parseJson(object, object.getClass(), json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the annotation of the nearest class that carries DBTableAnnotation, starting with
     * cls itself, or null once the chain runs past Object without finding one.
     */
    public DBTableAnnotation getDBTableAnnotation(Class cls) {
        Class<?> sourceClass = cls;
        DBTableAnnotation tableAnnotation = null;
        while (true) {
            if (!sourceClass.isAnnotationPresent(DBTableAnnotation.class)) {
                if (sourceClass.getSuperclass() == null) {
                    return null;
                }
                sourceClass = sourceClass.getSuperclass();
            } else {
                tableAnnotation = sourceClass.getAnnotation(DBTableAnnotation.class);
                break;
            }
        }
        return tableAnnotation;
    }

    /**
     * 根据是否内部类，采取不同的初始化手段
     */
    private Object getClassInstance(Object container, Class classType)
            throws InvocationTargetException, IllegalAccessException, InstantiationException,
            NoSuchMethodException {
        // Without a container the type needs an accessible no-arg constructor for
        // Class.newInstance.
        return container == null ? classType.newInstance() : getInnerInstance(container, classType);
    }

    private Object getInnerInstance(Object container, Class classType)
            throws InvocationTargetException, IllegalAccessException, InstantiationException,
            NoSuchMethodException {
        // Static nested classes need no enclosing instance, so the no-arg constructor is used.
        if (Modifier.isStatic(classType.getModifiers())) {
            return classType.newInstance();
        }
        // The constructor is looked up by the container's exact runtime class, so a container that
        // is a subclass of the outer class gives NoSuchMethodException.
        Constructor itemConstructor = classType.getDeclaredConstructor(container.getClass());
        itemConstructor.setAccessible(true);
        return itemConstructor.newInstance(container);
    }
}
