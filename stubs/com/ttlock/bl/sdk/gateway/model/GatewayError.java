package com.ttlock.bl.sdk.gateway.model;

/**
 * Stand-in for the TTLock SDK's gateway error: a code and its description.
 */
public class GatewayError {
    private final int errorCode;
    private final String description;

    public GatewayError(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }
}
