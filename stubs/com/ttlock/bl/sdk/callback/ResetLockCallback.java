package com.ttlock.bl.sdk.callback;

/**
 * Stand-in for the TTLock SDK's resetLock callback.
 */
public interface ResetLockCallback extends LockCallback {
    void onResetLockSuccess();
}
