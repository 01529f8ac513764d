package com.ttlock.bl.sdk.gateway.model;

/**
 * Stand-in for the TTLock SDK's gateway configuration: the owner's account and the WiFi network
 * the gateway is to join.
 */
public class ConfigureGatewayInfo {
    public int uid;
    public String userPwd;
    public String ssid;
    public String wifiPwd;
    public String plugName;
}
