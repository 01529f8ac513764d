/*
 * Gives uni-app JavaScript one-shot location fixes, continuous location watching, and location
 * permission requests and status. getLocation first checks permission. If it is missing, it
 * requests it and parks the rest of the work in afterPermission, which onRequestPermissionsResult
 * runs later. doGetLocation then registers GPS and network listeners on the main looper and arms
 * up to three main-thread timers: the high-accuracy expiry, a 3-second last-known fallback and an
 * overall timeout. Whichever source first reaches handleLocationResult takes getLocationCallback
 * and clears it, so later sources find it null and stop. The option fields needAltitude and
 * needGeocode are shared by the one-shot and watch paths. reverseGeocode runs off the main thread
 * and posts back to it.
 */
package cn.caltarex.uniapugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;
import java.util.Locale;

/**
 * 设备定位功能类
 *
 * 支持方法：
 * - getLocation(options, callback): 获取当前位置
 * - startWatch(options, callback): 开始持续监听定位
 * - stopWatch(options, callback): 停止持续监听定位
 * - requestPermission(options, callback): 请求定位权限
 * - getPermissionStatus(): 获取定位权限状态
 */
public class LocationModule extends UniModule {

    private static final String TAG = "LocationModule";
    /**
     * Both permission helpers use this code, and onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;

    /**
     * Timers and geocode completions are posted here, and listeners are registered with the same
     * main looper. So fixes, timeouts and deliveries all run one after another on a single thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 定位管理器（首次使用时获取）
    private LocationManager locationManager;

    // 持续监听相关
    private boolean isWatching = false;
    /**
     * Receives every watch fix through invokeAndKeepAlive until stopWatch or stopLocationManager
     * clears it.
     */
    private UniJSCallback watchCallback;

    // 当前 getLocation 的回调（持久引用，用于超时触发）
    private UniJSCallback getLocationCallback;

    // 单次定位监听器
    private LocationListener singleLocationListener;

    // Network Provider 监听器
    private LocationListener networkLocationListener;

    // 持续监听监听器
    private LocationListener watchLocationListener;

    // 请求权限回调
    private UniJSCallback permissionCallback;

    // getLocation 等待权限结果后继续执行的任务
    private Runnable afterPermission;

    // 是否需要海拔
    private boolean needAltitude = false;

    // 是否需要反地理编码
    private boolean needGeocode = false;

    // 是否需要高精度等待（isHighAccuracy=true 时持续等待到超时才返回最佳结果）
    private boolean isHighAccuracy = false;
    // 高精度超时毫秒数（highAccuracyExpireTime，不少于 3000ms 时才启用高精度等待）
    private long highAccuracyExpireTime = 0;
    // 当前收集到的最佳定位结果
    private Location bestLocation = null;
    // 目标精度阈值（米，达到此阈值立即返回，不等超时）
    private double targetAccuracy = 100;

    // getLocation 缓存结果（用于 cacheTimeout）
    private JSONObject cachedLocationResult = null;
    /**
     * Wall-clock milliseconds of the last delivery. 0 means nothing is cached yet. Elapsed time is
     * compared with cacheTimeout in whole seconds.
     */
    private long cachedLocationTime = 0;

    // 获取 LocationManager
    private LocationManager getLocationManager() {
        // Fetched once and then reused. It stays null while there is no context, so every caller
        // must handle a null return.
        if (locationManager == null && mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            locationManager = (LocationManager) mUniSDKInstance.getContext()
                    .getSystemService(android.content.Context.LOCATION_SERVICE);
        }
        return locationManager;
    }

    // 移除所有定位监听器
    private void stopLocationManager() {
        // Unregisters all three listeners. Pending callbacks are dropped without being invoked.
        // The cached result and the option flags are kept.
        if (locationManager != null) {
            if (singleLocationListener != null) {
                locationManager.removeUpdates(singleLocationListener);
                singleLocationListener = null;
            }
            if (networkLocationListener != null) {
                locationManager.removeUpdates(networkLocationListener);
                networkLocationListener = null;
            }
            if (watchLocationListener != null) {
                locationManager.removeUpdates(watchLocationListener);
                watchLocationListener = null;
            }
        }
        // Clearing getLocationCallback turns any still-posted getLocation timers into no-ops,
        // because each timer acts only while the field still holds its own request's callback.
        isWatching = false;
        watchCallback = null;
        getLocationCallback = null;
        permissionCallback = null;
        afterPermission = null;
        bestLocation = null;
    }

    /**
     * Only logs. The LocationManager is obtained lazily on first use.
     */
    public LocationModule() {
        Log.d(TAG, "定位模块初始化");
    }

    // =====================================================
    // Activity 生命周期管理
    // =====================================================

    @Override
    public void onActivityDestroy() {
        Log.d(TAG, "定位模块释放");
        // Called when the hosting Activity is destroyed, so no listener or timer outlives it with
        // a live callback.
        stopLocationManager();
    }

    // =====================================================
    // 权限管理
    // =====================================================

    private boolean hasLocationPermission() {
        // True when either fine or coarse location is granted. Returns false without a context.
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return false;
        }
        Context context = mUniSDKInstance.getContext();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Maps grants to a status. Fine gives "authorizedAlways", and coarse alone gives
     * "authorizedWhenInUse". Neither gives "denied" when a rationale should be shown on API 23+,
     * and "notDetermined" otherwise. "unknown" means there is no context.
     */
    private String getPermissionStatusString() {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return "unknown";
        }
        Context context = mUniSDKInstance.getContext();

        boolean hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        if (hasFine) {
            return "authorizedAlways";
        } else if (hasCoarse) {
            return "authorizedWhenInUse";
        } else {
            // 判断是否被拒绝（需要 Activity）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                android.app.Activity activity = (android.app.Activity) context;
                boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (!shouldShow) {
                    // 可能未请求过，也可能被永久拒绝
                    return "notDetermined";
                }
                return "denied";
            }
            // Below API 23, location permissions are granted at install time, so lacking both
            // reads as not determined.
            return "notDetermined";
        }
    }

    // =====================================================
    // 方法实现
    // =====================================================

    /**
     * 获取当前位置
     *
     * options: {
     *   isHighAccuracy: boolean,         是否高精度定位
     *   highAccuracyExpireTime: number,  高精度超时毫秒数
     *   accuracy: string,                精度级别（best 时使用高精度阈值）
     *   timeout: number,                 超时时间（秒，默认5）
     *   cacheTimeout: number,            缓存时间（秒，默认0不使用缓存）
     *   altitude: boolean,               是否返回海拔
     *   geocode: boolean                 是否返回地址描述（反地理编码）
     * }
     */
    @UniJSMethod(uiThread = true)
    public void getLocation(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "获取定位，参数: " + options);

        // Both the permission checks and the LocationManager need the context.
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            invokeError(callback, -1, "上下文为空");
            return;
        }

        // 已知被拒绝时，立即返回错误
        String permStatus = getPermissionStatusString();
        // Only the rationale case short-circuits here. A status of notDetermined goes through the
        // request path below, and the afterPermission check reports the error there.
        if ("denied".equals(permStatus)) {
            invokeError(callback, -1, "定位权限被拒绝，请在系统设置中开启");
            return;
        }

        // 无权限时先请求，用户答复后再检查；回调引用直接传入
        if (!hasLocationPermission()) {
            // Clearing permissionCallback makes the permission result callback do nothing for this
            // request. The outcome is read by the check below instead, once the result arrives.
            permissionCallback = null;
            // The permission result arrives asynchronously after this method returns, so assigning
            // afterPermission after the request is still in time.
            requestLocationPermission();
            // Permission is re-checked when the user has answered the system dialog.
            afterPermission = () -> {
                if (hasLocationPermission()) {
                    doGetLocation(options, callback);
                } else {
                    invokeError(callback, -1, "定位权限被拒绝，请在系统设置中开启");
                }
            };
            return;
        }

        doGetLocation(options, callback);
    }

    /**
     * The parameter shadows the field. Inside the lambdas, getLocationCallback is this request's
     * callback and this.getLocationCallback is the currently pending one. Comparing the two by
     * identity tells a timer whether its request is still pending.
     */
    private void doGetLocation(JSONObject options, UniJSCallback getLocationCallback) {
        // A null options object is treated as empty, so every option takes its default (0, false
        // or null).
        if (options == null) {
            options = new JSONObject();
        }

        // 检查缓存
        int cacheTimeout = options.getIntValue("cacheTimeout");
        // Example: with cacheTimeout 10 and a result cached 9.8 s ago, integer division gives 9,
        // and 9 < 10 serves the cache; at 10.2 s the value is 10 and a fresh fix is requested. A
        // cache hit returns before any field changes, so its altitude and address follow the
        // earlier request's flags.
        if (cacheTimeout > 0 && cachedLocationResult != null && cachedLocationTime > 0) {
            long elapsed = (System.currentTimeMillis() - cachedLocationTime) / 1000;
            if (elapsed < cacheTimeout) {
                Log.d(TAG, "使用缓存定位结果，缓存时间: " + elapsed + "秒");
                if (getLocationCallback != null) {
                    getLocationCallback.invoke(cachedLocationResult);
                }
                return;
            }
        }

        // These are stored in fields because the listeners and handleLocationResult read them
        // later. startWatch writes needAltitude and needGeocode too, so the most recent call's
        // flags apply to both paths.
        needAltitude = options.getBooleanValue("altitude");
        needGeocode = options.getBooleanValue("geocode");
        isHighAccuracy = options.getBooleanValue("isHighAccuracy");
        highAccuracyExpireTime = options.getLongValue("highAccuracyExpireTime");
        // Reset so a best fix gathered for an earlier request is never returned for this one.
        bestLocation = null;

        // 根据参数设置目标精度阈值（用于 isHighAccuracy 提前终止）
        String accuracy = options.getString("accuracy");
        // 20 m applies to high accuracy or "best", and 100 m otherwise. Only the primary
        // listener's high-accuracy branch reads this threshold.
        if (isHighAccuracy || "best".equals(accuracy)) {
            targetAccuracy = 20;
        } else {
            targetAccuracy = 100;
        }

        // A non-null getLocationCallback means a getLocation result is still owed. Every delivery
        // path reads it, clears it and then invokes it, and every listener checks it first. Each
        // timer acts only while the request that armed it is still the pending one. Whichever
        // source reports first wins, and later timers or fixes of this request do nothing. A
        // request still pending when a new one starts is answered with an error.
        if (this.getLocationCallback != null && this.getLocationCallback != getLocationCallback) {
            invokeError(this.getLocationCallback, -1, "定位请求已被新的定位请求取代");
        }
        this.getLocationCallback = getLocationCallback;

        LocationManager manager = getLocationManager();
        // Without a manager the request is answered at once and cleared, so no timer is left
        // waiting on it.
        if (manager == null) {
            invokeError(getLocationCallback, -1, "定位服务不可用");
            this.getLocationCallback = null;
            return;
        }

        // 检查 GPS 和 Network 是否可用
        boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!gpsEnabled && !networkEnabled) {
            invokeError(getLocationCallback, -1, "没有可用的定位服务，请开启GPS或网络定位");
            this.getLocationCallback = null;
            return;
        }

        // 清除之前的监听器
        if (singleLocationListener != null) {
            // The field is not nulled because it is reassigned just below.
            manager.removeUpdates(singleLocationListener);
        }
        if (networkLocationListener != null) {
            manager.removeUpdates(networkLocationListener);
            networkLocationListener = null;
        }

        // 主监听器：接收 GPS（或无 GPS 时 Network）的定位结果
        // 谁先返回就用谁，返回后清空所有监听器
        singleLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d(TAG, "定位更新[" + location.getProvider() + "]: lat=" + location.getLatitude()
                        + ", lng=" + location.getLongitude()
                        + ", accuracy=" + location.getAccuracy());

                // 如果已经返回了结果（比如 Network 先返回），忽略后续
                if (LocationModule.this.getLocationCallback == null) return;

                // The waiting mode needs both options. Example: isHighAccuracy true with
                // highAccuracyExpireTime 2000 falls to the else branch, and the first fix returns.
                if (isHighAccuracy && highAccuracyExpireTime >= 3000) {
                    // 更新最佳定位（精度更小：数字更小说明更精确，50米 < 500米）
                    if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                        bestLocation = location;
                        Log.d(TAG, "更新最佳定位，精度: " + location.getAccuracy());
                    }
                    // 精度已达到目标阈值，提前返回
                    if (location.getAccuracy() <= targetAccuracy) {
                        Log.d(TAG, "已达到期望精度 " + targetAccuracy + "，立即返回");
                        removeAllSingleListeners(manager);
                        handleLocationResult(location);
                    }
                } else {
                    // Outside the waiting mode, the first fix from this listener is delivered, and
                    // both listeners are removed first so no further fix arrives for this request.
                    removeAllSingleListeners(manager);
                    handleLocationResult(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };

        // ========== 同时注册 Network 和 GPS，谁先返回就用谁 ==========
        // 1. 注册 NETWORK_PROVIDER（网络定位）
        //    使用 0ms 间隔、0m 距离，确保任何时刻位置变化都能回调
        if (networkEnabled) {
            // This listener never ends a high-accuracy wait early. It only improves bestLocation,
            // which the expiry or overall timer then delivers.
            networkLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.d(TAG, "Network定位更新: lat=" + location.getLatitude()
                            + ", lng=" + location.getLongitude()
                            + ", accuracy=" + location.getAccuracy());
                    if (LocationModule.this.getLocationCallback != null) {
                        // The same waiting-mode condition as the primary listener. In plain mode a
                        // network fix can win before GPS.
                        if (isHighAccuracy && highAccuracyExpireTime >= 3000) {
                            // 更新最佳定位（精度更小：数字更小说明更精确）
                            if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                                bestLocation = location;
                                Log.d(TAG, "Network更新最佳定位，精度: " + location.getAccuracy());
                            }
                        } else {
                            removeAllSingleListeners(manager);
                            handleLocationResult(location);
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onProviderDisabled(String provider) {}
            };
            // 0,0 = 0ms, 0m — 立即接收任何回调
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    0, 0,
                    networkLocationListener,
                    Looper.getMainLooper());
            Log.d(TAG, "已注册 NETWORK_PROVIDER 监听");
        }

        // 2. 注册 GPS_PROVIDER（GPS 定位）
        if (gpsEnabled) {
            // When GPS is off, the network provider feeds both listeners. The primary one can then
            // end a high-accuracy wait early through its threshold check.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0, 0, // 间隔 0ms, 距离 0m — 只要有回调就接受
                    singleLocationListener,
                    Looper.getMainLooper());
            Log.d(TAG, "已注册 GPS_PROVIDER 监听");
        } else if (networkEnabled) {
            // GPS 不可用时，用 Network 作为主 Provider
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    0, 0,
                    singleLocationListener,
                    Looper.getMainLooper());
            Log.d(TAG, "无GPS，主监听器注册到 NETWORK_PROVIDER");
        }

        // 高精度模式：达到 highAccuracyExpireTime 后强制返回最佳结果
        if (isHighAccuracy && highAccuracyExpireTime >= 3000) {
            // Fires only if some fix has been recorded, otherwise the overall timeout handles it.
            // Example: expiry 8000 ms with timeout 5 means the 5000 ms overall timer fires first
            // and already returns the best fix.
            mainHandler.postDelayed(() -> {
                if (getLocationCallback != null && this.getLocationCallback == getLocationCallback && bestLocation != null) {
                    Log.d(TAG, "高精度定位超时，返回最佳结果，精度: " + bestLocation.getAccuracy());
                    removeAllSingleListeners(manager);
                    handleLocationResult(bestLocation);
                }
            }, highAccuracyExpireTime);
        }

        // 3 秒兜底：如果 3 秒内没有新的位置更新，使用上次已知位置
        // （确保上次的定位至少是 1 分钟内的，否则太旧了不用）
        Location lastKnown = getLastKnownLocation(manager);
        // The 3-second fallback is used only outside the high-accuracy wait, and only for a
        // last-known fix less than 60000 ms old. Its timer is armed whether or not a fresh fix
        // arrives first; the callback check makes it a no-op if one does or a later request is
        // pending.
        if (lastKnown != null && (!isHighAccuracy || highAccuracyExpireTime < 3000)) {
            // The age comes from the fix's UTC time against the current time. Example: 45 s old is
            // 45000 < 60000, so the timer is armed; at 90 s old no fallback is armed.
            long age = System.currentTimeMillis() - lastKnown.getTime();
            Log.d(TAG, "上次已知位置: provider=" + lastKnown.getProvider()
                    + ", accuracy=" + lastKnown.getAccuracy()
                    + ", age=" + age / 1000 + "秒");
            if (age < 60000) { // 1 分钟内
                // Example: with timeout 2, the overall timer fires at 2000 ms, before this 3000 ms
                // fallback, and this one then does nothing.
                mainHandler.postDelayed(() -> {
                    if (getLocationCallback != null && this.getLocationCallback == getLocationCallback) {
                        Log.d(TAG, "3秒未获取新定位，使用上次已知位置兜底");
                        removeAllSingleListeners(manager);
                        handleLocationResult(lastKnown);
                    }
                }, 3000);
            }
        }

        // 整体超时处理
        int timeoutSeconds = options.getIntValue("timeout");
        if (timeoutSeconds <= 0) {
            timeoutSeconds = 5;
        }

        // On expiry, the best collected fix comes first, then a freshly read last-known fix, then
        // error code -2.
        mainHandler.postDelayed(() -> {
            if (getLocationCallback != null && this.getLocationCallback == getLocationCallback) {
                // 有最佳结果时优先返回
                if (bestLocation != null) {
                    Log.d(TAG, "定位超时，返回已有最佳结果，精度: " + bestLocation.getAccuracy());
                    removeAllSingleListeners(manager);
                    handleLocationResult(bestLocation);
                    return;
                }
                // 尝试返回上次已知位置
                Location fallbackLocation = getLastKnownLocation(manager);
                if (fallbackLocation != null) {
                    Log.d(TAG, "定位超时，使用 getLastKnownLocation 兜底");
                    removeAllSingleListeners(manager);
                    handleLocationResult(fallbackLocation);
                    return;
                }
                Log.d(TAG, "获取定位超时，无任何可用位置");
                removeAllSingleListeners(manager);
                UniJSCallback cb = this.getLocationCallback;
                // The field is cleared before the error is sent, so no later source can answer
                // this request again.
                this.getLocationCallback = null;
                invokeError(cb, -2, "获取定位超时");
            }
        }, (long) timeoutSeconds * 1000);
    }

    /**
     * 获取上次已知位置（取 GPS 与 Network 中较新的一个）
     */
    @SuppressWarnings("MissingPermission")
    private Location getLastKnownLocation(LocationManager manager) {
        // getLastKnownLocation can throw, for instance a SecurityException without permission. Any
        // exception here yields null, which callers treat as no fix.
        try {
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // The newer fix by getTime wins. When the times are equal, the strict comparison picks
            // the network fix.
            if (gps != null && network != null) {
                // 时间更近的优先
                return gps.getTime() > network.getTime() ? gps : network;
            }
            return gps != null ? gps : network;
        } catch (Exception e) {
            Log.e(TAG, "获取上次已知位置失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 移除所有单次定位监听器
     */
    private void removeAllSingleListeners(LocationManager manager) {
        // The primary listener is unregistered but its reference is kept, to be removed again by
        // the next request. The secondary field is cleared.
        if (singleLocationListener != null) {
            manager.removeUpdates(singleLocationListener);
        }
        if (networkLocationListener != null) {
            manager.removeUpdates(networkLocationListener);
            networkLocationListener = null;
        }
    }

    /**
     * 处理定位结果
     */
    private void handleLocationResult(Location location) {
        // Guards against a second source arriving after the request was already answered.
        if (getLocationCallback == null) return;

        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("success", true);
        result.put("latitude", location.getLatitude());
        result.put("longitude", location.getLongitude());
        // Clamped so the reported speed is never negative. verticalAccuracy is present only on API
        // 26 and later.
        result.put("speed", Math.max(location.getSpeed(), 0f));
        result.put("accuracy", location.getAccuracy());
        result.put("horizontalAccuracy", location.getAccuracy());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result.put("verticalAccuracy", location.getVerticalAccuracyMeters());
        }
        result.put("timestamp", location.getTime());

        if (needAltitude) {
            result.put("altitude", location.getAltitude());
        }

        // 缓存结果
        cachedLocationResult = result.clone();
        cachedLocationTime = System.currentTimeMillis();

        // 是否需要反地理编码（耗时操作，异步处理）
        if (needGeocode && mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            // getLocationCallback is cleared before the geocode starts, so the request's timers do
            // nothing while it runs; a failed or empty geocode still delivers the result without
            // "address".
            UniJSCallback finalCallback = getLocationCallback;
            getLocationCallback = null;
            // The geocode thread adds "address" to result, then the completion runs on the main
            // thread.
            reverseGeocode(location, result, (geocodeResult) -> {
                // 更新缓存并回调返回
                cachedLocationResult = geocodeResult.clone();
                finalCallback.invoke(geocodeResult);
            });
            return;
        }

        // 不需要地理编码，直接返回
        UniJSCallback finalCallback = getLocationCallback;
        getLocationCallback = null;
        // Cleared before invoking, matching every other delivery path.
        finalCallback.invoke(result);
    }

    /**
     * 开始持续监听定位
     *
     * options: {
     *   isHighAccuracy: boolean,    是否高精度定位
     *   accuracy: string,           精度级别
     *   distanceFilter: number,     距离变化阈值（米，默认10）
     *   altitude: boolean,          是否返回海拔
     *   geocode: boolean            是否返回地址描述
     * }
     */
    @UniJSMethod(uiThread = true)
    public void startWatch(JSONObject options, UniJSCallback callback) {
        // Unlike getLocation, this never asks for permission. It fails at once unless fine or
        // coarse is already granted.
        Log.d(TAG, "开始监听定位，参数: " + options);

        if (!hasLocationPermission()) {
            invokeError(callback, -1, "定位权限被拒绝，请在系统设置中开启");
            return;
        }

        if (options == null) {
            options = new JSONObject();
        }

        needAltitude = options.getBooleanValue("altitude");
        needGeocode = options.getBooleanValue("geocode");
        String accuracy = options.getString("accuracy");
        boolean isHighAccuracy = options.getBooleanValue("isHighAccuracy");
        // Defaults to 10 m when absent, zero or negative. Example: 25 means updates only after
        // moving 25 m.
        float distanceFilter = options.getFloatValue("distanceFilter");
        if (distanceFilter <= 0) {
            distanceFilter = 10f;
        }

        // Set before the manager checks, so each failure path below has to reset both.
        this.watchCallback = callback;
        this.isWatching = true;

        LocationManager manager = getLocationManager();
        if (manager == null) {
            invokeError(callback, -1, "定位服务不可用");
            isWatching = false;
            watchCallback = null;
            return;
        }

        // Uses one provider, picked in the order GPS, network, then fused on API 31+.
        String provider = getBestProvider(manager);
        if (provider == null) {
            invokeError(callback, -1, "没有可用的定位服务，请开启GPS或网络定位");
            isWatching = false;
            watchCallback = null;
            return;
        }

        // 移除旧的监听
        if (watchLocationListener != null) {
            // Only one watch runs at a time. A new startWatch replaces the listener and the
            // callback.
            manager.removeUpdates(watchLocationListener);
        }

        // The local isHighAccuracy shadows the field and only chooses the interval: 0 ms for high
        // accuracy, 1000 ms otherwise. The distance filter applies to both.
        int minTime = isHighAccuracy ? 0 : 1000; // 高精度间隔0ms

        watchLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Drops fixes that arrive after stopWatch has run.
                if (!isWatching || watchCallback == null) {
                    return;
                }
                Log.d(TAG, "持续定位更新: lat=" + location.getLatitude()
                        + ", lng=" + location.getLongitude());

                // buildLocationResult reads needAltitude when each fix arrives, so a later
                // getLocation that changes the flag also changes the watch output.
                JSONObject result = buildLocationResult(location);

                // 反地理编码
                if (needGeocode && mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
                    // Each fix starts its own geocode thread, so geocoded results can reach
                    // JavaScript in a different order than the fixes.
                    reverseGeocode(location, result, (geoResult) -> {
                        // Checked again because stopWatch may run while the geocode is in
                        // progress.
                        if (isWatching && watchCallback != null) {
                            watchCallback.invokeAndKeepAlive(geoResult);
                        }
                    });
                    return;
                }

                // Keeps the JavaScript callback alive so the same callback receives every later
                // fix.
                watchCallback.invokeAndKeepAlive(result);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };

        manager.requestLocationUpdates(provider, minTime, distanceFilter,
                watchLocationListener, Looper.getMainLooper());
    }

    /**
     * 停止持续监听定位
     */
    @UniJSMethod(uiThread = true)
    public void stopWatch(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "停止监听定位");

        // Removes only the watch listener. A pending getLocation is left running. Calling this
        // without an active watch still reports success.
        if (locationManager != null && watchLocationListener != null) {
            locationManager.removeUpdates(watchLocationListener);
            watchLocationListener = null;
        }

        isWatching = false;
        watchCallback = null;

        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("message", "已停止监听");
            result.put("success", true);
            callback.invoke(result);
        }
    }

    /**
     * 请求定位权限
     *
     * options: {
     *   type: string  "always" 时请求后台定位，否则仅请求前台定位
     * }
     */
    @UniJSMethod(uiThread = true)
    public void requestPermission(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "请求定位权限，参数: " + options);

        // Already granted, so no dialog is shown and the current status is answered immediately.
        if (hasLocationPermission()) {
            if (callback != null) {
                String status = getPermissionStatusString();
                JSONObject result = new JSONObject();
                result.put("code", 0);
                result.put("status", status);
                result.put("granted", true);
                result.put("success", true);
                callback.invoke(result);
            }
            return;
        }

        // Stored for onRequestPermissionsResult, which answers it once and then clears it.
        this.permissionCallback = callback;

        // 检查是否请求后台定位
        if (options != null && "always".equals(options.getString("type"))) {
            requestLocationPermissionAlways();
        } else {
            requestLocationPermission();
        }
    }

    /**
     * 获取定位权限状态
     * 返回: { status: string, granted: boolean }
     */
    @UniJSMethod(uiThread = false)
    public String getPermissionStatus() {
        // Returned synchronously as a JSON string, not through a callback.
        String status = getPermissionStatusString();
        JSONObject result = new JSONObject();
        result.put("status", status);
        result.put("granted", hasLocationPermission());
        return result.toJSONString();
    }

    // =====================================================
    // 权限请求辅助方法
    // =====================================================

    private void requestLocationPermission() {
        // Nothing is requested unless the context is an Activity, and in that case no result
        // callback follows.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof android.app.Activity) {
            android.app.Activity activity = (android.app.Activity) mUniSDKInstance.getContext();
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    PERMISSION_REQUEST_CODE
            );
        }
    }

    private void requestLocationPermissionAlways() {
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof android.app.Activity) {
            android.app.Activity activity = (android.app.Activity) mUniSDKInstance.getContext();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        },
                        PERMISSION_REQUEST_CODE
                );
            } else {
                requestLocationPermission();
            }
        }
    }

    /**
     * 权限请求结果回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permissions and grantResults arguments are ignored, and the state is read again. A
        // single result can serve both a parked getLocation and a requestPermission callback, with
        // getLocation's work running first.
        if (requestCode == PERMISSION_REQUEST_CODE && afterPermission != null) {
            Runnable next = afterPermission;
            afterPermission = null;
            next.run();
        }
        if (requestCode == PERMISSION_REQUEST_CODE && permissionCallback != null) {
            String status = getPermissionStatusString();
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("status", status);
            result.put("granted", hasLocationPermission());
            result.put("success", true);
            UniJSCallback cb = permissionCallback;
            permissionCallback = null;
            cb.invoke(result);
        }
    }

    // =====================================================
    // 工具方法
    // =====================================================

    /**
     * 构建定位结果 JSONObject
     */
    private JSONObject buildLocationResult(Location location) {
        // Same shape as handleLocationResult's result, but nothing is cached or delivered. It is
        // used for watch fixes.
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("success", true);
        result.put("latitude", location.getLatitude());
        result.put("longitude", location.getLongitude());
        result.put("speed", Math.max(location.getSpeed(), 0f));
        result.put("accuracy", location.getAccuracy());
        result.put("horizontalAccuracy", location.getAccuracy());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result.put("verticalAccuracy", location.getVerticalAccuracyMeters());
        }
        result.put("timestamp", location.getTime());

        if (needAltitude) {
            result.put("altitude", location.getAltitude());
        }

        return result;
    }

    /**
     * 获取最优定位 Provider
     */
    private String getBestProvider(LocationManager manager) {
        // Returns null when no provider is enabled, and startWatch reports that as an error.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (manager.isProviderEnabled(LocationManager.FUSED_PROVIDER)) {
                return LocationManager.FUSED_PROVIDER;
            }
        }
        return null;
    }

    /**
     * 反地理编码（异步线程执行 Geocoder，回调在主线程）
     */
    private void reverseGeocode(Location location, JSONObject result, GeocodeCallback onComplete) {
        // Runs on a new thread per call, since Geocoder.getFromLocation blocks. It asks for at
        // most 1 address.
        new Thread(() -> {
            try {
                Context context = mUniSDKInstance.getContext();
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(
                        location.getLatitude(),
                        location.getLongitude(),
                        1
                );

                // A null or empty list leaves result without an "address" key.
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);

                    JSONObject addressJson = new JSONObject();

                    // Each part is added only when the geocoder supplied it.
                    if (address.getCountryName() != null) {
                        addressJson.put("country", address.getCountryName());
                    }
                    if (address.getAdminArea() != null) {
                        addressJson.put("province", address.getAdminArea());
                    }
                    if (address.getLocality() != null) {
                        addressJson.put("city", address.getLocality());
                    }
                    if (address.getSubLocality() != null) {
                        addressJson.put("district", address.getSubLocality());
                    }
                    if (address.getThoroughfare() != null) {
                        addressJson.put("street", address.getThoroughfare());
                    }
                    if (address.getSubThoroughfare() != null) {
                        addressJson.put("streetNum", address.getSubThoroughfare());
                    }
                    if (address.getPostalCode() != null) {
                        addressJson.put("postalCode", address.getPostalCode());
                    }

                    // 拼接完整地址描述
                    StringBuilder desc = new StringBuilder();
                    // The parts are joined without separators in the order province, city,
                    // district, street, number. The city is skipped when it equals the province,
                    // so a shared name appears once.
                    if (address.getAdminArea() != null) desc.append(address.getAdminArea());
                    if (address.getLocality() != null && !address.getLocality().equals(address.getAdminArea())) {
                        desc.append(address.getLocality());
                    }
                    if (address.getSubLocality() != null) desc.append(address.getSubLocality());
                    if (address.getThoroughfare() != null) desc.append(address.getThoroughfare());
                    if (address.getSubThoroughfare() != null) desc.append(address.getSubThoroughfare());
                    addressJson.put("address", desc.toString());

                    result.put("address", addressJson);
                    Log.d(TAG, "反地理编码成功: " + desc);
                } else {
                    Log.d(TAG, "反地理编码无结果");
                }
            } catch (Exception e) {
                Log.e(TAG, "反地理编码失败: " + e.getMessage());
            }

            // 回调放到主线程执行
            mainHandler.post(() -> onComplete.onResult(result));
        }).start();
    }

    /**
     * Completion callback for reverseGeocode, always run on the main thread.
     */
    private interface GeocodeCallback {
        void onResult(JSONObject result);
    }

    /**
     * 返回错误结果
     */
    private void invokeError(UniJSCallback callback, int code, String message) {
        // A null callback is skipped. Errors carry code -1 for general failures and -2 for the
        // getLocation timeout, with success false.
        if (callback != null) {
            JSONObject error = new JSONObject();
            error.put("code", code);
            error.put("message", message);
            error.put("success", false);
            callback.invoke(error);
        }
    }
}
