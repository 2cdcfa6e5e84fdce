package com.iv.mamba.contracts.framework.runner;

import net.serenitybdd.core.listeners.AbstractStepListener;
import net.thucydides.core.model.TestOutcome;

/**
 * Step listener that remembers whether any test it has seen failed, for @Feature(stopOnFailure).
 */
public class StatusTrackingStepListener extends AbstractStepListener {

    /**
     * Never reset once set, so one failure keeps anyTestFailed true for the rest of this
     * listener's life.
     */
    private boolean testFailed = false;

    public boolean anyTestFailed() {
        return testFailed;
    }

    @Override
    public void testFailed(TestOutcome testOutcome, Throwable cause) {
        testFailed = true;
    }

    @Override
    public void testStarted(String description, String id) {
    }

    @Override
    public void testRunFinished() {
    }
}
