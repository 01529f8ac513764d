package io.dcloud.application;

import android.app.Application;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.feature.uniapp.UniAppHookProxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the uni-app host's Application. It reads assets/dcloud_uniplugins.json, keeps the
 * registered module classes by name, and creates each registered hook class and calls its
 * onCreate, as the host does in its main process.
 */
public class DCloudApplication extends Application {
    private static final String TAG = "DCloudApplication";
    private static final String PLUGINS_FILE = "dcloud_uniplugins.json";

    private final Map<String, String> moduleClasses = new LinkedHashMap<>();
    private final Map<String, UniAppHookProxy> hookProxies = new LinkedHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidResources.init(this);
        JSONArray nativePlugins = readPlugins().getJSONArray("nativePlugins");
        for (int i = 0; nativePlugins != null && i < nativePlugins.size(); i++) {
            JSONObject plugin = nativePlugins.getJSONObject(i);
            JSONArray modules = plugin.getJSONArray("plugins");
            for (int j = 0; modules != null && j < modules.size(); j++) {
                JSONObject module = modules.getJSONObject(j);
                if ("module".equals(module.getString("type"))) {
                    moduleClasses.put(module.getString("name"), module.getString("class"));
                }
            }
            String hooksClass = plugin.getString("hooksClass");
            if (hooksClass != null && !hookProxies.containsKey(hooksClass)) {
                try {
                    UniAppHookProxy proxy = (UniAppHookProxy) Class.forName(hooksClass)
                            .getDeclaredConstructor().newInstance();
                    hookProxies.put(hooksClass, proxy);
                    // Only onCreate is called here, in whichever process starts the app; the
                    // uni-app host calls onSubProcessCreate instead in its sub-processes.
                    proxy.onCreate(this);
                } catch (ReflectiveOperationException e) {
                    Log.e(TAG, "hook class not created: " + hooksClass, e);
                }
            }
        }
    }

    /** The class name registered for a module, or null. */
    public String getModuleClass(String name) {
        return moduleClasses.get(name);
    }

    /** The running instance of a registered hook class, or null. */
    public UniAppHookProxy getHookProxy(String className) {
        return hookProxies.get(className);
    }

    private JSONObject readPlugins() {
        try (InputStream in = getAssets().open(PLUGINS_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "no " + PLUGINS_FILE, e);
            return new JSONObject();
        }
    }
}
