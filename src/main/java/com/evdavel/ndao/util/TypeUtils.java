/*
 * Small reflection checks on classes and types, used when deciding how to handle a field's type.
 */
package com.evdavel.ndao.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeUtils {
    public static boolean isPrimitiveOrString(Class rawType){
        return rawType.isPrimitive() || rawType == String.class;
    }

    public static boolean isInnerClass(Class rawType){
        // Any name containing '$' counts, so anonymous and local classes match as well as nested
        // ones.
        return rawType.getName().contains("$");
    }

    public static boolean isPrimitive(Class rawType) {
        return rawType.isPrimitive();
    }

    public static boolean isGenericType(Type type){
        return (type instanceof ParameterizedType);
    }

}
