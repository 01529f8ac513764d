/*
 * JS-callable wrappers around the Umeng analytics SDK. init configures the SDK with the app
 * context, and the other methods forward sign-in, sign-out, page start/end and custom events to
 * MobclickAgent. Each method that needs a field checks only that it is not null: when it is
 * missing, the method logs an error and returns without calling the SDK. Every method runs off the
 * UI thread.
 */
package cn.caltarex.uniapugin;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class UmengModule  extends UniModule {

    private static final String TAG = "UmengModule";

    public UmengModule() {
        Log.d(TAG, "UmengModule初始化");
    }

    @UniJSMethod(uiThread = false)
    public void init(){
        Log.i(TAG, "UmengModule初始化");
        // Configures the SDK for the phone device type with the literal app key and channel shown
        // and an empty final argument.
        UMConfigure.init(mUniSDKInstance.getContext(), "YOUR_UMENG_APP_KEY", "Umeng", UMConfigure.DEVICE_TYPE_PHONE, "");
    }


    @UniJSMethod(uiThread = false)
    public void onProfileSignIn(JSONObject options){
        // A null options object throws here before the userId check; an empty userId string passes
        // the check and is forwarded.
        Log.d(TAG, "用户登录"+options.toString());
        String userId = options.getString("userId");
        if(userId==null){
            Log.e(TAG, "userId不能为空");
            return;
        }
        MobclickAgent.onProfileSignIn(userId);
    }

    @UniJSMethod(uiThread = false)
    public void onProfileSignOff() {
        Log.d(TAG, "用户退出登录");
        MobclickAgent.onProfileSignOff();
    }


    @UniJSMethod(uiThread = false)
    public void onPageStart(JSONObject options){
        Log.d(TAG, "页面进入"+options.toString());
        // onPageStart and onPageEnd are meant to be called with the same viewName so that each
        // page start has a matching end.
        String viewName = options.getString("viewName");
        if(viewName==null){
            Log.e(TAG, "viewName不能为空");
            return;
        }
        MobclickAgent.onPageStart(viewName);
    }

    @UniJSMethod(uiThread = false)
    public void onPageEnd(JSONObject options){
        Log.d(TAG, "页面退出"+options.toString());
        String viewName = options.getString("viewName");
        if(viewName==null){
            Log.e(TAG, "viewName不能为空");
            return;
        }
        MobclickAgent.onPageEnd(viewName);
    }

    /**
     * 自定义事件
     */
    @UniJSMethod(uiThread = false)
    public void onEventObject(JSONObject options){
        Log.d(TAG, "自定义事件"+options.toString());
        // This is the only method that checks mUniSDKInstance and its context first, because it
        // passes the context on to the SDK.
        if(mUniSDKInstance==null || mUniSDKInstance.getContext()==null){
            Log.e(TAG, "上下文为空");
            return;
        }
        // 获取事件ID
        String eventId = options.getString("eventId");
        // 获取属性
        JSONObject properties = options.getJSONObject("map");
        // The properties read above may be null when "map" is absent; they are forwarded as they
        // are, and only eventId is required.
        if(eventId==null){
            Log.e(TAG, "eventId不能为空");
            return;
        }
        MobclickAgent.onEventObject(mUniSDKInstance.getContext(), eventId, properties);
    }
}
