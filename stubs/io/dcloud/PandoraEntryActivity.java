package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import io.dcloud.application.DCloudApplication;
import io.dcloud.common.DHInterface.SplashView;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the uni-app host's entry activity. It shows a SplashView while the page loads,
 * creates the page's modules from their registration once each, and hands them its activity
 * results, permission results and destroy.
 */
public class PandoraEntryActivity extends Activity {
    protected View mSplashView;
    private UniSDKInstance instance;
    private final Map<String, UniModule> modules = new LinkedHashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = new UniSDKInstance(this);
        mSplashView = new SplashView(this);
        // Only a SplashView is ever shown here and no page is loaded, whereas the uni-app host
        // goes on to start its runtime and pages.
        setContentView(mSplashView);
    }

    /** The page's instance of a registered module, created on first use; null if unregistered. */
    public UniModule getModule(String name) {
        UniModule module = modules.get(name);
        if (module != null) {
            return module;
        }
        String className = ((DCloudApplication) getApplication()).getModuleClass(name);
        if (className == null) {
            return null;
        }
        try {
            module = (UniModule) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("module not created: " + className, e);
        }
        module.mUniSDKInstance = instance;
        module.mWXSDKInstance = instance;
        modules.put(name, module);
        return module;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (UniModule module : modules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (UniModule module : modules.values()) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        for (UniModule module : modules.values()) {
            module.onActivityDestroy();
        }
        super.onDestroy();
    }
}
