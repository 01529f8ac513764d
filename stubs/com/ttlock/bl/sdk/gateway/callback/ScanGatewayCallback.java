package com.ttlock.bl.sdk.gateway.callback;

import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;

/**
 * Stand-in for the TTLock SDK's gateway scan callback: one answer per gateway found, or the code
 * why the scan could not run.
 */
public interface ScanGatewayCallback {
    void onScanGatewaySuccess(ExtendedBluetoothDevice device);

    void onScanFailed(int errorCode);
}
