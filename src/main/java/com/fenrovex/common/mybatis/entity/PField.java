package com.fenrovex.common.mybatis.entity;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 仅作用于成员变量，用来标注对应的数据库字段名
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD })
public @interface PField {
	/**
	 * 当属性名和数据库中不一致的时候，请指定该属性对应的数据库字段
	 * @return
	 */
	String value() default "";
	/**
	 * 是否忽略此字段
	 * @return
	 */
	boolean isIgnore() default false;
	
}
