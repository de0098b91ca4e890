package com.caltenia.xplatform.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as callable through RPC.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RPC {

	String contentType() default "";

	String cacheControl() default "";

	String contentDisposition() default "";

	/**
	 * RPCLocal lets a method be called by HTTP GET only when this is true. Any other method called
	 * by GET is refused with a SecurityException.
	 */
	boolean rawOutput() default false;

	boolean sendToStandby() default false;

	boolean jsMode() default true;

    Permission[] permissions() default { };

    /**
     * AND means that client user should have ALL permissions specified, OR - ONE OF THEM. Default is AND.
     */
    PermissionsMode permissionsMode() default PermissionsMode.AND;

    public static enum PermissionsMode {

        AND,
        OR;

    } // PermissionsMode

    @Retention(RetentionPolicy.RUNTIME)
    public static @interface Permission {

        /**
         * Permission name.
         */
        String name() default "permission";

        /**
         * Describes permission action, user-readable.
         */
        String action() default "default action";

    } // Permission

} // RPC
