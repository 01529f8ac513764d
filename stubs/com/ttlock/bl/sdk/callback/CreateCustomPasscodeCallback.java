package com.ttlock.bl.sdk.callback;

/**
 * Stand-in for the TTLock SDK's createCustomPasscode callback: the added passcode as JSON.
 */
public interface CreateCustomPasscodeCallback extends LockCallback {
    void onCreateCustomPasscodeSuccess(String passcodeInfo);
}
