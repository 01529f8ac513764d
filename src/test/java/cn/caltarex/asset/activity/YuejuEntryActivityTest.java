/*
 * Starts the entry activity through setup, then reads PandoraEntryActivity's private mSplashView
 * and SplashView's private hasAdSplash by reflection and asserts the flag is true. Both fields are
 * looked up by name as strings, so renaming either one makes the test fail with
 * NoSuchFieldException.
 */
package cn.caltarex.asset.activity;

import static org.junit.Assert.assertTrue;

import io.dcloud.common.DHInterface.SplashView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class YuejuEntryActivityTest {

    @Test
    public void startCancelsSplashLoading() throws Exception {
        YuejuEntryActivity activity = Robolectric.buildActivity(YuejuEntryActivity.class).setup().get();
        Field field = SplashView.class.getDeclaredField("hasAdSplash");
        field.setAccessible(true);
        Field splash = io.dcloud.PandoraEntryActivity.class.getDeclaredField("mSplashView");
        splash.setAccessible(true);
        assertTrue(field.getBoolean(splash.get(activity)));
    }
}
