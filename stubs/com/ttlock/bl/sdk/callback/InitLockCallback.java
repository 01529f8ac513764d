package com.ttlock.bl.sdk.callback;

/**
 * Stand-in for the TTLock SDK's initLock callback: the new lockData.
 */
public interface InitLockCallback extends LockCallback {
    void onInitLockSuccess(String lockData);
}
