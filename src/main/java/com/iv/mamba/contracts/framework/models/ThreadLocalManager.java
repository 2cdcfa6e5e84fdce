package com.iv.mamba.contracts.framework.models;

import java.util.HashMap;
import java.util.List;

/**
 * Per-thread state of a run: global and extracted variables, and the include and exclude lists
 * of the current run group.
 */
public class ThreadLocalManager {

    /**
     * Starts as an empty map on each thread, so get() never gives null; the lists below give null
     * until set on that thread.
     */
    public static final ThreadLocal<HashMap<String, String>> globalVariables = ThreadLocal.withInitial(HashMap::new);
    public static final ThreadLocal<List<String>> includedTestCase = new ThreadLocal<>();
    public static final ThreadLocal<List<String>> excludedTestCase = new ThreadLocal<>();
    public static final ThreadLocal<List<String>> includedFeatures = new ThreadLocal<>();
    public static final ThreadLocal<List<String>> excludedFeatures = new ThreadLocal<>();
}
