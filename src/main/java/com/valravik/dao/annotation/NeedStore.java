/*
 * Runtime marker for persisted classes and fields; name replaces the generated table or column
 * name, and index requests a column index.
 */
package com.valravik.dao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface NeedStore {
    String name() default "";

    boolean index() default false;
}
