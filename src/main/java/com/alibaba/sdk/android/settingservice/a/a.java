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
    private static final ThreadPoolExecutor f = new ThreadPoolExecutor(3, 3, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Null until a(Application) or a(Context) is called, and passed as-is to b and c.
     */
    private Context d;
    private final ConcurrentHashMap<String, com.alibaba.sdk.android.settingservice.b.b> a_5 = new ConcurrentHashMap<>();
    /**
     * Holds keys registered through b(String) before they were cached. a() refreshes these
     * together with every cached key, and they are never removed. A concurrent set, as a()
     * copies it on a pool thread while b(String) adds to it.
     */
    private final Set<String> e = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final com.alibaba.sdk.android.settingservice.c.a b;
    private final c c;

    public a(String appKey, String appSecret) {
        this.b = new com.alibaba.sdk.android.settingservice.c.a(appKey, appSecret);
        this.c = new c(appKey, appSecret);
    }

    // Merges settings into the cache; an already cached entry is not replaced by one whose b() is 2
    private void a(Map<String, com.alibaba.sdk.android.settingservice.b.b> settings) {
        if (settings == null || settings.isEmpty()) {
            return;
        }
        synchronized (this) {
            for (Map.Entry<String, com.alibaba.sdk.android.settingservice.b.b> entry : settings.entrySet()) {
                if (!this.a_5.containsKey(entry.getKey()) || entry.getValue().b() != 2) {
                    this.a_5.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * An empty key set returns without invoking the callback.
     */
    private void a(final Set<String> keys, final b callback, boolean async) {
        if (keys.isEmpty()) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Map<String, com.alibaba.sdk.android.settingservice.b.b> fetched = a.this.c.a(a.this.d, keys);
                if (fetched != null && !fetched.isEmpty()) {
                    // Fetched entries overwrite the cache unconditionally, unlike the merge in
                    // a(Map), and the whole cache is then handed to b. The callback runs even when
                    // nothing was fetched.
                    a.this.a_5.putAll(fetched);
                    a.this.b.a(a.this.d, a.this.a_5);
                }
                b listener = callback;
                if (listener != null) {
                    listener.a();
                }
            }
        };
        if (async) {
            f.execute(task);
        } else {
            task.run();
        }
    }

    // Collects the given key if it is not cached yet, plus every cached key whose lifetime has expired
    private Set<String> h(String key) {
        Set<String> keys = new HashSet<>();
        if (this.a_5.isEmpty()) {
            if (!TextUtils.isEmpty(key)) {
                keys.add(key);
            }
        } else {
            if (!TextUtils.isEmpty(key) && !this.a_5.containsKey(key)) {
                keys.add(key);
            }
            long now = System.currentTimeMillis();
            for (Map.Entry<String, com.alibaba.sdk.android.settingservice.b.b> entry : this.a_5.entrySet()) {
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
        com.alibaba.sdk.android.settingservice.b.b setting = this.a_5.get(key);
        if (setting == null) {
            // On a miss, merges what b returns for the key and reads again. The result can still
            // be null.
            a(this.b.a(this.d, key));
            return this.a_5.get(key);
        }
        return setting;
    }

    public void a() {
        f.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, com.alibaba.sdk.android.settingservice.b.b> stored = a.this.b.a(a.this.d);
                a.this.a(stored);
                Set<String> keys = new HashSet<>();
                keys.addAll(a.this.a_5.keySet());
                keys.addAll(a.this.e);
                a.this.a(keys, null, true);
            }
        });
    }

    public void a(Application application) {
        if (application != null) {
            this.d = application.getApplicationContext();
        }
    }

    public void a(Context context) {
        this.d = context;
    }

    public void a(String key, b callback) {
        a(h(key), callback, true);
    }

    public void a(boolean enabled) {
        this.c.a(enabled);
    }

    public void b(String key) {
        if (!this.a_5.containsKey(key)) {
            this.e.add(key);
        }
    }

    public void c(String key) {
        a(h(key), null, true);
    }

    public void d(String key) {
        a(h(key), null, false);
    }

    public void e(String value) {
        this.b.a(value);
        this.c.a(value);
    }

    public void f(String value) {
        this.c.b(value);
    }

    public void g(String value) {
        this.c.c(value);
    }
}
