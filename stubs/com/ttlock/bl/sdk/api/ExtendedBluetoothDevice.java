package com.ttlock.bl.sdk.api;

/**
 * Stand-in for the TTLock SDK's scanned device: what a lock or gateway advertises when a scan
 * finds it. A device made by the caller carries its name and address only.
 */
public class ExtendedBluetoothDevice {
    String name;
    String address;
    int rssi;
    int lockType;
    boolean touch;
    boolean settingMode;
    boolean wristband;
    int batteryCapacity;
    long date;
    int protocolType;
    int protocolVersion;
    int scene;
    int gatewayType;
    boolean dfuMode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getRssi() {
        return rssi;
    }

    public int getLockType() {
        return lockType;
    }

    public boolean isTouch() {
        return touch;
    }

    public boolean isSettingMode() {
        return settingMode;
    }

    public boolean isWristband() {
        return wristband;
    }

    public int getBatteryCapacity() {
        return batteryCapacity;
    }

    public long getDate() {
        return date;
    }

    public int getProtocolType() {
        return protocolType;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getScene() {
        return scene;
    }

    public int getGatewayType() {
        return gatewayType;
    }

    public boolean isDfuMode() {
        return dfuMode;
    }
}
