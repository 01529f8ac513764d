package com.ttlock.bl.sdk.callback;

/**
 * Stand-in for the TTLock SDK's getAllValidPasscodes callback: the passcodes valid now as a JSON array.
 */
public interface GetAllValidPasscodeCallback extends LockCallback {
    void onGetAllValidPasscodeSuccess(String passcodes);
}
