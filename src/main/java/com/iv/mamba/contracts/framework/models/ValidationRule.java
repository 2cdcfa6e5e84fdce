package com.iv.mamba.contracts.framework.models;

import lombok.Data;

/**
 * One parsed rule of @Validations, such as "$.owner eq alice".
 */
@Data
public class ValidationRule {

    String jsonPath;
    /**
     * The operator word, such as "eq" or "ex".
     */
    String condition;
    String value;
}
