/*
 * Bridges a uni-app JavaScript page to the TTLockClient and GatewayClient Bluetooth clients. Each
 * JS method reads its arguments from a JSONObject, calls one client, and answers through a
 * UniJSCallback with a JSON object whose code is 0 on success and an SDK or local code on failure.
 * The scan, lock, passcode and gateway operations first run checkPermission. It either answers its
 * PermissionCallback at once or defers the answer until the system dialog returns through
 * onRequestPermissionsResult. Shared state links the steps: lock scan results feed initLock, whose
 * lockData string the other lock methods take back, and gateway scan results feed connectGateway,
 * whose connected device the WiFi scan and gateway initialization need. initSDK is the only place
 * the Bluetooth services are prepared, and onActivityDestroy releases them.
 */
package cn.caltarex.uniapugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.caltarex.asset.PermissionCallback;

import com.alibaba.fastjson.JSONObject;
import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;
import com.ttlock.bl.sdk.api.TTLockClient;
import com.ttlock.bl.sdk.callback.ControlLockCallback;
import com.ttlock.bl.sdk.callback.CreateCustomPasscodeCallback;
import com.ttlock.bl.sdk.callback.DeletePasscodeCallback;
import com.ttlock.bl.sdk.callback.GetAllValidPasscodeCallback;
import com.ttlock.bl.sdk.callback.GetBatteryLevelCallback;
import com.ttlock.bl.sdk.callback.GetLockTimeCallback;
import com.ttlock.bl.sdk.callback.GetOperationLogCallback;
import com.ttlock.bl.sdk.callback.InitLockCallback;
import com.ttlock.bl.sdk.callback.ModifyPasscodeCallback;
import com.ttlock.bl.sdk.callback.ResetLockCallback;
import com.ttlock.bl.sdk.callback.ResetPasscodeCallback;
import com.ttlock.bl.sdk.callback.ScanLockCallback;
import com.ttlock.bl.sdk.callback.SetLockTimeCallback;
import com.ttlock.bl.sdk.entity.ControlLockResult;
import com.ttlock.bl.sdk.entity.LockError;
import com.ttlock.bl.sdk.gateway.api.GatewayClient;
import com.ttlock.bl.sdk.gateway.callback.ConnectCallback;
import com.ttlock.bl.sdk.gateway.callback.InitGatewayCallback;
import com.ttlock.bl.sdk.gateway.callback.ScanGatewayCallback;
import com.ttlock.bl.sdk.gateway.callback.ScanWiFiByGatewayCallback;
import com.ttlock.bl.sdk.gateway.model.ConfigureGatewayInfo;
import com.ttlock.bl.sdk.gateway.model.DeviceInfo;
import com.ttlock.bl.sdk.gateway.model.GatewayError;
import com.ttlock.bl.sdk.gateway.model.WiFi;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TTLock SDK Plugin For Uniapp
 */
public class TTLockModule extends UniModule {
    private static final String TAG = "TTLockModule";
    /**
     * Request code handed to ActivityCompat.requestPermissions in checkPermission.
     * onRequestPermissionsResult compares against the same constant and ignores results with any
     * other code, so permission requests made elsewhere by the host page pass through without
     * touching mCurrentCallback.
     */
    private static final int REQUEST_PERMISSION_CODE = 1001;
    /**
     * Guards the lock scan against double starts. startScanLock sets it before the permission
     * check, so a second call while a prompt is open or a scan is running returns at once and its
     * callback is never invoked. stopScanLock, the scan's onFail and the denied branches clear it,
     * which lets the next startScanLock proceed.
     */
    private boolean isScanning = false;
    /**
     * Lock scan results keyed by device.getAddress(), filled in onScanLockSuccess and read by
     * initLock. Nothing in this class removes entries, so a lock seen once stays available after
     * stopScanLock. A later sighting of the same address replaces the stored object with the newer
     * one.
     */
    private Map<String, ExtendedBluetoothDevice> scannedDevices = new HashMap<>();
    /**
     * Same role as isScanning, but for the gateway scan. It is set before checkPermission in
     * startScanGateway and cleared by stopScanGateway, by onScanFailed and by the denied branch
     * there.
     */
    private boolean isGatewayScanning = false;
    /**
     * Gateway scan results keyed by address. Unlike scannedDevices, this map is cleared at the
     * start of each permitted gateway scan. connectGateway therefore finds only gateways reported
     * since the most recent startScanGateway that got past the permission check.
     */
    private Map<String, ExtendedBluetoothDevice> scannedGateways = new HashMap<>();
    /**
     * The gateway that later gateway calls act on. Only connectGateway's success callback sets it,
     * and onDisconnected and disconnectGateway set it back to null. While it is null,
     * scanWiFiByGateway and initGateway answer code -1 without calling the SDK.
     */
    private ExtendedBluetoothDevice connectedGateway = null;
    private JSONObject mScanOptions;
    /**
     * Callback of the most recent checkPermission call, kept for onRequestPermissionsResult. Each
     * call overwrites it. When two JS methods both open permission prompts before the user
     * answers, only the later caller hears the outcome and the earlier callback is never invoked.
     */
    private PermissionCallback mCurrentCallback;


    /**
     * Only logs. All fields start from their initializers, and neither SDK client is touched until
     * initSDK runs.
     */
    public TTLockModule() {
        Log.d(TAG, "TTLockModule: 构造函数被调用，模块已加载");
    }

    /**
     * 初始化TTLock SDK
     *
     * @param options  SDK初始化配置参数
     * @param callback 初始化结果回调
     */
    @UniJSMethod(uiThread = true)
    public void initSDK(JSONObject options, UniJSCallback callback) {
        // Prepares the Bluetooth services of both SDK clients. This is the only place in the class
        // that calls prepareBTService. Lock and gateway calls made before it, or after
        // stopBTService or onActivityDestroy, reach clients that this module has not prepared.
        Log.d(TAG, "initSDK: 开始初始化 TTLock SDK，参数: " + options);

        // An Activity context is required even though only its application context is used below.
        // With a null SDK instance or a non-Activity context, nothing is prepared and the callback
        // receives code -1 with success false.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Context context = mUniSDKInstance.getContext();
            Log.d(TAG, "initSDK: 获取到有效上下文，准备初始化蓝牙服务");

            // Both clients receive the application context rather than the Activity itself.
            // Elsewhere the Activity is used only for permission checks, for requesting Bluetooth
            // and for toasts.
            Context applicationContext = context.getApplicationContext();

            TTLockClient.getDefault().prepareBTService(applicationContext);
            Log.d(TAG, "initSDK: TTLock蓝牙服务初始化完成");

            // The gateway client is prepared in the same call, so one initSDK serves both the lock
            // and the gateway methods. stopBTService later stops only the lock client.
            GatewayClient.getDefault().prepareBTService(applicationContext);
            Log.d(TAG, "initSDK: Gateway蓝牙服务初始化完成");

            // Results other than the per-device scan items share this frame: an integer code that
            // is 0 on success, a boolean success and usually a message. Failures carry SDK error
            // codes or the local codes -1 (bad or missing input, context or device), -2 (gateway
            // disconnected), -3 (permission denied) and -4 (Bluetooth off).
            JSONObject ret = new JSONObject();
            ret.put("code", 0);
            ret.put("success", true);
            ret.put("message", "TTLock SDK 初始化成功");
            Log.d(TAG, "initSDK: 返回成功结果: " + ret);
            // A null callback is tolerated throughout the class: the result is built and logged
            // but not delivered.
            if (callback != null) {
                callback.invoke(ret);
            }
        } else {
            Log.e(TAG, "initSDK: 无法获取有效上下文，初始化失败");
            JSONObject ret = new JSONObject();
            ret.put("code", -1);
            ret.put("success", false);
            ret.put("message", "初始化失败，无法获取上下文");
            Log.d(TAG, "initSDK: 返回失败结果: " + ret);
            if (callback != null) {
                callback.invoke(ret);
            }
        }
    }

    /**
     * 检查和请求权限
     */
    private void checkPermission(PermissionCallback callback) {
        // Gate for every Bluetooth operation. It collects the runtime permissions still missing at
        // this API level. If any are missing, it opens the system prompt and returns, leaving the
        // answer to onRequestPermissionsResult. Otherwise it checks that Bluetooth is enabled and
        // calls exactly one callback method before returning, so in that case the caller's granted
        // or denied branch runs synchronously.
        Log.d(TAG, "checkPermission: 开始检查权限");
        // Stored before any check, even on paths that answer synchronously. The prompt path
        // returns before the user decides, and onRequestPermissionsResult can reach the caller
        // only through this field.
        this.mCurrentCallback = callback;
        // Without an Activity there is nothing to check permissions against or show a prompt on,
        // so the else branch at the bottom denies immediately.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            Log.d(TAG, "startScanLock: 获取到有效Activity上下文，准备检查权限");

            // 检查权限
            List<String> permissionsToRequest = new ArrayList<>();

            // Android 12+蓝牙权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31, scanning and connecting need the runtime permissions BLUETOOTH_SCAN
                // and BLUETOOTH_CONNECT; older levels check the legacy BLUETOOTH and
                // BLUETOOTH_ADMIN instead. Each permission is added only when it is not granted,
                // so a fully granted device builds an empty list.
                Log.d(TAG, "startScanLock: 检测到Android 12及以上版本，检查新蓝牙权限");
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "startScanLock: 缺少BLUETOOTH_SCAN权限，添加到请求列表");
                    permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN);
                } else {
                    Log.d(TAG, "startScanLock: 已有BLUETOOTH_SCAN权限");
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "startScanLock: 缺少BLUETOOTH_CONNECT权限，添加到请求列表");
                    permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT);
                } else {
                    Log.d(TAG, "startScanLock: 已有BLUETOOTH_CONNECT权限");
                }
            } else {
                // Below API 31, BLUETOOTH and BLUETOOTH_ADMIN are install-time permissions, so
                // these checks normally find them granted when the manifest declares them.
                Log.d(TAG, "startScanLock: 检测到Android 12以下版本，检查旧蓝牙权限");
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "startScanLock: 缺少BLUETOOTH权限，添加到请求列表");
                    permissionsToRequest.add(Manifest.permission.BLUETOOTH);
                } else {
                    Log.d(TAG, "startScanLock: 已有BLUETOOTH权限");
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "startScanLock: 缺少BLUETOOTH_ADMIN权限，添加到请求列表");
                    permissionsToRequest.add(Manifest.permission.BLUETOOTH_ADMIN);
                } else {
                    Log.d(TAG, "startScanLock: 已有BLUETOOTH_ADMIN权限");
                }
            }

            // 位置权限
            Log.d(TAG, "startScanLock: 检查位置权限");
            // Fine location is checked at every API level. On Android 12 and later, a user who
            // allows the Bluetooth permissions but refuses location still ends in
            // onPermissionDenied.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "startScanLock: 缺少ACCESS_FINE_LOCATION权限，添加到请求列表");
                permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                Log.d(TAG, "startScanLock: 已有ACCESS_FINE_LOCATION权限");
            }

            // 如果需要请求权限
            if (!permissionsToRequest.isEmpty()) {
                Log.d(TAG, "startScanLock: 需要请求权限，权限列表: " + permissionsToRequest);
                // Example: on API 31 with only location granted, the list is BLUETOOTH_SCAN and
                // BLUETOOTH_CONNECT, and toArray with a zero-length array returns a new String
                // array of length 2 holding them.
                String[] permissionsArray = permissionsToRequest.toArray(new String[0]);
                Log.d(TAG, "startScanLock: 开始请求权限，请求码: " + REQUEST_PERMISSION_CODE);
                // requestPermissions returns before the user answers; the outcome arrives later in
                // onRequestPermissionsResult under REQUEST_PERMISSION_CODE.
                ActivityCompat.requestPermissions(activity, permissionsArray, REQUEST_PERMISSION_CODE);
                // The callback is not called on this path. onRequestPermissionsResult calls it
                // later and does not repeat the Bluetooth-enabled check that follows here.
                return; // 等待权限结果
            } else {
                Log.d(TAG, "startScanLock: 所有必要权限已具备，无需请求");
            }

            // 检查蓝牙是否启用
            if (!TTLockClient.getDefault().isBLEEnabled(activity)) {
                // With permissions granted but Bluetooth off, the enable request is only started
                // and the operation is reported as denied at once, so the user must call the
                // operation again after enabling. Methods that use invokePermissionDenied
                // therefore send JS the same -3 result as for refused permissions.
                Log.d(TAG, "checkPermission: 蓝牙未开启，请求用户开启蓝牙");
                TTLockClient.getDefault().requestBleEnable(activity);
                callback.onPermissionDenied();
                return;
            }
            //权限已经具备
            callback.onPermissionGranted();

        } else {
            Log.e(TAG, "startScanLock: 无法获取有效Activity上下文，无法请求权限");
            callback.onPermissionDenied();
        }
    }


    /**
     * 开始扫描附近的门锁
     *
     * @param options  扫描配置参数
     * @param callback 扫描结果回调
     */
    @UniJSMethod(uiThread = true)
    public void startScanLock(JSONObject options, UniJSCallback callback) {
        // Starts a lock scan whose callback stays alive, receiving one item per lock report until
        // stopScanLock or a failure. The flag is raised before checkPermission, so a repeated call
        // also returns silently while a permission prompt is open.
        Log.e(TAG, "startScanLock: 开始扫描锁设备，参数: " + options);
        if (isScanning) {
            Log.d(TAG, "startScanLock: 已经在扫描中，不再重复启动扫描");
            return;
        }
        isScanning = true;
        // The anonymous callback captures this call's JS callback. Whichever path answers, at once
        // or after the prompt, reports to the right function, unless a later checkPermission has
        // replaced mCurrentCallback first.
        checkPermission(new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                Log.d(TAG, "startScanLock: 准备开始扫描");
                // May run synchronously from checkPermission or later from
                // onRequestPermissionsResult after the user answers the prompt.
                startScanWithPermission(callback);
            }

            @Override
            public void onPermissionDenied() {
                Log.e(TAG, "onRequestPermissionsResult: 部分或全部权限被拒绝，无法扫描设备");
                // Clearing the flag lets the next startScanLock try again; otherwise every later
                // call would stop at the guard above.
                isScanning = false;
                JSONObject ret = new JSONObject();
                ret.put("code", -3);
                ret.put("success", false);
                ret.put("message", "权限被拒绝，无法扫描设备");
                Log.d(TAG, "onRequestPermissionsResult: 返回权限被拒绝结果: " + ret);
                if (callback != null) {
                    Log.d(TAG, "onRequestPermissionsResult: 调用回调");
                    callback.invoke(ret);
                } else {
                    Log.e(TAG, "onRequestPermissionsResult: 回调为空，无法返回结果");
                }
                // 提示用户手动开启权限
                if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                    Log.d(TAG, "onRequestPermissionsResult: 显示Toast提示");
                    Toast.makeText(mUniSDKInstance.getContext(), "需要蓝牙和位置权限才能扫描设备", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * 在已获得权限的情况下开始扫描
     * @param callback 扫描结果回调
     */
    private void startScanWithPermission(UniJSCallback callback) {
        Log.d(TAG, "startScanWithPermission: 开始执行扫描操作");
        // Re-raises the flag already set by startScanLock. It stays true while the SDK scan runs,
        // and stopScanLock or onFail lowers it.
        isScanning = true;
        Log.d(TAG, "startScanWithPermission: 调用TTLockClient.startScanLock方法");
        // The SDK scan keeps running and may call onScanLockSuccess many times for the same lock.
        // Each call overwrites that address in scannedDevices and pushes a fresh object to JS, so
        // JS receives duplicates and can de-duplicate by address.
        TTLockClient.getDefault().startScanLock(new ScanLockCallback() {
            @Override
            public void onScanLockSuccess(ExtendedBluetoothDevice device) {
                Log.d(TAG, "onScanLockSuccess: 扫描到设备: " + device.toString());
                // 存储设备对象，后续初始化锁时需要使用
                scannedDevices.put(device.getAddress(), device);

                // 构建设备信息
                JSONObject deviceInfo = new JSONObject();

                // 基本设备信息
                deviceInfo.put("name", device.getName());
                // name and lockName carry the same value, as do address and lockMac, so JS may
                // read either spelling. initLock, however, looks the device up by options.address.
                deviceInfo.put("lockName", device.getName());
                deviceInfo.put("address", device.getAddress());
                deviceInfo.put("lockMac", device.getAddress());
                // rssi is the signal strength of this one report and can differ between reports of
                // the same lock.
                deviceInfo.put("rssi", device.getRssi());
                deviceInfo.put("lockType", device.getLockType());
                deviceInfo.put("isTouch", device.isTouch());
                deviceInfo.put("isSettingMode", device.isSettingMode());
                // isInited is derived rather than read from the device: it is the negation of
                // isSettingMode. A lock in setting mode reports isInited false, and one out of
                // setting mode reports true.
                deviceInfo.put("isInited", !device.isSettingMode());
                deviceInfo.put("isWristband", device.isWristband());
                deviceInfo.put("batteryCapacity", device.getBatteryCapacity());
                deviceInfo.put("date", device.getDate());

                // 添加协议相关信息，保持原组织为字符串
                JSONObject lockVersion = new JSONObject();
                // Protocol type, version and scene are grouped in a nested object that is then
                // serialized with toJSONString. lockVersion therefore reaches JS as JSON text that
                // must be parsed, not as an object.
                lockVersion.put("protocolType", device.getProtocolType());
                lockVersion.put("protocolVersion", device.getProtocolVersion());
                lockVersion.put("scene", device.getScene());
                deviceInfo.put("lockVersion", lockVersion.toJSONString());

                Log.d(TAG, "onScanLockSuccess: 构建设备信息: " + deviceInfo);

                Log.d(TAG, "onScanLockSuccess: 返回扫描结果: " + deviceInfo);
                if (callback != null) {
                    Log.d(TAG, "onScanLockSuccess: 调用回调并保持活跃");
                    // invokeAndKeepAlive leaves the JS callback registered, so later locks reach
                    // the same function; a plain invoke here would deliver only the first lock.
                    // The plain invoke in onFail is what ends delivery on failure.
                    callback.invokeAndKeepAlive(deviceInfo); // 使用invokeAndKeepAlive保持回调活跃
                } else {
                    Log.e(TAG, "onScanLockSuccess: 回调为空，无法返回结果");
                }
            }

            @Override
            public void onFail(LockError error) {
                // Failure ends the scan from this module's point of view. The result goes out with
                // invoke, not invokeAndKeepAlive, and the flag is reset afterwards. scannedDevices
                // keeps what was found before the failure.
                Log.e(TAG, "onFail: 扫描失败，错误码: " + error.getIntErrorCode() + ", 错误描述: " + error.getDescription());
                JSONObject ret = new JSONObject();
                ret.put("code", error.getIntErrorCode());
                ret.put("success", false);
                // convertDescription swaps in fixed text for three SDK codes. The code itself
                // passes through unchanged, so JS can still branch on the SDK number.
                ret.put("message", convertDescription(error.getIntErrorCode(), error.getDescription()));
                Log.d(TAG, "onFail: 返回失败结果: " + ret);

                if (callback != null) {
                    Log.d(TAG, "onFail: 调用回调");
                    callback.invoke(ret);
                } else {
                    Log.e(TAG, "onFail: 回调为空，无法返回结果");
                }
                // Without this reset, a failed scan would block every later startScanLock at its
                // guard until stopScanLock is called.
                isScanning = false;
                Log.d(TAG, "onFail: 扫描状态已重置为false");
            }
        });
        Log.d(TAG, "startScanWithPermission: 扫描已启动");
    }

    /**
     * 处理权限请求结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Receives the outcome of the prompt opened by checkPermission and turns it into one call
        // on mCurrentCallback.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult: 收到权限请求结果，请求码: " + requestCode);

        // Other request codes belong to other requesters. They are only logged, and
        // mCurrentCallback stays pending.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            Log.d(TAG, "onRequestPermissionsResult: 请求码匹配");

            // 记录权限请求结果
            StringBuilder resultLog = new StringBuilder();
            // permissions and grantResults are parallel arrays, entry i of one matching entry i of
            // the other. This loop only builds the log line.
            for (int i = 0; i < permissions.length; i++) {
                resultLog.append(permissions[i])
                        .append(": ")
                        .append(grantResults[i] == PackageManager.PERMISSION_GRANTED ? "已授予" : "已拒绝")
                        .append("; ");
            }
            Log.d(TAG, "onRequestPermissionsResult: 权限请求结果: " + resultLog.toString());

            // 检查所有权限是否已授予
            for (int grantResult : grantResults) {
                // A single refused permission is enough: the first entry that is not
                // PERMISSION_GRANTED calls onPermissionDenied and returns. For example,
                // BLUETOOTH_SCAN granted and BLUETOOTH_CONNECT refused gives a denial even though
                // scanning alone was allowed.
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "onRequestPermissionsResult: 部分或全部权限被拒绝，无法扫描设备");
                    if (mCurrentCallback != null) {
                        Log.d(TAG, "onRequestPermissionsResult: 调用回调");
                        mCurrentCallback.onPermissionDenied();
                    } else {
                        Log.e(TAG, "onRequestPermissionsResult: 回调为空，无法返回结果");
                    }
                    return;
                }
            }
            // 所有权限已授予
            Log.d(TAG, "onRequestPermissionsResult: 所有权限都已获取，准备开始扫描");
            // Reached when no entry was refused. Unlike the synchronous path in checkPermission,
            // this path calls onPermissionGranted without checking whether Bluetooth is enabled.
            // connectGateway, scanWiFiByGateway and initGateway check it again themselves.
            mCurrentCallback.onPermissionGranted();
        } else {
            Log.d(TAG, "onRequestPermissionsResult: 请求码不匹配，忽略");
        }
    }

    /**
     * 停止扫描
     */
    @UniJSMethod(uiThread = true)
    public void stopScanLock(JSONObject options, UniJSCallback callback) {
        // Stops the SDK scan and lowers isScanning unconditionally, even when no scan is running,
        // so it also clears a flag left raised by a pending permission prompt. scannedDevices is
        // kept, so initLock can still use earlier results after stopping.
        Log.d(TAG, "stopScanLock: 停止扫描锁设备，参数: " + options);

        // 停止扫描
        TTLockClient.getDefault().stopScanLock();
        Log.d(TAG, "stopScanLock: 已调用TTLockClient.stopScanLock方法");

        // 重置扫描状态
        isScanning = false;
        Log.d(TAG, "stopScanLock: 扫描状态已重置为false");

        JSONObject ret = new JSONObject();
        ret.put("code", 0);
        ret.put("success", true);
        ret.put("message", "停止扫描成功");
        Log.d(TAG, "stopScanLock: 返回停止扫描结果: " + ret);
        if (callback != null) {
            Log.d(TAG, "stopScanLock: 调用回调");
            callback.invoke(ret);
        } else {
            Log.d(TAG, "stopScanLock: 回调为空，不返回结果");
        }
    }

    /**
     * 初始化锁设备
     *
     * @param options  初始化配置参数
     * @param callback 初始化结果回调
     */
    @UniJSMethod(uiThread = true)
    public void initLock(JSONObject options, UniJSCallback callback) {
        // Binds a lock found by a previous scan: options.address selects the scanned device, and
        // on success JS receives the SDK's lockData string. The other lock methods here take that
        // string back as options.lockData together with the address, so JS has to keep it.
        Log.d(TAG, "initLock: 初始化锁设备，参数: " + options);
        // Nothing is read from options before the permission outcome. If the user refuses, JS gets
        // the -3 reply from invokePermissionDenied.
        checkPermission(
                new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        // 获取设备地址
                        String lockMac = options.getString("address");
                        // getString returns null when address is absent. HashMap accepts a null
                        // key, so the lookup below simply misses and the fallback object gets a
                        // null address.
                        Log.d(TAG, "initLock: 设备地址: " + lockMac);

                        // 获取之前扫描到的设备对象
                        ExtendedBluetoothDevice device = scannedDevices.get(lockMac);

                        // When the address was never scanned, a bare device is built from
                        // options.address and options.name only. Its other fields, such as
                        // lockType or the protocol data the scan would have filled, keep the
                        // no-argument constructor's values.
                        if (device == null) {
                            Log.e(TAG, "initLock: 未找到地址为 " + lockMac + " 的设备对象，将创建新对象");
                            // 找不到设备对象时，按地址和名称新建
                            device = new ExtendedBluetoothDevice();
                            device.setAddress(lockMac);
                            device.setName(options.getString("name"));
                        } else {
                            Log.d(TAG, "initLock: 使用已扫描到的设备对象，名称: " + device.getName() + ", 地址: " + device.getAddress());
                        }

                        Log.d(TAG, "initLock: 调用TTLockClient.initLock方法");
                        TTLockClient.getDefault().initLock(device, new InitLockCallback() {
                            @Override
                            public void onInitLockSuccess(String lockData) {
                                // Only the length of lockData is logged, not its content.
                                Log.d(TAG, "onInitLockSuccess: 锁初始化成功，锁数据长度: " + (lockData != null ? lockData.length() : 0));
                                JSONObject ret = new JSONObject();
                                ret.put("code", 0);
                                ret.put("success", true);
                                // lockData is forwarded unchanged. This success result carries no
                                // message field, unlike the failure result.
                                ret.put("lockData", lockData);
                                Log.d(TAG, "onInitLockSuccess: 返回初始化成功结果");
                                if (callback != null) {
                                    Log.d(TAG, "onInitLockSuccess: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onInitLockSuccess: 回调为空，无法返回结果");
                                }
                            }

                            @Override
                            public void onFail(LockError error) {
                                // Same failure frame as the other lock operations: the SDK code,
                                // success false, and a message from convertDescription.
                                Log.e(TAG, "onFail: 锁初始化失败，错误码: " + error.getIntErrorCode() + ", 错误描述: " + error.getDescription());
                                JSONObject ret = new JSONObject();
                                ret.put("code", error.getIntErrorCode());
                                ret.put("success", false);
                                // 使用convertDescription转换错误描述
                                ret.put("message", convertDescription(error.getIntErrorCode(), error.getDescription()));
                                Log.d(TAG, "onFail: 返回初始化失败结果: " + ret);
                                if (callback != null) {
                                    Log.d(TAG, "onFail: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onFail: 回调为空，无法返回结果");
                                }
                            }
                        });

                    }
                    @Override
                    public void onPermissionDenied() {
                        invokePermissionDenied(callback);
                    }
                }
        );
    }

    /**
     * 开关控制
     *
     * @param options  控制配置参数
     * @param callback 控制结果回调
     */
    @UniJSMethod(uiThread = true)
    public void controlLock(JSONObject options, UniJSCallback callback) {
        // Opens or closes the lock identified by options.lockData and options.address, with
        // options.action selecting the direction. Options are read inside the granted branch, so
        // they are read only after any permission prompt has been answered.
        checkPermission(new PermissionCallback() {
                            @Override
                            public void onPermissionGranted() {
                                Log.d(TAG, "controlLock: 控制锁，参数: " + options);
                                // 获取控制动作
                                int action = options.getIntValue("action");
                                // lockData is the string initLock returned to JS. This method does
                                // not check it, so a missing value reaches the SDK as null.
                                String lockData = options.getString("lockData");
                                String lockMac = options.getString("address");

                                Log.d(TAG, "controlLock: 动作: " + (action == 0 ? "开锁" : "关锁") + ", 锁MAC地址: " + lockMac + ", 锁数据长度: " + (lockData != null ? lockData.length() : 0));

                                // 确定操作类型
                                int controlAction;
                                // getIntValue yields 0 for a missing key, so a call without action
                                // takes the first branch. Action 0 maps to controlAction 3, the
                                // branch commented as unlock. Any other value, for example 1, 2 or
                                // -1, maps to 6, the branch commented as lock.
                                if (action == 0) {
                                    // 开锁
                                    controlAction = 3;
                                } else {
                                    // 关锁
                                    controlAction = 6;
                                }

                                // 调用SDK控制锁
                                Log.d(TAG, "controlLock: 调用TTLockClient.controlLock方法");
                                // Both handlers answer with a plain invoke, so the JS callback is
                                // released after the first reply.
                                TTLockClient.getDefault().controlLock(controlAction, lockData, lockMac, new ControlLockCallback() {
                                    @Override
                                    public void onControlLockSuccess(ControlLockResult controlLockResult) {
                                        Log.d(TAG, "onControlLockSuccess: 控制锁成功，锁时间: " + controlLockResult.getLockTime());
                                        JSONObject ret = new JSONObject();
                                        ret.put("code", 0);
                                        ret.put("success", true);
                                        // lockTime, battery, controlAction and uniqueid are copied
                                        // from the SDK result. battery appears as
                                        // electricQuantity, the key getBatteryLevel also uses, and
                                        // uniqueid as uniqueId.
                                        ret.put("lockTime", controlLockResult.getLockTime());
                                        ret.put("electricQuantity", controlLockResult.getBattery());
                                        ret.put("controlAction", controlLockResult.getControlAction());
                                        ret.put("uniqueId", controlLockResult.getUniqueid());
                                        Log.d(TAG, "onControlLockSuccess: 返回控制成功结果: " + ret);
                                        if (callback != null) {
                                            Log.d(TAG, "onControlLockSuccess: 调用回调");
                                            callback.invoke(ret);
                                        } else {
                                            Log.e(TAG, "onControlLockSuccess: 回调为空，无法返回结果");
                                        }
                                    }

                                    @Override
                                    public void onFail(LockError error) {
                                        // The toast shows the raw SDK description while the JS
                                        // message goes through convertDescription, so for the
                                        // three rewritten codes the user and the page see
                                        // different texts.
                                        String description = error.getDescription();
                                        Log.e(TAG, "onFail: 控制锁失败，错误码: " + error.getIntErrorCode() + ", 错误描述: " + description);

                                        // 显示错误提示
                                        Toast.makeText(mUniSDKInstance.getContext(), description, Toast.LENGTH_LONG).show();

                                        JSONObject ret = new JSONObject();
                                        ret.put("code", error.getIntErrorCode());
                                        ret.put("success", false);
                                        // 使用convertDescription转换错误描述
                                        ret.put("message", convertDescription(error.getIntErrorCode(), error.getDescription()));
                                        Log.d(TAG, "onFail: 返回控制失败结果: " + ret);
                                        if (callback != null) {
                                            Log.d(TAG, "onFail: 调用回调");
                                            callback.invoke(ret);
                                        } else {
                                            Log.e(TAG, "onFail: 回调为空，无法返回结果");
                                        }
                                    }
                                });
                            }
                            @Override
                            public void onPermissionDenied() {
                                // Denial path with its own result and toast. Its -3 code and
                                // message match invokePermissionDenied, which the other lock
                                // methods use.
                                Log.e(TAG, "onRequestPermissionsResult: 部分或全部权限被拒绝，无法扫描设备");
                                isScanning = false;
                                JSONObject ret = new JSONObject();
                                ret.put("code", -3);
                                ret.put("success", false);
                                ret.put("message", "未授权蓝牙权限，无法操作");
                                Log.d(TAG, "onRequestPermissionsResult: 返回权限被拒绝结果: " + ret);
                                if (callback != null) {
                                    Log.d(TAG, "onRequestPermissionsResult: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onRequestPermissionsResult: 回调为空，无法返回结果");
                                }
                                // 提示用户手动开启权限
                                if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                                    Log.d(TAG, "onRequestPermissionsResult: 显示Toast提示");
                                    Toast.makeText(mUniSDKInstance.getContext(), "需要蓝牙和位置权限才能控制设备", Toast.LENGTH_LONG).show();
                                }
                            }
                        }

        );
    }

    /**
     * 添加密码
     *
     * @param options  密码配置参数
     * @param callback 添加结果回调
     */
    @UniJSMethod(uiThread = true)
    public void addPasscode(JSONObject options, UniJSCallback callback) {
        // Creates a custom passcode valid from startDate to endDate on the lock named by lockData
        // and address. Both dates come from getLongValue, so a missing date becomes 0 before
        // reaching the SDK.
        Log.d(TAG, "addPasscode: 添加密码");
        checkPermission(
                new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        String lockData = options.getString("lockData");
                        String passcode = options.getString("passcode");
                        long startDate = options.getLongValue("startDate");
                        long endDate = options.getLongValue("endDate");
                        String passcodeName = options.getString("passcodeName");
                        int passcodeCycleType = options.getIntValue("passcodeCycleType");
                        String lockMac = options.getString("address");

                        // The passcode itself is not logged; the log shows asterisks in its place
                        // while the other fields are printed.
                        Log.d(TAG, "addPasscode: 锁数据长度: " + (lockData != null ? lockData.length() : 0)
                                + ", 密码: ******"
                                + ", 开始时间: " + startDate
                                + ", 结束时间: " + endDate
                                + ", 密码名称: " + passcodeName
                                + ", 循环类型: " + passcodeCycleType
                                + ", 锁MAC地址: " + lockMac);


                        // 调用SDK添加密码
                        TTLockClient.getDefault().createCustomPasscode(passcode, startDate, endDate, lockData, lockMac, new CreateCustomPasscodeCallback() {
                            @Override
                            public void onCreateCustomPasscodeSuccess(String passcodeInfo) {
                                Log.d(TAG, "onCreateCustomPasscodeSuccess: 添加密码成功");
                                JSONObject ret = new JSONObject();
                                ret.put("code", 0);
                                ret.put("success", true);
                                // passcodeInfo is the SDK's string, passed through unchanged.
                                ret.put("passcodeInfo", passcodeInfo);
                                Log.d(TAG, "onCreateCustomPasscodeSuccess: 返回添加密码成功结果");
                                if (callback != null) {
                                    Log.d(TAG, "onCreateCustomPasscodeSuccess: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onCreateCustomPasscodeSuccess: 回调为空，无法返回结果");
                                }
                            }

                            @Override
                            public void onFail(LockError error) {
                                Log.e(TAG, "onFail: 添加密码失败，错误码: " + error.getIntErrorCode() + ", 错误描述: " + error.getDescription());
                                JSONObject ret = new JSONObject();
                                ret.put("code", error.getIntErrorCode());
                                ret.put("success", false);
                                // 使用convertDescription转换错误描述
                                ret.put("message", convertDescription(error.getIntErrorCode(), error.getDescription()));
                                Log.d(TAG, "onFail: 返回添加密码失败结果: " + ret);
                                if (callback != null) {
                                    Log.d(TAG, "onFail: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onFail: 回调为空，无法返回结果");
                                }
                            }
                        });

                    }
                    @Override
                    public void onPermissionDenied() {
                        invokePermissionDenied(callback);
                    }
                }
        );
    }


    /**
     * 修改密码
     *
     * @param options  修改配置参数
     * @param callback 修改结果回调
     */
    @UniJSMethod(uiThread = true)
    public void modifyPasscode(JSONObject options, UniJSCallback callback) {
        // Replaces passcodeOrigin with passcodeNew and applies the startDate to endDate window.
        // Missing dates become 0 through getLongValue, and both passcodes are masked in the log.
        Log.d(TAG, "modifyPasscode: 修改密码");
        checkPermission(
                new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        String lockData = options.getString("lockData");
                        String passcodeOrigin = options.getString("passcodeOrigin");
                        String passcodeNew = options.getString("passcodeNew");
                        long startDate = options.getLongValue("startDate");
                        long endDate = options.getLongValue("endDate");
                        String passcodeName = options.getString("passcodeName");
                        String lockMac = options.getString("address");

                        Log.d(TAG, "modifyPasscode: 锁数据长度: " + (lockData != null ? lockData.length() : 0)
                                + ", 原密码: ******"
                                + ", 新密码: ******"
                                + ", 开始时间: " + startDate
                                + ", 结束时间: " + endDate
                                + ", 密码名称: " + passcodeName);

                        // 调用SDK修改密码
                        TTLockClient.getDefault().modifyPasscode(passcodeOrigin, passcodeNew, startDate, endDate, lockData, lockMac, new ModifyPasscodeCallback() {
                            @Override
                            public void onModifyPasscodeSuccess() {
                                Log.d(TAG, "onModifyPasscodeSuccess: 修改密码成功");
                                JSONObject ret = new JSONObject();
                                ret.put("code", 0);
                                ret.put("success", true);
                                ret.put("message", "修改密码成功");
                                Log.d(TAG, "onModifyPasscodeSuccess: 返回修改密码成功结果");
                                if (callback != null) {
                                    Log.d(TAG, "onModifyPasscodeSuccess: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onModifyPasscodeSuccess: 回调为空，无法返回结果");
                                }
                            }

                            @Override
                            public void onFail(LockError error) {
                                Log.e(TAG, "onFail: 修改密码失败，错误码: " + error.getIntErrorCode() + ", 错误描述: " + error.getDescription());
                                JSONObject ret = new JSONObject();
                                ret.put("code", error.getIntErrorCode());
                                ret.put("success", false);
                                // 使用convertDescription转换错误描述
                                ret.put("message", convertDescription(error.getIntErrorCode(), error.getDescription()));
                                Log.d(TAG, "onFail: 返回修改密码失败结果: " + ret);
                                if (callback != null) {
                                    Log.d(TAG, "onFail: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onFail: 回调为空，无法返回结果");
                                }
                            }
                        });

                    }
                    @Override
                    public void onPermissionDenied() {
                        invokePermissionDenied(callback);
                    }
                }
        );
    }

    /**
     * 删除密码
     *
     * @param options  删除配置参数
     * @param callback 删除结果回调
     */
    @UniJSMethod(uiThread = true)
    public void deletePasscode(JSONObject options, UniJSCallback callback) {
        // Removes the passcode given in options.passcode from the lock identified by lockData and
        // address. JS receives only success and a message, with no data.
        Log.d(TAG, "deletePasscode: 删除密码");
        checkPermission(
                new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        String lockData = options.getString("lockData");
                        String passcode = options.getString("passcode");
                        String lockMac = options.getString("address");

                        Log.d(TAG, "deletePasscode: 锁数据长度: " + (lockData != null ? lockData.length() : 0)
                                + ", 密码: ******");

                        // 调用SDK删除密码
                        TTLockClient.getDefault().deletePasscode(passcode, lockData, lockMac, new DeletePasscodeCallback() {
                            @Override
                            public void onDeletePasscodeSuccess() {
                                Log.d(TAG, "onDeletePasscodeSuccess: 删除密码成功");
                                JSONObject ret = new JSONObject();
                                ret.put("code", 0);
                                ret.put("success", true);
                                ret.put("message", "删除密码成功");
                                Log.d(TAG, "onDeletePasscodeSuccess: 返回删除密码成功结果");
                                if (callback != null) {
                                    Log.d(TAG, "onDeletePasscodeSuccess: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onDeletePasscodeSuccess: 回调为空，无法返回结果");
                                }
                            }

                            @Override
                            public void onFail(LockError error) {
                                Log.e(TAG, "onFail: 删除密码失败，错误码: " + error.getIntErrorCode() + ", 错误描述: " + error.getDescription());
                                JSONObject ret = new JSONObject();
                                ret.put("code", error.getIntErrorCode());
                                ret.put("success", false);
                                // 使用convertDescription转换错误描述
                                ret.put("message", convertDescription(error.getIntErrorCode(), error.getDescription()));
                                Log.d(TAG, "onFail: 返回删除密码失败结果: " + ret);
                                if (callback != null) {
                                    Log.d(TAG, "onFail: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onFail: 回调为空，无法返回结果");
                                }
                            }
                        });

                    }
                    @Override
                    public void onPermissionDenied() {
                        invokePermissionDenied(callback);
                    }
                }
        );
    }

    /**
     * 重置密码
     *
     * @param options  重置配置参数
     * @param callback 重置结果回调
     */
    @UniJSMethod(uiThread = true)
    public void resetPasscodes(JSONObject options, UniJSCallback callback) {
        // Exposed to JS under the plural name resetPasscodes while the SDK call is resetPasscode,
        // so JS must use the plural. Only lockData and address are read.
        Log.d(TAG, "resetPasscode: 重置密码，参数: " + options);

        checkPermission(
                new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        String lockData = options.getString("lockData");
                        String lockMac = options.getString("address");

                        Log.d(TAG, "resetPasscode: 锁数据长度: " + (lockData != null ? lockData.length() : 0));

                        // 调用SDK重置密码
                        TTLockClient.getDefault().resetPasscode(lockData, lockMac, new ResetPasscodeCallback() {
                            @Override
                            public void onResetPasscodeSuccess(String result) {
                                Log.d(TAG, "onResetPasscodeSuccess: 重置密码成功：" + result);
                                JSONObject ret = new JSONObject();
                                ret.put("code", 0);
                                ret.put("success", true);
                                // The SDK's result string is passed through unchanged under
                                // result.
                                ret.put("result", result);
                                ret.put("message", "删除密码成功");
                                Log.d(TAG, "onResetPasscodeSuccess: 返回重置密码成功结果");
                                if (callback != null) {
                                    Log.d(TAG, "onResetPasscodeSuccess: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onResetPasscodeSuccess: 回调为空，无法返回结果");
                                }
                            }

                            @Override
                            public void onFail(LockError error) {
                                Log.e(TAG, "onFail: 重置密码失败，错误码: " + error.getIntErrorCode() + ", 错误描述: " + error.getDescription());
                                JSONObject ret = new JSONObject();
                                ret.put("code", error.getIntErrorCode());
                                ret.put("success", false);
                                // 使用convertDescription转换错误描述
                                ret.put("message", convertDescription(error.getIntErrorCode(), error.getDescription()));
                                Log.d(TAG, "onFail: 返回重置密码失败结果: " + ret);
                                if (callback != null) {
                                    Log.d(TAG, "onFail: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onFail: 回调为空，无法返回结果");
                                }
                            }
                        });
                    }
                    @Override
                    public void onPermissionDenied() {
                        invokePermissionDenied(callback);
                    }
                }
        );
    }

    /**
     * 释放蓝牙资源
     *
     * @param options  释放配置参数
     * @param callback 释放结果回调
     */
    @UniJSMethod(uiThread = true)
    public void stopBTService(JSONObject options, UniJSCallback callback) {
        // Stops only the lock client's Bluetooth service. The gateway client is left as it was,
        // and neither isScanning nor scannedDevices is reset. Only initSDK prepares the service
        // again.
        Log.d(TAG, "stopBTService: 释放蓝牙资源，参数: " + options);

        // 释放蓝牙资源
        TTLockClient.getDefault().stopBTService();
        Log.d(TAG, "stopBTService: 已调用TTLockClient.stopBTService方法");

        JSONObject ret = new JSONObject();
        ret.put("code", 0);
        ret.put("success", true);
        ret.put("message", "蓝牙服务已停止");
        Log.d(TAG, "stopBTService: 返回停止蓝牙服务结果: " + ret);
        if (callback != null) {
            Log.d(TAG, "stopBTService: 调用回调");
            callback.invoke(ret);
        } else {
            Log.d(TAG, "stopBTService: 回调为空，不返回结果");
        }
    }


    /**
     * 重置锁
     *
     * @param options  重置配置参数
     * @param callback 重置结果回调
     */
    @UniJSMethod(uiThread = true)
    public void resetLock(JSONObject options, UniJSCallback callback) {
        // Resets a bound lock. Unlike every other lock method here, the MAC comes from
        // options.lockMac rather than options.address. A JS caller copying the argument shape of
        // the other methods therefore gets the -1 result below.
        Log.d(TAG, "resetLock: 重置锁，参数: " + options);

        String lockData = options.getString("lockData");
        String lockMac = options.getString("lockMac");

        // 参数校验
        if (lockData == null || lockMac == null) {
            // Both values are validated before checkPermission, so a missing lockData or lockMac
            // answers code -1 without any permission prompt. An empty string passes this check.
            JSONObject ret = new JSONObject();
            ret.put("code", -1);
            ret.put("success", false);
            ret.put("message", "参数不全");
            if (callback != null) {
                callback.invoke(ret);
            }
            return;
        }
        checkPermission(
                new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        // lockData is known to be non-null here because of the check before
                        // checkPermission, so length() needs no guard.
                        Log.d(TAG, "resetLock: 锁数据长度: " + lockData.length() + ", 锁MAC地址: " + lockMac);

                        // 调用SDK重置锁
                        TTLockClient.getDefault().resetLock(lockData, lockMac, new ResetLockCallback() {
                            @Override
                            public void onResetLockSuccess() {
                                Log.d(TAG, "onResetLockSuccess: 重置锁成功");
                                JSONObject ret = new JSONObject();
                                ret.put("code", 0);
                                ret.put("success", true);
                                ret.put("message", "重置锁成功");
                                Log.d(TAG, "onResetLockSuccess: 返回重置锁成功结果");
                                if (callback != null) {
                                    Log.d(TAG, "onResetLockSuccess: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onResetLockSuccess: 回调为空，无法返回结果");
                                }
                            }

                            @Override
                            public void onFail(LockError error) {
                                Log.e(TAG, "onFail: 重置锁失败，错误码: " + error.getIntErrorCode() + ", 错误描述: " + error.getDescription());
                                JSONObject ret = new JSONObject();
                                ret.put("code", error.getIntErrorCode());
                                ret.put("success", false);
                                // 使用convertDescription转换错误描述
                                ret.put("message", convertDescription(error.getIntErrorCode(), error.getDescription()));
                                Log.d(TAG, "onFail: 返回重置锁失败结果: " + ret);
                                if (callback != null) {
                                    Log.d(TAG, "onFail: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onFail: 回调为空，无法返回结果");
                                }
                            }
                        });

                    }
                    @Override
                    public void onPermissionDenied() {
                        invokePermissionDenied(callback);
                    }
                }
        );
    }

    /**
     * 获取操作记录
     *
     * @param options  记录获取配置参数
     * @param callback 记录获取结果回调
     */
    @UniJSMethod(uiThread = true)
    public void getOperationLog(JSONObject options, UniJSCallback callback) {
        // Reads the lock's operation records. The SDK returns them as one string, which is logged
        // in full and passed to JS unchanged as operateRecord.
        Log.d(TAG, "getOperationLog: 获取操作记录，参数: " + options);
        checkPermission(
                new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        String lockData = options.getString("lockData");
                        String lockMac = options.getString("address");
                        // getIntValue gives 0 when logType is absent, which selects the first
                        // kind.
                        int recordType = options.getIntValue("logType"); // 0: 最新记录, 其他: 全部记录

                        Log.d(TAG, "getOperationLog: 锁数据长度: " + (lockData != null ? lockData.length() : 0)
                                + ", 锁MAC地址: " + lockMac
                                + ", 记录类型: " + (recordType == 0 ? "最新记录" : "所有记录"));

                        // 确定记录类型
                        int type;
                        // Normalizes logType to the two values sent to the SDK: 0 stays 0, and
                        // every other value, for example 2 or -1, becomes 1.
                        if (recordType == 0) {
                            // 获取最新记录
                            type = 0;
                        } else {
                            // 获取所有记录
                            type = 1;
                        }

                        // 调用SDK获取操作记录
                        TTLockClient.getDefault().getOperationLog(type, lockData, lockMac, new GetOperationLogCallback() {
                            @Override
                            public void onGetLogSuccess(String log) {
                                Log.d(TAG, "onGetLogSuccess: 获取操作记录成功，记录长度: " + (log != null ? log.length() : 0));
                                Log.d(TAG, "onGetLogSuccess: 操作记录内容: " + log);
                                JSONObject ret = new JSONObject();
                                ret.put("code", 0);
                                ret.put("success", true);
                                ret.put("operateRecord", log);
                                Log.d(TAG, "onGetLogSuccess: 返回获取操作记录成功结果");
                                if (callback != null) {
                                    Log.d(TAG, "onGetLogSuccess: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onGetLogSuccess: 回调为空，无法返回结果");
                                }
                            }

                            @Override
                            public void onFail(LockError error) {
                                Log.e(TAG, "onFail: 获取操作记录失败，错误码: " + error.getIntErrorCode() + ", 错误描述: " + error.getDescription());
                                JSONObject ret = new JSONObject();
                                ret.put("code", error.getIntErrorCode());
                                ret.put("success", false);
                                // 使用convertDescription转换错误描述
                                ret.put("message", convertDescription(error.getIntErrorCode(), error.getDescription()));
                                Log.d(TAG, "onFail: 返回获取操作记录失败结果: " + ret);
                                if (callback != null) {
                                    Log.d(TAG, "onFail: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onFail: 回调为空，无法返回结果");
                                }
                            }
                        });

                    }
                    @Override
                    public void onPermissionDenied() {
                        invokePermissionDenied(callback);
                    }
                }
        );
    }

    /**
     * 获取锁时间
     *
     * @param options  获取时间配置参数
     * @param callback 获取时间结果回调
     */
    @UniJSMethod(uiThread = true)
    public void getLockTime(JSONObject options, UniJSCallback callback) {
        // Reads the lock's clock. The SDK's long timestamp reaches JS unchanged as lockTimestamp.
        Log.d(TAG, "getLockTime: 获取锁时间，参数: " + options);
        checkPermission(
                new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        String lockData = options.getString("lockData");
                        String lockMac = options.getString("address");

                        Log.d(TAG, "getLockTime: 锁数据长度: " + (lockData != null ? lockData.length() : 0) + ", 锁MAC地址: " + lockMac);

                        // 调用SDK获取锁时间
                        TTLockClient.getDefault().getLockTime(lockData, lockMac, new GetLockTimeCallback() {
                            @Override
                            public void onGetLockTimeSuccess(long lockTimestamp) {
                                Log.d(TAG, "onGetLockTimeSuccess: 获取锁时间成功，时间戳: " + lockTimestamp);
                                JSONObject ret = new JSONObject();
                                ret.put("code", 0);
                                ret.put("success", true);
                                ret.put("lockTimestamp", lockTimestamp);
                                Log.d(TAG, "onGetLockTimeSuccess: 返回获取锁时间成功结果");
                                if (callback != null) {
                                    Log.d(TAG, "onGetLockTimeSuccess: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onGetLockTimeSuccess: 回调为空，无法返回结果");
                                }
                            }

                            @Override
                            public void onFail(LockError error) {
                                Log.e(TAG, "onFail: 获取锁时间失败，错误码: " + error.getIntErrorCode() + ", 错误描述: " + error.getDescription());
                                JSONObject ret = new JSONObject();
                                ret.put("code", error.getIntErrorCode());
                                ret.put("success", false);
                                // 使用convertDescription转换错误描述
                                ret.put("message", convertDescription(error.getIntErrorCode(), error.getDescription()));
                                Log.d(TAG, "onFail: 返回获取锁时间失败结果: " + ret);
                                if (callback != null) {
                                    Log.d(TAG, "onFail: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onFail: 回调为空，无法返回结果");
                                }
                            }
                        });

                    }
                    @Override
                    public void onPermissionDenied() {
                        invokePermissionDenied(callback);
                    }
                }
        );
    }

    /**
     * 设置锁时间
     *
     * @param options  设置时间配置参数
     * @param callback 设置时间结果回调
     */
    @UniJSMethod(uiThread = true)
    public void setLockTime(JSONObject options, UniJSCallback callback) {
        // Sets the lock's clock from options.timestamp, which is read with getLongValue.
        Log.d(TAG, "setLockTime: 校准锁时间，参数: " + options);
        checkPermission(
                new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        String lockData = options.getString("lockData");
                        String lockMac = options.getString("address");
                        // A missing or zero timestamp becomes 0 here and is then replaced by the
                        // phone's current time in milliseconds since the epoch, so passing an
                        // empty object sets the lock to now. Any other value, negative included,
                        // is sent unchanged.
                        long calibrateTime = options.getLongValue("timestamp");

                        // 如果未提供时间，使用当前系统时间
                        if (calibrateTime == 0) {
                            calibrateTime = System.currentTimeMillis();
                        }

                        Log.d(TAG, "setLockTime: 锁数据长度: " + (lockData != null ? lockData.length() : 0)
                                + ", 锁MAC地址: " + lockMac
                                + ", 时间戳: " + calibrateTime);

                        // 调用SDK设置锁时间
                        TTLockClient.getDefault().setLockTime(calibrateTime, lockData, lockMac, new SetLockTimeCallback() {
                            @Override
                            public void onSetTimeSuccess() {
                                Log.d(TAG, "onSetTimeSuccess: 校准锁时间成功");
                                JSONObject ret = new JSONObject();
                                ret.put("code", 0);
                                ret.put("success", true);
                                ret.put("message", "校准锁时间成功");
                                Log.d(TAG, "onSetTimeSuccess: 返回校准锁时间成功结果");
                                if (callback != null) {
                                    Log.d(TAG, "onSetTimeSuccess: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onSetTimeSuccess: 回调为空，无法返回结果");
                                }
                            }

                            @Override
                            public void onFail(LockError error) {
                                Log.e(TAG, "onFail: 校准锁时间失败，错误码: " + error.getIntErrorCode() + ", 错误描述: " + error.getDescription());
                                JSONObject ret = new JSONObject();
                                ret.put("code", error.getIntErrorCode());
                                ret.put("success", false);
                                // 使用convertDescription转换错误描述
                                ret.put("message", convertDescription(error.getIntErrorCode(), error.getDescription()));
                                Log.d(TAG, "onFail: 返回校准锁时间失败结果: " + ret);
                                if (callback != null) {
                                    Log.d(TAG, "onFail: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onFail: 回调为空，无法返回结果");
                                }
                            }
                        });

                    }
                    @Override
                    public void onPermissionDenied() {
                        invokePermissionDenied(callback);
                    }
                }
        );
    }

    /**
     * 获取锁电量
     *
     * @param options  获取电量配置参数
     * @param callback 获取电量结果回调
     */
    @UniJSMethod(uiThread = true)
    public void getBatteryLevel(JSONObject options, UniJSCallback callback) {
        // Reads the lock's battery level. The SDK's int reaches JS as electricQuantity, the same
        // key controlLock uses for the battery in its result.
        Log.d(TAG, "getBatteryLevel: 获取锁电量，参数: " + options);
        checkPermission(
                new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        String lockData = options.getString("lockData");
                        String lockMac = options.getString("address");

                        Log.d(TAG, "getBatteryLevel: 锁数据长度: " + (lockData != null ? lockData.length() : 0) + ", 锁MAC地址: " + lockMac);

                        // 调用SDK获取锁电量
                        TTLockClient.getDefault().getBatteryLevel(lockData, lockMac, new GetBatteryLevelCallback() {
                            @Override
                            public void onGetBatteryLevelSuccess(int electricQuantity) {
                                Log.d(TAG, "onGetBatteryLevelSuccess: 获取锁电量成功，电量: " + electricQuantity);
                                JSONObject ret = new JSONObject();
                                ret.put("code", 0);
                                ret.put("success", true);
                                ret.put("electricQuantity", electricQuantity);
                                Log.d(TAG, "onGetBatteryLevelSuccess: 返回获取锁电量成功结果");
                                if (callback != null) {
                                    Log.d(TAG, "onGetBatteryLevelSuccess: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onGetBatteryLevelSuccess: 回调为空，无法返回结果");
                                }
                            }

                            @Override
                            public void onFail(LockError error) {
                                Log.e(TAG, "onFail: 获取锁电量失败，错误码: " + error.getIntErrorCode() + ", 错误描述: " + error.getDescription());
                                JSONObject ret = new JSONObject();
                                ret.put("code", error.getIntErrorCode());
                                ret.put("success", false);
                                // 使用convertDescription转换错误描述
                                ret.put("message", convertDescription(error.getIntErrorCode(), error.getDescription()));
                                Log.d(TAG, "onFail: 返回获取锁电量失败结果: " + ret);
                                if (callback != null) {
                                    Log.d(TAG, "onFail: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onFail: 回调为空，无法返回结果");
                                }
                            }
                        });

                    }
                    @Override
                    public void onPermissionDenied() {
                        invokePermissionDenied(callback);
                    }
                }
        );
    }

    /**
     * 获取所有有效密码
     *
     * @param options  获取密码配置参数
     * @param callback 获取密码结果回调
     */
    @UniJSMethod(uiThread = true)
    public void getAllValidPasscodes(JSONObject options, UniJSCallback callback) {
        // Lists the lock's valid passcodes. The SDK's string passes through unchanged as
        // passcodes, and only its length is logged.
        Log.d(TAG, "getAllValidPasscodes: 获取所有有效密码，参数: " + options);
        checkPermission(
                new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        String lockData = options.getString("lockData");
                        String lockMac = options.getString("address");

                        Log.d(TAG, "getAllValidPasscodes: 锁数据长度: " + (lockData != null ? lockData.length() : 0) + ", 锁MAC地址: " + lockMac);

                        // 调用SDK获取所有有效密码
                        TTLockClient.getDefault().getAllValidPasscodes(lockData, lockMac, new GetAllValidPasscodeCallback() {
                            @Override
                            public void onGetAllValidPasscodeSuccess(String passcodes) {
                                Log.d(TAG, "onGetAllValidPasscodeSuccess: 获取所有有效密码成功，密码数据长度: " + (passcodes != null ? passcodes.length() : 0));
                                JSONObject ret = new JSONObject();
                                ret.put("code", 0);
                                ret.put("success", true);
                                ret.put("passcodes", passcodes);
                                Log.d(TAG, "onGetAllValidPasscodeSuccess: 返回获取所有有效密码成功结果");
                                if (callback != null) {
                                    Log.d(TAG, "onGetAllValidPasscodeSuccess: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onGetAllValidPasscodeSuccess: 回调为空，无法返回结果");
                                }
                            }

                            @Override
                            public void onFail(LockError error) {
                                Log.e(TAG, "onFail: 获取所有有效密码失败，错误码: " + error.getIntErrorCode() + ", 错误描述: " + error.getDescription());
                                JSONObject ret = new JSONObject();
                                ret.put("code", error.getIntErrorCode());
                                ret.put("success", false);
                                // 使用convertDescription转换错误描述
                                ret.put("message", convertDescription(error.getIntErrorCode(), error.getDescription()));
                                Log.d(TAG, "onFail: 返回获取所有有效密码失败结果: " + ret);
                                if (callback != null) {
                                    Log.d(TAG, "onFail: 调用回调");
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onFail: 回调为空，无法返回结果");
                                }
                            }
                        });

                    }
                    @Override
                    public void onPermissionDenied() {
                        invokePermissionDenied(callback);
                    }
                }
        );
    }

    /**
     * 开始扫描网关设备
     *
     * @param options  扫描配置参数
     * @param callback 扫描结果回调
     */
    @UniJSMethod(uiThread = true)
    public void startScanGateway(JSONObject options, UniJSCallback callback) {
        // Starts a gateway scan whose callback is kept alive for each gateway found. As in
        // startScanLock, the flag is raised before checkPermission, and a repeated call returns
        // without invoking its callback.
        Log.d(TAG, "startScanGateway: 开始扫描网关设备，参数: " + options);

        if (isGatewayScanning) {
            Log.d(TAG, "startScanGateway: 已经在扫描中，不再重复启动扫描");
            return;
        }

        isGatewayScanning = true;

        // 检查权限
        checkPermission(
                new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        Log.d(TAG, "startScanGateway: 权限已获取，开始扫描网关");
                        // Clearing here, after permission is granted, drops gateways from earlier
                        // scans. A connectGateway for an address seen only before this point now
                        // answers -1.
                        scannedGateways.clear(); // 清空之前扫描到的网关

                        // 调用SDK开始扫描网关
                        GatewayClient.getDefault().startScanGateway(new ScanGatewayCallback() {
                            @Override
                            public void onScanGatewaySuccess(ExtendedBluetoothDevice extendedBluetoothDevice) {
                                // Each report overwrites the address entry in scannedGateways, so
                                // connectGateway uses the newest object for that gateway.
                                Log.d(TAG, "onScanGatewaySuccess: 扫描到网关设备: " + extendedBluetoothDevice.getName() + ", 地址: " + extendedBluetoothDevice.getAddress());

                                // 保存扫描到的网关设备对象，以便后续连接使用
                                scannedGateways.put(extendedBluetoothDevice.getAddress(), extendedBluetoothDevice);

                                // 构建返回的网关信息
                                JSONObject gatewayInfo = new JSONObject();
                                gatewayInfo.put("gatewayName", extendedBluetoothDevice.getName());
                                gatewayInfo.put("type", extendedBluetoothDevice.getGatewayType());
                                // The MAC goes to JS as gatewayMac, but connectGateway reads it
                                // from options.address, so JS must pass it under that key.
                                gatewayInfo.put("gatewayMac", extendedBluetoothDevice.getAddress());
                                gatewayInfo.put("rssi", extendedBluetoothDevice.getRssi());
                                gatewayInfo.put("isDfuMode", extendedBluetoothDevice.isDfuMode());

                                Log.d(TAG, "onScanGatewaySuccess: 返回扫描结果: " + gatewayInfo);
                                if (callback != null) {
                                    // Kept alive so every gateway reaches the same JS function.
                                    // Only onScanFailed or the denied branch release it, with a
                                    // plain invoke.
                                    callback.invokeAndKeepAlive(gatewayInfo);
                                } else {
                                    Log.e(TAG, "onScanGatewaySuccess: 回调为空，无法返回结果");
                                }
                            }

                            @Override
                            public void onScanFailed(int errorCode) {
                                // The raw scan error code is returned without convertDescription,
                                // and the message embeds the number. isGatewayScanning is lowered
                                // so a new scan can start, and the map keeps what was found.
                                Log.e(TAG, "onScanFailed: 扫描网关失败，错误码: " + errorCode);
                                isGatewayScanning = false;

                                JSONObject ret = new JSONObject();
                                ret.put("code", errorCode);
                                ret.put("success", false);
                                ret.put("message", "扫描网关失败，错误码: " + errorCode);

                                if (callback != null) {
                                    callback.invoke(ret);
                                } else {
                                    Log.e(TAG, "onScanFailed: 回调为空，无法返回结果");
                                }
                            }
                        });
                    }
                    @Override
                    public void onPermissionDenied() {
                        // Gateway denial path with its own message and toast. It also lowers
                        // isGatewayScanning, so the next startScanGateway is not blocked.
                        Log.e(TAG, "startScanGateway: 权限被拒绝，无法扫描网关");
                        isGatewayScanning = false;

                        JSONObject ret = new JSONObject();
                        ret.put("code", -3);
                        ret.put("success", false);
                        ret.put("message", "权限被拒绝，无法扫描网关设备");

                        if (callback != null) {
                            callback.invoke(ret);
                        }

                        // 提示用户手动开启权限
                        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                            Toast.makeText(mUniSDKInstance.getContext(), "需要蓝牙和位置权限才能扫描网关设备", Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
    }

    /**
     * 停止扫描网关
     *
     * @param options  停止扫描配置参数
     * @param callback 停止扫描结果回调
     */
    @UniJSMethod(uiThread = true)
    public void stopScanGateway(JSONObject options, UniJSCallback callback) {
        // Stops the SDK gateway scan and lowers the flag unconditionally. scannedGateways is kept,
        // so connectGateway can still use the results.
        Log.d(TAG, "stopScanGateway: 停止扫描网关设备");

        // 调用SDK停止扫描网关
        GatewayClient.getDefault().stopScanGateway();
        isGatewayScanning = false;

        JSONObject ret = new JSONObject();
        ret.put("code", 0);
        ret.put("success", true);
        ret.put("message", "停止扫描网关成功");

        if (callback != null) {
            callback.invoke(ret);
        }
    }

    /**
     * 连接网关设备
     *
     * @param options  连接配置参数
     * @param callback 连接结果回调
     */
    @UniJSMethod(uiThread = true)
    public void connectGateway(JSONObject options, UniJSCallback callback) {
        // Connects to a gateway found by the latest gateway scan, looked up by options.address.
        // The callback is answered on success and again on a later disconnect. The connected
        // device is stored for scanWiFiByGateway and initGateway.
        Log.d(TAG, "connectGateway: 连接网关设备，参数: " + options);

        // 检查权限
        checkPermission(
                new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        // 检查蓝牙是否启用
                        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                            Activity activity = (Activity) mUniSDKInstance.getContext();
                            // The check is repeated here because the granted branch may be entered
                            // from onRequestPermissionsResult, which does not check Bluetooth.
                            // Here a disabled adapter gives code -4, distinct from the -3 denial
                            // that checkPermission's own Bluetooth check produces.
                            if (!TTLockClient.getDefault().isBLEEnabled(activity)) {
                                Log.d(TAG, "connectGateway: 蓝牙未开启，请求用户开启蓝牙");
                                TTLockClient.getDefault().requestBleEnable(activity);

                                JSONObject ret = new JSONObject();
                                ret.put("code", -4); // 蓝牙未开启
                                ret.put("success", false);
                                ret.put("message", "蓝牙未开启，请开启蓝牙后重试");

                                if (callback != null) {
                                    callback.invoke(ret);
                                }
                                return;
                            }
                        }

                        String gatewayMac = options.getString("address");
                        Log.d(TAG, "connectGateway: 网关地址: " + gatewayMac);

                        // Only devices stored by onScanGatewaySuccess are used. There is no
                        // fallback object as in initLock, so an address that was never scanned
                        // answers -1.
                        ExtendedBluetoothDevice device = scannedGateways.get(gatewayMac);
                        if (device != null) {
                            // 调用SDK连接网关
                            GatewayClient.getDefault().connectGateway(device, new ConnectCallback() {
                                @Override
                                public void onConnectSuccess(ExtendedBluetoothDevice extendedBluetoothDevice) {
                                    // connectedGateway takes the device the SDK reports, so a
                                    // later successful connect replaces the stored device.
                                    Log.d(TAG, "onConnectSuccess: 网关连接成功，设备: " + extendedBluetoothDevice.getName());

                                    // 保存当前连接的网关，以便后续操作使用
                                    connectedGateway = extendedBluetoothDevice;

                                    JSONObject ret = new JSONObject();
                                    ret.put("code", 0);
                                    ret.put("success", true);
                                    ret.put("message", "网关连接成功");
                                    ret.put("name", extendedBluetoothDevice.getName());
                                    ret.put("address", extendedBluetoothDevice.getAddress());

                                    if (callback != null) {
                                        // Kept alive: a later disconnect is reported on it too.
                                        callback.invokeAndKeepAlive(ret);
                                    }
                                }

                                @Override
                                public void onDisconnected() {
                                    // Clearing connectedGateway makes scanWiFiByGateway and
                                    // initGateway answer -1 until the next successful connect. The
                                    // plain invoke ends the kept-alive callback, so JS hears
                                    // nothing more about this connection after the -2 result.
                                    Log.e(TAG, "onDisconnected: 网关连接断开");

                                    // 清除连接状态
                                    connectedGateway = null;

                                    JSONObject ret = new JSONObject();
                                    ret.put("code", -2);
                                    ret.put("success", false);
                                    ret.put("message", "网关连接断开");

                                    if (callback != null) {
                                        callback.invoke(ret);
                                    }
                                }
                            });
                        } else {
                            // Here -1 means the address is not in scannedGateways, either because
                            // it was never scanned or because a newer gateway scan cleared it.
                            Log.e(TAG, "connectGateway: 未找到地址为 " + gatewayMac + " 的网关设备");

                            JSONObject ret = new JSONObject();
                            ret.put("code", -1);
                            ret.put("success", false);
                            ret.put("message", "未找到该网关设备，请先扫描");

                            if (callback != null) {
                                callback.invoke(ret);
                            }
                        }
                    }
                    @Override
                    public void onPermissionDenied() {
                        invokePermissionDenied(callback);
                    }
                }
        );
    }

    /**
     * 扫描网关附近WiFi
     *
     * @param options  WiFi扫描配置参数
     * @param callback WiFi扫描结果回调
     */
    @UniJSMethod(uiThread = true)
    public void scanWiFiByGateway(JSONObject options, UniJSCallback callback) {
        // Asks the connected gateway to scan for WiFi networks, taking the gateway MAC from
        // connectedGateway rather than from options. Results are pushed to a kept-alive callback,
        // while a failure or a missing connection ends it with a plain invoke.
        Log.d(TAG, "scanWiFiByGateway: 扫描网关附近WiFi，参数: " + options);

        // 检查权限
        checkPermission(
                new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        // 检查蓝牙是否启用
                        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                            Activity activity = (Activity) mUniSDKInstance.getContext();
                            // Same Bluetooth re-check as in connectGateway, answering -4 when the
                            // adapter is off.
                            if (!TTLockClient.getDefault().isBLEEnabled(activity)) {
                                Log.d(TAG, "scanWiFiByGateway: 蓝牙未开启，请求用户开启蓝牙");
                                TTLockClient.getDefault().requestBleEnable(activity);

                                JSONObject ret = new JSONObject();
                                ret.put("code", -4); // 蓝牙未开启
                                ret.put("success", false);
                                ret.put("message", "蓝牙未开启，请开启蓝牙后重试");

                                if (callback != null) {
                                    callback.invoke(ret);
                                }
                                return;
                            }
                        }

                        // 检查是否已连接网关设备
                        if (connectedGateway != null) {
                            String gatewayMac = connectedGateway.getAddress();
                            Log.d(TAG, "scanWiFiByGateway: 网关MAC地址: " + gatewayMac);

                            // 调用SDK扫描WiFi
                            GatewayClient.getDefault().scanWiFiByGateway(gatewayMac, new ScanWiFiByGatewayCallback() {
                                // No result is sent for this event; network lists reach JS only
                                // through onScanWiFiByGateway.
                                @Override
                                public void onScanWiFiByGatewaySuccess() {
                                }

                                @Override
                                public void onScanWiFiByGateway(List<WiFi> wiFiList) {
                                    // Each call of this method reaches JS as its own result
                                    // object. Lists from several calls are not merged here, so JS
                                    // gathers them itself if needed.
                                    Log.d(TAG, "onScanWiFiByGateway: WiFi数量=" + (wiFiList != null ? wiFiList.size() : 0));

                                    JSONObject ret = new JSONObject();
                                    ret.put("code", 0);
                                    ret.put("success", true);

                                    // 构建返回的WiFi列表（同时提供小写和大写字段名）
                                    List<JSONObject> wifiArray = new ArrayList<>();
                                    // A null list from the SDK yields an empty wifiList rather
                                    // than a missing key, so JS can iterate without a check.
                                    if (wiFiList != null) {

                                        for (WiFi wifi : wiFiList) {
                                            JSONObject wifiObj = new JSONObject();
                                            wifiObj.put("ssid", wifi.getSsid());
                                            wifiObj.put("SSID", wifi.getSsid());
                                            wifiObj.put("rssi", wifi.getRssi());
                                            wifiObj.put("RSSI", wifi.getRssi());
                                            wifiArray.add(wifiObj);
                                        }
                                    }
                                    ret.put("wifiList", wifiArray);

                                    // 使用invokeAndKeepAlive保持回调活跃
                                    if (callback != null) {
                                        callback.invokeAndKeepAlive(ret);
                                    }
                                }

                                @Override
                                public void onFail(GatewayError gatewayError) {
                                    Log.e(TAG, "onFail: 扫描WiFi失败，错误: " + gatewayError.getDescription());

                                    JSONObject ret = new JSONObject();
                                    // The gateway error's own code and description are used;
                                    // convertDescription applies only to lock errors.
                                    ret.put("code", gatewayError.getErrorCode());
                                    ret.put("success", false);
                                    ret.put("message", "扫描WiFi失败: " + gatewayError.getDescription());

                                    if (callback != null) {
                                        callback.invoke(ret);
                                    }
                                }
                            });
                        } else {
                            // Here code -1 means not connected, the same number connectGateway
                            // uses for an unknown address.
                            Log.e(TAG, "scanWiFiByGateway: 尚未连接网关设备");

                            JSONObject ret = new JSONObject();
                            ret.put("code", -1);
                            ret.put("success", false);
                            ret.put("message", "尚未连接网关设备，请先连接");

                            if (callback != null) {
                                callback.invoke(ret);
                            }
                        }
                    }
                    @Override
                    public void onPermissionDenied() {
                        invokePermissionDenied(callback);
                    }
                }
        );
    }

    /**
     * 断开网关连接
     *
     * @param options  断开配置参数
     * @param callback 断开结果回调
     */
    @UniJSMethod(uiThread = true)
    public void disconnectGateway(JSONObject options, UniJSCallback callback) {
        // Disconnects and clears connectedGateway at once, without waiting for onDisconnected, so
        // scanWiFiByGateway and initGateway reject immediately. The result reports success in
        // every case, and scannedGateways is kept.
        Log.d(TAG, "disconnectGateway: 断开网关连接");

        // 调用SDK断开网关连接
        GatewayClient.getDefault().disconnectGateway();

        // 清除连接状态
        connectedGateway = null;

        JSONObject ret = new JSONObject();
        ret.put("code", 0);
        ret.put("success", true);
        ret.put("message", "网关已断开连接");

        if (callback != null) {
            callback.invoke(ret);
        }
    }

    /**
     * 初始化网关
     *
     * @param options  初始化配置参数
     * @param callback 初始化结果回调
     */
    @UniJSMethod(uiThread = true)
    public void initGateway(JSONObject options, UniJSCallback callback) {
        // Configures the connected gateway with account credentials and WiFi settings from
        // options. connectGateway must have succeeded first, and the gateway's address becomes
        // plugName.
        Log.d(TAG, "initGateway: 初始化网关，参数: " + options);

        // 检查权限
        checkPermission(
                new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        // 检查蓝牙是否启用
                        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                            Activity activity = (Activity) mUniSDKInstance.getContext();
                            if (!TTLockClient.getDefault().isBLEEnabled(activity)) {
                                Log.d(TAG, "initGateway: 蓝牙未开启，请求用户开启蓝牙");
                                TTLockClient.getDefault().requestBleEnable(activity);

                                JSONObject ret = new JSONObject();
                                ret.put("code", -4); // 蓝牙未开启
                                ret.put("success", false);
                                ret.put("message", "蓝牙未开启，请开启蓝牙后重试");

                                if (callback != null) {
                                    callback.invoke(ret);
                                }
                                return;
                            }
                        }

                        // 获取参数
                        String uid = options.getString("uid");
                        // uid is read as a string and converted below. userPwd, ssid and wifiPwd
                        // are passed to the SDK as given, null included.
                        String userPwd = options.getString("userPwd");
                        String ssid = options.getString("ssid");
                        String wifiPwd = options.getString("wifiPwd");

                        // Only uid and ssid are logged; userPwd and wifiPwd are kept out of the
                        // log.
                        Log.d(TAG, "initGateway: uid: " + uid + ", ssid: " + ssid);

                        // The connection check comes before the uid check, so a call without a
                        // connected gateway gets the not-connected -1 even when uid is also
                        // invalid.
                        if (connectedGateway != null) {
                            // 配置网关信息
                            ConfigureGatewayInfo configureGatewayInfo = new ConfigureGatewayInfo();
                            // uid must be a decimal integer string. Anything else, null included,
                            // is answered with -1 before the gateway is configured.
                            try {
                                configureGatewayInfo.uid = Integer.parseInt(uid);
                            } catch (NumberFormatException e) {
                                JSONObject ret = new JSONObject();
                                ret.put("code", -1);
                                ret.put("success", false);
                                ret.put("message", "uid必须为整数");
                                if (callback != null) {
                                    callback.invoke(ret);
                                }
                                return;
                            }
                            // For example, uid "12345" became 12345 above. "12a", an empty string,
                            // or "3000000000", which exceeds the int range, throws
                            // NumberFormatException and returns -1 before these fields are set.
                            configureGatewayInfo.userPwd = userPwd;
                            configureGatewayInfo.ssid = ssid;
                            configureGatewayInfo.wifiPwd = wifiPwd;
                            // plugName is taken from the connected gateway's address rather than
                            // from options.
                            configureGatewayInfo.plugName = connectedGateway.getAddress();

                            // 调用SDK初始化网关
                            GatewayClient.getDefault().initGateway(configureGatewayInfo, new InitGatewayCallback() {
                                @Override
                                public void onInitGatewaySuccess(DeviceInfo deviceInfo) {
                                    Log.d(TAG, "onInitGatewaySuccess: 网关初始化成功");

                                    JSONObject ret = new JSONObject();
                                    ret.put("code", 0);
                                    ret.put("success", true);
                                    ret.put("message", "网关初始化成功");
                                    // Model number and hardware and firmware revisions from the
                                    // SDK's DeviceInfo are returned alongside the success flag.
                                    ret.put("modelNum", deviceInfo.getModelNum());
                                    ret.put("hardwareRevision", deviceInfo.getHardwareRevision());
                                    ret.put("firmwareRevision", deviceInfo.getFirmwareRevision());

                                    Log.d(TAG, "onInitGatewaySuccess: 返回初始化成功结果: " + ret);
                                    if (callback != null) {
                                        callback.invoke(ret);
                                    }
                                }

                                @Override
                                public void onFail(GatewayError gatewayError) {
                                    // Failure reports the gateway error's code and description, as
                                    // in scanWiFiByGateway's failure.
                                    Log.e(TAG, "onFail: 网关初始化失败，错误: " + gatewayError.getDescription());

                                    JSONObject ret = new JSONObject();
                                    ret.put("code", gatewayError.getErrorCode());
                                    ret.put("success", false);
                                    ret.put("message", "网关初始化失败: " + gatewayError.getDescription());

                                    Log.d(TAG, "onFail: 返回网关初始化失败结果: " + ret);
                                    if (callback != null) {
                                        callback.invoke(ret);
                                    }
                                }
                            });
                        } else {
                            Log.e(TAG, "initGateway: 尚未连接网关设备");

                            JSONObject ret = new JSONObject();
                            ret.put("code", -1);
                            ret.put("success", false);
                            ret.put("message", "尚未连接网关设备，请先连接");

                            if (callback != null) {
                                callback.invoke(ret);
                            }
                        }
                    }
                    @Override
                    public void onPermissionDenied() {
                        invokePermissionDenied(callback);
                    }
                }
        );
    }


    /**
     * 释放资源
     */
    @Override
    public void onActivityDestroy() {
        // Host Activity teardown: stops the lock client's Bluetooth service and disconnects any
        // gateway. The module's fields are not reset, so connectedGateway, both scan flags and
        // both maps keep their values.
        super.onActivityDestroy();
        Log.d(TAG, "onActivityDestroy: Activity销毁，释放蓝牙资源");
        TTLockClient.getDefault().stopBTService();
        GatewayClient.getDefault().disconnectGateway();
        Log.d(TAG, "onActivityDestroy: 蓝牙资源已释放");
    }

    // 工具方法 - 处理权限被拒绝的情况
    private void invokePermissionDenied(UniJSCallback callback) {
        // Common denial reply for the lock, passcode and gateway connection methods: code -3 and a
        // fixed message, with no toast and no change to the scan flags. checkPermission also
        // routes its Bluetooth-off case here.
        Log.e(TAG, "invokePermissionDenied: 蓝牙权限被拒绝");
        JSONObject ret = new JSONObject();
        ret.put("code", -3);
        ret.put("success", false);
        ret.put("message", "未授权蓝牙权限，无法操作");

        if (callback != null) {
            callback.invoke(ret);
        }
    }

    // 将部分SDK错误码转换为中文提示
    private String convertDescription(int errorCode, String description) {
        // Replaces the SDK description with fixed Chinese text for three error codes: 49, 1029 and
        // 1024. Every other code returns the description unchanged, null included. The checks are
        // separate ifs, and because the codes differ, at most one of them applies.
        String errorDesc = description;
        if (errorCode == 49) {
            errorDesc = "门锁已经被重置，请重新绑定";
        }
        if (errorCode == 1029) {
            errorDesc = "蓝牙未开启，无法控制设备";
        }
        if (errorCode == 1024) {
            errorDesc = "无法连接到设备，请检查设备是否在附近";
        }
        return errorDesc;
    }
}
