package com.alibaba.sdk.android.settingservice.a;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.settingservice.c.c;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class a {
    /**
     * Fixed at three threads with an unbounded queue, so extra tasks wait instead of being
     * rejected. The 60 s keep-alive has no effect because the core size equals the maximum.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Null until a(Application) or a(Context) is called, and passed as-is to the store and the
     * client.
     */
    private Context context;
    private final ConcurrentHashMap<String, com.alibaba.sdk.android.settingservice.b.b> cache = new ConcurrentHashMap<>();
    /**
     * Holds keys registered through b(String) before they were cached. a() refreshes these
     * together with every cached key, and they are never removed. A concurrent set, as a()
     * copies it on a pool thread while b(String) adds to it.
     */
    private final Set<String> pendingKeys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final com.alibaba.sdk.android.settingservice.c.a store;
    private final c client;

    public a(String appKey, String appSecret) {
        this.store = new com.alibaba.sdk.android.settingservice.c.a(appKey, appSecret);
        this.client = new c(appKey, appSecret);
    }

    // Merges settings into the cache; an already cached entry is not replaced by one whose b() is 2
    private void merge(Map<String, com.alibaba.sdk.android.settingservice.b.b> settings) {
        if (settings == null || settings.isEmpty()) {
            return;
        }
        synchronized (this) {
            for (Map.Entry<String, com.alibaba.sdk.android.settingservice.b.b> entry : settings.entrySet()) {
                if (!this.cache.containsKey(entry.getKey()) || entry.getValue().b() != 2) {
                    this.cache.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * An empty key set returns without invoking the callback.
     */
    private void fetch(final Set<String> keys, final b callback, boolean async) {
        if (keys.isEmpty()) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Map<String, com.alibaba.sdk.android.settingservice.b.b> fetched = client.a(context, keys);
                if (fetched != null && !fetched.isEmpty()) {
                    // Fetched entries overwrite the cache unconditionally, unlike the merge in
                    // merge(Map), and the whole cache is then handed to the store. The callback
                    // runs even when nothing was fetched.
                    cache.putAll(fetched);
                    store.a(context, cache);
                }
                if (callback != null) {
                    callback.a();
                }
            }
        };
        if (async) {
            executor.execute(task);
        } else {
            task.run();
        }
    }

    // Collects the given key if it is not cached yet, plus every cached key whose lifetime has expired
    private Set<String> keysToFetch(String key) {
        Set<String> keys = new HashSet<>();
        if (this.cache.isEmpty()) {
            if (!TextUtils.isEmpty(key)) {
                keys.add(key);
            }
        } else {
            if (!TextUtils.isEmpty(key) && !this.cache.containsKey(key)) {
                keys.add(key);
            }
            long now = System.currentTimeMillis();
            for (Map.Entry<String, com.alibaba.sdk.android.settingservice.b.b> entry : this.cache.entrySet()) {
                com.alibaba.sdk.android.settingservice.b.b setting = entry.getValue();
                // Entries with b <= 0 never expire. Example: b = 60000, d = 1000000 and now =
                // 1070000 give 70000 >= 60000, so the key is refetched. Because of abs, a clock
                // that has gone back by b or more also marks the key.
                if (setting.b > 0L && Math.abs(now - setting.d) >= setting.b) {
                    keys.add(entry.getKey());
                }
            }
        }
        return keys;
    }

    public com.alibaba.sdk.android.settingservice.b.b a(String key) {
        com.alibaba.sdk.android.settingservice.b.b setting = this.cache.get(key);
        if (setting == null) {
            // On a miss, merges what the store returns for the key and reads again. The result can
            // still be null.
            merge(this.store.a(this.context, key));
            return this.cache.get(key);
        }
        return setting;
    }

    public void a() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, com.alibaba.sdk.android.settingservice.b.b> stored = store.a(context);
                merge(stored);
                Set<String> keys = new HashSet<>();
                keys.addAll(cache.keySet());
                keys.addAll(pendingKeys);
                fetch(keys, null, true);
            }
        });
    }

    public void a(Application application) {
        if (application != null) {
            this.context = application.getApplicationContext();
        }
    }

    public void a(Context context) {
        this.context = context;
    }

    public void a(String key, b callback) {
        fetch(keysToFetch(key), callback, true);
    }

    public void a(boolean enabled) {
        this.client.a(enabled);
    }

    public void b(String key) {
        if (!this.cache.containsKey(key)) {
            this.pendingKeys.add(key);
        }
    }

    public void c(String key) {
        fetch(keysToFetch(key), null, true);
    }

    public void d(String key) {
        fetch(keysToFetch(key), null, false);
    }

    public void e(String value) {
        this.store.a(value);
        this.client.a(value);
    }

    public void f(String value) {
        this.client.b(value);
    }

    public void g(String value) {
        this.client.c(value);
    }
}
