/*
 * Small reflective type tests. isInnerClass checks only for a $ in the binary name, so static
 * nested and anonymous classes also match, e.g. Outer$Item and Outer$1.
 */
package com.obvelix.nson.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Type工具类
 */
public class TypeUtils {
    /**
     * 是否为泛型Type，例如List<T>、Map<K,V>、SET<T>
     */
    public static boolean isGenericType(Type type) {
        return type instanceof ParameterizedType;
    }

    /**
     * 是否为内部类
     */
    public static boolean isInnerClass(Class type) {
        return type.getName().contains("$");
    }

    /**
     * 是否为基本类型，有int、boolean、double等
     */
    public static boolean isPrimitive(Class type) {
        return type.isPrimitive();
    }

    /**
     * 是否为基本类型+Sting类型
     */
    public static boolean isPrimitiveOrString(Class type) {
        // Boxed types such as Integer return false.
        return type.isPrimitive() || type == String.class;
    }
}
