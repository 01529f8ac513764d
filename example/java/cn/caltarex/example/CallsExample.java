package cn.caltarex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * The example host: starts the app under Robolectric (its Application, then YuejuEntryActivity),
 * reads a calls file (a JSON array of steps) and runs each step. A "call" creates the named
 * module from dcloud_uniplugins.json once for the page and calls its @UniJSMethod method with
 * "args" and a callback; every callback answer and return value prints as one line
 * "Module.method -> {json}". The other steps do the part of the user and the phone.
 * Run with: mvn -q -Pexample test -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class CallsExample {

    private ActivityController<YuejuEntryActivity> controller;
    private YuejuEntryActivity activity;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls", "example/calls.json");
        JSONArray steps = JSON.parseArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        controller = Robolectric.buildActivity(YuejuEntryActivity.class).setup();
        activity = controller.get();
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            runStep(step.getString("step"), step);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void runStep(String name, JSONObject step) throws Exception {
        Application app = activity.getApplication();
        switch (name) {
            case "call":
                call(step.getString("module"), step.getString("method"), step.getJSONObject("args"));
                break;
            case "wait":
                pass(step.getLongValue("ms"));
                break;
            case "grant":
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
                printFiles(app.getFilesDir(), app.getFilesDir());
                break;
            case "bluetooth":
                bluetooth(step.getBooleanValue("on"));
                break;
            case "lock":
            case "gateway":
                Nearby.comeInRange(app, name, step.toJSONString());
                break;
            case "leave":
                Nearby.leaveRange(app, step.getString("address"));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + name);
        }
    }

    /** Calls a module's @UniJSMethod as the page's JavaScript would, printing each answer. */
    private void call(String moduleName, String methodName, JSONObject args) throws Exception {
        UniModule module = activity.getModule(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("module not registered: " + moduleName);
        }
        String label = moduleName + "." + methodName;
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(UniJSMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == UniJSCallback.class) {
                    values[i] = new PrintingCallback(label);
                } else {
                    values[i] = args != null ? args : new JSONObject();
                }
            }
            Object result = method.invoke(module, values);
            if (method.getReturnType() != void.class) {
                print(label, result);
            }
            return;
        }
        throw new IllegalArgumentException("no @UniJSMethod " + label);
    }

    /** Lets time pass on the main looper and in real time, so Handlers and Timers both run. */
    private void pass(long ms) throws InterruptedException {
        long step = 50;
        for (long done = 0; done < ms; done += step) {
            long slice = Math.min(step, ms - done);
            Thread.sleep(slice);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice));
        }
    }

    /** The user answers the last permission dialog; the activity gets the result as Android gives it. */
    private void answerPermissionDialog(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalStateException("no permission dialog is open");
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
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
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            throw new IllegalStateException("no native page was opened");
        }
        Activity page = Robolectric.buildActivity(classOf(started.intent), started.intent).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        View text = findText(content);
        text.performClick();
        shadowOf(activity).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    /** Prints every file under the app's files dir with its content, as the phone's storage holds it. */
    private static void printFiles(File root, File dir) throws Exception {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                printFiles(root, file);
            } else {
                System.out.println("files/" + root.toPath().relativize(file.toPath()) + ":");
                System.out.print(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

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
        System.out.println(label + " -> " + JSON.toJSONString(data));
    }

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
