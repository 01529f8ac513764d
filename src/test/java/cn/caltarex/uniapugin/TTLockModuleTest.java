/*
 * Drives the registered TTLockModule end to end against a lock and a gateway that Nearby places in
 * range. setUp grants the Bluetooth and location permissions, turns Bluetooth on, brings both
 * devices in range and initialises the SDK. Lock tests first call initLock(), which stores the
 * returned lockData; k() then adds that lockData and the lock's address to every lock call, so
 * initialising must come before any operation. last() idles the main looper before reading the
 * newest answer. answer() plays the user's reply to a permission dialog back into the activity.
 */
package cn.caltarex.uniapugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ttlock.bl.sdk.api.Nearby;

import cn.caltarex.asset.activity.YuejuEntryActivity;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** K1..K18 through the registered TTLockModule, with a lock and a gateway in range. */
@RunWith(RobolectricTestRunner.class)
public class TTLockModuleTest {
    /**
     * The lock and gateway that setUp places in range. Lock calls and connectGateway find the
     * devices by these values.
     */
    private static final String LOCK = "C1:6A:2F:00:11:22";
    private static final String GATEWAY = "D4:7E:11:22:33:44";
    /**
     * The permissions that setUp grants and that the refusal tests deny.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};
    // 2023-11-14 .. 2030-01-01, and a period that starts in 2029
    private static final String NOW = "startDate:1700000000000,endDate:1893456000000";
    /**
     * LATER starts in the future, so a passcode with these dates is stored but not yet valid.
     * getAllValidPasscodes leaves such a passcode out, while resetPasscodes still deletes it.
     */
    private static final String LATER = "startDate:1861920000000,endDate:1893456000000";

    private YuejuEntryActivity a;
    private TTLockModule m;
    private final Answers answers = new Answers();
    /**
     * Set by initLock() from its answer and read by k() and the resetLock test. It stays null
     * until initLock runs.
     */
    private String lockData;

    @Before
    public void setUp() throws Exception {
        a = Robolectric.buildActivity(YuejuEntryActivity.class).setup().get();
        m = (TTLockModule) a.getModule("TTLockModule");
        shadowOf(a.getApplication()).grantPermissions(PERMISSIONS);
        bluetooth(true);
        // Battery 87 is what controlLock and getBatteryLevel report back. clockOffset -300000 puts
        // the lock's clock 300 000 ms behind, which k11 checks.
        Nearby.comeInRange(a, "lock", "{name:'Front door',address:'" + LOCK + "',battery:87,clockOffset:-300000}");
        // initGateway and scanWiFiByGateway echo the gateway's model, firmware and network list.
        // initGateway accepts only a listed SSID together with its matching password.
        Nearby.comeInRange(a, "gateway", "{name:'Hall',address:'" + GATEWAY + "',type:2,modelNum:'GW-2',"
                + "hardwareRevision:'1.2',firmwareRevision:'2.0.5',"
                + "networks:[{ssid:'Office',rssi:-48,password:'office-2024'},{ssid:'Guest',rssi:-71,password:'guest'}]}");
        // Every test starts after initSDK, so its answer is the first one in answers; k01 only
        // reads it.
        m.initSDK(new JSONObject(), answers);
    }

    @Test
    public void k01InitSDK() {
        // setUp called it
        assertEquals(0, last().getIntValue("code"));
    }

    @Test
    public void k02ScanLockReportsLocksInRangeUntilStopped() throws Exception {
        m.startScanLock(new JSONObject(), answers);
        // The scan answers at once for the lock already in range, which is still in setting mode
        // because initLock has not run.
        assertEquals(LOCK, last().getString("lockMac"));
        assertTrue(last().getBooleanValue("isSettingMode"));
        Nearby.comeInRange(a, "lock", "{name:'Back door',address:'C1:6A:2F:00:33:44'}");
        // Each lock that comes into range while the scan runs gives a new answer.
        assertEquals("Back door", last().getString("lockName"));
        m.stopScanLock(new JSONObject(), answers);
        Nearby.comeInRange(a, "lock", "{address:'C1:6A:2F:00:55:66'}");
        // After stopScanLock, a new lock produces no answer, so the last answer is still the stop
        // confirmation.
        assertEquals("停止扫描成功", last().getString("message"));
    }

    @Test
    public void secondScanWhileScanningAnswersNothing() {
        m.startScanLock(new JSONObject(), answers);
        // last() idles the looper, so every answer from the first scan is in before the count is
        // taken.
        last();
        int count = answers.size();
        m.startScanLock(new JSONObject(), answers);
        last();
        // A second start while a scan runs sends nothing back, not even an error.
        assertEquals(count, answers.size());
    }

    @Test
    public void k03InitLockTakesItOutOfSettingMode() {
        initLock();
        assertEquals(0, last().getIntValue("code"));
        m.startScanLock(new JSONObject(), answers);
        // Once initialised, the lock reports itself as initialised when scanned.
        assertTrue(last().getBooleanValue("isInited"));
        m.initLock(o("{address:'" + LOCK + "'}"), answers);
        // A second initLock on the initialised lock fails.
        assertFalse(last().getBooleanValue("success"));
    }

    @Test
    public void k04ControlLockUnlocksAndLocks() {
        initLock();
        m.controlLock(k("{action:0}"), answers);
        // Action 0 unlocks and action 1 locks. Their answers carry controlAction 3 and 6, and
        // uniqueId reads 1, then 2, across the two operations.
        assertEquals(3, last().getIntValue("controlAction"));
        assertEquals(87, last().getIntValue("electricQuantity"));
        assertEquals(1, last().getIntValue("uniqueId"));
        m.controlLock(k("{action:1}"), answers);
        assertEquals(6, last().getIntValue("controlAction"));
        assertEquals(2, last().getIntValue("uniqueId"));
    }

    @Test
    public void k05AddPasscodeWithTheLocksChecks() {
        initLock();
        m.addPasscode(k("{passcode:'123456'," + NOW + "}"), answers);
        assertEquals("123456", JSON.parseObject(last().getString("passcodeInfo")).getString("passcode"));
        m.addPasscode(k("{passcode:'123456'," + NOW + "}"), answers);
        // Adding the same passcode twice answers 52; a start date after the end date answers 53.
        assertEquals(52, last().getIntValue("code"));
        m.addPasscode(k("{passcode:'777777',startDate:1893456000000,endDate:1700000000000}"), answers);
        assertEquals(53, last().getIntValue("code"));
    }

    @Test
    public void k06ModifyPasscode() {
        initLock();
        m.addPasscode(k("{passcode:'123456'," + NOW + "}"), answers);
        m.modifyPasscode(k("{passcodeOrigin:'123456',passcodeNew:'654321'," + NOW + "}"), answers);
        assertEquals(0, last().getIntValue("code"));
        // After the change, only the new code is valid. Modifying a code that no longer exists
        // answers 51.
        assertEquals("654321", validPasscodes().getJSONObject(0).getString("passcode"));
        m.modifyPasscode(k("{passcodeOrigin:'123456',passcodeNew:'111111'," + NOW + "}"), answers);
        assertEquals(51, last().getIntValue("code"));
    }

    @Test
    public void k07DeletePasscode() {
        initLock();
        m.addPasscode(k("{passcode:'123456'," + NOW + "}"), answers);
        m.deletePasscode(k("{passcode:'123456'}"), answers);
        assertEquals(0, last().getIntValue("code"));
        m.deletePasscode(k("{passcode:'123456'}"), answers);
        // Deleting a passcode that is already deleted also answers 51.
        assertEquals(51, last().getIntValue("code"));
    }

    @Test
    public void k08ResetPasscodes() {
        initLock();
        m.addPasscode(k("{passcode:'123456'," + NOW + "}"), answers);
        m.addPasscode(k("{passcode:'999000'," + LATER + "}"), answers);
        m.resetPasscodes(k("{}"), answers);
        // resetPasscodes deletes both passcodes, including the one not yet valid. Its result is a
        // JSON string that counts them.
        assertEquals(2, JSON.parseObject(last().getString("result")).getIntValue("deletedCount"));
        assertEquals(0, validPasscodes().size());
    }

    @Test
    public void k09GetAllValidPasscodesListsThoseValidNow() {
        initLock();
        m.addPasscode(k("{passcode:'123456'," + NOW + "}"), answers);
        m.addPasscode(k("{passcode:'999000'," + LATER + "}"), answers);
        JSONArray valid = validPasscodes();
        assertEquals(1, valid.size());
        assertEquals("123456", valid.getJSONObject(0).getString("passcode"));
    }

    @Test
    public void k10GetOperationLogNewThenAll() {
        initLock();
        m.controlLock(k("{action:0}"), answers);
        m.getOperationLog(k("{logType:0}"), answers);
        assertEquals("unlock", JSON.parseArray(last().getString("operateRecord")).getJSONObject(0).getString("operation"));
        m.getOperationLog(k("{logType:0}"), answers);
        // logType 0 returns only records not read yet, so the second read is empty; logType 1
        // returns all records again.
        assertEquals("[]", last().getString("operateRecord"));
        m.getOperationLog(k("{logType:1}"), answers);
        assertEquals(1, JSON.parseArray(last().getString("operateRecord")).size());
    }

    @Test
    public void k11GetAndSetLockTime() {
        initLock();
        m.getLockTime(k("{}"), answers);
        // The lock's clock is 300 000 ms behind. The 5 s window leaves room for the time the calls
        // take.
        long behind = System.currentTimeMillis() - last().getLongValue("lockTimestamp");
        assertTrue(behind >= 300000 && behind < 305000);
        m.setLockTime(k("{timestamp:1800000000000}"), answers);
        m.getLockTime(k("{}"), answers);
        long lockTime = last().getLongValue("lockTimestamp");
        // setLockTime moves the lock's clock to the given epoch milliseconds, and the clock keeps
        // running from there.
        assertTrue(lockTime >= 1800000000000L && lockTime < 1800000005000L);
    }

    @Test
    public void k12GetBatteryLevel() {
        initLock();
        m.getBatteryLevel(k("{}"), answers);
        assertEquals(87, last().getIntValue("electricQuantity"));
    }

    @Test
    public void k13ResetLockThenOldLockDataFailsWith49() {
        initLock();
        // resetLock takes the lock's address under lockMac, not address, which is why this call
        // uses o() and not k().
        m.resetLock(o("{lockMac:'" + LOCK + "',lockData:'" + lockData + "'}"), answers);
        assertEquals(0, last().getIntValue("code"));
        m.controlLock(k("{action:0}"), answers);
        // The old lockData no longer matches the reset lock, so the call gets code 49 with the
        // re-bind message.
        assertEquals(49, last().getIntValue("code"));
        assertEquals("门锁已经被重置，请重新绑定", last().getString("message"));
        m.resetLock(o("{lockData:'" + lockData + "'}"), answers);
        // Without lockMac, resetLock answers -1.
        assertEquals(-1, last().getIntValue("code"));
    }

    @Test
    public void k14StopBTServiceThenALockCallAnswers1026() {
        initLock();
        m.stopBTService(new JSONObject(), answers);
        assertEquals(0, last().getIntValue("code"));
        m.getBatteryLevel(k("{}"), answers);
        // Once the Bluetooth service is stopped, a lock call fails with 1026.
        assertEquals(1026, last().getIntValue("code"));
    }

    @Test
    public void outOfRangeFailsWith1024() {
        initLock();
        // The lock leaves range after initialisation, so the next call cannot connect and answers
        // 1024.
        Nearby.leaveRange(a, LOCK);
        m.getBatteryLevel(k("{}"), answers);
        assertEquals(1024, last().getIntValue("code"));
        assertEquals("无法连接到设备，请检查设备是否在附近", last().getString("message"));
    }

    @Test
    public void refusedPermissionAnswersMinus3() {
        shadowOf(a.getApplication()).denyPermissions(PERMISSIONS);
        m.initLock(o("{address:'" + LOCK + "'}"), answers);
        // The user refuses the dialog, and the module answers -3.
        answer(false);
        assertEquals(-3, last().getIntValue("code"));
        m.initLock(o("{address:'" + LOCK + "'}"), answers);
        // A grant on the repeated call lets it succeed, so the earlier refusal leaves nothing
        // behind.
        answer(true);
        assertEquals(0, last().getIntValue("code"));
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        bluetooth(false);
        m.initLock(o("{address:'" + LOCK + "'}"), answers);
        // With Bluetooth off, the module answers -3 and starts the system request to enable
        // Bluetooth.
        assertEquals(-3, last().getIntValue("code"));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivity().getAction());
        // After the permission dialog the module does not look at Bluetooth again: the SDK fails.
        shadowOf(a.getApplication()).denyPermissions(PERMISSIONS);
        m.initLock(o("{address:'" + LOCK + "'}"), answers);
        answer(true);
        assertEquals(1029, last().getIntValue("code"));
    }

    @Test
    public void k15ScanGatewayUntilStopped() throws Exception {
        m.startScanGateway(new JSONObject(), answers);
        assertEquals(GATEWAY, last().getString("gatewayMac"));
        // Type 2 comes from the gateway data given in setUp.
        assertEquals(2, last().getIntValue("type"));
        m.stopScanGateway(new JSONObject(), answers);
        Nearby.comeInRange(a, "gateway", "{name:'Porch',address:'D4:7E:11:22:33:55'}");
        // After stopScanGateway, a new gateway produces no answer.
        assertEquals("停止扫描网关成功", last().getString("message"));
    }

    @Test
    public void k16ConnectAndDisconnectGateway() {
        connectGateway();
        assertEquals("Hall", last().getString("name"));
        m.disconnectGateway(new JSONObject(), answers);
        assertEquals(0, last().getIntValue("code"));
        m.scanWiFiByGateway(new JSONObject(), answers);
        // After the disconnect, a call that needs a connected gateway answers -1.
        assertEquals(-1, last().getIntValue("code"));
        // The connection's callback stays alive for the disconnect notice.
        Answers connection = new Answers();
        m.connectGateway(o("{address:'" + GATEWAY + "'}"), connection);
        last();
        assertEquals(0, connection.last().getIntValue("code"));
        assertFalse(connection.released);
        Nearby.leaveRange(a, GATEWAY);
        last();
        // Losing range after connecting sends -2 through that same kept callback.
        assertEquals(-2, connection.last().getIntValue("code"));
    }

    @Test
    public void connectGatewayOfUnscannedAddressAnswersMinus1() {
        m.connectGateway(o("{address:'" + GATEWAY + "'}"), answers);
        // connectGateway only knows gateways found by an earlier scan, so without a scan it
        // answers -1.
        assertEquals(-1, last().getIntValue("code"));
    }

    @Test
    public void scanWiFiAndInitGatewayBeforeConnectionAnswerMinus1() {
        m.scanWiFiByGateway(new JSONObject(), answers);
        assertEquals(-1, last().getIntValue("code"));
        m.initGateway(o("{uid:'7',ssid:'Office',wifiPwd:'office-2024'}"), answers);
        // Both calls need a connected gateway and answer -1 without one.
        assertEquals(-1, last().getIntValue("code"));
    }

    @Test
    public void k17ScanWiFiByGateway() {
        connectGateway();
        m.scanWiFiByGateway(new JSONObject(), answers);
        JSONArray wifi = last().getJSONArray("wifiList");
        assertEquals(2, wifi.size());
        assertEquals("Office", wifi.getJSONObject(0).getString("SSID"));
        // Each network comes back with its ssid under the key SSID, along with its rssi.
        assertEquals(-48, wifi.getJSONObject(0).getIntValue("rssi"));
    }

    @Test
    public void k18InitGatewayOnlyOnASeenNetworkWithItsPassword() {
        connectGateway();
        m.initGateway(o("{uid:'7',userPwd:'p',ssid:'Office',wifiPwd:'office-2024'}"), answers);
        assertEquals("GW-2", last().getString("modelNum"));
        assertEquals("2.0.5", last().getString("firmwareRevision"));
        m.initGateway(o("{uid:'7',userPwd:'p',ssid:'Office',wifiPwd:'office-2023'}"), answers);
        // A wrong Wi-Fi password answers 3, an SSID the gateway has not seen answers 2, and a uid
        // that is not a number answers -1.
        assertEquals(3, last().getIntValue("code"));
        m.initGateway(o("{uid:'7',userPwd:'p',ssid:'Cafe',wifiPwd:'x'}"), answers);
        assertEquals(2, last().getIntValue("code"));
        m.initGateway(o("{uid:'u7',userPwd:'p',ssid:'Office',wifiPwd:'office-2024'}"), answers);
        assertEquals(-1, last().getIntValue("code"));
    }

    /** io.dcloud.uniplugin.TTLockModule, unregistered: created here as the page would create it. */
    @Test
    public void unregisteredModuleKeepsTheScanCallbackThroughTheDialogAndARepeatedCall() throws Exception {
        // The unregistered module borrows the registered one's SDK instance, so it works against
        // the same activity.
        io.dcloud.uniplugin.TTLockModule other = new io.dcloud.uniplugin.TTLockModule();
        other.mUniSDKInstance = m.mUniSDKInstance;
        shadowOf(a.getApplication()).denyPermissions(PERMISSIONS);
        Answers scan = new Answers();
        other.startScanLock(new JSONObject(), scan);
        // With permissions refused, the scan first answers -2 and keeps its callback open for the
        // outcome of the dialog.
        assertEquals(-2, scan.last().getIntValue("code"));
        assertFalse(scan.released);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        shadowOf(a.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
        // The permission result goes to the module directly, and the module then resumes the scan
        // with the callback it kept.
        other.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LOCK, scan.last().getJSONObject("lockInfo").getString("address"));
        Answers again = new Answers();
        other.startScanLock(new JSONObject(), again);
        // A repeated start while that scan runs answers -1 on the new callback, which gets nothing
        // more; later locks still go to the first callback.
        assertEquals(-1, again.last().getIntValue("code"));
        Nearby.comeInRange(a, "lock", "{address:'C1:6A:2F:00:33:44'}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("C1:6A:2F:00:33:44", scan.last().getJSONObject("lockInfo").getString("address"));
        assertEquals(1, again.size());
    }

    private void initLock() {
        m.initLock(o("{address:'" + LOCK + "'}"), answers);
        // Every lock test depends on this lockData, which stays null if initLock fails.
        lockData = last().getString("lockData");
    }

    private void connectGateway() {
        m.startScanGateway(new JSONObject(), answers);
        // A scan must have seen the gateway before connectGateway accepts its address.
        last();
        m.stopScanGateway(new JSONObject(), answers);
        m.connectGateway(o("{address:'" + GATEWAY + "'}"), answers);
        assertEquals(0, last().getIntValue("code"));
    }

    private JSONArray validPasscodes() {
        m.getAllValidPasscodes(k("{}"), answers);
        return JSON.parseArray(last().getString("passcodes"));
    }

    private JSONObject last() {
        // Answers arrive through the main looper, so idling it first ensures the newest answer is
        // in.
        shadowOf(Looper.getMainLooper()).idle();
        return answers.last();
    }

    private static JSONObject o(String json) {
        // Parses the relaxed JSON the tests write, with single quotes and unquoted keys.
        return JSON.parseObject(json);
    }

    /** Lock call options: the address and lockData of the initialised lock, and these. */
    private JSONObject k(String json) {
        JSONObject options = o(json);
        // Overwrites any address or lockData in json with those of the initialised lock.
        options.put("address", LOCK);
        options.put("lockData", lockData);
        return options;
    }

    private void bluetooth(boolean on) {
        BluetoothAdapter adapter = a.getSystemService(BluetoothManager.class).getAdapter();
        // The module checks this adapter before a lock call; when it is off, the module asks to
        // turn Bluetooth on.
        if (on) {
            adapter.enable();
        } else {
            adapter.disable();
        }
    }

    /** The user answers the last permission dialog; Android hands the answer to the activity. */
    private void answer(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            // A grant is also made on the application, so the module's own permission checks see
            // it and not a refusal.
            shadowOf(a.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Delivers the reply as an activity result carrying the permission names and results, the
        // way the framework does, so that the activity passes it on.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }
}
