/*
 * Imitates the TTLock gateway client without any Bluetooth traffic: each gateway is an entry of
 * Nearby's simulated state, so the WiFi list, the password check in initGateway and the returned
 * device information all come from that gateway's JSON fields, and the connection is only the
 * gateway and callback stored on the shared Nearby object.
 */
package com.ttlock.bl.sdk.gateway.api;

import android.content.Context;
import android.util.Log;

import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;
import com.ttlock.bl.sdk.api.Nearby;
import com.ttlock.bl.sdk.gateway.callback.ConnectCallback;
import com.ttlock.bl.sdk.gateway.callback.InitGatewayCallback;
import com.ttlock.bl.sdk.gateway.callback.ScanGatewayCallback;
import com.ttlock.bl.sdk.gateway.callback.ScanWiFiByGatewayCallback;
import com.ttlock.bl.sdk.gateway.model.ConfigureGatewayInfo;
import com.ttlock.bl.sdk.gateway.model.DeviceInfo;
import com.ttlock.bl.sdk.gateway.model.GatewayError;
import com.ttlock.bl.sdk.gateway.model.WiFi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TTLock SDK's gateway client, working on the simulated gateways in range
 * (Nearby): scan, one connection at a time, the WiFi networks the connected gateway sees, and its
 * set-up on one of them. Answers come on the main looper.
 */
public class GatewayClient {
    private static final String TAG = "GatewayClient";
    private static final GatewayClient DEFAULT = new GatewayClient();

    private Context context;

    public static GatewayClient getDefault() {
        return DEFAULT;
    }

    public void prepareBTService(Context context) {
        this.context = context.getApplicationContext();
        Log.d(TAG, "prepareBTService");
    }

    public void startScanGateway(ScanGatewayCallback callback) {
        int code = Nearby.unreachable(context);
        if (code != 0) {
            Nearby.post(() -> callback.onScanFailed(code));
            return;
        }
        Nearby.of(context).scanGateways(callback);
    }

    public void stopScanGateway() {
        if (context != null) {
            Nearby.of(context).gatewayScan = null;
        }
    }

    /** A gateway that cannot be reached answers onDisconnected. */
    public void connectGateway(ExtendedBluetoothDevice device, ConnectCallback callback) {
        Nearby.Gateway gateway = Nearby.unreachable(context) == 0 ? Nearby.of(context).gateway(device.getAddress()) : null;
        if (gateway == null) {
            Log.d(TAG, "connectGateway: " + device.getAddress() + " not reached");
            Nearby.post(callback::onDisconnected);
            return;
        }
        Nearby nearby = Nearby.of(context);
        nearby.connected = gateway;
        nearby.connection = callback;
        ExtendedBluetoothDevice connected = gateway.advertise();
        Nearby.post(() -> callback.onConnectSuccess(connected));
    }

    public void disconnectGateway() {
        if (context != null) {
            Nearby nearby = Nearby.of(context);
            nearby.connected = null;
            nearby.connection = null;
        }
    }

    public void scanWiFiByGateway(String gatewayMac, ScanWiFiByGatewayCallback callback) {
        Nearby.Gateway gateway = connected();
        int code = Nearby.unreachable(context);
        if (code == 0 && (gateway == null || !gateway.address().equals(gatewayMac))) {
            code = Nearby.OUT_OF_RANGE;
        }
        if (code != 0) {
            GatewayError error = error(code);
            Nearby.post(() -> callback.onFail(error));
            return;
        }
        List<WiFi> wiFiList = new ArrayList<>();
        JSONArray networks = gateway.fields.optJSONArray("networks");
        for (int i = 0; networks != null && i < networks.length(); i++) {
            JSONObject network = networks.optJSONObject(i);
            wiFiList.add(new WiFi(network.optString("ssid"), network.optInt("rssi")));
        }
        Nearby.post(() -> {
            callback.onScanWiFiByGateway(wiFiList);
            callback.onScanWiFiByGatewaySuccess();
        });
    }

    /** The connected gateway joins info.ssid if it sees that network and info.wifiPwd is its password. */
    public void initGateway(ConfigureGatewayInfo info, InitGatewayCallback callback) {
        Nearby.Gateway gateway = connected();
        JSONObject network = gateway != null ? network(gateway, info.ssid) : null;
        int code = Nearby.unreachable(context);
        if (code == 0) {
            if (gateway == null) {
                code = Nearby.OUT_OF_RANGE;
            } else if (network == null) {
                code = Nearby.NO_SUCH_NETWORK;
            } else if (!network.optString("password").equals(info.wifiPwd)) {
                code = Nearby.WRONG_WIFI_PASSWORD;
            }
        }
        if (code != 0) {
            GatewayError error = error(code);
            Nearby.post(() -> callback.onFail(error));
            return;
        }
        Log.d(TAG, "initGateway: " + gateway.address() + " joins " + info.ssid + " for uid " + info.uid);
        DeviceInfo deviceInfo = new DeviceInfo(gateway.fields.optString("modelNum"),
                gateway.fields.optString("hardwareRevision"), gateway.fields.optString("firmwareRevision"));
        Nearby.post(() -> callback.onInitGatewaySuccess(deviceInfo));
    }

    private Nearby.Gateway connected() {
        return context != null ? Nearby.of(context).connected : null;
    }

    private static JSONObject network(Nearby.Gateway gateway, String ssid) {
        JSONArray networks = gateway.fields.optJSONArray("networks");
        for (int i = 0; networks != null && i < networks.length(); i++) {
            JSONObject network = networks.optJSONObject(i);
            if (network.optString("ssid").equals(ssid)) {
                return network;
            }
        }
        return null;
    }

    private static GatewayError error(int code) {
        GatewayError error = new GatewayError(code, Nearby.describe(code));
        Log.d(TAG, "fail: " + code + ", " + error.getDescription());
        return error;
    }
}
