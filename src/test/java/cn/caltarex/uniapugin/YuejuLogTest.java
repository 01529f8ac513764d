/*
 * Tests YuejuLoggerModule and its hook proxy against TLogService, which writes to files/tlog.log
 * only after initTLog has started the SDK. Each test takes the module from a fresh entry activity.
 * It checks the file with its timestamps removed, logcat through ShadowLog, and uploads as files
 * under tlog-server. init passes every option and sets only the level. hook looks up the proxy
 * that the application registered under its class name.
 */
package cn.caltarex.uniapugin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import cn.caltarex.asset.activity.YuejuEntryActivity;

import io.dcloud.application.DCloudApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class YuejuLogTest {
    private YuejuEntryActivity a;
    private YuejuLoggerModule m;

    @Before
    public void setUp() {
        a = Robolectric.buildActivity(YuejuEntryActivity.class).setup().get();
        m = (YuejuLoggerModule) a.getModule("YuejuLoggerModule");
    }

    /**
     * Takes alternating keys and values, such as args("a","1","b","2"); an odd number of arguments
     * throws ArrayIndexOutOfBoundsException.
     */
    private static JSONObject args(String... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put(kv[i], kv[i + 1]);
        }
        return o;
    }

    private void init(String level) {
        m.initTLog(args("appKey", "k", "appSecret", "s", "rsaPublicKey", "r", "userNick", "u", "logLevel", level));
    }

    private String read(String name) throws Exception {
        File f = new File(a.getFilesDir(), name);
        // A missing file reads as "", so "nothing written" can be asserted as an empty string.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), UTF_8) : "";
    }

    /** The log file's lines without their time. */
    private String lines() throws Exception {
        // In multiline mode the pattern strips the first two whitespace-free tokens and their
        // spaces from each line, so "<date> <time> INFO UniApp YuejuLogger: x" becomes "INFO
        // UniApp YuejuLogger: x".
        return read("tlog.log").replaceAll("(?m)^\\S+ \\S+ ", "");
    }

    private static String lastLog(String tag) {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Gives null when nothing was logged under the tag, and otherwise the most recent message.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    private YuejuLogHookProxy hook() {
        return (YuejuLogHookProxy) ((DCloudApplication) a.getApplication())
                .getHookProxy("cn.caltarex.uniapugin.YuejuLogHookProxy");
    }

    @Test
    public void a1AppStartPreStartsTheSdkAndSubProcessDoesNothing() throws Exception {
        // preStart ran when Robolectric created the application, before the test body ran.
        assertEquals("preStart io.dcloud.application.DCloudApplication cn.caltarex.asset", lastLog("AliHaAdapter"));
        init("info");
        // Creating a sub-process after initTLog must not stop logging; the next line still reaches
        // the file.
        hook().onSubProcessCreate(a.getApplication());
        m.logi(args("message", "still on"));
        assertEquals("INFO UniApp YuejuLogger: still on\n", lines());
    }

    @Test
    public void a3StartLogUploadsOnceThreeSecondsLater() throws Exception {
        init("info");
        m.logi(args("message", "cached"));
        hook().startLog(a.getApplication());
        // The upload must not exist at 2.5 s and must exist at 4.5 s. This holds only if startLog
        // uploads about 3 s after it is called, and only once: at 8 s there is still one file.
        Thread.sleep(2500);
        assertFalse(new File(a.getFilesDir(), "tlog-server").exists());
        Thread.sleep(2000);
        assertEquals(1, new File(a.getFilesDir(), "tlog-server").list().length);
        // startLog passes no comment, so the upload begins with "comment: null".
        assertEquals("comment: null\n" + read("tlog.log"), read("tlog-server/upload-1.log"));
        Thread.sleep(3500);
        assertEquals(1, new File(a.getFilesDir(), "tlog-server").list().length);
    }

    @Test
    public void t1InitTLogStartsTheSdkWithTheOptions() throws Exception {
        init("error");
        // appVersion and channel are not among the arguments, so the module supplies them itself.
        assertEquals("start appKey=k appVersion=1.0.0 channel=official userNick=u plugins=[tlog]", lastLog("AliHaAdapter"));
        m.loge(args("message", "boom"));
        assertEquals("ERROR UniApp YuejuLogger: boom\n", lines());
    }

    @Test
    public void t2LogWritesLogcatAndTheLogFile() throws Exception {
        init("debug");
        // log takes the level by name; its file lines carry the model SampleApp, where logv to
        // loge write UniApp.
        m.log(args("level", "Debug", "tag", "Home", "message", "hi"));
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("Home").get(0).type);
        assertEquals("DEBUG SampleApp Home: hi\n", lines());
    }

    @Test
    public void t3LogvToLogeWriteTheirLevels() throws Exception {
        init("verbose");
        m.logv(args("message", "v"));
        m.logd(args("message", "d"));
        m.logi(args("message", "i"));
        // A model and tag given here replace UniApp and YuejuLogger in the file line.
        m.logw(args("model", "Asset", "tag", "Lock", "message", "w"));
        m.loge(args("message", "e"));
        assertEquals("VERBOSE UniApp YuejuLogger: v\nDEBUG UniApp YuejuLogger: d\nINFO UniApp YuejuLogger: i\n"
                + "WARN Asset Lock: w\nERROR UniApp YuejuLogger: e\n", lines());
        // logw wrote nothing to logcat under the tag Lock; these level methods write only to the
        // file.
        assertTrue(ShadowLog.getLogsForTag("Lock").isEmpty());
    }

    @Test
    public void t4UploadLogHandsTheFileWithItsComment() throws Exception {
        init("info");
        m.logi(args("message", "sent"));
        m.uploadLog(args("comment", "feedback"));
        // An upload file is the comment line followed by the whole log file.
        assertEquals("comment: feedback\n" + read("tlog.log"), read("tlog-server/upload-1.log"));
    }

    @Test
    public void withoutOptionsOrMetaDataNothingIsInitialisedOrWritten() throws Exception {
        // With the manifest meta-data removed there is nothing to fill in the missing options, so
        // initialisation is refused.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).applicationInfo.metaData = null;
        m.initTLog(new JSONObject());
        assertEquals("Missing required parameters for TLog initialization", lastLog("YuejuLogger"));
        m.logv(args("message", "v"));
        m.logd(args("message", "d"));
        m.logi(args("message", "i"));
        m.logw(args("message", "w"));
        m.loge(args("message", "e"));
        m.uploadLog(args("comment", "c"));
        assertEquals("TLog not initialized, cannot upload log", lastLog("YuejuLogger"));
        // An empty files dir proves that neither tlog.log nor tlog-server was made by the level
        // calls or by the upload.
        assertEquals(0, a.getFilesDir().list().length);
    }

    @Test
    public void metaDataFillsOptionsLeftOutAndLevelDefaultsToError() throws Exception {
        // Only appSecret is passed: appKey comes from the meta-data, userNick stays null, and with
        // no logLevel the level is error, so the warning is dropped.
        m.initTLog(args("appSecret", "s"));
        assertEquals("start appKey=placeholder-app-key appVersion=1.0.0 channel=official userNick=null plugins=[tlog]",
                lastLog("AliHaAdapter"));
        m.logw(args("message", "w"));
        m.loge(args("message", "e"));
        assertEquals("ERROR UniApp YuejuLogger: e\n", lines());
    }

    @Test
    public void logLevelFiltersLowerLinesCaseInsensitively() throws Exception {
        // wArN matches WARN in spite of its case, so the info line is dropped and both WARN and
        // ERROR lines are kept.
        init("wArN");
        m.logi(args("message", "i"));
        m.logw(args("message", "w"));
        m.log(args("level", "Error", "message", "e"));
        assertEquals("WARN UniApp YuejuLogger: w\nERROR SampleApp YuejuLogger: e\n", lines());
    }

    @Test
    public void logBeforeInitTLogWritesLogcatOnly() throws Exception {
        // Before initTLog, log still writes to logcat at the level asked, but it creates no file.
        m.log(args("level", "Warn", "tag", "Home", "message", "early"));
        assertEquals("early", lastLog("Home"));
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("Home").get(0).type);
        assertFalse(new File(a.getFilesDir(), "tlog.log").exists());
    }

    @Test
    public void unknownLogLevelLogsAsInfo() throws Exception {
        init("verbose");
        // Level names given to log are matched by case here: Debug gives DEBUG, but DEBUG is
        // unknown and falls back to INFO.
        m.log(args("level", "DEBUG", "tag", "Home", "message", "x"));
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("Home").get(0).type);
        assertEquals("INFO SampleApp Home: x\n", lines());
    }

    @Test
    public void uploadLogWithoutCommentUsesTheDefault() throws Exception {
        init("info");
        // With no comment key, the default text is used as the comment line; the log file is empty
        // here, so nothing follows it.
        m.uploadLog(new JSONObject());
        assertEquals("comment: Manual upload from UniApp\n", read("tlog-server/upload-1.log"));
    }

    @Test
    public void secondInitTLogIsIgnored() throws Exception {
        init("error");
        // The second call is refused, so the level stays error and the warning below is not
        // written.
        init("verbose");
        assertEquals("TLog already initialized", lastLog("YuejuLogger"));
        m.logw(args("message", "w"));
        assertEquals("", lines());
    }
}
