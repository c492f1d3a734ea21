/*
 * Field annotation kept at run time, carrying two string arrays (the first defaulting to one empty
 * string) and an optional flag.
 */
package com.tallezo.maplembse.special.twc.adapter.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TwcJavaPackage
{
  String[] Package() default {""};

  String[] params() default {};

  boolean isOptional() default false;
}
