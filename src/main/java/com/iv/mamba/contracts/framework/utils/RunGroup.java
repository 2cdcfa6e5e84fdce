package com.iv.mamba.contracts.framework.utils;

/**
 * Run groups; the names are compared with the runGroup setting and used in file names.
 */
public enum RunGroup {
    /**
     * Names are lower case as they appear in paths such as baseline/cart_get_ok_baseline.json.
     */
    baseline, validate
}
