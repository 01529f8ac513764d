/*
 * Opens NativePageActivity for a result from the page's activity and passes its reply to the JS
 * callback. gotoNativePage stores the callback and starts the page. onActivityResult, when the
 * host forwards it, invokes the callback once with the "respond" text. Only one callback is held,
 * so a second call before the page returns replaces the first.
 */
package cn.caltarex.uniapugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 打开原生页面并把它的返回值交给JS
 */
public class TestModule extends UniModule {

    private static final String TAG = "TestModule";
    public static final int REQUEST_CODE = 1000;

    private UniJSCallback nativePageCallback;

    /**
     * 打开原生页面，页面返回后回调其参数
     */
    @UniJSMethod(uiThread = true)
    public void gotoNativePage(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "打开原生页面");
        // With no SDK instance, or a context that is not an Activity, the callback gets code -1 at
        // once and no page starts.
        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            if (callback != null) {
                JSONObject ret = new JSONObject();
                ret.put("code", -1);
                ret.put("message", "上下文为空");
                callback.invoke(ret);
            }
            return;
        }
        nativePageCallback = callback;
        Intent intent = new Intent(mUniSDKInstance.getContext(), NativePageActivity.class);
        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // NativePageActivity answers with REQUEST_CODE as its result code and its reply under "respond".
        if (resultCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            Log.d(TAG, "原生页面返回: " + data.getStringExtra("respond"));
            if (nativePageCallback != null) {
                JSONObject ret = new JSONObject();
                ret.put("code", 0);
                ret.put("message", "原生页面已返回");
                ret.put("respond", data.getStringExtra("respond"));
                nativePageCallback.invoke(ret);
                // Cleared after the single answer, so a later result cannot reach the same JS
                // callback again.
                nativePageCallback = null;
            }
        } else {
            // Results without that code or reply go to the base class untouched.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
