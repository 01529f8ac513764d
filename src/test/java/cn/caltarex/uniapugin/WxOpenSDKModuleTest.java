/*
 * Tests WxOpenSDKModule on a device without WeChat. The synchronous checks return a JSONObject
 * straight away. The calls that answer through a callback put their result into answers, and
 * only() requires that exactly one answer came. The share round trip is simulated by setting the
 * module's waiting state through reflection and then calling WXEntryActivity.onResp directly.
 */
package cn.caltarex.uniapugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import cn.caltarex.asset.activity.YuejuEntryActivity;
import cn.caltarex.asset.wxapi.WXEntryActivity;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The WeChat app is not installed here, and the real SDK answers so. */
@RunWith(RobolectricTestRunner.class)
public class WxOpenSDKModuleTest {
    private WxOpenSDKModule m;
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty answers.
     */
    private final Answers answers = new Answers();

    @Before
    public void setUp() {
        YuejuEntryActivity a = Robolectric.buildActivity(YuejuEntryActivity.class).setup().get();
        m = (WxOpenSDKModule) a.getModule("WxOpenSDKModule");
    }

    /**
     * Asserts the count on every call, so calling it twice in one test also checks that no second
     * answer arrived in between.
     */
    private JSONObject only() {
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void isWXAppInstalledIsFalse() {
        // Without WeChat installed, installed reads false.
        assertFalse(m.isWXAppInstalled(new JSONObject()).getBooleanValue("installed"));
    }

    @Test
    public void isWXAppSupportIsTrueOnceTheApiExists() {
        // The test expects support to be true even though WeChat is missing.
        assertTrue(m.isWXAppSupport(new JSONObject()).getBooleanValue("support"));
    }

    @Test
    public void getApiVersionIsZero() {
        // The version comes back as the string "0", not as a number.
        assertEquals("0", m.getApiVersion(new JSONObject()).getString("version"));
    }

    @Test
    public void openWXAppFails() {
        m.openWXApp(new JSONObject(), answers);
        // A failure comes back as code -1 with a message, not as an exception.
        assertEquals(-1, only().getIntValue("code"));
        assertEquals("打开微信失败，请检查微信是否安装", only().getString("message"));
    }

    @Test
    public void w11AnAnswerHandedToWXEntryActivityReachesTheWaitingCallback() throws Exception {
        // The pending state a successful sendReq leaves; the genuine WeChat app is missing here.
        Field pending = WxOpenSDKModule.class.getDeclaredField("shareCallback");
        pending.setAccessible(true);
        pending.set(m, answers);
        // WXEntryActivity reaches the module through this static field, so it must be set before
        // onResp is called.
        WxOpenSDKModule.requester = m;
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // Only create runs, which is enough to have an instance; onResp is called by hand with
        // ERR_OK, and that is mapped to code 0.
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(resp);
        assertEquals(0, only().getIntValue("code"));
        assertEquals("分享成功", only().getString("message"));
    }

    @Test
    public void shareTextAnswersNotInstalled() {
        JSONObject params = new JSONObject();
        params.put("text", "你好");
        // The share is refused before anything is sent, because WeChat is not installed.
        m.shareText(params, answers);
        assertEquals(-1, only().getIntValue("code"));
        assertEquals("微信未安装", only().getString("message"));
    }

}
