/*
 * Method annotation kept at runtime that lists extract fields. The rule reads it and hands it to
 * ContractSteps.
 */
package com.iv.mamba.contracts.framework.filters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Extract {

    String[] extractField();
}
