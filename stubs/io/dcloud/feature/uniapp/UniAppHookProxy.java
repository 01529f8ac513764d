package io.dcloud.feature.uniapp;

import android.app.Application;

/**
 * Stand-in for the uni-app host's hook interface: the host's Application creates each hook class
 * registered in assets/dcloud_uniplugins.json and calls onCreate in the main process.
 */
public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
