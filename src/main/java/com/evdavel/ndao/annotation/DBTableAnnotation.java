package com.evdavel.ndao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库表名注解
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DBTableAnnotation {
    /**
     * 表名
     */
    String tableName();

    /**
     * 默认为 _json_data 表示此字段要解析json
     */
    String jsonField() default "_json_data";
}
