package com.alibaba.sdk.android.settingservice.c;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the client of the remote setting service (a small working replacement): it answers
 * the keys asked from a JSON file of settings, {"key": {"value": "...", "lifetime": ms}, ...},
 * named by the system property settingservice.file (default example/settings.json), and stamps
 * each answer with the time of the fetch; a key absent from the file gets no answer. The setters
 * keep what they are given.
 */
public class c {
    private static final String TAG = "SettingClient";

    private final String appKey;
    private boolean enabled;
    private String valueA;
    private String valueB;
    private String valueC;

    public c(String appKey, String appSecret) {
        this.appKey = appKey;
    }

    public Map<String, com.alibaba.sdk.android.settingservice.b.b> a(Context context, Set<String> keys) {
        Map<String, com.alibaba.sdk.android.settingservice.b.b> fetched = new HashMap<>();
        String file = System.getProperty("settingservice.file", "example/settings.json");
        try {
            JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            long now = System.currentTimeMillis();
            for (String key : keys) {
                JSONObject setting = settings.optJSONObject(key);
                if (setting != null) {
                    fetched.put(key, new com.alibaba.sdk.android.settingservice.b.b(setting.optString("value", null),
                            setting.optLong("lifetime"), com.alibaba.sdk.android.settingservice.b.b.REMOTE, now));
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "fetch failed: " + e.getMessage());
        }
        Log.d(TAG, appKey + " fetched " + fetched.keySet() + " of " + keys);
        return fetched;
    }

    public void a(boolean enabled) {
        this.enabled = enabled;
    }

    public void a(String value) {
        this.valueA = value;
    }

    public void b(String value) {
        this.valueB = value;
    }

    public void c(String value) {
        this.valueC = value;
    }
}
