/*
 * Class annotation kept at runtime that carries a name and a stopOnFailure flag, defaulting to
 * empty and false.
 */
package com.iv.mamba.contracts.framework.filters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Feature {

    String name() default "";

    boolean stopOnFailure() default false;
}
