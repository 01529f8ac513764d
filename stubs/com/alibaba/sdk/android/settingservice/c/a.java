package com.alibaba.sdk.android.settingservice.c;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the setting service's local store (a small working replacement): the settings
 * live in the app's SharedPreferences "settingservice_<appKey>", one JSON string
 * {"value","lifetime","time"} per key; what it reads back has origin 2 (local store).
 */
public class a {
    private static final String TAG = "SettingStore";

    private final String appKey;
    private String value;

    public a(String appKey, String appSecret) {
        this.appKey = appKey;
    }

    /** The stored setting of key, as a map of at most one entry. */
    public Map<String, com.alibaba.sdk.android.settingservice.b.b> a(Context context, String key) {
        Map<String, com.alibaba.sdk.android.settingservice.b.b> settings = new HashMap<>();
        String stored = prefs(context).getString(key, null);
        if (stored != null) {
            put(settings, key, stored);
        }
        return settings;
    }

    /** Every stored setting. */
    public Map<String, com.alibaba.sdk.android.settingservice.b.b> a(Context context) {
        Map<String, com.alibaba.sdk.android.settingservice.b.b> settings = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            put(settings, entry.getKey(), (String) entry.getValue());
        }
        return settings;
    }

    /** Stores the whole cache in place of what was stored. */
    public void a(Context context, Map<String, com.alibaba.sdk.android.settingservice.b.b> cache) {
        SharedPreferences.Editor editor = prefs(context).edit().clear();
        for (Map.Entry<String, com.alibaba.sdk.android.settingservice.b.b> entry : cache.entrySet()) {
            com.alibaba.sdk.android.settingservice.b.b setting = entry.getValue();
            try {
                editor.putString(entry.getKey(), new JSONObject().put("value", setting.a)
                        .put("lifetime", setting.b).put("time", setting.d).toString());
            } catch (JSONException e) {
                Log.e(TAG, "not stored: " + entry.getKey());
            }
        }
        editor.apply();
        Log.d(TAG, "stored " + cache.keySet());
    }

    public void a(String value) {
        this.value = value;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settingservice_" + appKey, Context.MODE_PRIVATE);
    }

    private static void put(Map<String, com.alibaba.sdk.android.settingservice.b.b> settings, String key, String stored) {
        try {
            JSONObject json = new JSONObject(stored);
            settings.put(key, new com.alibaba.sdk.android.settingservice.b.b(json.optString("value", null),
                    json.getLong("lifetime"), com.alibaba.sdk.android.settingservice.b.b.LOCAL, json.getLong("time")));
        } catch (JSONException e) {
            Log.e(TAG, "unreadable setting: " + key);
        }
    }
}
