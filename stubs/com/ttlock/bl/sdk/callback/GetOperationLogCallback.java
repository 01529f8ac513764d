package com.ttlock.bl.sdk.callback;

/**
 * Stand-in for the TTLock SDK's getOperationLog callback: the records as a JSON array.
 */
public interface GetOperationLogCallback extends LockCallback {
    void onGetLogSuccess(String log);
}
