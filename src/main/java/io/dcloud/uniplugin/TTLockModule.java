/*
 * Bridges a uni-app JavaScript layer to the TTLock Bluetooth SDK: each @UniJSMethod turns a JSON
 * options object into a TTLockClient call and answers the JS callback with a JSONObject. That
 * object carries a numeric code: 0 for success, -1, -2 or -3 for failures raised by this module,
 * or the SDK's own error code. Scanning is the only stateful flow. startScanLock stores the
 * callback and checks version-dependent Bluetooth and location permissions, then either requests
 * them and waits for onRequestPermissionsResult or starts the scan directly through
 * startScanWithPermission. The isScanning flag and mScanCallback are shared by those methods,
 * stopScanLock and the scan callbacks. initSDK prepares the Bluetooth service that stopBTService
 * and onActivityDestroy shut down, while initLock and controlLock are one-shot requests that reply
 * through their own callback.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;
import com.ttlock.bl.sdk.api.TTLockClient;
import com.ttlock.bl.sdk.callback.ControlLockCallback;
import com.ttlock.bl.sdk.callback.InitLockCallback;
import com.ttlock.bl.sdk.callback.ScanLockCallback;
import com.ttlock.bl.sdk.entity.ControlLockResult;
import com.ttlock.bl.sdk.entity.LockError;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

public class TTLockModule extends UniModule {
    private static final String TAG = "TTLockModule";
    /**
     * Lets onRequestPermissionsResult tell this module's own permission request apart from any
     * other request reaching the same handler.
     */
    private static final int REQUEST_PERMISSION_CODE = 1001; // 用于权限请求的请求码

    /**
     * One slot is shared by startScanLock, the SDK scan callbacks and the permission result
     * handler. A call answered "已经在扫描中" leaves it to the running scan's caller.
     */
    private UniJSCallback mScanCallback;
    private JSONObject mScanOptions;
    /**
     * Set to true only in startScanWithPermission. It is cleared by a scan failure, by
     * stopScanLock and by a permission denial, but not by a found device, because
     * onScanLockSuccess can fire repeatedly during one scan.
     */
    private boolean isScanning = false; // 是否正在扫描

    /**
     * Succeeds with code 0 only when the bound instance's context is an Activity. Otherwise
     * nothing is prepared and code -1 is returned. options is only logged, so it may be null.
     */
    @UniJSMethod(uiThread = true)
    public void initSDK(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "initSDK: 开始初始化 TTLock SDK，参数: " + options);
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Context context = mUniSDKInstance.getContext();
            Log.d(TAG, "initSDK: 获取到有效上下文，准备初始化蓝牙服务");
            // 初始化蓝牙服务
            TTLockClient.getDefault().prepareBTService(context);
            Log.d(TAG, "initSDK: 蓝牙服务初始化完成");

            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("message", "TTLock SDK 初始化成功");

            Log.d(TAG, "initSDK: 返回成功结果: " + result);
            if (callback != null) {
                callback.invoke(result);
            }
        } else {
            Log.e(TAG, "initSDK: 无法获取有效上下文，初始化失败");
            JSONObject result = new JSONObject();
            result.put("code", -1);
            result.put("message", "初始化失败，无法获取上下文");

            Log.d(TAG, "initSDK: 返回失败结果: " + result);
            if (callback != null) {
                callback.invoke(result);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void startScanLock(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "startScanLock: 开始扫描锁设备，参数: " + options);

        // isScanning becomes true only once a scan has actually started. While a permission
        // request is pending it is still false, so a second call in that window passes this check
        // and replaces the stored callback and options.
        if (isScanning) {
            Log.d(TAG, "startScanLock: 已经在扫描中，不再重复启动扫描");
            JSONObject result = new JSONObject();
            result.put("code", -1);
            result.put("message", "已经在扫描中");

            Log.d(TAG, "startScanLock: 返回已在扫描中结果: " + result);
            if (callback != null) {
                callback.invoke(result);
            }
            return;
        }

        // 保存回调和选项，以便在权限请求后使用
        mScanCallback = callback;
        mScanOptions = options;
        Log.d(TAG, "startScanLock: 已保存回调和选项，以便在权限请求后使用");

        // 检查并请求必要的权限
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            Log.d(TAG, "startScanLock: 获取到有效Activity上下文，准备检查权限");

            List<String> permissionsToRequest = new ArrayList<>();

            // 检查蓝牙权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 (API 31) 及以上
                Log.d(TAG, "startScanLock: 检测到Android 12及以上版本，检查新蓝牙权限");
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "startScanLock: 缺少BLUETOOTH_SCAN权限，添加到请求列表");
                    permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN);
                } else {
                    Log.d(TAG, "startScanLock: 已有BLUETOOTH_SCAN权限");
                }

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "startScanLock: 缺少BLUETOOTH_CONNECT权限，添加到请求列表");
                    permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT);
                } else {
                    Log.d(TAG, "startScanLock: 已有BLUETOOTH_CONNECT权限");
                }
            } else {
                // Android 12 以下
                Log.d(TAG, "startScanLock: 检测到Android 12以下版本，检查旧蓝牙权限");
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "startScanLock: 缺少BLUETOOTH权限，添加到请求列表");
                    permissionsToRequest.add(Manifest.permission.BLUETOOTH);
                } else {
                    Log.d(TAG, "startScanLock: 已有BLUETOOTH权限");
                }

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADMIN)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "startScanLock: 缺少BLUETOOTH_ADMIN权限，添加到请求列表");
                    permissionsToRequest.add(Manifest.permission.BLUETOOTH_ADMIN);
                } else {
                    Log.d(TAG, "startScanLock: 已有BLUETOOTH_ADMIN权限");
                }
            }

            // 检查位置权限
            Log.d(TAG, "startScanLock: 检查位置权限");
            // Fine location is checked on every version, so the request list holds at most three
            // entries on either branch.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "startScanLock: 缺少ACCESS_FINE_LOCATION权限，添加到请求列表");
                permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                Log.d(TAG, "startScanLock: 已有ACCESS_FINE_LOCATION权限");
            }

            // 如果有权限需要请求
            if (!permissionsToRequest.isEmpty()) {
                Log.d(TAG, "startScanLock: 需要请求权限，权限列表: " + permissionsToRequest);
                String[] permissionsArray = permissionsToRequest.toArray(new String[0]);
                Log.d(TAG, "startScanLock: 开始请求权限，请求码: " + REQUEST_PERMISSION_CODE);
                ActivityCompat.requestPermissions(activity, permissionsArray, REQUEST_PERMISSION_CODE);

                // 这里不执行扫描操作，等待权限请求的回调结果
                JSONObject result = new JSONObject();
                result.put("code", -2); // 自定义错误码，表示正在请求权限
                result.put("message", "正在请求必要权限");

                Log.d(TAG, "startScanLock: 返回权限请求已发起结果: " + result);
                if (callback != null) {
                    // invokeAndKeepAlive is needed because this -2 status is not final: the same
                    // callback later receives either scan results or the -3 denial.
                    callback.invokeAndKeepAlive(result);
                }
                return;
            } else {
                Log.d(TAG, "startScanLock: 所有必要权限已具备，无需请求");
            }
        } else {
            // Without an Activity no permission can be checked or requested, and execution falls
            // through to start the scan anyway.
            Log.e(TAG, "startScanLock: 无法获取有效Activity上下文，无法请求权限");
        }

        // 执行扫描
        Log.d(TAG, "startScanLock: 准备开始扫描");
        startScanWithPermission();
    }

    /**
     * Shared end point of startScanLock and the permission-granted path. It marks the scan active
     * before calling the SDK, so any later startScanLock is rejected. The SDK callbacks read the
     * mScanCallback field when they fire rather than a captured copy, so results go to whatever
     * callback the field holds at that moment.
     */
    private void startScanWithPermission() {
        Log.d(TAG, "startScanWithPermission: 开始执行扫描操作");
        isScanning = true;
        Log.d(TAG, "startScanWithPermission: 调用TTLockClient.startScanLock方法");
        TTLockClient.getDefault().startScanLock(new ScanLockCallback() {
            @Override
            public void onScanLockSuccess(ExtendedBluetoothDevice device) {
                Log.d(TAG, "onScanLockSuccess: 扫描到设备: " + device.getName() + ", 地址: " + device.getAddress() +
                        ", 信号强度: " + device.getRssi());

                // Each device is reported as {code: 0, lockInfo: {name, address, rssi}}, and the
                // callback is kept alive so that later devices from the same scan can still be
                // delivered.
                JSONObject lockInfo = new JSONObject();
                lockInfo.put("name", device.getName());
                lockInfo.put("address", device.getAddress());
                lockInfo.put("rssi", device.getRssi());

                Log.d(TAG, "onScanLockSuccess: 构建设备信息: " + lockInfo);

                JSONObject result = new JSONObject();
                result.put("code", 0);
                result.put("lockInfo", lockInfo);

                Log.d(TAG, "onScanLockSuccess: 返回扫描结果: " + result);
                if (mScanCallback != null) {
                    Log.d(TAG, "onScanLockSuccess: 调用回调并保持活跃");
                    mScanCallback.invokeAndKeepAlive(result);
                } else {
                    Log.e(TAG, "onScanLockSuccess: 回调为空，无法返回结果");
                }
            }

            @Override
            public void onFail(LockError error) {
                Log.e(TAG, "onFail: 扫描失败，错误码: " + error.getErrorCode() +
                        ", 错误描述: " + error.getDescription());

                JSONObject result = new JSONObject();
                // The SDK's error code is passed through unchanged, so JS can receive SDK codes
                // alongside this module's own 0, -1, -2 and -3.
                result.put("code", error.getErrorCode());
                result.put("message", error.getDescription());

                Log.d(TAG, "onFail: 返回失败结果: " + result);
                if (mScanCallback != null) {
                    Log.d(TAG, "onFail: 调用回调");
                    // Unlike invokeAndKeepAlive, invoke does not keep the callback for further
                    // results. isScanning is cleared afterwards so that a new startScanLock is
                    // accepted.
                    mScanCallback.invoke(result);
                } else {
                    Log.e(TAG, "onFail: 回调为空，无法返回结果");
                }
                isScanning = false;
                Log.d(TAG, "onFail: 扫描状态已重置为false");
            }
        });
        Log.d(TAG, "startScanWithPermission: 扫描已启动");
    }

    // 处理权限请求结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult: 收到权限请求结果，请求码: " + requestCode);

        // Results carrying any other request code are only logged and change no state.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            Log.d(TAG, "onRequestPermissionsResult: 请求码匹配");
            // 记录每项权限的授予结果
            StringBuilder permissionResults = new StringBuilder();
            // Pairs permissions[i] with grantResults[i]; both arrays describe the same request, so
            // the index is valid in each.
            for (int i = 0; i < permissions.length; i++) {
                permissionResults.append(permissions[i]).append(": ")
                        .append(grantResults[i] == PackageManager.PERMISSION_GRANTED ? "已授予" : "已拒绝")
                        .append("; ");
            }
            Log.d(TAG, "onRequestPermissionsResult: 权限请求结果: " + permissionResults.toString());

            // 检查权限是否全部授予
            boolean allGranted = true;
            // An empty grantResults leaves allGranted true, which leads to
            // startScanWithPermission.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            // The scan started here reports to the callback stored by startScanLock, which the
            // earlier -2 reply kept alive.
            if (allGranted) {
                Log.d(TAG, "onRequestPermissionsResult: 所有权限都已获取，准备开始扫描");
                // 所有权限都已获取，继续执行扫描操作
                startScanWithPermission();
            } else {
                Log.e(TAG, "onRequestPermissionsResult: 部分或全部权限被拒绝，无法扫描设备");
                // 部分或全部权限被拒绝，无法扫描设备
                isScanning = false;
                JSONObject result = new JSONObject();
                // -3 is a final answer, so invoke rather than invokeAndKeepAlive closes the
                // callback that the -2 reply had kept open.
                result.put("code", -3);
                result.put("message", "权限被拒绝，无法扫描设备");

                Log.d(TAG, "onRequestPermissionsResult: 返回权限被拒绝结果: " + result);
                if (mScanCallback != null) {
                    Log.d(TAG, "onRequestPermissionsResult: 调用回调");
                    mScanCallback.invoke(result);
                } else {
                    Log.e(TAG, "onRequestPermissionsResult: 回调为空，无法返回结果");
                }

                // 向用户显示提示信息
                if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                    Log.d(TAG, "onRequestPermissionsResult: 显示Toast提示");
                    Toast.makeText(mUniSDKInstance.getContext(), "需要蓝牙和位置权限才能扫描设备", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Log.d(TAG, "onRequestPermissionsResult: 请求码不匹配，忽略");
        }
    }

    /**
     * Clears isScanning and answers code 0 whether or not a scan was running. mScanCallback is
     * left as it was and is not notified here; the next startScanLock replaces it.
     */
    @UniJSMethod(uiThread = true)
    public void stopScanLock(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "stopScanLock: 停止扫描锁设备，参数: " + options);
        TTLockClient.getDefault().stopScanLock();
        Log.d(TAG, "stopScanLock: 已调用TTLockClient.stopScanLock方法");
        isScanning = false;
        Log.d(TAG, "stopScanLock: 扫描状态已重置为false");

        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("message", "停止扫描成功");

        Log.d(TAG, "stopScanLock: 返回停止扫描结果: " + result);
        if (callback != null) {
            Log.d(TAG, "stopScanLock: 调用回调");
            callback.invoke(result);
        } else {
            Log.d(TAG, "stopScanLock: 回调为空，不返回结果");
        }
    }

    @UniJSMethod(uiThread = true)
    public void initLock(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "initLock: 初始化锁设备，参数: " + options);

        // The "lockMac" value is only logged. The device handed to the SDK is built from the
        // "address" and "name" keys, and options must be non-null or these reads throw a
        // NullPointerException.
        Log.d(TAG, "initLock: 锁MAC地址: " + options.getString("lockMac"));
        ExtendedBluetoothDevice device = new ExtendedBluetoothDevice();
        device.setAddress(options.getString("address"));
        device.setName(options.getString("name"));
        Log.d(TAG, "initLock: 创建设备对象，名称: " + device.getName() + ", 地址: " + device.getAddress());

        Log.d(TAG, "initLock: 调用TTLockClient.initLock方法");
        // Unlike scanning, the reply goes to this call's own callback parameter, so overlapping
        // initLock calls each receive their own result.
        TTLockClient.getDefault().initLock(device, new InitLockCallback() {
            @Override
            public void onInitLockSuccess(String lockData) {
                Log.d(TAG, "onInitLockSuccess: 锁初始化成功，锁数据长度: " +
                        (lockData != null ? lockData.length() : 0));

                JSONObject result = new JSONObject();
                result.put("code", 0);
                // The SDK's lockData string is returned under the same key that controlLock reads
                // from its options.
                result.put("lockData", lockData);

                Log.d(TAG, "onInitLockSuccess: 返回初始化成功结果");
                if (callback != null) {
                    Log.d(TAG, "onInitLockSuccess: 调用回调");
                    callback.invoke(result);
                } else {
                    Log.e(TAG, "onInitLockSuccess: 回调为空，无法返回结果");
                }
            }

            @Override
            public void onFail(LockError error) {
                Log.e(TAG, "onFail: 锁初始化失败，错误码: " + error.getErrorCode() +
                        ", 错误描述: " + error.getDescription());

                JSONObject result = new JSONObject();
                result.put("code", error.getErrorCode());
                result.put("message", error.getDescription());

                Log.d(TAG, "onFail: 返回初始化失败结果: " + result);
                if (callback != null) {
                    Log.d(TAG, "onFail: 调用回调");
                    callback.invoke(result);
                } else {
                    Log.e(TAG, "onFail: 回调为空，无法返回结果");
                }
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void controlLock(JSONObject options, UniJSCallback callback) {
        // 日志中不输出锁数据
        JSONObject loggedOptions = options != null ? options.clone() : null;
        if (loggedOptions != null) {
            loggedOptions.remove("lockData");
        }
        Log.d(TAG, "controlLock: 控制锁，参数: " + loggedOptions);

        // fastjson's getIntValue yields 0 when "action" is absent, so a missing action is treated
        // like 0 and selects 3.
        int action = options.getIntValue("action");
        String lockData = options.getString("lockData");
        String lockMac = options.getString("lockMac");

        Log.d(TAG, "controlLock: 动作: " + (action == 0 ? "开锁" : "关锁") +
                ", 锁MAC地址: " + lockMac + ", 锁数据长度: " +
                (lockData != null ? lockData.length() : 0));

        // Only action 0 maps to 3; every other value, for example 1 or 2, maps to 6.
        int controlAction = action == 0 ? 3 : 6; // 3: 开锁，6: 关锁

        Log.d(TAG, "controlLock: 调用TTLockClient.controlLock方法");
        TTLockClient.getDefault().controlLock(controlAction, lockData, lockMac, new ControlLockCallback() {
            @Override
            public void onControlLockSuccess(ControlLockResult controlLockResult) {
                Log.d(TAG, "onControlLockSuccess: 控制锁成功，锁时间: " + controlLockResult.getLockTime());

                JSONObject result = new JSONObject();
                result.put("code", 0);
                // On success the reply holds only code 0 and the lockTime reported in
                // ControlLockResult.
                result.put("lockTime", controlLockResult.getLockTime());

                Log.d(TAG, "onControlLockSuccess: 返回控制成功结果: " + result);
                if (callback != null) {
                    Log.d(TAG, "onControlLockSuccess: 调用回调");
                    callback.invoke(result);
                } else {
                    Log.e(TAG, "onControlLockSuccess: 回调为空，无法返回结果");
                }
            }

            @Override
            public void onFail(LockError error) {
                Log.e(TAG, "onFail: 控制锁失败，错误码: " + error.getErrorCode() +
                        ", 错误描述: " + error.getDescription());

                JSONObject result = new JSONObject();
                result.put("code", error.getErrorCode());
                // Same reply shape as scan and init failures: the SDK error code plus its
                // description.
                result.put("message", error.getDescription());

                Log.d(TAG, "onFail: 返回控制失败结果: " + result);
                if (callback != null) {
                    Log.d(TAG, "onFail: 调用回调");
                    callback.invoke(result);
                } else {
                    Log.e(TAG, "onFail: 回调为空，无法返回结果");
                }
            }
        });
    }

    /**
     * Counterpart of initSDK's prepareBTService. It does not touch isScanning, so a scan flagged
     * as running stays flagged until stopScanLock or a scan failure clears it.
     */
    @UniJSMethod(uiThread = true)
    public void stopBTService(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "stopBTService: 释放蓝牙资源，参数: " + options);
        TTLockClient.getDefault().stopBTService();
        Log.d(TAG, "stopBTService: 已调用TTLockClient.stopBTService方法");

        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("message", "蓝牙服务已停止");

        Log.d(TAG, "stopBTService: 返回停止蓝牙服务结果: " + result);
        if (callback != null) {
            Log.d(TAG, "stopBTService: 调用回调");
            callback.invoke(result);
        } else {
            Log.d(TAG, "stopBTService: 回调为空，不返回结果");
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        Log.d(TAG, "onActivityDestroy: Activity销毁，释放蓝牙资源");
        // Releases the Bluetooth service when the host Activity is destroyed, with no JS callback
        // involved. Like stopBTService, it leaves isScanning and mScanCallback unchanged.
        TTLockClient.getDefault().stopBTService();
        Log.d(TAG, "onActivityDestroy: 蓝牙资源已释放");
    }
}
