/*
 * Decides whether a field's ExcluderAnnotation excludes it for a given type code. An annotation
 * type of 0 matches every code, so type 0 with code 1 gives true; a field without the annotation
 * gives false.
 */
package com.obvelix.nson.util;

import com.obvelix.nson.annotation.ExcluderAnnotation;

import java.lang.reflect.Field;

/**
 * 注解工具类
 */
public class AnnotationUtils {
    /**
     * 判断是否具有某个注解
     * 判断是否 type 在 定义有 @ExcluderAnnotation 注解的 type 中
     */
    public static boolean isExcluderAnnotation(Field field, int type) {
        boolean isPresent = field.isAnnotationPresent(ExcluderAnnotation.class);
        if (!isPresent) return false;
        ExcluderAnnotation annotation = field.getAnnotation(ExcluderAnnotation.class);
        return annotation.type() == type || annotation.type() == 0;
    }
}
