package com.obvelix.nson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate on the field, if you want a field not to be processed during the serialization and deserialization.
 * Tag its type, which applies to serialization or deserialization, or both. For example:
 * 0 can be used for both, 1 for deserialization and 2 for serialization.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExcluderAnnotation {
    /**
     * 0(all)/1(deserialize)/2(serialize)
     */
    public int type() default 0;
}
