/*
 * JS-callable module that turns an options object into a QR code returned as a PNG data URI.
 * generateQRCode reads the options and fills in defaults, parseColor and parseErrorCorrectionLevel
 * turn the strings into values, and generateQRCodeBitmap encodes with ZXing, paints the pixels and
 * Base64-encodes the image. The callback gets code 0 with data on success, or code -1 with a
 * message for empty content or any exception. It runs off the UI thread (uiThread = false).
 */
package cn.caltarex.uniapugin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成Native模块
 * 基于Google ZXing库生成二维码
 * <p>
 * 功能：
 * 1. 生成指定尺寸的二维码图片
 * 2. 支持自定义参数（纠错级别、边距、自定义色彩）
 * 3. 输出格式：Base64编码的PNG图片
 */
public class QRCodeModule extends UniModule {

    private static final String TAG = "QRCodeModule";

    public QRCodeModule() {
        Log.d(TAG, "二维码生成模块初始化");
    }

    /**
     * 生成二维码
     *
     * @param options  配置参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void generateQRCode(JSONObject options, UniJSCallback callback) {
        // A null options object throws here, before the try block, so the callback is never called
        // in that case.
        Log.d(TAG, "生成二维码，参数: " + options.toString());
        
        JSONObject ret = new JSONObject();
        
        try {
            // 提取参数
            String content = options.getString("content");
            // Empty or missing content ends the call at once with code -1; no image work is done.
            if (content == null || content.isEmpty()) {
                ret.put("code", -1);
                ret.put("message", "二维码内容不能为空");
                if (callback != null) {
                    callback.invoke(ret);
                }
                return;
            }
            
            // getIntValue yields 0 when the key is missing, so a missing, zero or negative width
            // all become 300.
            int width = options.getIntValue("width");
            if (width <= 0) {
                width = 300; // 默认宽度
            }
            
            int height = options.getIntValue("height");
            if (height <= 0) {
                height = 300; // 默认高度
            }
            
            // Only a negative margin is replaced: a missing margin reads as 0 and gives no quiet
            // zone, while -1 becomes 2.
            int margin = options.getIntValue("margin");
            if (margin < 0) {
                margin = 2; // 默认边距
            }
            
            String errorCorrectionLevel = options.getString("errorCorrectionLevel");
            if (errorCorrectionLevel == null || errorCorrectionLevel.isEmpty()) {
                errorCorrectionLevel = "M"; // 默认纠错级别
            }
            
            String foregroundColor = options.getString("foregroundColor");
            if (foregroundColor == null || foregroundColor.isEmpty()) {
                foregroundColor = "#000000"; // 默认黑色
            }
            
            String backgroundColor = options.getString("backgroundColor");
            if (backgroundColor == null || backgroundColor.isEmpty()) {
                backgroundColor = "#FFFFFF"; // 默认白色
            }
            
            // 转换颜色
            int fgColor = parseColor(foregroundColor, Color.BLACK);
            int bgColor = parseColor(backgroundColor, Color.WHITE);
            
            // 转换纠错级别
            ErrorCorrectionLevel ecLevel = parseErrorCorrectionLevel(errorCorrectionLevel);
            
            // 生成二维码
            String base64Image = generateQRCodeBitmap(content, width, height, margin, ecLevel, fgColor, bgColor);
            
            ret.put("code", 0);
            ret.put("message", "生成成功");
            ret.put("data", base64Image);
            
        } catch (WriterException e) {
            Log.e(TAG, "生成二维码失败: " + e.getMessage(), e);
            ret.put("code", -1);
            ret.put("message", "生成二维码失败: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "生成二维码异常: " + e.getMessage(), e);
            ret.put("code", -1);
            ret.put("message", "生成二维码异常: " + e.getMessage());
        }
        
        // On every path that reaches this point the result has been filled in, so the callback is
        // invoked once per call.
        if (callback != null) {
            callback.invoke(ret);
        }
    }

    /**
     * 生成二维码图片
     *
     * @param content             二维码内容
     * @param width               宽度
     * @param height              高度
     * @param margin              边距
     * @param errorCorrectionLevel 纠错级别
     * @param foregroundColor     前景色（二维码颜色）
     * @param backgroundColor     背景色
     * @return Base64编码的PNG图片
     */
    private String generateQRCodeBitmap(String content, int width, int height, int margin, 
                                       ErrorCorrectionLevel errorCorrectionLevel, 
                                       int foregroundColor, int backgroundColor) throws WriterException {
        // 设置编码参数
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // UTF-8 lets non-ASCII content, such as Chinese text, be encoded; MARGIN is counted in QR
        // modules, not pixels.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
        hints.put(EncodeHintType.MARGIN, margin);
        
        // 生成二维码矩阵
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        
        // 转换为Bitmap
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set bits in the matrix are the dark modules and get the foreground color; all
                // others get the background color.
                pixels[offset + x] = bitMatrix.get(x, y) ? foregroundColor : backgroundColor;
            }
        }
        
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals width because the buffer rows are packed with no padding.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        
        // 转换为Base64
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] imageBytes = outputStream.toByteArray();
        // NO_WRAP keeps the Base64 text on one line, which a data URI needs.
        String base64 = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
        
        // 清理资源
        bitmap.recycle();
        
        // The data URI prefix lets the caller use the string directly as an image source.
        return "data:image/png;base64," + base64;
    }

    /**
     * 解析颜色字符串
     *
     * @param colorString 颜色字符串（支持#RRGGBB、#AARRGGBB、0x前缀或不带#的十六进制）
     * @param defaultColor 默认颜色
     * @return 颜色值
     */
    private int parseColor(String colorString, int defaultColor) {
        try {
            // Color.parseColor accepts #RRGGBB and #AARRGGBB and throws IllegalArgumentException
            // otherwise, which the catch turns into the default.
            if (colorString.startsWith("#")) {
                return Color.parseColor(colorString);
            } else if (colorString.startsWith("0x") || colorString.startsWith("0X")) {
                // Parsing as a long lets 8-digit values above Integer.MAX_VALUE through, and the
                // cast keeps the low 32 bits: "0xFFFF0000" gives opaque red, while "0xFF0000"
                // gives alpha 0, a fully transparent red.
                return (int) Long.parseLong(colorString.substring(2), 16);
            } else {
                // 尝试作为不带#的十六进制解析
                return Color.parseColor("#" + colorString);
            }
        } catch (Exception e) {
            // Catches both IllegalArgumentException from Color.parseColor and
            // NumberFormatException from Long.parseLong.
            Log.w(TAG, "颜色解析失败，使用默认值: " + colorString);
            return defaultColor;
        }
    }

    /**
     * 解析纠错级别
     *
     * @param levelString 纠错级别字符串
     * @return 纠错级别枚举
     */
    private ErrorCorrectionLevel parseErrorCorrectionLevel(String levelString) {
        // Upper-casing makes the match case-insensitive, so "h" selects H.
        switch (levelString.toUpperCase()) {
            case "L": // Low (7%)
                return ErrorCorrectionLevel.L;
            case "M": // Medium (15%)
                return ErrorCorrectionLevel.M;
            case "Q": // Quartile (25%)
                return ErrorCorrectionLevel.Q;
            case "H": // High (30%)
                return ErrorCorrectionLevel.H;
            default:
                return ErrorCorrectionLevel.M; // 默认M级别
        }
    }
}
