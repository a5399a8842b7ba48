package com.garbenor.core.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a field of an object stored with XDB: extField = true keeps the field's value in a
 * column of its own (named like the field), so where clauses can use it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XDBAnnotation {
	boolean extField() default false;
}
