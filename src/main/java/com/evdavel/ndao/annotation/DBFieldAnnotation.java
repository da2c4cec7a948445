package com.evdavel.ndao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库字段注解
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DBFieldAnnotation {
    /**
     * 字段名称定义，用于喜欢直接写 col=：value 语句，定义字段名字，
     * 最终体现在 属性名=列名
     */
    String fieldName() default "";

    /**
     * 字段是否唯一
     */
    boolean isUnique() default false;

    /**
     * 字段是否可以为null
     */
    boolean notNull() default true;
}
