package com.ttlock.bl.sdk.gateway.model;

/**
 * Stand-in for the TTLock SDK's WiFi network as a gateway sees it.
 */
public class WiFi {
    private final String ssid;
    private final int rssi;

    public WiFi(String ssid, int rssi) {
        this.ssid = ssid;
        this.rssi = rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public int getRssi() {
        return rssi;
    }
}
