package com.iv.mamba.contracts.framework.filters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the contract a test method runs. Runtime retention lets the rule and the runner read it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ContractInfo {

    /**
     * Key of the contract in contracts.yml. When empty, "serviceName.apiName.scenarioName" is used.
     */
    String contractName() default "";

    /**
     * Used only when contractName is empty; "cart", "create", "ok" give the key "cart.create.ok".
     */
    String serviceName() default "";

    String apiName() default "";

    String scenarioName() default "";
}
