package com.ttlock.bl.sdk.entity;

/**
 * Stand-in for the TTLock SDK's result of controlLock: the lock's time and battery, the action
 * done and the id of its record.
 */
public class ControlLockResult {
    private final long lockTime;
    private final int battery;
    private final int controlAction;
    private final int uniqueid;

    public ControlLockResult(long lockTime, int battery, int controlAction, int uniqueid) {
        this.lockTime = lockTime;
        this.battery = battery;
        this.controlAction = controlAction;
        this.uniqueid = uniqueid;
    }

    public long getLockTime() {
        return lockTime;
    }

    public int getBattery() {
        return battery;
    }

    public int getControlAction() {
        return controlAction;
    }

    public int getUniqueid() {
        return uniqueid;
    }
}
