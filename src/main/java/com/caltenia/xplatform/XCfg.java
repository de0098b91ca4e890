package com.caltenia.xplatform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configuration metadata for fields and types.
 *
 */
@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD,ElementType.TYPE})
public  @interface XCfg {
	// Position hint used when ordering fields; the default 0.0 puts unannotated fields together.
	public double order() default 0.0;
	public String label() default "";
	
	/**
	 * Hint for label. Maybe we want to have the label be concise. 
	 * Label hint holds some additional information about label
	 */
	public String labelHint() default "";
	
	public boolean hidden() default false;
	/**
	 * Class that holds method in config field "hiddenMethod".
	 */
	public String hiddenClassName() default "";
	
	/**
	 * Method for hiding field. 
	 */
	public String hiddenMethod() default "";
	
	/**
	 * Function called when the value is saved.
	 */
	public String saveFunction() default "";

	public boolean readOnly() default false;
	
	public boolean nullAllowed()  default true;
	// NULL_STRING is a marker meaning that no default was given, because annotation values cannot
	// be null.
	public String defaultValue() default NULL_STRING;
	// Also uses NULL_STRING to mean that no value is forced.
	public String forcedValue() default NULL_STRING; //Value which is forced for the config
	public boolean multiLine() default false;

	// Marker for "not set" in defaultValue and forcedValue; a real value must never equal this
	// text.
	static final String NULL_STRING ="XCFG_NULL_IDENTIFIER$$!!";
	
	public String display() default "";
	// enabled=false in the default marks that no restriction applies.
	public Restriction restriction() default @Restriction(enabled=false);
	public Restriction[] restrictionsUnion() default {};
	// -1 means no fixed array size.
	public int arraySize() default -1;
	
	/**Identifier of array element used with variants array.
	 */
	public String refId() default "";
	
	/**
	 * <p>Specify type of object according to which we want to get editor</p>
	 *
	 * <p>
	 *   Editor is created for this predefined type and not for real object's type.
	 * </p>
	 */
	public String typeXclass() default "";
	
	public Enum[] xclasses() default {};
	public String labelFunc() default "";
	public Variant[] variants() default {};
	
	/**
	 * Identifier of the variant.
	 */
	public String variantId() default "";
	
	//------------------------------------------------------------------------------------------------------------------
	// enumerator
	//------------------------------------------------------------------------------------------------------------------

	@Retention(RetentionPolicy.RUNTIME)
	public static @interface Enum{
		public String group() default "";
		public String key();
		public String value() default "";
	}
	
	@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD})
	public static @interface Multi{
		public XCfg[] xcfgs();
	}
	
	@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD})
	public static @interface Item{
		public XCfg xcfg();
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface Restriction{
		/**
		 * If any of restriction set in this method is active, enabled should be set to true. 
		 */
		public boolean enabled() default true;
		public String pattern() default "";
		public String patternHelp() default "";
		public Enum[] enumeration() default {};
		public String enumMethod() default "";
		public String enumClassName() default "";
		/**
		 * -1 means that the length limit is not set.
		 */
		public int length() default -1;
		public int minLength() default -1;
		public int maxLength() default -1;
		/**
		 * NaN means that the bound is not set.
		 */
		public double maxInclusive() default Double.NaN;
		public double maxExclusive() default Double.NaN;
		public double minInclusive() default Double.NaN;
		public double minExclusive() default Double.NaN;		
		
		/**
		 * Manually specified type.
		 */
		public String typeXclass() default "";
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface Variant{
		public String id() default "";
		public String isActiveFunc() default "";
		/**
		 * Useful for cases, when the label info is not available in time of creation of variants.
		 */
		public String labelFunc() default "";
		/**
		 * Parent of this variant. If this field is empty the variant don't have parent. 
		 * Useful for declaring multi-leveled variants
		 */
		public String parentId() default "";
		/**
		 * Useful, if variants are dynamic (variants change in runtime, change depending on a state of 
		 * some object). This field specifies function that returns array of variants that are dynamically loaded.
		 */
		public String dynamicVariants() default "";
	}
}
