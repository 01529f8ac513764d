/*
 * Constructs an a from two literal strings and hands it the Robolectric application. For each of
 * two keys it calls d and then reads a's result of type b, printing that result's fields a, b and
 * d, or null when there is no result.
 */
package cn.caltarex.example;

import com.alibaba.sdk.android.settingservice.a.a;
import com.alibaba.sdk.android.settingservice.b.b;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The setting cache's example: creates the cache with an app key and secret and the app's
 * context, fetches two keys from the settings file (one absent from it), reads them back and
 * prints "key -> value". The file is the system property settingservice.file.
 * Run with: mvn -q -Pexample test -Dexample=SettingsExample [-Dsettings.file=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsExample {

    @Test
    public void run() {
        a settings = new a("example-app-key", "example-app-secret");
        settings.a(RuntimeEnvironment.getApplication());
        for (String key : new String[] {"upload.interval", "absent.key"}) {
            settings.d(key);
            b setting = settings.a(key);
            // A null result prints as "key -> null".
            System.out.println(key + " -> " + (setting == null ? null
                    : setting.a + " (lifetime " + setting.b + " ms, fetched at " + setting.d + ")"));
        }
    }
}
