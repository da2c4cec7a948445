/*
 * Reflective field filters: both public checks reject static fields and the synthetic names this$0
 * and shadow$_monitor_, and excluderAnnotationFilter also rejects fields whose ExcluderAnnotation
 * matches the given type.
 */
package com.obvelix.nson.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class FilterUtils {
    /**
     * 序列化而言： 不解析静态变量，还有自身拥有的成员变量，这个变量不会有自己
     *  (编译后变成内部类时，会引用一下外层类的对象，命名为 this$0 )
     */
    public static boolean excluderAnnotationFilter(Field field, int type) {
        return !Modifier.isStatic(field.getModifiers()) && isShadowField(field) && !AnnotationUtils.isExcluderAnnotation(field, type);
    }

    /**
     * 反序列化而言：    去掉静态变量，还有自身拥有的成员变量，这个变量不会有自己
     */
    public static boolean isNotStaticOrShadow(Field field) {
        return !Modifier.isStatic(field.getModifiers()) && isShadowField(field);
    }

    /**
     * 去掉自身拥有的成员变量
     */
    private static boolean isShadowField(Field field) {
        // True keeps the field; only the two listed names return false.
        return !field.getName().equals("this$0") && !field.getName().equals("shadow$_monitor_");
    }
}
