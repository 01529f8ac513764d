package com.ttlock.bl.sdk.callback;

/**
 * Stand-in for the TTLock SDK's setLockTime callback.
 */
public interface SetLockTimeCallback extends LockCallback {
    void onSetTimeSuccess();
}
