/*
 * Stand-in for the xUtils 2 library's @Id, written for this project from its callers:
 * marks the primary-key field for DbUtils; column defaults to the field's name.
 */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
	String column() default "";
}
