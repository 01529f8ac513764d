/*
 * Exposes Android device features to uni-app script code as JS-callable module methods: vibration,
 * flashlight toggling, clipboard text, permission status, and a large device and app information
 * report. Most methods read system services through the SDK instance's context. They answer
 * through a callback with a JSON object holding a numeric code, 0 for success and -1 for failure,
 * while checkPermissions returns its JSON directly. Device information is split into a static
 * part, cached until cleared, and a dynamic part, cached for 30 seconds. Both caches and the
 * permission record map are static, so every module instance shares them, and cache access goes
 * through one lock. getDeviceInfo merges both parts, and clearDeviceInfoCache or the forceRefresh
 * option empties them so the next call rebuilds.
 */
package cn.caltarex.uniapugin;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemModule extends UniModule {
    private static final String TAG = "SystemModule";
    /**
     * Records the torch state this module last set; it is never read back from the camera service,
     * so it only reflects changes made through toggleTorch and turnOffTorch.
     */
    private boolean torchMode = false;
    /**
     * Filled lazily by init; cameraId stays null when the camera service lists no cameras or
     * throws, and toggleTorch treats that as the camera being unavailable.
     */
    private CameraManager cameraManager;
    private String cameraId;
    /**
     * Static and process-wide, shared by every module instance; it holds permission names that
     * check has already seen as neither granted nor rationale-worthy.
     */
    private static final Map<String, Boolean> permissionRequestMap = new HashMap<>();

    // 设备信息缓存相关变量
    private static JSONObject staticDeviceInfo = null; // 静态设备信息缓存
    private static JSONObject dynamicDeviceInfo = null; // 动态设备信息缓存
    private static final long DYNAMIC_CACHE_DURATION = 30000; // 动态信息缓存时间：30秒
    /**
     * Wall-clock time from System.currentTimeMillis at which the dynamic cache was last rebuilt;
     * it is reset to 0 whenever the caches are cleared.
     */
    private static long dynamicCacheTime = 0; // 动态信息缓存时间戳
    private static final Object cacheLock = new Object(); // 缓存同步锁

    // 权限状态
    enum PermissionStatus {
        /**
         * Each constant's name() is the exact string checkPermissions sends back for a permission,
         * so renaming a constant changes what script code receives.
         */
        GRANTED,                // 已授权
        DENIED,                 // 拒绝
        FIRST_TIME_ASKING,      // 首次请求
        PERMANENTLY_DENIED      // 永久拒绝
    }

    public SystemModule() {
        Log.d(TAG, "系统功能模块初始化");
        // init only fills the camera fields when the SDK instance and its context are already
        // available; otherwise toggleTorch retries it on first use.
        init();
    }

    private void init() {
        // Skips the lookup once both camera fields are set, so repeated calls from toggleTorch
        // cost nothing after the first success.
        if (cameraManager == null || cameraId == null) {
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
                cameraManager = (CameraManager) mUniSDKInstance.getContext().getSystemService(Context.CAMERA_SERVICE);
                try {
                    // Takes the first listed camera as the torch camera; an empty list throws
                    // ArrayIndexOutOfBoundsException, which is caught and leaves cameraId null.
                    cameraId = cameraManager.getCameraIdList()[0];
                } catch (Exception e) {
                    Log.e(TAG, "获取相机ID失败", e);
                }
            }
        }
    }

    /**
     * 触发设备震动
     * @param options 未使用，固定短震动200毫秒
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void vibrate(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "触发设备震动");
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            Vibrator vibrator;
            // Android 12 (API 31) moved vibrators behind VibratorManager; older releases get the
            // Vibrator service directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vibratorManager = (VibratorManager) mUniSDKInstance.getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = vibratorManager.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) mUniSDKInstance.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            }

            // Devices without vibration hardware skip playback without any error.
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // API 26 and above need a VibrationEffect; this plays one 200 ms pulse at the
                    // device default strength, matching the plain 200 ms call used below.
                    vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(200);
                }
            }

            // Success is reported whenever a context exists, even when the device has no vibrator
            // and nothing was played.
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", 0);
                result.put("message", "震动成功");
                callback.invoke(result);
            }
        } else {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", -1);
                result.put("message", "上下文为空");
                callback.invoke(result);
            }
        }
    }

    /**
     * 触发语义化震动
     * @param options 包含震动类型 type：success, warning, error等
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void vibrateWithType(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "触发设备震动(带类型)" + options.toString());
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            // A missing type is null here and is turned into an empty string for the switch,
            // because switching on a null String throws NullPointerException.
            String type = options.getString("type");
            Vibrator vibrator;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vibratorManager = (VibratorManager) mUniSDKInstance.getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = vibratorManager.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) mUniSDKInstance.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            }

            if (vibrator != null && vibrator.hasVibrator()) {
                long[] pattern;

                // Each pattern is delay, on, off, on in milliseconds. For example, success is a 0
                // ms delay, then 100 on, 50 off, and 100 on. Unknown types fall back to a single
                // 200 ms pulse, as does a missing type.
                switch (type != null ? type : "") {
                    case "success":
                        pattern = new long[]{0, 100, 50, 100};
                        break;
                    case "warning":
                        pattern = new long[]{0, 200, 50, 200};
                        break;
                    case "error":
                        pattern = new long[]{0, 300, 50, 300};
                        break;
                    case "light":
                        pattern = new long[]{0, 50};
                        break;
                    case "medium":
                        pattern = new long[]{0, 100};
                        break;
                    case "heavy":
                        pattern = new long[]{0, 200};
                        break;
                    case "selection":
                        pattern = new long[]{0, 12};
                        break;
                    default:
                        pattern = new long[]{0, 200};
                        break;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and above, selection ignores its 12 ms pattern and plays a 1 ms
                    // pulse at amplitude 2 on the 1 to 255 scale, a very faint tick.
                    if ("selection".equals(type)) {
                        vibrator.vibrate(VibrationEffect.createOneShot(1, 2));
                    } else {
                        // A repeat index of -1 plays the waveform once; an index of 0 or above
                        // would loop from that entry until cancelled.
                        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                    }

                } else {
                    // Before API 26 the same timing array is used directly, so selection gets its
                    // 12 ms pulse here rather than the 1 ms one.
                    vibrator.vibrate(pattern, -1);
                }
            }

            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", 0);
                result.put("message", "震动成功");
                callback.invoke(result);
            }
        } else {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", -1);
                result.put("message", "上下文为空");
                callback.invoke(result);
            }
        }
    }

    // ==================== 设备信息缓存 ====================

    /**
     * 获取静态设备信息（很少变化的信息，可长期缓存）
     */
    private JSONObject getStaticDeviceInfo(Context context) {
        // The whole build runs under cacheLock, so two concurrent first calls produce one report
        // and the second caller receives the cached object.
        synchronized (cacheLock) {
            // Once built, the report is reused until clearDeviceInfoCache or forceRefresh nulls
            // it; nothing here expires it by time.
            if (staticDeviceInfo != null) {
                Log.d(TAG, "使用静态设备信息缓存");
                return staticDeviceInfo;
            }

            Log.d(TAG, "生成静态设备信息缓存");
            JSONObject deviceInfo = new JSONObject();

            // ========== 基本设备信息 ==========
            deviceInfo.put("name", Build.DEVICE);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("product", Build.PRODUCT);
            deviceInfo.put("boardName", Build.BOARD);
            deviceInfo.put("hardware", Build.HARDWARE);

            // ========== 系统信息 ==========
            deviceInfo.put("systemName", "Android");
            deviceInfo.put("systemVersion", Build.VERSION.RELEASE);
            deviceInfo.put("sdkInt", Build.VERSION.SDK_INT);

            // ========== 构建信息 ==========
            deviceInfo.put("buildId", Build.ID);
            deviceInfo.put("buildTime", Build.TIME);
            deviceInfo.put("buildType", Build.TYPE);
            deviceInfo.put("buildTags", Build.TAGS);
            deviceInfo.put("fingerprint", Build.FINGERPRINT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                deviceInfo.put("securityPatch", Build.VERSION.SECURITY_PATCH);
            }
            // Reflects the hosting app's debuggable flag, not the device build, by masking
            // FLAG_DEBUGGABLE out of the application flags.
            deviceInfo.put("debuggable", (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

            // ========== 屏幕信息 ==========
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            deviceInfo.put("screenWidth", displayMetrics.widthPixels);
            deviceInfo.put("screenHeight", displayMetrics.heightPixels);
            deviceInfo.put("screenDensity", displayMetrics.density);
            deviceInfo.put("screenDensityDpi", displayMetrics.densityDpi);
            deviceInfo.put("screenXdpi", displayMetrics.xdpi);
            deviceInfo.put("screenYdpi", displayMetrics.ydpi);

            // Only on API 30 and above; the first entry of getDisplays is used, and its HDR types
            // are stored as a string such as "[1, 2]".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()[0];
                deviceInfo.put("refreshRate", display.getRefreshRate());
                deviceInfo.put("hdrCapabilities", Arrays.toString(display.getHdrCapabilities().getSupportedHdrTypes()));
            }

            // ========== 设备硬件信息 ==========
            deviceInfo.put("cpuAbi", Build.SUPPORTED_ABIS[0]);
            // SUPPORTED_ABIS is ordered by preference, so cpuAbi is the preferred ABI and cpuAbi2
            // the next one, added only when a second exists.
            if (Build.SUPPORTED_ABIS.length > 1) {
                deviceInfo.put("cpuAbi2", Build.SUPPORTED_ABIS[1]);
            }
            deviceInfo.put("cpuCores", Runtime.getRuntime().availableProcessors());

            // ========== 传感器信息 ==========
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // TYPE_ALL returns every sensor the device reports, which can include several sensors
            // of the same type.
            List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
            JSONObject sensors = new JSONObject();
            for (Sensor sensor : sensorList) {
                JSONObject sensorInfo = new JSONObject();
                sensorInfo.put("name", sensor.getName());
                sensorInfo.put("vendor", sensor.getVendor());
                sensorInfo.put("version", sensor.getVersion());
                sensorInfo.put("power", sensor.getPower());
                sensorInfo.put("resolution", sensor.getResolution());
                sensorInfo.put("maximumRange", sensor.getMaximumRange());
                // Sensors are keyed by their numeric type, so when two sensors share a type, for
                // example two accelerometers under key "1", only the last one listed survives.
                sensors.put(String.valueOf(sensor.getType()), sensorInfo);
            }
            deviceInfo.put("sensors", sensors);

            // ========== 标识信息 ==========
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Build.getSerial needs phone-state permission from API 26; without it the
                // SecurityException is caught and a Chinese placeholder message is stored as uuid
                // instead.
                try {
                    deviceInfo.put("uuid", Build.getSerial());
                } catch (SecurityException e) {
                    deviceInfo.put("uuid", "需要READ_PHONE_STATE权限");
                }
            }

            // ========== 地区和语言 ==========
            deviceInfo.put("language", Locale.getDefault().getLanguage());
            deviceInfo.put("country", Locale.getDefault().getCountry());

            // ========== 安全信息 ==========
            deviceInfo.put("isRooted", isDeviceRooted());

            // ========== 时区信息 ==========
            TimeZone tz = TimeZone.getDefault();
            deviceInfo.put("timezone", tz.getID());
            // getRawOffset is in milliseconds and ignores daylight saving; integer division by 3
            // 600 000 gives whole hours, so UTC+8 (28 800 000) yields 8 and UTC+5:30 (19 800 000)
            // yields 5.
            deviceInfo.put("timezoneOffset", tz.getRawOffset() / (60 * 60 * 1000));
            deviceInfo.put("timezoneDisplayName", tz.getDisplayName());

            // ========== 摄像头信息 ==========
            try {
                // Any camera-service failure drops the cameras object and stores the exception
                // message as cameraError; cameraCount may already be set when a later per-camera
                // lookup fails.
                CameraManager cameraService = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                String[] cameraIdList = cameraService.getCameraIdList();
                deviceInfo.put("cameraCount", cameraIdList.length);

                JSONObject cameras = new JSONObject();
                for (String id : cameraIdList) {
                    JSONObject cameraInfo = new JSONObject();
                    CameraCharacteristics characteristics = cameraService.getCameraCharacteristics(id);

                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    // A null facing becomes "unknown"; any value other than front or back, in
                    // camera2 that is LENS_FACING_EXTERNAL, becomes "external".
                    String facingStr = (facing == null) ? "unknown" :
                            (facing == CameraMetadata.LENS_FACING_FRONT) ? "front" :
                                    (facing == CameraMetadata.LENS_FACING_BACK) ? "back" : "external";
                    cameraInfo.put("facing", facingStr);

                    Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    // FLASH_INFO_AVAILABLE may be null, which counts as no flash.
                    cameraInfo.put("flashAvailable", flashAvailable != null && flashAvailable);

                    cameras.put(id, cameraInfo);
                }
                deviceInfo.put("cameras", cameras);
            } catch (Exception e) {
                deviceInfo.put("cameraError", e.getMessage());
            }

            // ========== 应用信息 ==========
            JSONObject appInfo = getAppInfoInner(context);
            // App info, including its permission grant map, is stored inside the static cache, so
            // grants changed later are not seen until the cache is cleared.
            deviceInfo.put("appInfo", appInfo);

            // 缓存静态信息
            staticDeviceInfo = deviceInfo;
            return deviceInfo;
        }
    }

    @UniJSMethod(uiThread = true)
    public void getAppInfo(UniJSCallback callback) {
        // Unlike the other methods, this takes its context from mWXSDKInstance.getUIContext and
        // always reports code 0; failures appear only as an error field inside data.
        JSONObject appInfo = getAppInfoInner(mWXSDKInstance.getUIContext());
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("data", appInfo);
        callback.invoke(result);
    }

    /**
     * 获取应用详细信息
     */
    private JSONObject getAppInfoInner(Context context) {
        JSONObject appInfo = new JSONObject();

        // One try covers everything below, so a failure part way keeps the fields already put and
        // adds the exception message under error.
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();

            // 获取应用包信息
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES |
                            PackageManager.GET_META_DATA |
                            PackageManager.GET_PERMISSIONS |
                            PackageManager.GET_SIGNATURES);

            // ========== 基本版本信息 ==========
            appInfo.put("packageName", packageInfo.packageName);
            appInfo.put("versionName", packageInfo.versionName);
            // versionCode is the int form; from API 28 longVersionCode adds the full 64-bit value,
            // including its major part.
            appInfo.put("versionCode", packageInfo.versionCode);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appInfo.put("longVersionCode", packageInfo.getLongVersionCode());
            }

            // ========== 安装信息 ==========
            appInfo.put("firstInstallTime", packageInfo.firstInstallTime);
            appInfo.put("lastUpdateTime", packageInfo.lastUpdateTime);

            // ========== 应用标志位 ==========
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // minSdkVersion exists on ApplicationInfo only from API 24, so older devices omit
                // it.
                appInfo.put("minSdkVersion", applicationInfo.minSdkVersion);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                appInfo.put("targetSdkVersion", applicationInfo.targetSdkVersion);
            }

            appInfo.put("isSystemApp", (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            appInfo.put("isDebuggable", (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

            // ========== 应用名称 ==========
            CharSequence appName = packageManager.getApplicationLabel(applicationInfo);
            appInfo.put("appName", appName.toString());

            // ========== 大小信息（Android 8.0+） ==========
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // 获取应用大小
                    File appDir = new File(packageManager.getApplicationInfo(packageName, 0).sourceDir);
                    // Length in bytes of the installed base APK file named by sourceDir; split
                    // APKs are not added.
                    long appSize = appDir.length();
                    appInfo.put("appSize", appSize);

                    // 获取数据目录
                    appInfo.put("dataPath", context.getDataDir().getAbsolutePath());

                    // 获取缓存目录
                    appInfo.put("cachePath", context.getCacheDir().getAbsolutePath());

                } catch (Exception e) {
                    Log.e(TAG, "获取应用大小信息失败", e);
                }
            }

            // ========== 权限信息 ==========
            String[] requestedPermissions = packageInfo.requestedPermissions;
            if (requestedPermissions != null) {
                JSONObject permissions = new JSONObject();
                for (String permission : requestedPermissions) {
                    // Grant states are only recorded on API 23 and above; on older devices
                    // permissions is an empty object.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        boolean granted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                        permissions.put(permission, granted);
                    }
                }
                appInfo.put("permissions", permissions);
            }

            // ========== 签名信息（高级） ==========
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 signing details come from signingInfo; earlier releases only report
                // how many legacy signatures there are, and only when at least one exists.
                if (packageInfo.signingInfo != null) {
                    appInfo.put("hasMultipleSigners", packageInfo.signingInfo.hasMultipleSigners());
                    appInfo.put("hasPastSigningCertificates", packageInfo.signingInfo.hasPastSigningCertificates());
                }
            } else if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                appInfo.put("signatureCount", packageInfo.signatures.length);
            }

            // ========== Activity信息 ==========
            ActivityInfo[] activities = packageInfo.activities;
            if (activities != null) {
                JSONObject activityInfo = new JSONObject();
                for (ActivityInfo activity : activities) {
                    JSONObject info = new JSONObject();
                    info.put("name", activity.name);
                    info.put("label", activity.loadLabel(packageManager).toString());
                    info.put("launchMode", activity.launchMode);
                    info.put("screenOrientation", activity.screenOrientation);
                    // Activities are keyed by their fully qualified class name; launchMode and
                    // screenOrientation are the raw ActivityInfo integer constants.
                    activityInfo.put(activity.name, info);
                }
                appInfo.put("activities", activityInfo);
            }

            // ========== 元数据 ==========
            if (applicationInfo.metaData != null) {
                JSONObject metaData = new JSONObject();
                for (String key : applicationInfo.metaData.keySet()) {
                    // Values are copied as stored in the manifest metadata Bundle, so they may be
                    // strings, numbers or booleans.
                    metaData.put(key, applicationInfo.metaData.get(key));
                }
                appInfo.put("metaData", metaData);
            }

        } catch (Exception e) {
            Log.e(TAG, "获取应用信息失败", e);
            appInfo.put("error", e.getMessage());
        }

        return appInfo;
    }


    /**
     * 获取动态设备信息（经常变化的信息，短期缓存）
     */
    private JSONObject getDynamicDeviceInfo(Context context) {
        synchronized (cacheLock) {
            // Captured before the build and stored as the cache time, so age counts from the start
            // of a rebuild; with a rebuild at t = 10 000, a call at 39 999 reuses it and one at 40
            // 000 rebuilds.
            long currentTime = System.currentTimeMillis();

            // 检查缓存是否有效
            if (dynamicDeviceInfo != null && (currentTime - dynamicCacheTime) < DYNAMIC_CACHE_DURATION) {
                Log.d(TAG, "使用动态设备信息缓存");
                return dynamicDeviceInfo;
            }

            Log.d(TAG, "更新动态设备信息缓存");
            JSONObject deviceInfo = new JSONObject();

            // ========== 系统状态信息 ==========
            deviceInfo.put("systemUptime", SystemClock.elapsedRealtime());
            // Boot time is derived as now minus time since boot; for example, now 1 700 000 with
            // 400 000 elapsed gives 1 300 000 ms.
            deviceInfo.put("systemBootTime", System.currentTimeMillis() - SystemClock.elapsedRealtime());

            // ========== 音频信息 ==========
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The key audioOutputDevice holds the audio mode from getMode, for example 0 for
            // normal or 2 for in call.
            deviceInfo.put("audioOutputDevice", audioManager.getMode());
            deviceInfo.put("isMusicActive", audioManager.isMusicActive());
            deviceInfo.put("isSpeakerphoneOn", audioManager.isSpeakerphoneOn());
            deviceInfo.put("maxVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            deviceInfo.put("currentVolume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

            // ========== 蓝牙信息 ==========
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            // Devices without Bluetooth have no adapter, so the whole Bluetooth section is skipped
            // there.
            if (bluetoothManager != null && bluetoothManager.getAdapter() != null) {
                deviceInfo.put("bluetoothEnabled", bluetoothManager.getAdapter().isEnabled());
                deviceInfo.put("bluetoothState", bluetoothManager.getAdapter().getState());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The adapter address is added only on API 23 and above and only when
                    // BLUETOOTH is granted; below API 23 the key is never present.
                    if (context.checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
                        deviceInfo.put("bluetoothAddress", bluetoothManager.getAdapter().getAddress());
                    }
                }
            }

            // ========== 位置服务状态 ==========
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The provider count includes every provider the LocationManager knows, enabled or
            // not.
            deviceInfo.put("gpsEnabled", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            deviceInfo.put("networkLocationEnabled", locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            deviceInfo.put("locationProvidersCount", locationManager.getAllProviders().size());

            // ========== 电池信息（更详细） ==========
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Passing a null receiver returns the last sticky battery broadcast without
            // registering anything, so nothing needs to be unregistered.
            if (batteryIntent != null) {
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Percentage as a string: level 45 with scale 100 gives "45.0", and level 3 with
                // scale 4 gives "75.0".
                deviceInfo.put("batteryLevel", String.valueOf((float) (level * 100) / scale));

                int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Both CHARGING and FULL count as charging, so a full battery reports isCharging
                // true.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;
                deviceInfo.put("isCharging", isCharging);

                String statusText = "unknown";
                // Statuses outside these four, including BATTERY_STATUS_UNKNOWN or a missing extra
                // (-1), stay "unknown".
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        statusText = "charging";
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        statusText = "discharging";
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        statusText = "full";
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        statusText = "not_charging";
                        break;
                }
                deviceInfo.put("batteryStatus", statusText);

                int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                String healthText = "unknown";
                switch (health) {
                    case BatteryManager.BATTERY_HEALTH_GOOD:
                        healthText = "good";
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                        healthText = "overheat";
                        break;
                    case BatteryManager.BATTERY_HEALTH_DEAD:
                        healthText = "dead";
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                        healthText = "over_voltage";
                        break;
                    case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                        healthText = "unspecified_failure";
                        break;
                    case BatteryManager.BATTERY_HEALTH_COLD:
                        healthText = "cold";
                        break;
                }
                deviceInfo.put("batteryHealth", healthText);

                int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                // The extra is in tenths of a degree Celsius, so 312 becomes 31.2; zero and below,
                // including the -1 default, are left out.
                if (temperature > 0) {
                    deviceInfo.put("batteryTemperature", temperature / 10.0f);
                }

                int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                // Millivolts become volts, so 3 850 becomes 3.85; a missing value (-1) or 0 omits
                // the key.
                if (voltage > 0) {
                    deviceInfo.put("batteryVoltage", voltage / 1000.0f);
                }

                String technology = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                if (technology != null) {
                    deviceInfo.put("batteryTechnology", technology);
                }
            }

            // ========== 存储信息 ==========
            File internalStorage = Environment.getDataDirectory();
            // Sizes of the /data partition are converted from bytes to whole MiB and stored as
            // strings; 64 424 509 440 bytes gives "61440".
            long totalStorage = internalStorage.getTotalSpace();
            long freeStorage = internalStorage.getFreeSpace();
            deviceInfo.put("totalDiskSpace", String.valueOf(totalStorage / (1024 * 1024)));
            deviceInfo.put("freeDiskSpace", String.valueOf(freeStorage / (1024 * 1024)));
            deviceInfo.put("usedDiskSpace", String.valueOf((totalStorage - freeStorage) / (1024 * 1024)));

            // Shared external storage figures are added only when its state is mounted; otherwise
            // those keys are absent.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File externalStorage = Environment.getExternalStorageDirectory();
                long totalExternalStorage = externalStorage.getTotalSpace();
                long freeExternalStorage = externalStorage.getFreeSpace();
                deviceInfo.put("totalExternalDiskSpace", String.valueOf(totalExternalStorage / (1024 * 1024)));
                deviceInfo.put("freeExternalDiskSpace", String.valueOf(freeExternalStorage / (1024 * 1024)));
                deviceInfo.put("usedExternalDiskSpace", String.valueOf((totalExternalStorage - freeExternalStorage) / (1024 * 1024)));
            }

            // ========== 内存信息 ==========
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // totalMem and availMem are bytes and become MiB here; threshold is the
            // available-memory level at which lowMemory turns true.
            deviceInfo.put("totalMemory", memoryInfo.totalMem / (1024 * 1024));
            deviceInfo.put("availableMemory", memoryInfo.availMem / (1024 * 1024));
            deviceInfo.put("lowMemory", memoryInfo.lowMemory);
            deviceInfo.put("threshold", memoryInfo.threshold / (1024 * 1024));

            // ========== 网络信息 ==========
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A connecting network counts as connected, so the type fields below may describe a
            // link that is not yet usable.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            deviceInfo.put("isNetworkConnected", isConnected);

            if (isConnected) {
                deviceInfo.put("networkType", activeNetwork.getTypeName());
                deviceInfo.put("networkSubtype", activeNetwork.getSubtypeName());
                deviceInfo.put("isWifi", activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
                deviceInfo.put("isMobile", activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
            }

            // ========== 应用数据大小 ==========
            try {
                // 获取应用数据目录大小
                File appDataDir = context.getDataDir();
                // Walks the whole data directory recursively on every dynamic rebuild, so the cost
                // grows with the amount of app data.
                long dataSize = calculateDirectorySize(appDataDir);
                deviceInfo.put("dataSize", dataSize);

                // 获取应用缓存目录大小
                File cacheDir = context.getCacheDir();
                long cacheSize = calculateDirectorySize(cacheDir);
                deviceInfo.put("cacheSize", cacheSize);

                // ========== 应用进程信息 ==========
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    ActivityManager.MemoryInfo runtimeInfo = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(runtimeInfo);

                    JSONObject runtimeInfoJson = new JSONObject();
                    // Unlike the top-level memory figures, these stay in raw bytes.
                    runtimeInfoJson.put("availableMemory", runtimeInfo.availMem);
                    runtimeInfoJson.put("isLowMemory", runtimeInfo.lowMemory);
                    runtimeInfoJson.put("threshold", runtimeInfo.threshold);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
                        // Fills the holder with this process's own state: importance, reason code
                        // and last memory-trim level.
                        ActivityManager.getMyMemoryState(processInfo);
                        runtimeInfoJson.put("importance", processInfo.importance);
                        runtimeInfoJson.put("importanceReasonCode", processInfo.importanceReasonCode);
                        runtimeInfoJson.put("lastTrimLevel", processInfo.lastTrimLevel);
                    }

                    deviceInfo.put("runtime", runtimeInfoJson);
                }

            } catch (Exception e) {
                Log.e(TAG, "获取动态应用信息失败", e);
                // Only this last section is guarded; a failure here keeps everything gathered
                // above and adds the message.
                deviceInfo.put("dynamicAppInfoError", e.getMessage());
            }

            // 更新缓存
            dynamicDeviceInfo = deviceInfo;
            dynamicCacheTime = currentTime;

            return deviceInfo;
        }
    }



    /**
     * 清除设备信息缓存（在需要强制刷新时调用）
     */
    @UniJSMethod(uiThread = false)
    public void clearDeviceInfoCache(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "清除设备信息缓存");
        // Takes cacheLock so a clear never interleaves with a build in progress; a running build
        // finishes first, and the clear then removes its result.
        synchronized (cacheLock) {
            staticDeviceInfo = null;
            dynamicDeviceInfo = null;
            dynamicCacheTime = 0;
        }
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("message", "缓存清除成功");
            callback.invoke(result);
        }
    }

    /**
     * 获取详细的设备信息（使用缓存）
     */
    @UniJSMethod(uiThread = false)
    public void getDeviceInfo(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "获取设备信息");
        JSONObject result = new JSONObject();

        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            Context context = mUniSDKInstance.getContext();
            try {
                // 检查是否强制刷新
                boolean forceRefresh = options != null && options.getBooleanValue("forceRefresh");
                // forceRefresh is read with getBooleanValue, so a missing key counts as false;
                // when it is set, both caches are cleared under the lock before rebuilding.
                if (forceRefresh) {
                    Log.d(TAG, "强制刷新设备信息缓存");
                    synchronized (cacheLock) {
                        staticDeviceInfo = null;
                        dynamicDeviceInfo = null;
                        dynamicCacheTime = 0;
                    }
                }

                // 获取静态设备信息（大部分时间使用缓存）
                JSONObject staticInfo = getStaticDeviceInfo(context);

                // 获取动态设备信息（短期缓存）
                JSONObject dynamicInfo = getDynamicDeviceInfo(context);

                // 合并静态和动态信息
                JSONObject deviceInfo = new JSONObject();
                // Copies into a fresh object so that adding keys to the reply never alters the
                // cached maps at the top level; dynamic keys are put last and would overwrite a
                // static key of the same name.
                deviceInfo.putAll(staticInfo);
                deviceInfo.putAll(dynamicInfo);

                result.put("code", 0);
                result.put("message", "获取设备信息成功");
                result.put("data", deviceInfo);
                // cached is simply the inverse of forceRefresh; it is true even when one or both
                // caches had just expired and were rebuilt.
                result.put("cached", !forceRefresh);
                result.put("cacheTime", System.currentTimeMillis());

            } catch (Exception e) {
                Log.e(TAG, "获取设备信息失败", e);
                result.put("code", -1);
                result.put("message", "获取设备信息失败: " + e.getMessage());
            }
        } else {
            result.put("code", -1);
            result.put("message", "上下文为空");
        }
        // The callback is invoked on every path, including the missing-context and exception
        // cases.
        callback.invoke(result);
    }

    /**
     * 检测设备是否已Root
     */
    private boolean isDeviceRooted() {
        // Looks only for su binaries and a Superuser APK at these fixed paths; the first one that
        // exists returns true.
        String[] paths = {"/system/app/Superuser.apk",
                "/system/xbin/su",
                "/system/bin/su",
                "/sbin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/data/local/su"};

        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 控制手电筒（FlashLight）的开关
     */
    @UniJSMethod(uiThread = true)
    public void toggleTorch(JSONObject options, UniJSCallback callback) {
        // Retries init here because the camera fields may still be null from construction; if they
        // stay null, the caller gets code -1.
        if (cameraManager == null || cameraId == null) {
            init();
            if (cameraManager == null || cameraId == null) {
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("code", -1);
                    result.put("message", "相机服务不可用");
                    callback.invoke(result);
                }
                return;
            }
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Requests the opposite of the tracked state; the flag is flipped below only after
                // this call returns without throwing.
                cameraManager.setTorchMode(cameraId, !torchMode);
            } else {
                // setTorchMode needs Android 6.0: the torch cannot be switched here.
                throw new UnsupportedOperationException("setTorchMode");
            }
            torchMode = !torchMode;

            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", 0);
                result.put("message", torchMode ? "手电筒已开启" : "手电筒已关闭");
                callback.invoke(result);
            }
        } catch (Exception e) {
            // Also reached below API 23 through the thrown UnsupportedOperationException, so such
            // devices always get code -1 and torchMode is unchanged.
            Log.e(TAG, "控制手电筒失败", e);
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", -1);
                result.put("message", "控制手电筒失败");
                callback.invoke(result);
            }
        }
    }

    /**
     * 手动关闭手电筒
     */
    private void turnOffTorch() {
        // Does nothing unless torchMode is true, so it only undoes a torch this module turned on.
        if (cameraManager != null && cameraId != null && torchMode) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cameraManager.setTorchMode(cameraId, false);
                }
                // Clears the flag even below API 23, where no camera call is made.
                torchMode = false;
            } catch (Exception e) {
                Log.e(TAG, "关闭手电筒失败", e);
            }
        }
    }

    /**
     * 获取剪贴板内容
     */
    @UniJSMethod(uiThread = true)
    public void getClipboardContent(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "获取剪贴板内容");
        JSONObject result = new JSONObject();

        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            ClipboardManager clipboard = (ClipboardManager) mUniSDKInstance.getContext().getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboard == null) {
                result.put("code", -1);
                result.put("message", "剪贴板服务不可用");
                if (callback != null) callback.invoke(result);
                return;
            }

            // 检查剪贴板是否有内容
            if (!clipboard.hasPrimaryClip()) {
                // An empty clipboard is a success with an empty string as data, not an error.
                result.put("code", 0);
                result.put("message", "剪贴板为空");
                result.put("data", "");
                if (callback != null) callback.invoke(result);
                return;
            }

            // 检查内容类型是否为文本
            ClipDescription description = clipboard.getPrimaryClipDescription();
            // Only plain-text clips are read; a clip whose description lacks text/plain yields
            // code -1.
            if (!description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                result.put("code", -1);
                result.put("message", "剪贴板内容不是文本");
                if (callback != null) callback.invoke(result);
                return;
            }

            ClipData clip = clipboard.getPrimaryClip();
            // Only the first item of the clip is returned; any further items are ignored.
            ClipData.Item item = clip.getItemAt(0);
            String content = item.getText().toString();

            result.put("code", 0);
            result.put("message", "获取剪贴板内容成功");
            result.put("data", content);
            if (callback != null) callback.invoke(result);
        } else {
            result.put("code", -1);
            result.put("message", "上下文为空");
            if (callback != null) callback.invoke(result);
        }
    }

    /**
     * 设置剪贴板内容
     */
    @UniJSMethod(uiThread = true)
    public void setClipboardContent(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "设置剪贴板内容");
        JSONObject result = new JSONObject();

        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            String content = options.getString("content");
            // Missing or empty content is rejected before the clipboard is touched, so this method
            // cannot be used to clear the clipboard.
            if (content == null || content.isEmpty()) {
                result.put("code", -1);
                result.put("message", "剪贴板内容不能为空");
                if (callback != null) callback.invoke(result);
                return;
            }

            ClipboardManager clipboard = (ClipboardManager) mUniSDKInstance.getContext().getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboard == null) {
                result.put("code", -1);
                result.put("message", "剪贴板服务不可用");
                if (callback != null) callback.invoke(result);
                return;
            }

            // Stores the text under the fixed clip label "text".
            ClipData clip = ClipData.newPlainText("text", content);
            clipboard.setPrimaryClip(clip);

            result.put("code", 0);
            result.put("message", "设置剪贴板内容成功");
            if (callback != null) callback.invoke(result);
        } else {
            result.put("code", -1);
            result.put("message", "上下文为空");
            if (callback != null) callback.invoke(result);
        }
    }

    /**
     * 辅助方法：计算目录大小
     */
    private long calculateDirectorySize(File dir) {
        long size = 0;
        // A null or nonexistent directory counts as size 0.
        if (dir != null && dir.exists()) {
            // listFiles returns null for unreadable directories, which are then skipped and add
            // nothing.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        size += file.length();
                    } else {
                        // Anything that is not a plain file is recursed into; for a folder holding
                        // a 10-byte file and a subfolder with a 5-byte file, the total is 15.
                        size += calculateDirectorySize(file);
                    }
                }
            }
        }
        return size;
    }

    /**
     * 检查权限授权状态
     */
    @UniJSMethod(uiThread = false)
    public JSONObject checkPermissions(JSONObject options) {
        Log.d(TAG, "检查权限授权状态");
        JSONObject result = new JSONObject();

        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            Context context = mUniSDKInstance.getContext();
            JSONObject permissions = new JSONObject();

            // Expects one comma-separated string, such as "android.permission.CAMERA,
            // android.permission.RECORD_AUDIO"; each entry is trimmed and used as its own key in
            // data.
            String[] permissionList = options.getString("permissions").split(",");
            for (String permission : permissionList) {
                PermissionStatus status = check(permission.trim(), context);
                permissions.put(permission.trim(), status.name());
            }

            result.put("code", 0);
            result.put("message", "检查权限成功");
            result.put("data", permissions);
        } else {
            result.put("code", -1);
            result.put("message", "上下文为空");
        }
        // Returned directly to script code as a synchronous result rather than through a callback.
        return result;
    }

    private PermissionStatus check(String permission, Context context) {
        permission = permission.trim();

        // Android 6.0以下直接返回已授权
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23 permissions are granted at install time, so every name, even an
            // unknown one, reports GRANTED.
            return PermissionStatus.GRANTED;
        }

        // 1. 检查是否已经授权
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return PermissionStatus.GRANTED;
        }

        // 2. 检查是否应向用户说明权限用途
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
            // 用户之前拒绝过，但没有勾选"不再询问"，可以再次请求
            return PermissionStatus.DENIED;
        } else {
            // 这里需要区分两种情况：
            // 情况1：首次请求（从未请求过）
            // 情况2：永久拒绝（用户已勾选不再询问）

            // 检查是否曾经请求过权限
            if (isFirstTimeAskingPermission(context, permission)) {
                // Reached when the permission is neither granted nor rationale-worthy; the record
                // map decides between a first request and permanent denial.
                return PermissionStatus.FIRST_TIME_ASKING;
            } else {
                return PermissionStatus.PERMANENTLY_DENIED;
            }
        }
    }

    // 检查是否是首次请求权限
    private boolean isFirstTimeAskingPermission(Context context, String permission) {
        // 检查权限请求记录
        if (permissionRequestMap.containsKey(permission)) {
            // The map only ever stores false, so every check after the first one, for a name that
            // is still not granted and has no rationale, returns PERMANENTLY_DENIED.
            return permissionRequestMap.get(permission);
        } else {
            // Marks the name as seen on its first check and reports this one as a first request;
            // the record lasts for the life of the process.
            permissionRequestMap.put(permission, false);
            return true;
        }
    }
}
