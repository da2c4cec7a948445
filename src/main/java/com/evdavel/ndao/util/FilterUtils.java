/*
 * Reflection predicates for choosing which fields to process. Both reject static fields and fields
 * named this$0 or shadow$_monitor_, and excluderAnnotationFilter also rejects fields that
 * AnnotationUtils flags for the given serialize version.
 */
package com.evdavel.ndao.util;

import com.obvelix.nson.util.AnnotationUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class FilterUtils {
    public static boolean excluderAnnotationFilter(Field field, int serializeVersion){
        return !Modifier.isStatic(field.getModifiers()) && isShadowField(field) && !AnnotationUtils.isExcluderAnnotation(field, serializeVersion);
    }

    public static boolean isNotStaticOrShadow(Field field) {
        return !Modifier.isStatic(field.getModifiers()) && isShadowField(field);
    }

    /**
     * Returns true when the name is neither of the two listed names.
     */
    private static boolean isShadowField(Field field) {
        return !field.getName().equals("this$0") && !field.getName().equals("shadow$_monitor_");
    }
}
