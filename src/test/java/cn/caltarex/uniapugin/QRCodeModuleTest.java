/*
 * Drives QRCodeModule.generateQRCode through an activity that Robolectric builds, and checks the
 * data URI that the module answers with. Each test builds an options object, and generate() runs
 * the module and returns its last answer. decode() checks the URI prefix and the PNG signature,
 * then turns the bytes into a Bitmap. colours() gathers every distinct pixel value, so a test can
 * prove the image holds exactly two colours. The first test also reads the code back with ZXing to
 * confirm that the content and the error-correction level survived.
 */
package cn.caltarex.uniapugin;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import cn.caltarex.asset.activity.YuejuEntryActivity;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class QRCodeModuleTest {
    private static final String PREFIX = "data:image/png;base64,";
    private QRCodeModule module;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the module is taken from
        // a fully started activity by the name it is looked up under.
        YuejuEntryActivity activity = Robolectric.buildActivity(YuejuEntryActivity.class).setup().get();
        module = (QRCodeModule) activity.getModule("QRCodeModule");
    }

    private JSONObject generate(JSONObject options) {
        Answers answers = new Answers();
        module.generateQRCode(options, answers);
        return answers.last();
    }

    private static Bitmap decode(JSONObject result) {
        String uri = result.getString("data");
        assertEquals(PREFIX, uri.substring(0, PREFIX.length()));
        // NO_WRAP matches a single-line Base64 payload. The two byte checks below confirm the
        // start of the PNG signature before BitmapFactory decodes the bytes.
        byte[] png = Base64.decode(uri.substring(PREFIX.length()), Base64.NO_WRAP);
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private static Set<Integer> colours(Bitmap bitmap) {
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                colours.add(bitmap.getPixel(x, y));
            }
        }
        return colours;
    }

    @Test
    public void generatesPngOfContentSizeColoursAndLevel() throws Exception {
        JSONObject options = new JSONObject();
        options.put("content", "资产编号 42");
        options.put("width", 240);
        options.put("height", 200);
        options.put("margin", 1);
        options.put("foregroundColor", "#1A237E");
        // The background colour has no '#' and the level is lower case, so this test shows both
        // are accepted: the colour assertion expects the same colour, and the level reads back as
        // upper-case H.
        options.put("backgroundColor", "FFF9C4");
        options.put("errorCorrectionLevel", "h");
        JSONObject result = generate(options);
        assertEquals(0, result.getIntValue("code"));

        Bitmap bitmap = decode(result);
        assertEquals(240, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        assertEquals(Set.of(Color.parseColor("#1A237E"), Color.parseColor("#FFF9C4")), colours(bitmap));

        // getPixels with a stride of 240 fills the row-major ARGB array that RGBLuminanceSource
        // expects; 240 by 200 gives 48000 entries.
        int[] pixels = new int[240 * 200];
        bitmap.getPixels(pixels, 0, 240, 0, 0, 240, 200);
        Result read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(240, 200, pixels))));
        assertEquals("资产编号 42", read.getText());
        assertEquals("H", read.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
    }

    @Test
    public void emptyContentAnswersMinusOne() {
        JSONObject options = new JSONObject();
        options.put("content", "");
        JSONObject result = generate(options);
        assertEquals(-1, result.getIntValue("code"));
        assertEquals("二维码内容不能为空", result.getString("message"));
    }

    @Test
    public void absentOrUnreadableOptionsTakeDefaults() {
        JSONObject options = new JSONObject();
        options.put("content", "x");
        // An unparseable colour falls back to black, and missing width and height fall back to
        // 300, as the assertions below require.
        options.put("foregroundColor", "not-a-colour");
        Bitmap bitmap = decode(generate(options));
        assertEquals(300, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());
        assertEquals(Set.of(Color.BLACK, Color.WHITE), colours(bitmap));
    }
}
