/*
 * Each call works on the simulated locks that Nearby keeps for the prepared application: it checks
 * that Bluetooth is on, that the lock is in range and that lockData matches, then posts its answer
 * or failure to the main looper. Unlike the TTLock SDK's client, which exchanges commands with a
 * physical lock over Bluetooth LE, this code sends nothing over the radio. Only isBLEEnabled and
 * requestBleEnable touch the system's Bluetooth.
 */
package com.ttlock.bl.sdk.api;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ttlock.bl.sdk.callback.ControlLockCallback;
import com.ttlock.bl.sdk.callback.CreateCustomPasscodeCallback;
import com.ttlock.bl.sdk.callback.DeletePasscodeCallback;
import com.ttlock.bl.sdk.callback.GetAllValidPasscodeCallback;
import com.ttlock.bl.sdk.callback.GetBatteryLevelCallback;
import com.ttlock.bl.sdk.callback.GetLockTimeCallback;
import com.ttlock.bl.sdk.callback.GetOperationLogCallback;
import com.ttlock.bl.sdk.callback.InitLockCallback;
import com.ttlock.bl.sdk.callback.LockCallback;
import com.ttlock.bl.sdk.callback.ModifyPasscodeCallback;
import com.ttlock.bl.sdk.callback.ResetLockCallback;
import com.ttlock.bl.sdk.callback.ResetPasscodeCallback;
import com.ttlock.bl.sdk.callback.ScanLockCallback;
import com.ttlock.bl.sdk.callback.SetLockTimeCallback;
import com.ttlock.bl.sdk.entity.ControlLockResult;
import com.ttlock.bl.sdk.entity.LockError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for the TTLock SDK's lock client, working on the simulated locks in range (Nearby).
 * Each call needs the prepared service, Bluetooth on and the lock in range; each call on an
 * initialised lock needs the lockData of its current key. Answers come on the main looper.
 */
public class TTLockClient {
    private static final String TAG = "TTLockClient";
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int UNLOCK = 3;
    private static final TTLockClient DEFAULT = new TTLockClient();

    private Context context;

    public static TTLockClient getDefault() {
        return DEFAULT;
    }

    public void prepareBTService(Context context) {
        // Only the application context is kept and no Bluetooth service is started, unlike the
        // SDK, whose call starts its Bluetooth service.
        this.context = context.getApplicationContext();
        Log.d(TAG, "prepareBTService");
    }

    public void stopBTService() {
        if (context != null) {
            Nearby.of(context).lockScan = null;
        }
        context = null;
        Log.d(TAG, "stopBTService");
    }

    public boolean isBLEEnabled(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void requestBleEnable(Activity activity) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    public void startScanLock(ScanLockCallback callback) {
        int code = Nearby.unreachable(context);
        if (code != 0) {
            fail(callback, code);
            return;
        }
        Nearby.of(context).scanLocks(callback);
    }

    public void stopScanLock() {
        if (context != null) {
            Nearby.of(context).lockScan = null;
        }
    }

    public void initLock(ExtendedBluetoothDevice device, InitLockCallback callback) {
        Nearby.Lock lock = find(device.getAddress(), callback);
        if (lock == null) {
            return;
        }
        if (lock.key != null) {
            fail(callback, Nearby.NOT_IN_SETTING_MODE);
            return;
        }
        lock.key = lock.newKey();
        String lockData = lock.lockData();
        Nearby.post(() -> callback.onInitLockSuccess(lockData));
    }

    public void resetLock(String lockData, String lockMac, ResetLockCallback callback) {
        Nearby.Lock lock = open(lockData, lockMac, callback);
        if (lock == null) {
            return;
        }
        lock.key = null;
        lock.passcodes.clear();
        lock.records.clear();
        lock.recordsRead = 0;
        Nearby.post(callback::onResetLockSuccess);
    }

    public void controlLock(int controlAction, String lockData, String lockMac, ControlLockCallback callback) {
        Nearby.Lock lock = open(lockData, lockMac, callback);
        if (lock == null) {
            return;
        }
        int recordId = lock.record(controlAction == UNLOCK ? "unlock" : "lock");
        ControlLockResult result = new ControlLockResult(lock.now(), lock.battery, controlAction, recordId);
        Nearby.post(() -> callback.onControlLockSuccess(result));
    }

    public void createCustomPasscode(String passcode, long startDate, long endDate, String lockData, String lockMac,
                                     CreateCustomPasscodeCallback callback) {
        Nearby.Lock lock = open(lockData, lockMac, callback);
        if (lock == null) {
            return;
        }
        if (lock.passcodes.containsKey(passcode)) {
            fail(callback, Nearby.PASSCODE_EXISTS);
        } else if (endDate < startDate) {
            fail(callback, Nearby.END_BEFORE_START);
        } else {
            lock.passcodes.put(passcode, new long[]{startDate, endDate});
            lock.record("addPasscode");
            String passcodeInfo = passcode(passcode, startDate, endDate).toString();
            Nearby.post(() -> callback.onCreateCustomPasscodeSuccess(passcodeInfo));
        }
    }

    /** An empty new passcode keeps the old one and changes its period only. */
    public void modifyPasscode(String passcodeOrigin, String passcodeNew, long startDate, long endDate, String lockData,
                               String lockMac, ModifyPasscodeCallback callback) {
        Nearby.Lock lock = open(lockData, lockMac, callback);
        if (lock == null) {
            return;
        }
        String passcode = passcodeNew == null || passcodeNew.isEmpty() ? passcodeOrigin : passcodeNew;
        if (!lock.passcodes.containsKey(passcodeOrigin)) {
            fail(callback, Nearby.NO_SUCH_PASSCODE);
        } else if (!passcode.equals(passcodeOrigin) && lock.passcodes.containsKey(passcode)) {
            fail(callback, Nearby.PASSCODE_EXISTS);
        } else if (endDate < startDate) {
            fail(callback, Nearby.END_BEFORE_START);
        } else {
            lock.passcodes.remove(passcodeOrigin);
            lock.passcodes.put(passcode, new long[]{startDate, endDate});
            lock.record("modifyPasscode");
            Nearby.post(callback::onModifyPasscodeSuccess);
        }
    }

    public void deletePasscode(String passcode, String lockData, String lockMac, DeletePasscodeCallback callback) {
        Nearby.Lock lock = open(lockData, lockMac, callback);
        if (lock == null) {
            return;
        }
        if (lock.passcodes.remove(passcode) == null) {
            fail(callback, Nearby.NO_SUCH_PASSCODE);
            return;
        }
        lock.record("deletePasscode");
        Nearby.post(callback::onDeletePasscodeSuccess);
    }

    public void resetPasscode(String lockData, String lockMac, ResetPasscodeCallback callback) {
        Nearby.Lock lock = open(lockData, lockMac, callback);
        if (lock == null) {
            return;
        }
        String result = Nearby.json("deletedCount", lock.passcodes.size()).toString();
        lock.passcodes.clear();
        lock.record("resetPasscodes");
        Nearby.post(() -> callback.onResetPasscodeSuccess(result));
    }

    public void getAllValidPasscodes(String lockData, String lockMac, GetAllValidPasscodeCallback callback) {
        Nearby.Lock lock = open(lockData, lockMac, callback);
        if (lock == null) {
            return;
        }
        long now = lock.now();
        JSONArray valid = new JSONArray();
        for (Map.Entry<String, long[]> entry : lock.passcodes.entrySet()) {
            long[] period = entry.getValue();
            if (period[0] <= now && now <= period[1]) {
                valid.put(passcode(entry.getKey(), period[0], period[1]));
            }
        }
        String passcodes = valid.toString();
        Nearby.post(() -> callback.onGetAllValidPasscodeSuccess(passcodes));
    }

    /** Type 0: the records new since the last read; any other type: all of them. */
    public void getOperationLog(int logType, String lockData, String lockMac, GetOperationLogCallback callback) {
        Nearby.Lock lock = open(lockData, lockMac, callback);
        if (lock == null) {
            return;
        }
        JSONArray records = new JSONArray();
        for (int i = logType == 0 ? lock.recordsRead : 0; i < lock.records.size(); i++) {
            records.put(lock.records.get(i));
        }
        lock.recordsRead = lock.records.size();
        String log = records.toString();
        Nearby.post(() -> callback.onGetLogSuccess(log));
    }

    public void getLockTime(String lockData, String lockMac, GetLockTimeCallback callback) {
        Nearby.Lock lock = open(lockData, lockMac, callback);
        if (lock == null) {
            return;
        }
        long lockTime = lock.now();
        Nearby.post(() -> callback.onGetLockTimeSuccess(lockTime));
    }

    public void setLockTime(long timestamp, String lockData, String lockMac, SetLockTimeCallback callback) {
        Nearby.Lock lock = open(lockData, lockMac, callback);
        if (lock == null) {
            return;
        }
        lock.clockOffset = timestamp - System.currentTimeMillis();
        lock.record("setLockTime");
        Nearby.post(callback::onSetTimeSuccess);
    }

    public void getBatteryLevel(String lockData, String lockMac, GetBatteryLevelCallback callback) {
        Nearby.Lock lock = open(lockData, lockMac, callback);
        if (lock == null) {
            return;
        }
        int battery = lock.battery;
        Nearby.post(() -> callback.onGetBatteryLevelSuccess(battery));
    }

    /** The lock in range at this address, or null after failing the callback. */
    private Nearby.Lock find(String lockMac, LockCallback callback) {
        int code = Nearby.unreachable(context);
        Nearby.Lock lock = code == 0 ? Nearby.of(context).lock(lockMac) : null;
        if (code == 0 && lock == null) {
            code = Nearby.OUT_OF_RANGE;
        }
        if (code != 0) {
            fail(callback, code);
        }
        return lock;
    }

    /** As find, and lockData must hold the lock's current key. */
    private Nearby.Lock open(String lockData, String lockMac, LockCallback callback) {
        Nearby.Lock lock = find(lockMac, callback);
        if (lock != null && (lock.key == null || !lock.lockData().equals(lockData))) {
            fail(callback, Nearby.INVALID_LOCK_DATA);
            return null;
        }
        return lock;
    }

    private static JSONObject passcode(String passcode, long startDate, long endDate) {
        return Nearby.json("passcode", passcode, "startDate", startDate, "endDate", endDate);
    }

    private static void fail(LockCallback callback, int code) {
        LockError error = new LockError(code, Nearby.describe(code));
        Log.d(TAG, "fail: " + code + ", " + error.getDescription());
        Nearby.post(() -> callback.onFail(error));
    }
}
