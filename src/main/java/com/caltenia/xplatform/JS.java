/*
 * Runtime-visible type annotation holding a list of named file entries, readable through
 * reflection.
 */
package com.caltenia.xplatform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface JS {
  // Empty by default, so a bare @JS carries no file entries.
  File[] files() default {};

  @Retention(RetentionPolicy.RUNTIME)
  public @interface File {
    String name() default "";
  }
}
