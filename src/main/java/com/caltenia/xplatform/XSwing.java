/*
 * Runtime-visible annotation carrying one required label string.
 */
package com.caltenia.xplatform;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface XSwing{
	String label();
}
