package com.ttlock.bl.sdk.callback;

/**
 * Stand-in for the TTLock SDK's getBatteryLevel callback: the battery in percent.
 */
public interface GetBatteryLevelCallback extends LockCallback {
    void onGetBatteryLevelSuccess(int electricQuantity);
}
