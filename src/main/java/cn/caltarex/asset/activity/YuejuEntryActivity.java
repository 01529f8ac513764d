/*
 * Entry activity that runs the parent's start-up first and then, through reflection, sets the
 * private boolean field hasAdSplash on the parent's splash view to true. If mSplashView is null or
 * not a SplashView, nothing changes, and any reflection failure is only printed.
 */
package cn.caltarex.asset.activity;

import android.os.Bundle;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.common.DHInterface.SplashView;

import java.lang.reflect.Field;

/**
 * 自定义启动入口Activity，启动时取消启动页加载
 */
public class YuejuEntryActivity extends PandoraEntryActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cancelSplashLoading();
    }

    // 取消启动页（通过反射将hasAdSplash置为true）
    private void cancelSplashLoading() {
        if (mSplashView == null || !(mSplashView instanceof SplashView)) {
            return;
        }
        SplashView splashView = (SplashView) mSplashView;
        try {
            // getDeclaredField looks only at fields declared on SplashView itself, so a missing
            // field throws NoSuchFieldException and lands in the catch below.
            Field hasAdSplash = SplashView.class.getDeclaredField("hasAdSplash");
            hasAdSplash.setAccessible(true);
            hasAdSplash.setBoolean(splashView, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
