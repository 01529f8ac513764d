/*
 * Checks one round trip of TestModule.gotoNativePage. The test builds the entry activity and calls
 * the module, then checks that a NativePageActivity was started for a result. It opens that page
 * from the same intent, clicks its first view and hands the page's result back to the entry
 * activity, where the reply must show up in answers.
 */
package cn.caltarex.uniapugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;

import cn.caltarex.asset.activity.YuejuEntryActivity;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TestModuleTest {

    @Test
    public void tapOnNativePageReturnsItsReply() {
        YuejuEntryActivity activity = Robolectric.buildActivity(YuejuEntryActivity.class).setup().get();
        TestModule module = (TestModule) activity.getModule("TestModule");
        Answers answers = new Answers();
        module.gotoNativePage(new JSONObject(), answers);

        // Robolectric only records the start; the page never runs unless the test builds it from
        // this intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NativePageActivity.class.getName(), started.intent.getComponent().getClassName());
        NativePageActivity page = Robolectric.buildActivity(NativePageActivity.class, started.intent).setup().get();
        FrameLayout content = page.findViewById(android.R.id.content);
        ((FrameLayout) content.getChildAt(0)).getChildAt(0).performClick();
        // Robolectric does not return results by itself; receiveResult passes the page's result
        // code and intent to the entry activity's onActivityResult, and without it no reply
        // arrives.
        shadowOf(activity).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        assertEquals("我是原生页面", answers.last().getString("respond"));
    }
}
