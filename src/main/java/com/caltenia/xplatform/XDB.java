/*
 * Runtime-retained annotation holding database mapping settings for a field or type: names of a
 * table, a field and create, insert, delete and update functions, plus read-only, nullability,
 * default and forced values.
 */
package com.caltenia.xplatform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Database mapping metadata for fields and types.
 *
 */
@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD,ElementType.TYPE})
public  @interface XDB {
	
	public String tableName() default "";
	public String fieldName() default "";
	public String createFunction() default "";
	public String insertFunction() default "";
	public String deleteFunction() default "";
	public String updateFunction() default "";
	
	public boolean readOnly() default false;
	
	public boolean nullAllowed()  default true;
	// Both defaultValue and forcedValue default to the NULL_STRING sentinel rather than "", so an
	// unset value differs from an explicitly empty one.
	public String defaultValue() default NULL_STRING;
	public String forcedValue() default NULL_STRING; //Value which is forced


	static final String NULL_STRING ="XCFG_NULL_IDENTIFIER$$!!";
	
	@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD})
	public static @interface Multi{
		public XCfg[] xcfgs();
	}
}
