package com.caltenia.xplatform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to mark java fields that are to be
 * localized. 
 */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
public @interface XI18n {
	/**
	 * Empty means no localization context is given.
	 */
	public String context() default "";
}
