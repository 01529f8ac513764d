/*
 * Exercises SystemModule through a Robolectric activity: vibration patterns, device and app info
 * with its two caches, the torch, the clipboard and permission states. Every call answers through
 * the shared Answers object, and data() and cameraGranted() read the payload of the last answer.
 * pass() moves the module's clock forward, and changeThePhone() alters the camera list and the
 * permissions. Together they let a test tell a cached device-info answer from a rebuilt one.
 */
package cn.caltarex.uniapugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplay;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "cn.caltarex.uniapugin")
public class SystemModuleTest {
    private YuejuEntryActivity a;
    private SystemModule m;
    /**
     * One Answers per test. size() counts every answer sent so far, which lets a test prove that
     * each call answered exactly once.
     */
    private final Answers answers = new Answers();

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

    private JSONObject data() {
        return answers.last().getJSONObject("data");
    }

    private boolean cameraGranted() {
        // Walks data, then appInfo, then permissions, so it only works on an answer from
        // getDeviceInfo. A permission key that is absent reads as false.
        return data().getJSONObject("appInfo").getJSONObject("permissions").getBooleanValue(Manifest.permission.CAMERA);
    }

    /** Time passes for the module: its package is instrumented, so its clock is Robolectric's. */
    private static void pass(Duration time) {
        // idleFor advances the main looper's clock and runs everything that falls due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private CameraManager addBackCameraWithFlash() {
        // Camera "0" faces back and reports a flash. The torch test adds this camera before it
        // expects toggleTorch to succeed.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = (CameraManager) a.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", back);
        return cameras;
    }

    /** The phone changes under the cache: it gets a camera, and the app the CAMERA permission. */
    private void changeThePhone() {
        addBackCameraWithFlash();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private Vibrator vibrator() {
        return ((VibratorManager) a.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
    }

    @Test
    public void vibrateBuzzesFor200Ms() {
        m.vibrate(new JSONObject(), answers);
        assertEquals(0, answers.last().getIntValue("code"));
        // With no options, the module vibrates for 200 ms.
        assertEquals(200, shadowOf(vibrator()).getMilliseconds());
    }

    @Test
    public void vibrateWithTypePlaysTheTypesPatternAndAnUnknownTypeOnePulse() {
        m.vibrateWithType(args("type", "error"), answers);
        assertEquals(0, answers.last().getIntValue("code"));
        // Type error plays a two-pulse waveform: no delay, 300 ms on, 50 ms off, 300 ms on.
        assertArrayEquals(new long[]{0, 300, 50, 300}, shadowOf(vibrator()).getPattern());
        m.vibrateWithType(new JSONObject(), answers);
        // Options without a type still get an answer, which is the second one.
        assertEquals(2, answers.size());
        assertArrayEquals(new long[]{0, 200}, shadowOf(vibrator()).getPattern());
        m.vibrateWithType(args("type", "buzz"), answers);
        // An unknown type falls back to the same single 200 ms pulse as a missing type.
        assertArrayEquals(new long[]{0, 200}, shadowOf(vibrator()).getPattern());
    }

    @Test
    public void getDeviceInfoMergesTheStaticAndDynamicParts() {
        m.getDeviceInfo(args("forceRefresh", true), answers);
        JSONObject data = answers.last().getJSONObject("data");
        assertEquals("robolectric", data.getString("model"));
        // The shadowed display reports only HDR10, whose type constant is 2, so the module's list
        // of HDR types prints as [2].
        assertEquals("[2]", data.getString("hdrCapabilities"));
        assertTrue(data.containsKey("systemUptime"));
        assertEquals("cn.caltarex.asset", data.getJSONObject("appInfo").getString("packageName"));
    }

    @Test
    public void getDeviceInfoServesBothCachedPartsAndForceRefreshRebuildsThem() {
        m.getDeviceInfo(args("forceRefresh", true), answers);
        long uptime = data().getLongValue("systemUptime");
        pass(Duration.ofSeconds(1));
        // One second passes and the phone changes. The plain call below must still return the
        // first snapshot: the same uptime, no camera and no permission.
        changeThePhone();
        m.getDeviceInfo(new JSONObject(), answers);
        assertTrue(answers.last().getBooleanValue("cached"));
        assertEquals(uptime, data().getLongValue("systemUptime"));
        assertEquals(0, data().getIntValue("cameraCount"));
        assertFalse(cameraGranted());
        m.getDeviceInfo(args("forceRefresh", true), answers);
        assertFalse(answers.last().getBooleanValue("cached"));
        // forceRefresh rebuilds both parts. Uptime has moved by exactly the 1000 ms that passed,
        // and the new camera and permission now show.
        assertEquals(uptime + 1000, data().getLongValue("systemUptime"));
        assertEquals(1, data().getIntValue("cameraCount"));
        assertTrue(cameraGranted());
    }

    @Test
    public void theDynamicPartExpiresAfter30sWhileTheStaticPartStaysCached() {
        m.getDeviceInfo(args("forceRefresh", true), answers);
        long uptime = data().getLongValue("systemUptime");
        changeThePhone();
        // 29 999 ms is still inside the dynamic part's 30 s lifetime, so uptime is unchanged; one
        // more millisecond expires that part.
        pass(Duration.ofMillis(29_999));
        m.getDeviceInfo(new JSONObject(), answers);
        assertEquals(uptime, data().getLongValue("systemUptime"));
        pass(Duration.ofMillis(1));
        m.getDeviceInfo(new JSONObject(), answers);
        assertEquals(uptime + 30_000, data().getLongValue("systemUptime"));
        // The camera count belongs to the static part, which has not expired. It therefore still
        // reads 0, even though uptime was rebuilt.
        assertEquals(0, data().getIntValue("cameraCount"));
    }

    @Test
    public void clearDeviceInfoCacheMakesTheNextCallRebuildBothParts() {
        m.getDeviceInfo(args("forceRefresh", true), answers);
        long uptime = data().getLongValue("systemUptime");
        pass(Duration.ofSeconds(1));
        changeThePhone();
        // clearDeviceInfoCache drops both parts, so the next call without forceRefresh sees the
        // new uptime, camera and permission.
        m.clearDeviceInfoCache(new JSONObject(), answers);
        assertEquals(0, answers.last().getIntValue("code"));
        m.getDeviceInfo(new JSONObject(), answers);
        assertEquals(uptime + 1000, data().getLongValue("systemUptime"));
        assertEquals(1, data().getIntValue("cameraCount"));
        assertTrue(cameraGranted());
    }

    @Test
    public void getAppInfoDescribesTheAppAndItsPermissions() {
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        m.getAppInfo(answers);
        JSONObject data = answers.last().getJSONObject("data");
        assertEquals("1.0.0", data.getString("versionName"));
        // metaData holds the application's meta-data values, such as WX_APPID.
        assertEquals("wx0000000000000000", data.getJSONObject("metaData").getString("WX_APPID"));
        assertTrue(data.getJSONObject("permissions").getBooleanValue(Manifest.permission.CAMERA));
        // A permission that was never granted reads false.
        assertFalse(data.getJSONObject("permissions").getBooleanValue(Manifest.permission.BLUETOOTH_SCAN));
    }

    @Test
    public void toggleTorchAnswersMinus1WithoutACameraAndTurnsTheTorchOnThenOffWithOne() {
        // With no camera there is no torch to switch, so the module answers -1.
        m.toggleTorch(new JSONObject(), answers);
        assertEquals(-1, answers.last().getIntValue("code"));
        CameraManager cameras = addBackCameraWithFlash();
        // Each later call flips the torch mode of camera "0", so the answers read on, then off.
        m.toggleTorch(new JSONObject(), answers);
        assertEquals("手电筒已开启", answers.last().getString("message"));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        m.toggleTorch(new JSONObject(), answers);
        assertEquals("手电筒已关闭", answers.last().getString("message"));
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void getClipboardContentReadsTheClipOrAnswersEmpty() {
        m.getClipboardContent(new JSONObject(), answers);
        // An empty clipboard gives a message in place of data.
        assertEquals("剪贴板为空", answers.last().getString("message"));
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "A-1024"));
        m.getClipboardContent(new JSONObject(), answers);
        assertEquals("A-1024", answers.last().getString("data"));
    }

    @Test
    public void setClipboardContentCopiesTheText() {
        m.setClipboardContent(args("content", "资产 A-1024"), answers);
        assertEquals(0, answers.last().getIntValue("code"));
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("资产 A-1024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void setClipboardContentWithEmptyContentAnswersMinus1() {
        m.setClipboardContent(args("content", ""), answers);
        // Empty content is rejected with -1.
        assertEquals(-1, answers.last().getIntValue("code"));
    }

    @Test
    public void checkPermissionsGivesGrantedThenFirstTimeAskingAndPermanentlyDeniedForARefusedOne() {
        shadowOf(a.getApplication()).grantPermissions("android.permission.CAMERA");
        // checkPermissions returns its answer directly, with no callback. It takes a
        // comma-separated list, and the space after the comma is tolerated.
        JSONObject data = m.checkPermissions(args("permissions", "android.permission.CAMERA, android.permission.READ_CONTACTS"))
                .getJSONObject("data");
        assertEquals("GRANTED", data.getString("android.permission.CAMERA"));
        // A permission that is neither granted nor asked for yet reads FIRST_TIME_ASKING. Checking
        // the same one again reads PERMANENTLY_DENIED, so the first check leaves state that the
        // second one sees.
        assertEquals("FIRST_TIME_ASKING", data.getString("android.permission.READ_CONTACTS"));
        data = m.checkPermissions(args("permissions", "android.permission.READ_CONTACTS")).getJSONObject("data");
        assertEquals("PERMANENTLY_DENIED", data.getString("android.permission.READ_CONTACTS"));
    }
}
