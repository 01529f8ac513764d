package com.ttlock.bl.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.ttlock.bl.sdk.callback.ScanLockCallback;
import com.ttlock.bl.sdk.gateway.callback.ConnectCallback;
import com.ttlock.bl.sdk.gateway.callback.ScanGatewayCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Stand-in only, no part of the TTLock SDK: the simulated locks and gateways in Bluetooth range
 * of the phone (one set per application), with the scans and the gateway connection running
 * among them. comeInRange and leaveRange are the calls the example and the tests make;
 * TTLockClient and GatewayClient read and change the devices' state here, and every answer is
 * posted to the main looper as a Bluetooth SDK answers.
 */
public final class Nearby {
    private static final String TAG = "Nearby";
    static final int INVALID_LOCK_DATA = 49;
    static final int NOT_IN_SETTING_MODE = 50;
    static final int NO_SUCH_PASSCODE = 51;
    static final int PASSCODE_EXISTS = 52;
    static final int END_BEFORE_START = 53;
    public static final int OUT_OF_RANGE = 1024;
    static final int NOT_PREPARED = 1026;
    static final int BLUETOOTH_OFF = 1029;
    public static final int NO_SUCH_NETWORK = 2;
    public static final int WRONG_WIFI_PASSWORD = 3;

    private static final Map<Context, Nearby> PHONES = new WeakHashMap<>();

    private final Map<String, Device> devices = new LinkedHashMap<>();
    ScanLockCallback lockScan;
    public ScanGatewayCallback gatewayScan;
    public Gateway connected;
    public ConnectCallback connection;

    /** The devices around the phone that runs this context's application. */
    public static Nearby of(Context context) {
        Context application = context.getApplicationContext();
        Nearby nearby = PHONES.get(application);
        if (nearby == null) {
            nearby = new Nearby();
            PHONES.put(application, nearby);
        }
        return nearby;
    }

    /**
     * A lock or gateway (kind "lock" or "gateway") comes into range, new with the given JSON
     * fields, or as it was when it left. A running scan of its kind reports it.
     */
    public static void comeInRange(Context context, String kind, String json) throws JSONException {
        Nearby nearby = of(context);
        JSONObject fields = new JSONObject(json);
        Device device = nearby.devices.get(fields.optString("address"));
        if (device == null) {
            device = "gateway".equals(kind) ? new Gateway(fields) : new Lock(fields);
            nearby.devices.put(device.address(), device);
        }
        device.inRange = true;
        Log.d(TAG, "comeInRange: " + kind + " " + device.address());
        nearby.report(device);
    }

    /** A device leaves range; a connection to it is lost. */
    public static void leaveRange(Context context, String address) {
        Nearby nearby = of(context);
        Device device = nearby.devices.get(address);
        if (device == null) {
            return;
        }
        device.inRange = false;
        Log.d(TAG, "leaveRange: " + address);
        if (device == nearby.connected) {
            ConnectCallback connection = nearby.connection;
            nearby.connected = null;
            nearby.connection = null;
            post(connection::onDisconnected);
        }
    }

    /** 0 when a client prepared with this context reaches devices, else the code why not. */
    public static int unreachable(Context context) {
        if (context == null) {
            return NOT_PREPARED;
        }
        return TTLockClient.getDefault().isBLEEnabled(context) ? 0 : BLUETOOTH_OFF;
    }

    public static String describe(int code) {
        switch (code) {
            case INVALID_LOCK_DATA:
                return "lockData does not hold this lock's current key";
            case NOT_IN_SETTING_MODE:
                return "the lock is not in setting mode";
            case NO_SUCH_PASSCODE:
                return "the lock has no such passcode";
            case PASSCODE_EXISTS:
                return "the lock already has this passcode";
            case END_BEFORE_START:
                return "the end date is before the start date";
            case OUT_OF_RANGE:
                return "the device is not in range or not connected";
            case NOT_PREPARED:
                return "the Bluetooth service is not prepared";
            case BLUETOOTH_OFF:
                return "Bluetooth is off";
            case NO_SUCH_NETWORK:
                return "the gateway sees no such WiFi network";
            case WRONG_WIFI_PASSWORD:
                return "wrong WiFi password";
            default:
                return "error " + code;
        }
    }

    public static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** A JSON object of keys and values, in that order. */
    static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    Lock lock(String address) {
        Device device = devices.get(address);
        return device instanceof Lock && device.inRange ? (Lock) device : null;
    }

    public Gateway gateway(String address) {
        Device device = devices.get(address);
        return device instanceof Gateway && device.inRange ? (Gateway) device : null;
    }

    void scanLocks(ScanLockCallback callback) {
        lockScan = callback;
        for (Device device : devices.values()) {
            report(device);
        }
    }

    public void scanGateways(ScanGatewayCallback callback) {
        gatewayScan = callback;
        for (Device device : devices.values()) {
            report(device);
        }
    }

    private void report(Device device) {
        if (!device.inRange) {
            return;
        }
        ExtendedBluetoothDevice advertised = device.advertise();
        ScanLockCallback locks = lockScan;
        ScanGatewayCallback gateways = gatewayScan;
        if (device instanceof Lock && locks != null) {
            post(() -> locks.onScanLockSuccess(advertised));
        } else if (device instanceof Gateway && gateways != null) {
            post(() -> gateways.onScanGatewaySuccess(advertised));
        }
    }

    /** A simulated device: the fields it came into range with and whether it is in range. */
    public abstract static class Device {
        public final JSONObject fields;
        boolean inRange;

        Device(JSONObject fields) {
            this.fields = fields;
        }

        public String address() {
            return fields.optString("address");
        }

        /** What a scan finds now. */
        public ExtendedBluetoothDevice advertise() {
            ExtendedBluetoothDevice device = new ExtendedBluetoothDevice();
            device.name = fields.optString("name");
            device.address = address();
            device.rssi = fields.optInt("rssi", -60);
            device.date = System.currentTimeMillis();
            return device;
        }
    }

    /**
     * A lock: in setting mode while it has no key; its battery, its own clock (clockOffset from
     * the phone's), its passcodes with their periods and its operation records.
     */
    static final class Lock extends Device {
        int battery;
        long clockOffset;
        String key;
        int keys;
        int lastRecordId;
        int recordsRead;
        final Map<String, long[]> passcodes = new LinkedHashMap<>();
        final List<JSONObject> records = new ArrayList<>();

        Lock(JSONObject fields) {
            super(fields);
            battery = fields.optInt("battery", 100);
            clockOffset = fields.optLong("clockOffset");
            if (!fields.optBoolean("settingMode", true)) {
                key = newKey();
            }
        }

        @Override
        public ExtendedBluetoothDevice advertise() {
            ExtendedBluetoothDevice device = super.advertise();
            device.lockType = fields.optInt("lockType");
            device.touch = fields.optBoolean("isTouch");
            device.wristband = fields.optBoolean("isWristband");
            device.protocolType = fields.optInt("protocolType");
            device.protocolVersion = fields.optInt("protocolVersion");
            device.scene = fields.optInt("scene");
            device.settingMode = key == null;
            device.batteryCapacity = battery;
            return device;
        }

        String newKey() {
            return UUID.nameUUIDFromBytes((address() + "#" + keys++).getBytes(StandardCharsets.UTF_8)).toString();
        }

        /** The lockData of the current key: the lock's address and key. */
        String lockData() {
            return Base64.encodeToString((address() + "," + key).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }

        long now() {
            return System.currentTimeMillis() + clockOffset;
        }

        int record(String operation) {
            records.add(json("recordId", ++lastRecordId, "operation", operation, "operateDate", now()));
            return lastRecordId;
        }
    }

    /** A gateway: its model, hardware and firmware, and the WiFi networks it sees. */
    public static final class Gateway extends Device {
        Gateway(JSONObject fields) {
            super(fields);
        }

        @Override
        public ExtendedBluetoothDevice advertise() {
            ExtendedBluetoothDevice device = super.advertise();
            device.gatewayType = fields.optInt("type");
            device.dfuMode = fields.optBoolean("isDfuMode");
            return device;
        }
    }
}
