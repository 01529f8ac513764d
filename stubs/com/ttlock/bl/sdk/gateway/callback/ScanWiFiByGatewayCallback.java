package com.ttlock.bl.sdk.gateway.callback;

import com.ttlock.bl.sdk.gateway.model.GatewayError;
import com.ttlock.bl.sdk.gateway.model.WiFi;

import java.util.List;

/**
 * Stand-in for the TTLock SDK's callback of a WiFi scan by the gateway: the networks it sees,
 * then the end of the scan.
 */
public interface ScanWiFiByGatewayCallback {
    void onScanWiFiByGateway(List<WiFi> wiFiList);

    void onScanWiFiByGatewaySuccess();

    void onFail(GatewayError error);
}
