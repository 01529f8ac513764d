/*
 * Runs UmengModule against the Umeng SDK inside Robolectric. Each test gets the module from a
 * fresh entry activity and calls init first, as the page does. The SDK works on its own thread and
 * the main looper, so the tests poll with await and then read its state directly: the signed-in
 * user from its SharedPreferences and stored events from its ua.db. Rejected calls are checked
 * through ERROR lines that the module logs under the tag UmengModule.
 */
package cn.caltarex.uniapugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.service.UMGlobalContext;

import cn.caltarex.asset.activity.YuejuEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UmengModuleTest {
    private UmengModule m;

    @Before
    public void setUp() {
        YuejuEntryActivity a = Robolectric.buildActivity(YuejuEntryActivity.class).setup().get();
        m = (UmengModule) a.getModule("UmengModule");
        // As the page does first: init gives the SDK the app.
        m.init();
    }

    /**
     * Builds a JSONObject with one entry, the shape the module's methods take as their argument.
     */
    private static JSONObject args(String key, Object value) {
        JSONObject args = new JSONObject();
        args.put(key, value);
        return args;
    }

    /**
     * Collects only ERROR-level messages, in the order they were logged, so that an index such as
     * get(1) means the second rejected call of the test.
     */
    private static List<String> errors(String tag) {
        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == Log.ERROR) {
                errors.add(item.msg);
            }
        }
        return errors;
    }

    // The SDK keeps the app it was first given (an earlier test's, when several run); its store is read there.

    /** The user the SDK keeps as signed in. */
    private static String signedInUser() {
        Context sdk = UMGlobalContext.getAppContext();
        // The preference file name is built from the package name of the SDK's kept context, not
        // of the current test's app.
        SharedPreferences prefs = sdk.getSharedPreferences("mobclick_agent_user_" + sdk.getPackageName(), Context.MODE_PRIVATE);
        // A missing key gives null, which the sign-off test takes to mean that no user is signed
        // in.
        return prefs.getString("au_u", null);
    }

    /** The event ids the SDK has stored for sending. */
    private static List<String> storedEvents() {
        List<String> ids = new ArrayList<>();
        File store = UMGlobalContext.getAppContext().getDatabasePath("ua.db");
        // Before the SDK has written anything the file is absent, and the empty list keeps await
        // polling.
        if (!store.exists()) {
            return ids;
        }
        // The database is opened read-only so that reading it cannot change what the SDK has
        // stored.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(store.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select __e from __et", null)) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } catch (RuntimeException noTableYet) {
            // the SDK has not made its table yet
        } finally {
            db.close();
        }
        return ids;
    }

    /** The SDK does its work on its own thread and the main looper: waits up to 5 s for it. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 50 ms give about 5 s. Each round also idles the main looper so that tasks
        // the SDK posted there run. On timeout it returns quietly, and the assertion that follows
        // reports the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void initSetsUpTheSdkWithTheAppKey() throws InterruptedException {
        // The init status becomes true asynchronously, so it is polled before it is asserted.
        await(UMConfigure::getInitStatus);
        assertTrue(UMConfigure.getInitStatus());
        assertEquals("YOUR_UMENG_APP_KEY", UMConfigure.sAppkey);
    }

    @Test
    public void onProfileSignInAndSignOffSetAndClearTheSdksUserAndAMissingUserIdIsSkipped() throws InterruptedException {
        // The key is user, not userId, so the call is rejected with a logged error and nobody is
        // signed in.
        m.onProfileSignIn(args("user", "staff-0427"));
        assertEquals("userId不能为空", errors("UmengModule").get(0));
        m.onProfileSignIn(args("userId", "staff-0427"));
        await(() -> signedInUser() != null);
        assertEquals("staff-0427", signedInUser());
        // Signing off removes the user entry, and polling waits until it reads back as null.
        m.onProfileSignOff();
        await(() -> signedInUser() == null);
        assertNull(signedInUser());
    }

    @Test
    public void onPageStartAndEndPassTheViewNameAndAMissingOneIsSkipped() {
        m.onPageStart(args("viewName", "pages/asset/detail"));
        m.onPageEnd(args("viewName", "pages/asset/detail"));
        assertTrue(errors("UmengModule").isEmpty());
        // Each empty call logs one error, so there are two in all and the second one comes from
        // onPageEnd.
        m.onPageStart(new JSONObject());
        m.onPageEnd(new JSONObject());
        assertEquals(2, errors("UmengModule").size());
        assertEquals("viewName不能为空", errors("UmengModule").get(1));
    }

    @Test
    public void onEventObjectHasTheSdkStoreTheEventAndAMissingEventIdIsSkipped() throws InterruptedException {
        // Without eventId the event is rejected; the final count of one shows that nothing was
        // stored for this call.
        m.onEventObject(args("map", args("assetId", "A-1024")));
        assertEquals("eventId不能为空", errors("UmengModule").get(0));
        JSONObject event = args("eventId", "asset_scan");
        event.put("map", args("assetId", "A-1024"));
        m.onEventObject(event);
        // The SDK keeps events in memory and stores them when the session's user changes.
        m.onProfileSignOff();
        await(() -> !storedEvents().isEmpty());
        List<String> stored = storedEvents();
        assertEquals(1, stored.size());
        assertEquals("asset_scan", stored.get(0));
    }
}
