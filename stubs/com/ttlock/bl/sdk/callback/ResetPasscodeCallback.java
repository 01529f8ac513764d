package com.ttlock.bl.sdk.callback;

/**
 * Stand-in for the TTLock SDK's resetPasscode callback: JSON with the number of passcodes deleted.
 */
public interface ResetPasscodeCallback extends LockCallback {
    void onResetPasscodeSuccess(String result);
}
