package com.garbenor.core.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a class stored with XDB that has columns of its own (fields marked with XDBAnnotation).
 * extField = true also takes such fields of its superclasses.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XDBImplementation {
	boolean extField() default false;
}
