package cn.caltarex.uniapugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.Display;

import com.alibaba.fastjson.JSONObject;

import cn.caltarex.asset.activity.YuejuEntryActivity;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplay;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SystemModuleTest {
    private YuejuEntryActivity a;
    private SystemModule m;
    private JSONObject answer;
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            answer = (JSONObject) data;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            answer = (JSONObject) data;
        }
    };

    @Before
    public void setUp() {
        a = Robolectric.buildActivity(YuejuEntryActivity.class).setup().get();
        m = (SystemModule) a.getModule("SystemModule");
        // The phone's part: a real display tells its HDR capabilities, Robolectric's none.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY,
                1000f, 500f, 0.05f, Display.HdrCapabilities.HDR_TYPE_HDR10);
    }

    private static JSONObject args(String key, Object value) {
        JSONObject args = new JSONObject();
        args.put(key, value);
        return args;
    }

    private Vibrator vibrator() {
        return ((VibratorManager) a.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
    }

    @Test
    public void vibrateBuzzesFor200Ms() {
        m.vibrate(new JSONObject(), callback);
        assertEquals(0, answer.getIntValue("code"));
        assertEquals(200, shadowOf(vibrator()).getMilliseconds());
    }

    @Test
    public void vibrateWithTypePlaysTheTypesPatternAndAnUnknownTypeOnePulse() {
        m.vibrateWithType(args("type", "error"), callback);
        assertEquals(0, answer.getIntValue("code"));
        assertArrayEquals(new long[]{0, 300, 50, 300}, shadowOf(vibrator()).getPattern());
        m.vibrateWithType(args("type", "buzz"), callback);
        assertArrayEquals(new long[]{0, 200}, shadowOf(vibrator()).getPattern());
    }

    @Test
    public void getDeviceInfoMergesTheStaticAndDynamicParts() {
        m.getDeviceInfo(args("forceRefresh", true), callback);
        JSONObject data = answer.getJSONObject("data");
        assertEquals("robolectric", data.getString("model"));
        assertEquals("[2]", data.getString("hdrCapabilities"));
        assertTrue(data.containsKey("systemUptime"));
        assertEquals("cn.caltarex.asset", data.getJSONObject("appInfo").getString("packageName"));
    }

    @Test
    public void getDeviceInfoServesTheCachedDynamicPartWithin30sAndForceRefreshRebuildsIt() {
        m.getDeviceInfo(args("forceRefresh", true), callback);
        long uptime = answer.getJSONObject("data").getLongValue("systemUptime");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        m.getDeviceInfo(new JSONObject(), callback);
        assertTrue(answer.getBooleanValue("cached"));
        assertEquals(uptime, answer.getJSONObject("data").getLongValue("systemUptime"));
        m.getDeviceInfo(args("forceRefresh", true), callback);
        assertFalse(answer.getBooleanValue("cached"));
        assertEquals(uptime + 1000, answer.getJSONObject("data").getLongValue("systemUptime"));
    }

    @Test
    public void clearDeviceInfoCacheMakesTheNextCallRebuild() {
        m.getDeviceInfo(args("forceRefresh", true), callback);
        long uptime = answer.getJSONObject("data").getLongValue("systemUptime");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        m.clearDeviceInfoCache(new JSONObject(), callback);
        assertEquals(0, answer.getIntValue("code"));
        m.getDeviceInfo(new JSONObject(), callback);
        assertNotEquals(uptime, answer.getJSONObject("data").getLongValue("systemUptime"));
    }

    @Test
    public void getAppInfoDescribesTheApp() {
        m.getAppInfo(callback);
        JSONObject data = answer.getJSONObject("data");
        assertEquals("1.0.0", data.getString("versionName"));
        assertEquals("wx0000000000000000", data.getJSONObject("metaData").getString("WX_APPID"));
    }

    @Test
    public void toggleTorchAnswersMinus1WithoutACameraAndTurnsTheTorchOnThenOffWithOne() {
        m.toggleTorch(new JSONObject(), callback);
        assertEquals(-1, answer.getIntValue("code"));
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = (CameraManager) a.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", back);
        m.toggleTorch(new JSONObject(), callback);
        assertEquals("手电筒已开启", answer.getString("message"));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        m.toggleTorch(new JSONObject(), callback);
        assertEquals("手电筒已关闭", answer.getString("message"));
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void getClipboardContentReadsTheClipOrAnswersEmpty() {
        m.getClipboardContent(new JSONObject(), callback);
        assertEquals("剪贴板为空", answer.getString("message"));
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "A-1024"));
        m.getClipboardContent(new JSONObject(), callback);
        assertEquals("A-1024", answer.getString("data"));
    }

    @Test
    public void setClipboardContentCopiesTheText() {
        m.setClipboardContent(args("content", "资产 A-1024"), callback);
        assertEquals(0, answer.getIntValue("code"));
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("资产 A-1024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void setClipboardContentWithEmptyContentAnswersMinus1() {
        m.setClipboardContent(args("content", ""), callback);
        assertEquals(-1, answer.getIntValue("code"));
    }

    @Test
    public void checkPermissionsGivesGrantedThenFirstTimeAskingAndPermanentlyDeniedForARefusedOne() {
        shadowOf(a.getApplication()).grantPermissions("android.permission.CAMERA");
        JSONObject data = m.checkPermissions(args("permissions", "android.permission.CAMERA, android.permission.READ_CONTACTS"))
                .getJSONObject("data");
        assertEquals("GRANTED", data.getString("android.permission.CAMERA"));
        assertEquals("FIRST_TIME_ASKING", data.getString("android.permission.READ_CONTACTS"));
        data = m.checkPermissions(args("permissions", "android.permission.READ_CONTACTS")).getJSONObject("data");
        assertEquals("PERMANENTLY_DENIED", data.getString("android.permission.READ_CONTACTS"));
    }
}
