/*
 * Callback activity for WeChat Open SDK results: each response is logged as JSON, handed to
 * WxOpenSDKModule.requester when one is set, and then passed to the parent class; incoming
 * requests are only logged and passed on to the parent.
 */
package cn.caltarex.asset.wxapi;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import cn.caltarex.uniapugin.WxOpenSDKModule;
import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity
{
    private static final String TAG = "WXEntryActivity";
    @Override
    public void onResp(BaseResp resp)
    {
        Log.d(TAG, "onResp: "+ JSON.toJSONString(resp));
        // The module that sent the request gets the answer for its waiting callback.
        if (WxOpenSDKModule.requester != null)
        {
            WxOpenSDKModule.requester.onResp(resp);
        }
        // The parent runs after the forwarding, so the requester sees the response first.
        super.onResp(resp);
    }

    @Override
    public void onReq(BaseReq req)
    {
            Log.d(TAG, "onReq: "+ JSON.toJSONString(req));
        super.onReq(req);
    }
}
