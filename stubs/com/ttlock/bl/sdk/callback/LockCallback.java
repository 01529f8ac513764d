package com.ttlock.bl.sdk.callback;

import com.ttlock.bl.sdk.entity.LockError;

/**
 * Stand-in for the TTLock SDK's base of the lock callbacks: every lock call that fails answers
 * through onFail.
 */
public interface LockCallback {
    void onFail(LockError error);
}
