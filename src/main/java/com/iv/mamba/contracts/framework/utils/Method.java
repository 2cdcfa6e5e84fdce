package com.iv.mamba.contracts.framework.utils;

/**
 * HTTP methods a contract may use.
 */
public enum Method {
    /**
     * No other HTTP method has a constant here.
     */
    POST, GET, PUT
}
