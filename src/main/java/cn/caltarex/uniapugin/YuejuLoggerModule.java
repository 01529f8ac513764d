/*
 * Bridges UniApp JavaScript calls to Android's own log and to the TLog service of the AliHa
 * adapter. initTLog assembles an AliHaConfig from call options, falling back to AndroidManifest
 * meta-data and the package version name. It then registers the tlog plugin, starts the adapter,
 * applies a log level and sets isInitialized. log always writes to android.util.Log, and also
 * writes to TLogService once initialized. The level methods logv to loge, and uploadLog, only act
 * after a successful initTLog; before that they warn and return.
 */
package cn.caltarex.uniapugin;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.ha.adapter.AliHaAdapter;
import com.alibaba.ha.adapter.AliHaConfig;
import com.alibaba.ha.adapter.Plugin;
import com.alibaba.ha.adapter.service.tlog.TLogLevel;
import com.alibaba.ha.adapter.service.tlog.TLogService;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Locale;

/**
 * Native logger module for UniApp
 */
public class YuejuLoggerModule extends UniModule {
    
    /**
     * Used for the module's own diagnostics and as the fallback tag whenever a caller passes no
     * tag or an empty one.
     */
    private static final String TAG = "YuejuLogger";
    
    // Meta-data keys for AhaSDK configuration
    private static final String META_APP_KEY = "com.aliyun.ams.appKey";
    private static final String META_APP_SECRET = "com.aliyun.ams.appSecret";
    private static final String META_RSA_PUBLIC_KEY = "com.aliyun.ams.rsaPublicKey";
    /**
     * Read with a fallback of "official" when the bundle has no such key.
     */
    private static final String META_CHANNEL = "com.aliyun.ams.channel";
    
    /**
     * Set only at the end of a run of initTLog that throws nothing, and never reset. Any later
     * initTLog call is therefore a no-op, even with different options.
     */
    private boolean isInitialized = false;
    
    // 构造函数，确保模块被加载
    public YuejuLoggerModule() {
        android.util.Log.d(TAG, "YuejuLoggerModule: 构造函数被调用，模块已加载");
    }
    
    /**
     * 初始化TLog服务
     * @param options 初始化选项
     */
    @UniJSMethod(uiThread = false)
    public void initTLog(JSONObject options) {
        // A second call returns here and ignores its options.
        if (isInitialized) {
            android.util.Log.i(TAG, "TLog already initialized");
            return;
        }
        
        try {
            // Null when getMetaData catches an exception, or when the application declares no
            // meta-data; each fallback below checks for null before reading it.
            Bundle metaData = getMetaData();
            
            // 优先使用参数传递，其次使用AndroidManifest.xml配置
            String appKey = options.getString("appKey");
            // A value passed in options always wins, and an empty string counts as passed, since
            // only null triggers the fallback.
            if (appKey == null && metaData != null) {
                // Reads with get(...).toString() rather than getString, so a manifest value stored
                // in the bundle as a non-String type still yields text.
                appKey = metaData.get(META_APP_KEY).toString();
            }
            
            String appSecret = options.getString("appSecret");
            if (appSecret == null && metaData != null) {
                appSecret = metaData.getString(META_APP_SECRET);
            }
            
            String rsaPublicKey = options.getString("rsaPublicKey");
            if (rsaPublicKey == null && metaData != null) {
                rsaPublicKey = metaData.getString(META_RSA_PUBLIC_KEY);
            }
            
            // 其他可选参数
            String channel = options.getString("channel");
            // If metaData is null, channel stays null and is passed to the config as null.
            if (channel == null && metaData != null) {
                channel = metaData.getString(META_CHANNEL, "official");
            }
            
            // Unlike the keys above, this needs no meta-data; getAppVersion supplies the package
            // versionName or "1.0.0".
            String appVersion = options.getString("appVersion");
            if (appVersion == null) {
                appVersion = getAppVersion();
            }
            
            String userNick = options.getString("userNick");
            // Read here but applied only after the adapter has started.
            String logLevel = options.getString("logLevel");
            
            // 验证必需参数
            if (appKey == null || appSecret == null || rsaPublicKey == null) {
                android.util.Log.e(TAG, "Missing required parameters for TLog initialization");
                return;
            }
            
            // 获取Application实例
            Application application = (Application) mUniSDKInstance.getContext().getApplicationContext();
            
            // 创建AHA配置
            AliHaConfig config = new AliHaConfig();
            config.appKey = appKey;
            config.appVersion = appVersion;
            config.appSecret = appSecret;
            config.channel = channel;
            config.userNick = userNick;
            config.application = application;
            // Both application and context end up as the same application context.
            config.context = mUniSDKInstance.getContext().getApplicationContext();
            config.isAliyunos = false; // 非阿里云OS设备
            config.rsaPublicKey = rsaPublicKey;
            
            // 配置数据采集选项
            if (options.containsKey("noCollectionDataType")) {
                JSONObject noCollectionDataType = options.getJSONObject("noCollectionDataType");
                // Builds a bitmask from the three flags. For example, noDeviceData and
                // noNetworkData true gives 0x01 | 0x04 = 5. When the key is absent,
                // config.noCollectionDataType keeps whatever AliHaConfig defaults it to.
                int dataType = 0;
                // fastjson's getBooleanValue yields false for a missing key, so an omitted flag
                // leaves its bit clear.
                if (noCollectionDataType.getBooleanValue("noDeviceData")) {
                    dataType |= 0x01;
                }
                if (noCollectionDataType.getBooleanValue("noOsData")) {
                    dataType |= 0x02;
                }
                if (noCollectionDataType.getBooleanValue("noNetworkData")) {
                    dataType |= 0x04;
                }
                config.noCollectionDataType = dataType;
            }
            
            // 添加插件并启动AHA服务
            AliHaAdapter.getInstance().addPlugin(Plugin.tlog);
            AliHaAdapter.getInstance().start(config);
            
            // 设置日志级别
            if (logLevel != null) {
                // Matching is case-insensitive, using Locale.ROOT so the device locale cannot
                // alter letters. For example, "warn" maps to WARN. Any unrecognised value, like a
                // missing one, falls back to ERROR.
                switch (logLevel.toUpperCase(Locale.ROOT)) {
                    case "VERBOSE":
                        TLogService.updateLogLevel(TLogLevel.VERBOSE);
                        break;
                    case "DEBUG":
                        TLogService.updateLogLevel(TLogLevel.DEBUG);
                        break;
                    case "INFO":
                        TLogService.updateLogLevel(TLogLevel.INFO);
                        break;
                    case "WARN":
                        TLogService.updateLogLevel(TLogLevel.WARN);
                        break;
                    case "ERROR":
                        TLogService.updateLogLevel(TLogLevel.ERROR);
                        break;
                    default:
                        TLogService.updateLogLevel(TLogLevel.ERROR);
                }
            } else {
                TLogService.updateLogLevel(TLogLevel.ERROR);
            }

            // Reached only when start and the level update threw nothing; the level methods and
            // uploadLog check this flag.
            isInitialized = true;
            android.util.Log.i(TAG, "TLog initialized successfully");

        } catch (Exception e) {
            // Failures are logged and swallowed, so the JavaScript side gets no error and
            // isInitialized stays false.
            android.util.Log.e(TAG, "Failed to initialize TLog: " + e.getMessage());
        }
    }
    
    /**
     * 从AndroidManifest.xml获取meta-data配置
     */
    private Bundle getMetaData() {
        try {
            Context context = mUniSDKInstance.getContext();
            // Returns the metaData field of ApplicationInfo, which itself can be null when no
            // meta-data is declared.
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to get meta-data: " + e.getMessage());
            return null;
        }
    }
    
    
    /**
     * 获取应用版本
     */
    private String getAppVersion() {
        try {
            Context context = mUniSDKInstance.getContext();
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to get app version: " + e.getMessage());
            // Fallback version used when the package lookup throws.
            return "1.0.0";
        }
    }
    
    /**
     * 记录普通日志
     * @param options 日志参数
     */
    @UniJSMethod(uiThread = false)
    public void log(JSONObject options) {
        // Levels here must match "Debug", "Info", "Warn" or "Error" exactly, unlike initTLog's
        // case-insensitive levels. Any other value, such as "debug", is logged at info.
        String level = options.getString("level");
        String message = options.getString("message");
        String tag = options.getString("tag");
        // The fallback model here is "SampleApp", whereas logv to loge fall back to "UniApp".
        String model = options.getString("model");
        
        // 使用提供的tag或默认tag
        String logTag = (tag != null && !tag.isEmpty()) ? tag : TAG;
        // 使用提供的model或默认model
        String logModel = (model != null && !model.isEmpty()) ? model : "SampleApp";
        
        // 同时使用原生Android日志
        switch (level) {
            case "Debug":
                android.util.Log.d(logTag, message);
                break;
            case "Info":
                android.util.Log.i(logTag, message);
                break;
            case "Warn":
                android.util.Log.w(logTag, message);
                break;
            case "Error":
                android.util.Log.e(logTag, message);
                break;
            default:
                android.util.Log.i(logTag, message);
        }
        
        // AHASDK集成
        if (isInitialized) {
            // The Android log line has already been written, so a TLog failure here is only
            // reported, not rethrown.
            try {
                switch (level) {
                    case "Debug":
                        TLogService.logd(logModel, logTag, message);
                        break;
                    case "Info":
                        TLogService.logi(logModel, logTag, message);
                        break;
                    case "Warn":
                        TLogService.logw(logModel, logTag, message);
                        break;
                    case "Error":
                        TLogService.loge(logModel, logTag, message);
                        break;
                    default:
                        TLogService.logi(logModel, logTag, message);
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "Failed to log to TLog: " + e.getMessage());
            }
        }
    }
    
    /**
     * Verbose级别日志
     */
    @UniJSMethod(uiThread = false)
    public void logv(JSONObject options) {
        // Unlike log, the level methods write nothing to android.util.Log when uninitialized; they
        // warn under TAG and drop the message.
        if (!isInitialized) {
            android.util.Log.w(TAG, "TLog not initialized");
            return;
        }
        
        // logv to loge share this shape and differ only in the TLogService call. None wraps that
        // call in a try/catch, so an exception from it propagates to the caller.
        String model = options.getString("model");
        String tag = options.getString("tag");
        String message = options.getString("message");
        
        // 使用提供的model或默认model
        String logModel = (model != null && !model.isEmpty()) ? model : "UniApp";
        
        // 使用提供的tag或默认tag
        String logTag = (tag != null && !tag.isEmpty()) ? tag : TAG;
        
        // 使用ALI HA日志服务
        TLogService.logv(logModel, logTag, message);
    }
    
    /**
     * Debug级别日志
     */
    @UniJSMethod(uiThread = false)
    public void logd(JSONObject options) {
        // Debug-level counterpart of logv, with the same guard, defaults and propagation.
        if (!isInitialized) {
            android.util.Log.w(TAG, "TLog not initialized");
            return;
        }
        
        String model = options.getString("model");
        String tag = options.getString("tag");
        String message = options.getString("message");
        
        // 使用提供的model或默认model
        String logModel = (model != null && !model.isEmpty()) ? model : "UniApp";
        
        // 使用提供的tag或默认tag
        String logTag = (tag != null && !tag.isEmpty()) ? tag : TAG;
        
        // 使用ALI HA日志服务
        TLogService.logd(logModel, logTag, message);
    }
    
    /**
     * Info级别日志
     */
    @UniJSMethod(uiThread = false)
    public void logi(JSONObject options) {
        // Info-level counterpart of logv.
        if (!isInitialized) {
            android.util.Log.w(TAG, "TLog not initialized");
            return;
        }
        
        String model = options.getString("model");
        String tag = options.getString("tag");
        String message = options.getString("message");
        
        // 使用提供的model或默认model
        String logModel = (model != null && !model.isEmpty()) ? model : "UniApp";
        
        // 使用提供的tag或默认tag
        String logTag = (tag != null && !tag.isEmpty()) ? tag : TAG;
        
        // 使用ALI HA日志服务
        TLogService.logi(logModel, logTag, message);
    }
    
    /**
     * Warn级别日志
     */
    @UniJSMethod(uiThread = false)
    public void logw(JSONObject options) {
        // Warn-level counterpart of logv.
        if (!isInitialized) {
            android.util.Log.w(TAG, "TLog not initialized");
            return;
        }
        
        String model = options.getString("model");
        String tag = options.getString("tag");
        String message = options.getString("message");
        
        // 使用提供的model或默认model
        String logModel = (model != null && !model.isEmpty()) ? model : "UniApp";
        
        // 使用提供的tag或默认tag
        String logTag = (tag != null && !tag.isEmpty()) ? tag : TAG;
        
        // 使用ALI HA日志服务
        TLogService.logw(logModel, logTag, message);
    }
    
    /**
     * Error级别日志
     */
    @UniJSMethod(uiThread = false)
    public void loge(JSONObject options) {
        // Error-level counterpart of logv.
        if (!isInitialized) {
            android.util.Log.w(TAG, "TLog not initialized");
            return;
        }
        
        String model = options.getString("model");
        String tag = options.getString("tag");
        String message = options.getString("message");
        
        // 使用提供的model或默认model
        String logModel = (model != null && !model.isEmpty()) ? model : "UniApp";
        
        // 使用提供的tag或默认tag
        String logTag = (tag != null && !tag.isEmpty()) ? tag : TAG;
        
        // 使用ALI HA日志服务
        TLogService.loge(logModel, logTag, message);
    }
    
    
    /**
     * 手动触发日志上传
     */
    @UniJSMethod(uiThread = false)
    public void uploadLog(JSONObject options) {
        // Upload depends on the adapter started by initTLog, so nothing is attempted before that.
        if (!isInitialized) {
            android.util.Log.w(TAG, "TLog not initialized, cannot upload log");
            return;
        }
        
        String comment = options.getString("comment");
        // A missing or empty comment is replaced so the upload always carries a non-empty
        // description.
        if (comment == null || comment.isEmpty()) {
            comment = "Manual upload from UniApp";
        }
        
        try {
            // 触发TLog日志上传
            TLogService.positiveUploadTlog(comment);
            android.util.Log.i(TAG, "TLog upload triggered with comment: " + comment);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to upload TLog: " + e.getMessage());
        }
    }
}
