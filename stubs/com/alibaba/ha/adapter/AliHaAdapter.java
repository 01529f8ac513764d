package com.alibaba.ha.adapter;

import android.app.Application;
import android.util.Log;

import com.alibaba.ha.adapter.service.tlog.TLogService;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Aliyun crash/log SDK's entry point (a small working replacement). preStart
 * begins an app run with nothing written; start with the tlog plugin added makes TLogService
 * write to files/tlog.log of the application.
 */
public class AliHaAdapter {
    private static final String TAG = "AliHaAdapter";
    private static final AliHaAdapter INSTANCE = new AliHaAdapter();

    private final Set<Plugin> plugins = new HashSet<>();

    public static AliHaAdapter getInstance() {
        return INSTANCE;
    }

    public synchronized void preStart(Application application) {
        plugins.clear();
        TLogService.setLogFile(null);
        Log.d(TAG, "preStart " + application.getClass().getName() + " " + application.getPackageName());
    }

    public synchronized void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    public synchronized void start(AliHaConfig config) {
        Log.d(TAG, "start appKey=" + config.appKey + " appVersion=" + config.appVersion
                + " channel=" + config.channel + " userNick=" + config.userNick + " plugins=" + plugins);
        if (plugins.contains(Plugin.tlog)) {
            TLogService.setLogFile(new File(config.application.getFilesDir(), "tlog.log"));
        }
    }
}
