/*
 * Holds one test method's three contract annotations for ContractSteps.runTest. Lombok adds
 * accessors, equality, a builder and both constructors, and the rule leaves absent annotations
 * null.
 */
package com.iv.mamba.contracts.framework.models;

import com.iv.mamba.contracts.framework.filters.ContractInfo;
import com.iv.mamba.contracts.framework.filters.Extract;
import com.iv.mamba.contracts.framework.filters.Validations;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ContractAnnotationData {

    ContractInfo contractInfo;
    Extract      extract;
    Validations  validations;
}
