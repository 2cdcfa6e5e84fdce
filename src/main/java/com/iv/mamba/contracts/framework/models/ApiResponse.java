package com.iv.mamba.contracts.framework.models;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body and status code of one contract call.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiResponse {

    String content;
    /**
     * Holds 0 when built without a status.
     */
    int    statusCode;
}
