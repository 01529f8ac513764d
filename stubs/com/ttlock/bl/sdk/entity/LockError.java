package com.ttlock.bl.sdk.entity;

/**
 * Stand-in for the TTLock SDK's lock error: a code and its description.
 */
public class LockError {
    private final int errorCode;
    private final String description;

    public LockError(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    /** The code as the lock reports it, in hex. */
    public String getErrorCode() {
        return "0x" + Integer.toHexString(errorCode);
    }

    public int getIntErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }
}
