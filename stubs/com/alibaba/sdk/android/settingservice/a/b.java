package com.alibaba.sdk.android.settingservice.a;

/**
 * Stand-in for the setting service's fetch callback (a small working replacement): a() runs once
 * the keys asked have been fetched.
 */
public interface b {
    void a();
}
