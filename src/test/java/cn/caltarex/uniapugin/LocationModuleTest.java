/*
 * Tests LocationModule as the page would use it. setUp builds the entry activity, takes its
 * registered LocationModule and the shadow LocationManager. Each test grants permissions, calls a
 * module method with an Answers callback, feeds fixes or last-known fixes to the phone, and moves
 * the main looper's clock with pass to reach the module's timers. Assertions then look at how many
 * answers arrived and at the last one. PhoneGeocoder replaces Geocoder.getFromLocation with a
 * one-shot answer and an optional latch that holds a lookup until it is released, so geocoding can
 * be made to outlast the timeout.
 */
package cn.caltarex.uniapugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;

import cn.caltarex.asset.activity.YuejuEntryActivity;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationModuleTest.PhoneGeocoder.class)
public class LocationModuleTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    private YuejuEntryActivity a;
    private LocationModule m;
    private ShadowLocationManager phone;
    private final Answers answers = new Answers();

    /**
     * The phone's geocoder: the next lookup answers {@code next}, later ones nothing; while
     * {@code slow} is set, a lookup waits for it.
     */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        static volatile List<Address> next = Collections.emptyList();
        /**
         * While slow is null a lookup returns at once.
         */
        static volatile CountDownLatch slow;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
                throws InterruptedException {
            CountDownLatch gate = slow;
            if (gate != null) {
                // This blocks the lookup's thread until the latch is counted down. The geocode
                // test counts it down from the test thread, so the lookup it holds has to be
                // running on another thread.
                gate.await();
            }
            List<Address> answer = next;
            next = Collections.emptyList();
            return answer;
        }
    }

    @Before
    public void setUp() {
        a = Robolectric.buildActivity(YuejuEntryActivity.class).setup().get();
        // The cast requires the activity to have registered a LocationModule under that name;
        // otherwise m is null and every test fails on its first call.
        m = (LocationModule) a.getModule("LocationModule");
        phone = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
    }

    private void grant(String... permissions) {
        shadowOf(a.getApplication()).grantPermissions(permissions);
    }

    /** A fix stamped, as the module ages fixes, by System.currentTimeMillis() less ageMs. */
    private static Location fix(double latitude, float accuracy, long ageMs) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        // Longitude is always 121.47, which the first test asserts back.
        fix.setLongitude(121.47);
        fix.setAccuracy(accuracy);
        // ageMs moves the stamp into the past; for example, 50_000 gives a fix that is 50 s old
        // when created.
        fix.setTime(System.currentTimeMillis() - ageMs);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    private static JSONObject args(String key, Object value) {
        JSONObject args = new JSONObject();
        args.put(key, value);
        return args;
    }

    private static void pass(long ms) {
        // Only the looper's clock moves here, with no real sleep, so only main-looper work posted
        // by the module comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void getLocationAnswersAFixWithItsCoordinatesAndAltitude() {
        grant(FINE);
        m.getLocation(args("altitude", true), answers);
        Location fix = fix(31.23, 12f, 0);
        fix.setAltitude(8.5);
        phone.simulateLocation(fix);
        // pass(0) runs work already posted without moving the clock.
        pass(0);
        assertEquals(31.23, answers.last().getDoubleValue("latitude"), 0);
        assertEquals(121.47, answers.last().getDoubleValue("longitude"), 0);
        assertEquals(12f, answers.last().getFloatValue("accuracy"), 0);
        assertEquals(8.5, answers.last().getDoubleValue("altitude"), 0);
    }

    @Test
    public void getLocationWithoutAFixAnswersMinus2AtTheTimeout() {
        grant(FINE);
        // The timeout is given in seconds: 2 means no answer through 1999 ms, then code -2 at 2000
        // ms.
        m.getLocation(args("timeout", 2), answers);
        pass(1999);
        assertTrue(answers.isEmpty());
        pass(1);
        assertEquals(-2, answers.last().getIntValue("code"));
    }

    @Test
    public void getLocationAnswersALastKnownFixUnder60sOldAfter3s() {
        grant(FINE);
        // A fix 50 s old is taken as the answer once 3 s have passed.
        phone.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.24, 30f, 50_000));
        m.getLocation(args("timeout", 10), answers);
        pass(2999);
        assertTrue(answers.isEmpty());
        pass(1);
        assertEquals(31.24, answers.last().getDoubleValue("latitude"), 0);
        // An older one is not taken at 3 s.
        phone.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.25, 30f, 70_000));
        m.getLocation(args("timeout", 10), answers);
        pass(3000);
        assertEquals(1, answers.size());
    }

    @Test
    public void aSecondGetLocationIsNotAnsweredByTheFirstOnesTimers() {
        grant(FINE);
        phone.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.20, 30f, 0));
        m.getLocation(args("timeout", 10), answers);
        // This fix answers the first request at once. The first request's 3 s mark falls at 3000
        // ms, inside the second request's window, which runs from 1000 to 3500 ms. So an empty
        // second list shows that the first request's timers did not answer it.
        phone.simulateLocation(fix(31.21, 10f, 0));
        pass(1000);
        Answers second = new Answers();
        m.getLocation(args("timeout", 10), second);
        pass(2500);
        assertTrue(second.isEmpty());
        phone.simulateLocation(fix(31.22, 10f, 0));
        pass(0);
        assertEquals(31.22, second.last().getDoubleValue("latitude"), 0);
    }

    @Test
    public void aGetLocationStillPendingWhenAnotherStartsIsAnswered() {
        grant(FINE);
        m.getLocation(args("timeout", 10), answers);
        Answers second = new Answers();
        m.getLocation(args("timeout", 10), second);
        // Starting a second request answers the still-pending first one with -1 at once; the later
        // fix reaches only the second.
        assertEquals(-1, answers.last().getIntValue("code"));
        phone.simulateLocation(fix(31.22, 10f, 0));
        pass(0);
        assertEquals(1, answers.size());
        assertEquals(31.22, second.last().getDoubleValue("latitude"), 0);
    }

    @Test
    public void getLocationWithoutPermissionGoesOnWhenTheDialogIsAnswered() {
        m.getLocation(args("timeout", 10), answers);
        pass(2000);
        assertTrue(answers.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        grant(request.requestedPermissions);
        // The two results assume the module asked for two permissions. The method is called
        // directly instead of going through the result dispatch.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        phone.simulateLocation(fix(31.23, 12f, 0));
        pass(0);
        assertEquals(31.23, answers.last().getDoubleValue("latitude"), 0);
    }

    @Test
    public void getLocationWithCacheTimeoutServesTheCachedResult() {
        grant(FINE);
        m.getLocation(new JSONObject(), answers);
        phone.simulateLocation(fix(31.23, 12f, 0));
        pass(0);
        // With cacheTimeout 30 the answer arrives synchronously, with no pass, and equals the
        // first answer.
        m.getLocation(args("cacheTimeout", 30), answers);
        assertEquals(2, answers.size());
        assertEquals(answers.get(0), answers.get(1));
    }

    @Test
    public void getLocationWithGeocodeAddsTheAddressEvenPastTheTimeout() throws InterruptedException {
        grant(FINE);
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("上海市");
        address.setLocality("上海市");
        address.setSubLocality("黄浦区");
        address.setThoroughfare("南京东路");
        PhoneGeocoder.next = Collections.singletonList(address);
        PhoneGeocoder.slow = new CountDownLatch(1);
        JSONObject args = args("geocode", true);
        args.put("timeout", 2);
        m.getLocation(args, answers);
        phone.simulateLocation(fix(31.23, 12f, 0));
        phone.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // The 2 s timeout falls due while the geocoder is still held by the latch.
        pass(2000);
        PhoneGeocoder.slow.countDown();
        PhoneGeocoder.slow = null;
        // Polls up to 200 × 10 ms, about 2 s of real time, idling the looper each round so that an
        // answer posted from the lookup's thread gets delivered.
        for (int i = 0; i < 200 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            pass(0);
        }
        JSONObject got = answers.last().getJSONObject("address");
        assertEquals("黄浦区", got.getString("district"));
        // adminArea and locality are both 上海市, yet the expected joined address contains it only
        // once.
        assertEquals("上海市黄浦区南京东路", got.getString("address"));
    }

    @Test
    public void highAccuracyAnswersTheBestFixAtExpireTimeOrAtOnceWithinTheTargetAccuracy() {
        grant(FINE);
        JSONObject args = args("isHighAccuracy", true);
        // Fixes of 60 m and 35 m give no answer through 3999 ms; at 4000 ms the best one, 35 m, is
        // answered.
        args.put("highAccuracyExpireTime", 4000);
        m.getLocation(args, answers);
        phone.simulateLocation(fix(31.20, 60f, 0));
        phone.simulateLocation(fix(31.21, 35f, 0));
        pass(3999);
        assertTrue(answers.isEmpty());
        pass(1);
        assertEquals(35f, answers.last().getFloatValue("accuracy"), 0);
        m.getLocation(args, answers);
        // A fix of 8 m is answered at once, without waiting for the expire time.
        phone.simulateLocation(fix(31.22, 8f, 0));
        pass(0);
        assertEquals(8f, answers.last().getFloatValue("accuracy"), 0);
    }

    @Test
    public void startWatchKeepsDeliveringUntilStopWatch() {
        grant(FINE);
        m.startWatch(new JSONObject(), answers);
        phone.simulateLocation(fix(31.230, 10f, 0));
        pass(1000);
        phone.simulateLocation(fix(31.231, 10f, 0));
        pass(1000);
        assertEquals(2, answers.size());
        assertEquals(31.231, answers.last().getDoubleValue("latitude"), 0);
        m.stopWatch(new JSONObject(), answers);
        assertEquals("已停止监听", answers.last().getString("message"));
        phone.simulateLocation(fix(31.232, 10f, 0));
        pass(1000);
        // The count stays at three, the two fixes plus the stop reply, so no fix arriving after
        // stopWatch is delivered.
        assertEquals(3, answers.size());
    }

    @Test
    public void requestPermissionAnswersAtOnceWhenGrantedElseOnThePermissionResult() {
        m.requestPermission(new JSONObject(), answers);
        // Without a grant there is no immediate answer; the answer comes with the permission
        // result.
        assertTrue(answers.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        grant(request.requestedPermissions);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(answers.last().getBooleanValue("granted"));
        m.requestPermission(new JSONObject(), answers);
        assertEquals(2, answers.size());
        // Once both permissions are granted, a second call answers at once with
        // "authorizedAlways".
        assertEquals("authorizedAlways", answers.last().getString("status"));
    }

    @Test
    public void requestPermissionRefusedAnswersDeniedAndGetPermissionStatusThenSaysDenied() {
        m.requestPermission(new JSONObject(), answers);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // The phone's part: a refused permission then shows a rationale.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, result);
        assertEquals("denied", answers.last().getString("status"));
        assertEquals("{\"status\":\"denied\",\"granted\":false}", m.getPermissionStatus());
    }

    @Test
    public void getPermissionStatusTellsNotDeterminedThenWhenInUseForCoarse() {
        // With no grant and no rationale the status is notDetermined; granting only the coarse
        // permission gives authorizedWhenInUse with granted true.
        assertEquals("{\"status\":\"notDetermined\",\"granted\":false}", m.getPermissionStatus());
        grant(COARSE);
        assertEquals("{\"status\":\"authorizedWhenInUse\",\"granted\":true}", m.getPermissionStatus());
    }
}
