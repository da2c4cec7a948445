package com.obvelix.nson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotated in the class and names a static method that deserializes an instance of the class from a JSONObject.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParserAnnotation {
    /**
     * the method which the annotated class uses to create an instance from a JSONObject.
     */
    public String method() default  "createFromJson";
}
