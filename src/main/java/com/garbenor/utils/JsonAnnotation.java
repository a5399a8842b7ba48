package com.garbenor.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Guides {@link JsonParseUtils} for one field.
 * jsonKey: the JSON key(s) to read, comma separated, the first present one wins; empty means the
 * field name. listItem: the element class of a List field, or the class of a nested object field
 * (generic types are erased at runtime).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonAnnotation {
	
	String jsonKey() default "";
	
	Class<?> listItem() default Object.class;
}
