/*
 * Tests class a together with the local store c.a. The test points the system property
 * settingservice.file at a fresh temporary file, and remote fills that file with the settings JSON
 * the tests read as remote. The checks read entries back through a(key) and look at their value a,
 * their origin from b(), where 1 is remote and 2 is stored, and their fetch time d. They also
 * check what c.a holds in SharedPreferences. Entries asked for in the background are waited for by
 * polling.
 */
package com.alibaba.sdk.android.settingservice.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.sdk.android.settingservice.b.b;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private String fileBefore;
    private File file;

    @Before
    public void setUp() throws Exception {
        // The earlier value is kept so that tearDown can put it back and other tests see the same
        // property.
        fileBefore = System.getProperty("settingservice.file");
        file = folder.newFile("settings.json");
        System.setProperty("settingservice.file", file.getPath());
    }

    @After
    public void tearDown() {
        System.setProperty("settingservice.file", fileBefore);
    }

    /** Writes the remote service's settings, with ' for ". */
    private void remote(String json) throws Exception {
        // Single quotes let the JSON be written inside Java strings; each one is turned into a
        // double quote before writing.
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    private a cache() {
        // The key and secret match those of the c.a instances below, and c.a names its preference
        // file after the appKey, so both read the same store.
        a s = new a("key", "secret");
        s.a(app);
        return s;
    }

    private static b awaitSetting(a s, String key) throws InterruptedException {
        // This polls up to 100 × 50 ms, about 5 s. It returns the last read, which is null if the
        // key never appeared.
        for (int i = 0; i < 100 && s.a(key) == null; i++) {
            Thread.sleep(50);
        }
        return s.a(key);
    }

    @Test
    public void fetchedKeyIsCachedAndStored() throws Exception {
        remote("{'k': {'value': 'v', 'lifetime': 0}}");
        a s = cache();
        s.d("k");
        assertEquals("v", s.a("k").a);
        assertEquals(1, s.a("k").b());
        // A separate c.a reads the store directly, so the check does not go through a's own cache.
        b stored = new com.alibaba.sdk.android.settingservice.c.a("key", "secret").a(app).get("k");
        assertEquals("v", stored.a);
        assertEquals(s.a("k").d, stored.d);
    }

    @Test
    public void localStoreAnswersACacheMiss() throws Exception {
        remote("{'k': {'value': 'v', 'lifetime': 0}}");
        cache().d("k");
        // The remote file is emptied, so the value the second instance reports can only come from
        // what the first one stored; origin 2 shows this.
        remote("{}");
        a s = cache();
        assertEquals("v", s.a("k").a);
        assertEquals(2, s.a("k").b());
        assertNull(s.a("absent"));
    }

    @Test
    public void expiredEntryIsFetchedAgainAndLifetimeZeroNeverExpires() throws Exception {
        // x expires 1 ms after it is fetched. y has lifetime 0, so it is kept even after the
        // remote value changes.
        remote("{'x': {'value': '1', 'lifetime': 1}, 'y': {'value': '1', 'lifetime': 0}}");
        a s = cache();
        s.d("y");
        s.d("x");
        long fetched = s.a("x").d;
        remote("{'x': {'value': '2', 'lifetime': 1}, 'y': {'value': '2', 'lifetime': 0}}");
        // Sleeping 5 ms is longer than x's 1 ms lifetime, so the next d("x") meets an expired
        // entry.
        Thread.sleep(5);
        s.d("x");
        assertEquals("2", s.a("x").a);
        // A new fetch time shows that x was fetched again and not served from the old entry.
        assertNotEquals(fetched, s.a("x").d);
        assertEquals("1", s.a("y").a);
    }

    @Test
    public void storedEntryDoesNotReplaceACachedOne() throws Exception {
        remote("{'k': {'value': 'v1', 'lifetime': 0}}");
        a s = cache();
        s.d("k");
        Map<String, b> stored = new HashMap<>();
        // The arguments are value, lifetime, origin and fetch time. Writing through c.a replaces
        // everything stored with just k and s.
        stored.put("k", new b("v0", 0, 2, 0));
        stored.put("s", new b("sv", 0, 2, 0));
        new com.alibaba.sdk.android.settingservice.c.a("key", "secret").a(app, stored);
        remote("{'r': {'value': 'rv', 'lifetime': 0}}");
        s.b("r");
        s.a();
        // Waiting for r shows that the refresh has finished, so the store has been read by the
        // time k and s are checked.
        awaitSetting(s, "r");
        // The cached v1 wins over the stored v0, while s, which is absent from the cache, is taken
        // from the store.
        assertEquals("v1", s.a("k").a);
        assertEquals("sv", s.a("s").a);
    }

    @Test
    public void keysRegisteredWithBAreFetchedByRefresh() throws Exception {
        remote("{'r': {'value': 'rv', 'lifetime': 0}}");
        a s = cache();
        s.b("r");
        s.a();
        assertEquals("rv", awaitSetting(s, "r").a);
        assertEquals(1, s.a("r").b());
    }

    @Test
    public void callbackRunsAfterTheFetchAndNotWhenNothingIsAsked() throws Exception {
        remote("{'k': {'value': 'v', 'lifetime': 0}}");
        a s = cache();
        CountDownLatch fetched = new CountDownLatch(1);
        // If the assertion inside the callback fails, countDown is skipped and the await below
        // fails instead.
        s.a("k", () -> {
            assertEquals("v", s.a("k").a);
            fetched.countDown();
        });
        assertTrue(fetched.await(5, TimeUnit.SECONDS));
        CountDownLatch cached = new CountDownLatch(1);
        s.a("k", cached::countDown);
        // The key is already cached, so a second call must not run the callback within 300 ms.
        assertFalse(cached.await(300, TimeUnit.MILLISECONDS));
    }
}
