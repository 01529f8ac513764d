/*
 * Drives the app under Robolectric from a JSON script of steps. run sets up the entry activity and
 * fakes the phone state that the emulated device lacks: an HDR display, a battery broadcast,
 * memory figures, install-time permissions and Bluetooth off. It then hands each step object to
 * runStep and drains the main looper after every step. runStep picks a branch from the "step"
 * string. A "call" step reflects on a module's @UniJSMethod methods and prints what comes back
 * through PrintingCallback, the return value or the log lines the call wrote. The other steps
 * change permissions, Bluetooth, location, geocoder answers, the camera list or nearby devices.
 * The controller and activity fields are set once in run and read by every later step, and
 * PhoneGeocoder's static next carries one address from an "address" step to the next Geocoder
 * lookup.
 */
package cn.caltarex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.caltarex.asset.activity.YuejuEntryActivity;
import cn.caltarex.uniapugin.YuejuLogHookProxy;

import com.ttlock.bl.sdk.api.Nearby;

import io.dcloud.application.DCloudApplication;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The example host: starts the app under Robolectric (its Application, then YuejuEntryActivity),
 * reads a calls file (a JSON array of steps) and runs each step. A "call" creates the named
 * module from dcloud_uniplugins.json once for the page and calls its @UniJSMethod method with
 * "args" and a callback; every callback answer and return value prints as one line
 * "Module.method -> {json}"; a method that answers neither way prints the log lines it wrote,
 * "Module.method -> log I/Tag: message". The other steps do the part of the user and the phone.
 * Run with: mvn -q -Pexample test -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallsExample.PhoneGeocoder.class)
public class CallsExample {

    private ActivityController<YuejuEntryActivity> controller;
    /**
     * The page's activity; every step takes its system services, module registry and permission
     * requests from it, so steps may only run after run has set it.
     */
    private YuejuEntryActivity activity;

    @Test
    public void run() throws Exception {
        // Without -Dcalls the script path is example/calls.json, resolved against the working
        // directory; a missing file ends the run before any activity starts.
        String file = System.getProperty("calls", "example/calls.json");
        // The script must be a top-level JSON array whose elements are objects holding "step" plus
        // that step's own fields.
        JSONArray steps = JSON.parseArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        // setup() drives the activity through create, start and resume, so everything the entry
        // activity does on startup is done before the first step runs.
        controller = Robolectric.buildActivity(YuejuEntryActivity.class).setup();
        activity = controller.get();
        // A real phone's display tells its HDR capabilities; Robolectric's tells none.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY,
                1000f, 500f, 0.05f, Display.HdrCapabilities.HDR_TYPE_HDR10, Display.HdrCapabilities.HDR_TYPE_HLG);
        // Nor does it tell a battery or memory.
        activity.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_VOLTAGE, 4012)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        // The shifts give bytes: 8L << 30 is 8 GiB (8,589,934,592), 3L << 30 is 3 GiB and 256L <<
        // 20 is 256 MiB.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 8L << 30;
        memory.availMem = 3L << 30;
        memory.threshold = 256L << 20;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // A phone grants the manifest's install-time (normal) permissions at install, and its
        // Bluetooth starts off (STATE_OFF).
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.VIBRATE, Manifest.permission.FLASHLIGHT,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // Runs after the permission grant above, so a script must send a "bluetooth" step with
        // "on": true before anything that needs Bluetooth on.
        bluetooth(false);
        // After each step, idle() runs everything that step posted to the main looper with no
        // delay, so its callback answers print before the next step starts. Delayed posts wait for
        // a "wait" step.
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            runStep(step.getString("step"), step);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The name must match a case exactly; any other name throws, and a step with no "step" key
     * gives a null name, which makes the String switch throw NullPointerException.
     */
    private void runStep(String name, JSONObject step) throws Exception {
        Application app = activity.getApplication();
        switch (name) {
            case "call":
                // A missing "args" arrives here as null, and call then passes an empty object
                // instead.
                call(step.getString("module"), step.getString("method"), step.getJSONObject("args"));
                break;
            case "wait":
                // A missing "ms" reads as 0, and pass(0) lets no time pass.
                pass(step.getLongValue("ms"));
                break;
            case "grant":
                // "permissions" is required here; without it getJSONArray gives null and toArray
                // throws.
                shadowOf(app).grantPermissions(step.getJSONArray("permissions").toArray(new String[0]));
                break;
            case "answer":
                answerPermissionDialog(step.getBooleanValue("granted"));
                break;
            case "tapNativePage":
                tapNativePage();
                break;
            case "startLog":
                ((YuejuLogHookProxy) ((DCloudApplication) app).getHookProxy(YuejuLogHookProxy.class.getName())).startLog(app);
                break;
            case "files":
                // The files dir is passed as both root and start, so every printed path is
                // relative to it.
                printFiles(app.getFilesDir(), app.getFilesDir());
                break;
            case "bluetooth":
                bluetooth(step.getBooleanValue("on"));
                break;
            case "lock":
            // "lock" and "gateway" share one branch: the step name itself tells Nearby which kind
            // of device comes in range, and the whole step goes along as JSON text.
            case "gateway":
                Nearby.comeInRange(app, name, step.toJSONString());
                break;
            case "leave":
                Nearby.leaveRange(app, step.getString("address"));
                break;
            case "providers":
                // A missing key reads as false, so a "providers" step that names only "gps" also
                // turns the network provider off.
                locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, step.getBooleanValue("gps"));
                locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, step.getBooleanValue("network"));
                break;
            case "location":
                giveFix(step);
                break;
            case "address":
                // This replaces any address not yet taken by a lookup; only the next
                // getFromLocation receives it.
                PhoneGeocoder.next = Collections.singletonList(address(step));
                break;
            case "camera":
                addBackCameraWithFlash();
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + name);
        }
    }

    /** Calls a module's @UniJSMethod as the page's JavaScript would, printing each answer. */
    private void call(String moduleName, String methodName, JSONObject args) throws Exception {
        // getModule gives null for a name that was never registered, which is reported by name
        // instead of failing later.
        UniModule module = activity.getModule(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("module not registered: " + moduleName);
        }
        String label = moduleName + "." + methodName;
        // getMethods lists only public methods, inherited ones included. The first one found with
        // this name and @UniJSMethod is invoked and the loop returns, so when several overloads
        // carry the annotation, the one that runs depends on the order Java leaves unspecified.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(UniJSMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            // Each UniJSCallback parameter gets its own PrintingCallback with the same label.
            // Every other parameter gets the same args object, whatever its declared type.
            for (int i = 0; i < types.length; i++) {
                if (types[i] == UniJSCallback.class) {
                    values[i] = new PrintingCallback(label);
                } else {
                    values[i] = args != null ? args : new JSONObject();
                }
            }
            // The log count is taken before the call so that only lines written during this call
            // are printed below.
            int logged = ShadowLog.getLogs().size();
            // An exception thrown by the module method comes out wrapped in
            // InvocationTargetException and ends the whole run.
            Object result = method.invoke(module, values);
            // Any declared return value prints, including null, which prints as "label -> null".
            if (method.getReturnType() != void.class) {
                print(label, result);
            } else if (!Arrays.asList(types).contains(UniJSCallback.class)) {
                List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
                for (ShadowLog.LogItem item : logs.subList(logged, logs.size())) {
                    // item.type is the android.util.Log priority, VERBOSE 2 to ASSERT 7, so
                    // indexing the string maps 2→V, 3→D, 4→I, 5→W, 6→E, 7→A; the two leading
                    // characters only pad indexes 0 and 1.
                    System.out.println(label + " -> log " + "??VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg);
                }
            }
            return;
        }
        throw new IllegalArgumentException("no @UniJSMethod " + label);
    }

    /** Lets time pass on the main looper and in real time, so Handlers and Timers both run. */
    private void pass(long ms) throws InterruptedException {
        // Time passes in 50 ms slices. For example, 120 ms becomes slices of 50, 50 and 20 ms.
        // Each slice sleeps in real time, so real-clock timers progress, and advances the main
        // looper's clock by the same amount, which keeps the two clocks in step.
        long step = 50;
        for (long done = 0; done < ms; done += step) {
            long slice = Math.min(step, ms - done);
            Thread.sleep(slice);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice));
        }
    }

    /**
     * The user answers the last permission dialog; the activity gets the result as Android gives
     * it, and, as Android does, a refused permission then shows a rationale.
     */
    private void answerPermissionDialog(boolean granted) {
        // The most recent permission request is answered; it stays the last request until another
        // is made.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalStateException("no permission dialog is open");
        }
        // There is one result per requested permission, and all of them carry the same answer.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // The rationale flag is the opposite of the answer, so after a refusal code that asks
            // for a rationale sees true.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[i], !granted);
        }
        if (granted) {
            // The grant lands before the result is dispatched, so permission checks made inside
            // the result handler already see it.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Dispatching under the "@android:requestPermissions:" prefix takes Activity's own
        // permission-result path, which unpacks the names and results from the intent and calls
        // onRequestPermissionsResult with the request's code.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    /** The user turns the phone's Bluetooth on or off. */
    private void bluetooth(boolean on) {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (on) {
            adapter.enable();
        } else {
            adapter.disable();
        }
    }

    /** Taps the text of the open NativePageActivity and hands its result to the page's activity. */
    private void tapNativePage() {
        // Taking the next started-for-result intent consumes it, so a second tap with no new page
        // started throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            throw new IllegalStateException("no native page was opened");
        }
        // The page activity is built from the class named in the intent's component and given that
        // same intent, then driven through setup.
        Activity page = Robolectric.buildActivity(classOf(started.intent), started.intent).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        // The first TextView found depth-first is clicked; if the page has none, findText returns
        // null and performClick throws.
        View text = findText(content);
        text.performClick();
        // Whatever result code and intent the page set during the click go back to the entry
        // activity against the original request.
        shadowOf(activity).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    /** Prints every file under the app's files dir with its content, as the phone's storage holds it. */
    private static void printFiles(File root, File dir) throws Exception {
        // listFiles gives null when the directory cannot be listed, and the sort then throws.
        // Sorting by pathname makes the output order repeat from run to run.
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                printFiles(root, file);
            } else {
                System.out.println("files/" + root.toPath().relativize(file.toPath()) + ":");
                // The content prints as stored with no added newline, so a file without a trailing
                // newline runs straight into the next header.
                System.out.print(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
    }

    private ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * The phone gets a fix from its provider, or keeps it as the provider's last known fix. The
     * module ages fixes by System.currentTimeMillis(), which Robolectric leaves on the real clock,
     * so a fix is stamped with that clock unless "time" (ms since 1970) is given.
     */
    private void giveFix(JSONObject step) {
        String provider = step.getString("provider");
        // Missing latitude, longitude or accuracy keys read as 0. Altitude and speed are set only
        // when the step gives them.
        Location fix = new Location(provider);
        fix.setLatitude(step.getDoubleValue("latitude"));
        fix.setLongitude(step.getDoubleValue("longitude"));
        fix.setAccuracy(step.getFloatValue("accuracy"));
        if (step.containsKey("altitude")) {
            fix.setAltitude(step.getDoubleValue("altitude"));
        }
        if (step.containsKey("speed")) {
            fix.setSpeed(step.getFloatValue("speed"));
        }
        fix.setTime(step.containsKey("time") ? step.getLongValue("time") : System.currentTimeMillis());
        // Elapsed-realtime is stamped from SystemClock at creation, so measured that way the fix
        // is brand new.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // A missing "lastKnown" reads as false, so by default the fix is delivered to listeners
        // rather than stored.
        if (step.getBooleanValue("lastKnown")) {
            locationManager().setLastKnownLocation(provider, fix);
        } else {
            locationManager().simulateLocation(fix);
        }
    }

    private static Address address(JSONObject step) {
        // Keys absent from the step leave their fields null. The locale is the JVM default.
        Address address = new Address(Locale.getDefault());
        address.setCountryName(step.getString("countryName"));
        address.setAdminArea(step.getString("adminArea"));
        address.setLocality(step.getString("locality"));
        address.setSubLocality(step.getString("subLocality"));
        address.setThoroughfare(step.getString("thoroughfare"));
        address.setSubThoroughfare(step.getString("subThoroughfare"));
        address.setPostalCode(step.getString("postalCode"));
        return address;
    }

    /**
     * Registers camera id "0" as back-facing with a flash, so code that looks for a back camera
     * with a flash finds one.
     */
    private void addBackCameraWithFlash() {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    }

    /** The phone's geocoder: the next lookup answers the last "address" step, later ones nothing. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * volatile so a lookup made on another thread sees the latest "address" step.
         */
        static volatile List<Address> next = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored. The stored list is handed out once and
            // then reset to empty, so a second lookup gets no addresses.
            List<Address> answer = next;
            next = Collections.emptyList();
            return answer;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The intent must name its component explicitly; without one getComponent gives null
            // and this throws.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Walks the tree depth-first and returns the first TextView; subclasses of TextView such as
     * Button match too.
     */
    private static View findText(View view) {
        if (view instanceof TextView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(String label, Object data) {
        // fastjson serializes maps, beans and null alike, so every answer shows as JSON text.
        System.out.println(label + " -> " + JSON.toJSONString(data));
    }

    /**
     * Both invoke and invokeAndKeepAlive print the same way, so repeated answers from a kept-alive
     * callback each print as their own line.
     */
    private static final class PrintingCallback implements UniJSCallback {
        private final String label;

        PrintingCallback(String label) {
            this.label = label;
        }

        @Override
        public void invoke(Object data) {
            print(label, data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            print(label, data);
        }
    }
}
