/*
 * Runtime-retained annotation for entity classes that carries a table name and a primary key name;
 * value defaults to an empty string and idName falls back to ID_NAME.
 */
package com.fenrovex.common.mybatis.entity;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 仅作用于类上，用来标注对应的数据库表名
 * 
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.TYPE })
public @interface PTable {
    public final static String ID_NAME = "id";

    /**
     * 当类名和数据库中不一致的时候，请指定该属性对应的数据库表名
     * @return
     */
    String value() default "";
    
    /**
     * 主键名
     * @return
     */
    String idName() default ID_NAME;

}
