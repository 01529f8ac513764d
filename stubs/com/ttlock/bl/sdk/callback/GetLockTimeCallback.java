package com.ttlock.bl.sdk.callback;

/**
 * Stand-in for the TTLock SDK's getLockTime callback: the lock's clock in milliseconds.
 */
public interface GetLockTimeCallback extends LockCallback {
    void onGetLockTimeSuccess(long lockTimestamp);
}
