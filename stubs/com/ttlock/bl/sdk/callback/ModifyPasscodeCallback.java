package com.ttlock.bl.sdk.callback;

/**
 * Stand-in for the TTLock SDK's modifyPasscode callback.
 */
public interface ModifyPasscodeCallback extends LockCallback {
    void onModifyPasscodeSuccess();
}
