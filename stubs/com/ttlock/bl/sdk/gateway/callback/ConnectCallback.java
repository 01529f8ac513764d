package com.ttlock.bl.sdk.gateway.callback;

import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;

/**
 * Stand-in for the TTLock SDK's gateway connect callback: onDisconnected when the connection
 * cannot be made or the gateway leaves range.
 */
public interface ConnectCallback {
    void onConnectSuccess(ExtendedBluetoothDevice device);

    void onDisconnected();
}
