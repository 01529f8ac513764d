package com.ttlock.bl.sdk.callback;

/**
 * Stand-in for the TTLock SDK's deletePasscode callback.
 */
public interface DeletePasscodeCallback extends LockCallback {
    void onDeletePasscodeSuccess();
}
