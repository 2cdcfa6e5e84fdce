/*
 * Runs a contract test in place of a JUnit test method's body. apply reads the method's
 * ContractInfo, Extract and Validations annotations, and any that are absent are null. The
 * returned Statement copies them into a ContractAnnotationData and passes it to
 * ContractSteps.runTest. It never evaluates base.
 */
package com.iv.mamba.contracts.framework.filters;

import com.iv.mamba.contracts.framework.models.ContractAnnotationData;
import com.iv.mamba.contracts.framework.runner.ContractSteps;

import java.io.IOException;

import org.json.JSONException;
import org.json.simple.parser.ParseException;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContractAnnotationProcessorRule implements TestRule {

    private static final Logger log = LoggerFactory.getLogger(ContractAnnotationProcessorRule.class);

    public Statement apply(Statement base, Description description) {

        // Read once in apply, outside evaluate, so the anonymous Statement can capture them as
        // effectively final locals.
        ContractInfo contractInfo = description.getAnnotation(ContractInfo.class);
        Extract extract = description.getAnnotation(Extract.class);
        Validations validations = description.getAnnotation(Validations.class);


        return new Statement() {
            @Override
            public void evaluate() throws IOException, ParseException, JSONException {

                ContractAnnotationData annotationData = new ContractAnnotationData();
                annotationData.setContractInfo(contractInfo);
                annotationData.setExtract(extract);
                annotationData.setValidations(validations);

                // Each evaluation builds its own ContractSteps, so no instance is reused between
                // test methods.
                ContractSteps step = new ContractSteps();
                step.runTest(annotationData);

            }
        };
    }

}
