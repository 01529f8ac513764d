/*
 * Exposes the WeChat Open SDK to uni-app JavaScript through a set of methods for opening WeChat,
 * sharing text, images, web pages, mini-programs and files, and logging in with WeChat. Every
 * request first creates the WeChat API object lazily (initWXAPI), then uses checkWXAppInstalled to
 * make this module the static requester, and stores the JS callback in shareCallback or
 * authCallback. Image and file loading runs on a cached thread pool, and the message is then built
 * and sent on the main looper. WeChat's answer arrives later through onResp, which sends it to
 * handleShareResponse or handleAuthResponse; these invoke the stored callback and clear it.
 * Results have the form {code, message, data?} from generateResult.
 */
package cn.caltarex.uniapugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WxOpenSDKModule extends UniModule implements IWXAPIEventHandler {
    private static final String TAG = "WxOpenSDKModule";
    private IWXAPI wxApi;
    /**
     * JS callback of the pending login, set by sendAuthRequest and cleared after
     * handleAuthResponse answers or sendReq fails; a second login request before the answer
     * replaces it, so only the latest caller is answered.
     */
    private UniJSCallback authCallback;
    /**
     * Single pending-share callback shared by all five share methods; starting a new share before
     * WeChat answers overwrites the earlier caller's callback.
     */
    private UniJSCallback shareCallback;
    /**
     * Bound to the main looper: the share methods post request building and sendReq back here
     * after their background loading.
     */
    private Handler mainHandler;
    /**
     * Cached pool, so each concurrent share that downloads or decodes data gets its own worker
     * thread instead of waiting in a queue.
     */
    private ExecutorService executorService;
    // The module whose request went out last; WXEntryActivity hands WeChat's answers to it.
    public static WxOpenSDKModule requester;

    /**
     * Only the thread pool and handler are created here; the WeChat API object needs
     * mUniSDKInstance's context and is created on first use by initWXAPI.
     */
    public WxOpenSDKModule() {
        Log.d(TAG, "WxOpenSDKModule初始化");
        executorService = Executors.newCachedThreadPool();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Creates and registers the WeChat API once, using the app id from the manifest meta-data
     * WX_APPID. It does nothing while there is no SDK instance or context, leaving wxApi null,
     * which is why every caller tests wxApi for null afterwards.
     */
    private void initWXAPI() {
        if (wxApi == null && mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            String appId = AndroidResources.getMetaValue("WX_APPID");
            wxApi = WXAPIFactory.createWXAPI(mUniSDKInstance.getContext(), appId, true);
            wxApi.registerApp(appId);
        }
    }

    /**
     * Returns true only when the API object exists and WeChat is installed. As a side effect it
     * makes this module the static requester, so it has to run before any sendReq whose response
     * should reach this instance.
     */
    private boolean checkWXAppInstalled() {
        initWXAPI();
        if (wxApi == null || !wxApi.isWXAppInstalled()) {
            Log.d(TAG, "微信未安装");
            return false;
        }
        requester = this;
        return true;
    }

    /**
     * Builds the uniform result object: code 0 means success, -1 a local failure, and any other
     * value is WeChat's errCode passed through. A null message becomes "", and data is omitted
     * when null.
     */
    private JSONObject generateResult(int code, String message, JSONObject data) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message != null ? message : "");
        if (data != null) {
            result.put("data", data);
        }
        return result;
    }

    /**
     * Returns the input unchanged when it is null, already within maxSize, or cannot be decoded;
     * otherwise it returns a JPEG re-encoding. Example for the sample size with maxSize 32768 and
     * a 4000x3000 photo (12,000,000 pixels): the limit is 1,048,576 pixels at size 1, then
     * 4,194,304 at 2, then 16,777,216 at 4, so inSampleSize ends at 4 and the bitmap decodes at
     * about 1000x750.
     */
    private byte[] compressImage(byte[] imageData, int maxSize) {
        if (imageData == null || imageData.length <= maxSize) {
            return imageData;
        }
        // The image is decoded at the first power-of-two reduction (inSampleSize) of at most 32
        // pixels per byte of maxSize, so a camera photo is never decoded at full resolution. Any
        // transparency is lost in the JPEG output.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels. For bytes
        // that are not an image, the loop ends at size 1, and the null bitmap from the real decode
        // makes the method hand back the original bytes.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // The long cast keeps width*height and the budget product from overflowing int on very
        // large images or a big maxSize.
        while ((long) options.outWidth * options.outHeight > 32L * maxSize * options.inSampleSize * options.inSampleSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        if (bitmap == null) {
            return imageData;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 80;
        // The qualities tried are 80, 70, 60, 50, 40, 30 and 20. The loop stops at the first
        // encoding of at most maxSize bytes, or after quality 20. A picture still over maxSize
        // then has its width and height halved, at quality 20, until it fits.
        do {
            // Reset so the size check looks only at the current encoding and not at earlier
            // attempts appended to it.
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;
        } while (baos.toByteArray().length > maxSize && quality > 10);
        // The guard stops at one-pixel dimensions, so a result can still exceed maxSize. Example:
        // 1000x750 becomes 500x375, then 250x187, and so on, each step encoded at quality 20.
        while (baos.size() > maxSize && bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
            Bitmap smaller = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
            bitmap.recycle();
            bitmap = smaller;
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
        }
        byte[] result = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * Accepts raw Base64 or a data URI such as "data:image/png;base64,XYZ", from which only "XYZ"
     * is decoded. It returns null for null or empty input and for text that Base64.decode rejects.
     */
    private byte[] getImageDataFromBase64(String base64Data) {
        if (base64Data == null || base64Data.isEmpty()) {
            return null;
        }
        String cleanBase64 = base64Data;
        if (base64Data.startsWith("data:image")) {
            int index = base64Data.indexOf(";base64,");
            if (index != -1) {
                // Eight is the length of ";base64,", so the substring starts right after the
                // marker.
                cleanBase64 = base64Data.substring(index + 8);
            }
        }
        try {
            return Base64.decode(cleanBase64, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "Base64解码失败", e);
            return null;
        }
    }

    /**
     * Blocking download, so it is called only from executorService workers, because Android
     * rejects network access on the main thread. It uses a 5 s connect and 10 s read timeout, and
     * returns null for any status other than 200 or any exception.
     */
    private byte[] getImageDataFromUrl(String urlString) {
        if (urlString == null || urlString.isEmpty()) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setDoInput(true);
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (InputStream inputStream = connection.getInputStream()) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, len);
                    }
                    byteArrayOutputStream.close();
                    return byteArrayOutputStream.toByteArray();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "从URL获取图片失败", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * 检查微信版本是否支持FileProvider
     */
    private boolean checkWXVersionSupportFileProvider() {
        // Returns false when the API object could not be created, which sends shareFile down the
        // plain-path branch.
        initWXAPI();
        if (wxApi == null) {
            return false;
        }
        int wxSdkVersion = wxApi.getWXAppSupportAPI();
        return wxSdkVersion >= 0x27000D00;
    }

    /**
     * 判断Android系统版本是否 >= N (API 24)
     */
    private boolean checkAndroidNotBelowN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * 获取FileProvider URI
     */
    private String getFileProviderUri(Context context, File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        try {
            Uri uri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    file
            );
            // 授予微信读取权限
            context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return uri.toString();
        } catch (Exception e) {
            Log.e(TAG, "获取FileProvider URI失败", e);
            return null;
        }
    }

    /**
     * Synchronous check returning {installed}; unlike checkWXAppInstalled it does not change
     * requester.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject isWXAppInstalled(JSONObject options) {
        initWXAPI();
        boolean installed = wxApi != null && wxApi.isWXAppInstalled();
        JSONObject result = new JSONObject();
        result.put("installed", installed);
        return result;
    }

    /**
     * Reports only whether the API object could be created, not whether WeChat is installed or
     * what version it is.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject isWXAppSupport(JSONObject options) {
        initWXAPI();
        boolean support = wxApi != null;
        JSONObject result = new JSONObject();
        result.put("support", support);
        return result;
    }

    @UniJSMethod(uiThread = true)
    public void openWXApp(JSONObject options, UniJSCallback callback) {
        initWXAPI();
        boolean success = wxApi != null && wxApi.openWXApp();
        if (callback != null) {
            if (success) {
                callback.invoke(generateResult(0, "打开微信成功", null));
            } else {
                callback.invoke(generateResult(-1, "打开微信失败，请检查微信是否安装", null));
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getApiVersion(JSONObject options) {
        initWXAPI();
        String version = wxApi != null ? String.valueOf(wxApi.getWXAppSupportAPI()) : "0";
        JSONObject result = new JSONObject();
        result.put("version", version);
        return result;
    }

    @UniJSMethod(uiThread = true)
    public void shareText(JSONObject params, UniJSCallback callback) {
        if (!checkWXAppInstalled()) {
            if (callback != null) {
                callback.invoke(generateResult(-1, "微信未安装", null));
            }
            return;
        }
        shareCallback = callback;
        String text = params.getString("text");
        int scene = params.getIntValue("scene");

        if (text == null || text.isEmpty()) {
            if (callback != null) {
                callback.invoke(generateResult(-1, "分享文本不能为空", null));
            }
            return;
        }

        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag combines the message kind with the current time; the response
        // handlers here do not read it.
        req.transaction = "text" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;

        // A false result means the request was not handed to WeChat, so the callback is answered
        // at once and cleared. On true, the answer comes later through onResp.
        boolean sent = wxApi.sendReq(req);
        Log.d(TAG, "发送文本分享请求 " + (sent ? "成功" : "失败"));
        if (!sent && callback != null) {
            callback.invoke(generateResult(-1, "发送分享请求失败", null));
            shareCallback = null;
        }
    }

    @UniJSMethod(uiThread = true)
    public void shareImage(JSONObject params, UniJSCallback callback) {
        if (!checkWXAppInstalled()) {
            if (callback != null) {
                callback.invoke(generateResult(-1, "微信未安装", null));
            }
            return;
        }
        shareCallback = callback;

        String imageUrl = params.getString("imageUrl");
        String imageBase64 = params.getString("imageBase64");
        String title = params.getString("title");
        String description = params.getString("description");
        int scene = params.getIntValue("scene");

        executorService.execute(() -> {
            byte[] imageData = null;
            if (imageBase64 != null && !imageBase64.isEmpty()) {
                imageData = getImageDataFromBase64(imageBase64);
            } else if (imageUrl != null && !imageUrl.isEmpty()) {
                imageData = getImageDataFromUrl(imageUrl);
            }

            // This failure is reported directly from the worker thread, before anything is posted
            // to the main looper.
            if (imageData == null) {
                if (callback != null) {
                    callback.invoke(generateResult(-1, "无法获取图片数据", null));
                }
                return;
            }

            byte[] finalImageData = imageData;
            // Message building, thumbnail compression and sendReq run on the main looper after
            // loading finishes.
            mainHandler.post(() -> {
                WXImageObject imgObj = new WXImageObject(finalImageData);

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;
                msg.title = title;
                msg.description = description;
                msg.thumbData = compressImage(finalImageData, 32 * 1024);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "img" + System.currentTimeMillis();
                req.message = msg;
                req.scene = scene;

                boolean sent = wxApi.sendReq(req);
                Log.d(TAG, "发送图片分享请求 " + (sent ? "成功" : "失败"));
                if (!sent && callback != null) {
                    callback.invoke(generateResult(-1, "发送分享请求失败", null));
                    shareCallback = null;
                }
            });
        });
    }

    @UniJSMethod(uiThread = true)
    public void shareWebpage(JSONObject params, UniJSCallback callback) {
        if (!checkWXAppInstalled()) {
            if (callback != null) {
                callback.invoke(generateResult(-1, "微信未安装", null));
            }
            return;
        }
        shareCallback = callback;

        String url = params.getString("url");
        String title = params.getString("title");
        String description = params.getString("description");
        String thumbUrl = params.getString("thumbUrl");
        String thumbBase64 = params.getString("thumbBase64");
        int scene = params.getIntValue("scene");

        // The url is required. The message carries url, title, description and, when one is
        // given, the thumbnail re-encoded toward 32 * 1024 bytes.
        if (url == null || url.isEmpty()) {
            if (callback != null) {
                callback.invoke(generateResult(-1, "分享网页URL不能为空", null));
            }
            return;
        }

        // Thumbnail loading (Base64 before URL) runs on a worker because getImageDataFromUrl
        // blocks.
        executorService.execute(() -> {
            byte[] thumbData = null;
            if (thumbBase64 != null && !thumbBase64.isEmpty()) {
                thumbData = getImageDataFromBase64(thumbBase64);
            } else if (thumbUrl != null && !thumbUrl.isEmpty()) {
                thumbData = getImageDataFromUrl(thumbUrl);
            }
            byte[] finalThumbData = thumbData;

            mainHandler.post(() -> {
                WXWebpageObject webpageObj = new WXWebpageObject();
                webpageObj.webpageUrl = url;

                WXMediaMessage msg = new WXMediaMessage(webpageObj);
                msg.title = title;
                msg.description = description;
                msg.thumbData = compressImage(finalThumbData, 32 * 1024);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "webpage" + System.currentTimeMillis();
                req.message = msg;
                req.scene = scene;

                boolean sent = wxApi.sendReq(req);
                Log.d(TAG, "发送网页分享请求 " + (sent ? "成功" : "失败"));
                if (!sent && callback != null) {
                    callback.invoke(generateResult(-1, "发送分享请求失败", null));
                    shareCallback = null;
                }
            });
        });
    }

    @UniJSMethod(uiThread = true)
    public void shareMiniProgram(JSONObject params, UniJSCallback callback) {
        if (!checkWXAppInstalled()) {
            if (callback != null) {
                callback.invoke(generateResult(-1, "微信未安装", null));
            }
            return;
        }
        shareCallback = callback;

        String webpageUrl = params.getString("webpageUrl");
        String userName = params.getString("userName");
        String path = params.getString("path");
        String title = params.getString("title");
        String description = params.getString("description");
        String thumbUrl = params.getString("thumbUrl");
        String thumbBase64 = params.getString("thumbBase64");
        String hdImageUrl = params.getString("hdImageUrl");
        String hdImageBase64 = params.getString("hdImageBase64");
        int miniProgramType = params.getIntValue("miniProgramType");
        int scene = params.getIntValue("scene");

        if (userName == null || userName.isEmpty()) {
            if (callback != null) {
                callback.invoke(generateResult(-1, "小程序原始ID不能为空", null));
            }
            return;
        }

        if (webpageUrl == null || webpageUrl.isEmpty()) {
            if (callback != null) {
                callback.invoke(generateResult(-1, "小程序兼容网页URL不能为空", null));
            }
            return;
        }

        executorService.execute(() -> {
            byte[] thumbData = null;
            if (thumbBase64 != null && !thumbBase64.isEmpty()) {
                thumbData = getImageDataFromBase64(thumbBase64);
            } else if (thumbUrl != null && !thumbUrl.isEmpty()) {
                thumbData = getImageDataFromUrl(thumbUrl);
            }

            byte[] hdImageData = null;
            if (hdImageBase64 != null && !hdImageBase64.isEmpty()) {
                hdImageData = getImageDataFromBase64(hdImageBase64);
            } else if (hdImageUrl != null && !hdImageUrl.isEmpty()) {
                hdImageData = getImageDataFromUrl(hdImageUrl);
            }
            // The HD image wins when it loads; if it is absent or fails to load, the ordinary
            // thumbnail is used instead, and the result may be null.
            byte[] finalThumbData = hdImageData != null ? hdImageData : thumbData;

            mainHandler.post(() -> {
                WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
                miniProgramObj.webpageUrl = webpageUrl;
                miniProgramObj.userName = userName;
                miniProgramObj.path = path != null ? path : "";
                miniProgramObj.miniprogramType = miniProgramType;

                WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
                msg.title = title;
                msg.description = description;
                // The HD image, else the thumbnail, is re-encoded toward the SDK's 128 KB limit
                // for mini-program thumbnails.
                msg.thumbData = compressImage(finalThumbData, 128 * 1024);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "miniprogram" + System.currentTimeMillis();
                req.message = msg;
                req.scene = scene;

                boolean sent = wxApi.sendReq(req);
                Log.d(TAG, "发送小程序分享请求 " + (sent ? "成功" : "失败"));
                if (!sent && callback != null) {
                    callback.invoke(generateResult(-1, "发送分享请求失败", null));
                    shareCallback = null;
                }
            });
        });
    }

    @UniJSMethod(uiThread = true)
    public void shareFile(JSONObject params, UniJSCallback callback) {
        if (!checkWXAppInstalled()) {
            if (callback != null) {
                callback.invoke(generateResult(-1, "微信未安装", null));
            }
            return;
        }
        shareCallback = callback;

        String filePath = params.getString("filePath");
        String fileBase64 = params.getString("fileBase64");
        String fileName = params.getString("fileName");
        String fileExtension = params.getString("fileExtension");
        String title = params.getString("title");
        String description = params.getString("description");
        String thumbUrl = params.getString("thumbUrl");
        String thumbBase64 = params.getString("thumbBase64");
        int scene = params.getIntValue("scene");

        // 关键：判断是否使用FileProvider方式
        final boolean useFileProvider = checkAndroidNotBelowN() && checkWXVersionSupportFileProvider();
        Log.d(TAG, "是否使用FileProvider: " + useFileProvider);

        executorService.execute(() -> {
            String sharePath = filePath;
            File dataFile = null;
            File tempFile = null;

            Context context = mUniSDKInstance.getContext();

            // 1. 处理文件数据获取
            if (fileBase64 != null && !fileBase64.isEmpty()) {
                // Base64方式
                try {
                    // Unlike getImageDataFromBase64, no data-URI prefix is stripped here, so
                    // fileBase64 has to be bare Base64.
                    byte[] fileData = Base64.decode(fileBase64, Base64.DEFAULT);

                    // 确定文件扩展名
                    String ext = "";
                    // The extension comes from fileExtension, else from the part of fileName after
                    // the last dot. For example "report.pdf" gives ".pdf", while "archive." gives
                    // "" because the dot is the last character.
                    if (fileExtension != null && !fileExtension.isEmpty()) {
                        ext = "." + fileExtension;
                    } else if (fileName != null && !fileName.isEmpty()) {
                        int dotIndex = fileName.lastIndexOf('.');
                        if (dotIndex != -1 && dotIndex < fileName.length() - 1) {
                            ext = fileName.substring(dotIndex);
                        }
                    }

                    // 创建目标目录
                    File targetDir;
                    if (useFileProvider) {
                        // In FileProvider mode files go to an external "shareData" folder so
                        // getUriForFile can serve them; otherwise the cache dir path is passed to
                        // WeChat as a raw path.
                        targetDir = new File(context.getExternalFilesDir(null), "shareData");
                        if (!targetDir.exists()) {
                            targetDir.mkdirs();
                        }
                    } else {
                        targetDir = context.getCacheDir();
                    }

                    // 创建临时文件
                    tempFile = File.createTempFile("wx_share_", ext, targetDir);
                    try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                        fos.write(fileData);
                    }

                    sharePath = tempFile.getAbsolutePath();
                    dataFile = tempFile;

                    Log.d(TAG, "Base64文件保存到: " + sharePath);
                } catch (Exception e) {
                    Log.e(TAG, "Base64解码文件并保存失败", e);
                    dataFile = null;
                }
            } else if (filePath != null && !filePath.isEmpty()) {
                // 文件路径方式
                try {
                    // Only these lowercase prefixes count as network files; anything else is
                    // treated as a local path.
                    if (filePath.startsWith("http://") || filePath.startsWith("https://")) {
                        // 网络文件：下载到临时文件
                        URL url = new URL(filePath);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(30000);
                        connection.setDoInput(true);
                        connection.connect();

                        // A status other than 200 creates no temp file and leaves dataFile null,
                        // which ends in the "无法获取文件路径" error below.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // 确定文件扩展名
                            String ext = "";
                            if (fileExtension != null && !fileExtension.isEmpty()) {
                                ext = "." + fileExtension;
                            } else if (fileName != null && !fileName.isEmpty()) {
                                int dotIndex = fileName.lastIndexOf('.');
                                if (dotIndex != -1 && dotIndex < fileName.length() - 1) {
                                    ext = fileName.substring(dotIndex);
                                }
                            } else {
                                // 从URL中提取文件扩展名
                                String urlPath = url.getPath();
                                int dotIndex = urlPath.lastIndexOf('.');
                                if (dotIndex != -1 && dotIndex < urlPath.length() - 1) {
                                    ext = urlPath.substring(dotIndex);
                                }
                            }

                            // 创建目标目录
                            File targetDir;
                            if (useFileProvider) {
                                targetDir = new File(context.getExternalFilesDir(null), "shareData");
                                if (!targetDir.exists()) {
                                    targetDir.mkdirs();
                                }
                            } else {
                                targetDir = context.getCacheDir();
                            }

                            // 创建临时文件
                            tempFile = File.createTempFile("wx_share_", ext, targetDir);

                            try (InputStream inputStream = connection.getInputStream();
                                 FileOutputStream fos = new FileOutputStream(tempFile)) {
                                byte[] buffer = new byte[1024];
                                int len;
                                while ((len = inputStream.read(buffer)) != -1) {
                                    fos.write(buffer, 0, len);
                                }
                            }

                            sharePath = tempFile.getAbsolutePath();
                            dataFile = tempFile;
                            Log.d(TAG, "网络文件下载到: " + sharePath + ", 大小: " + tempFile.length() + " bytes");
                        }
                    } else {
                        // 本地文件：如果需要使用FileProvider，复制到FileProvider目录
                        File originalFile = new File(filePath);
                        if (originalFile.exists()) {
                            if (useFileProvider) {
                                // 复制本地文件到FileProvider目录
                                try {
                                    File targetDir = new File(context.getExternalFilesDir(null), "shareData");
                                    if (!targetDir.exists()) {
                                        targetDir.mkdirs();
                                    }

                                    // 确定文件扩展名
                                    String ext = "";
                                    // The copy keeps the original file's extension so WeChat sees
                                    // the same file type.
                                    String originalFileName = originalFile.getName();
                                    int dotIndex = originalFileName.lastIndexOf('.');
                                    if (dotIndex != -1) {
                                        ext = originalFileName.substring(dotIndex);
                                    }

                                    // 创建临时文件
                                    tempFile = File.createTempFile("wx_share_", ext, targetDir);

                                    // 复制文件内容
                                    try (FileInputStream fis = new FileInputStream(originalFile);
                                         FileOutputStream fos = new FileOutputStream(tempFile)) {
                                        byte[] buffer = new byte[1024];
                                        int len;
                                        while ((len = fis.read(buffer)) != -1) {
                                            fos.write(buffer, 0, len);
                                        }
                                    }

                                    sharePath = tempFile.getAbsolutePath();
                                    dataFile = tempFile;
                                    Log.d(TAG, "本地文件复制到FileProvider目录: " + sharePath);
                                } catch (Exception e) {
                                    Log.e(TAG, "复制文件到FileProvider目录失败", e);
                                    // 如果复制失败，使用原始路径
                                    sharePath = filePath;
                                    dataFile = originalFile;
                                }
                            } else {
                                // 不使用FileProvider，直接使用原始路径
                                sharePath = filePath;
                                dataFile = originalFile;
                                Log.d(TAG, "使用本地文件: " + filePath);
                            }
                        } else {
                            Log.e(TAG, "本地文件不存在: " + filePath);
                            dataFile = null;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "下载网络文件失败", e);
                    dataFile = null;
                }
            }

            // 删除写入失败、未被使用的临时文件
            if (tempFile != null && dataFile != tempFile) {
                tempFile.delete();
            }

            // dataFile is null after every load failure, and sharePath is null when neither
            // fileBase64 nor filePath was given.
            if (sharePath == null || dataFile == null) {
                if (callback != null) {
                    callback.invoke(generateResult(-1, "无法获取文件路径", null));
                }
                return;
            }

            // 2. 检查文件大小（限制10MB）
            if (dataFile.length() > 10 * 1024 * 1024) {
                if (callback != null) {
                    callback.invoke(generateResult(-1, "文件大小超过10MB限制", null));
                }
                // 删除临时文件
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }
                return;
            }

            // 3. 处理缩略图
            byte[] thumbData = null;
            // The thumbnail is loaded on this worker with the same Base64-before-URL order as the
            // other shares.
            if (thumbBase64 != null && !thumbBase64.isEmpty()) {
                thumbData = getImageDataFromBase64(thumbBase64);
            } else if (thumbUrl != null && !thumbUrl.isEmpty()) {
                thumbData = getImageDataFromUrl(thumbUrl);
            }

            // 4. 如果Android >= N 且微信支持，使用FileProvider URI
            String shareUri = sharePath;
            // If the content URI cannot be built, the raw path is used instead.
            if (useFileProvider) {
                String fileProviderUri = getFileProviderUri(context, dataFile);
                if (fileProviderUri != null) {
                    shareUri = fileProviderUri;
                    Log.d(TAG, "使用FileProvider URI: " + shareUri);
                } else {
                    Log.w(TAG, "获取FileProvider URI失败，使用原始路径");
                }
            }

            final String finalShareUri = shareUri;
            final byte[] finalThumbData = thumbData;

            mainHandler.post(() -> {
                WXFileObject fileObj = new WXFileObject();
                fileObj.filePath = finalShareUri;

                WXMediaMessage msg = new WXMediaMessage(fileObj);

                // 设置标题
                if (title != null) {
                    // The title comes from title, then fileName, then a fixed default.
                    msg.title = title;
                } else if (fileName != null) {
                    msg.title = fileName;
                } else {
                    msg.title = "文件分享";
                }

                // 设置描述
                msg.description = description != null ? description : "";

                // 设置缩略图（可选）
                if (finalThumbData != null) {
                    msg.thumbData = compressImage(finalThumbData, 32 * 1024);
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "file" + System.currentTimeMillis();
                req.message = msg;
                req.scene = scene;

                boolean sent = wxApi.sendReq(req);
                Log.d(TAG, "发送文件分享请求 " + (sent ? "成功" : "失败") +
                        " (使用" + (useFileProvider ? "FileProvider" : "传统方式") + ")");

                if (!sent && callback != null) {
                    callback.invoke(generateResult(-1, "发送分享请求失败", null));
                    shareCallback = null;
                }
            });
        });
    }

    /**
     * An empty scope or state gets a default value. WeChat returns state in the response, and
     * handleAuthResponse passes it back to JS with the login code.
     */
    @UniJSMethod(uiThread = true)
    public void sendAuthRequest(JSONObject params, UniJSCallback callback) {
        if (!checkWXAppInstalled()) {
            if (callback != null) {
                callback.invoke(generateResult(-1, "微信未安装", null));
            }
            return;
        }
        authCallback = callback;
        String scope = params.getString("scope");
        String state = params.getString("state");

        if (scope == null || scope.isEmpty()) {
            scope = "snsapi_userinfo";
        }
        if (state == null || state.isEmpty()) {
            state = "wechat_sdk_demo";
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = scope;
        req.state = state;

        boolean sent = wxApi.sendReq(req);
        Log.d(TAG, "发送授权请求 " + (sent ? "成功" : "失败"));
        if (!sent && callback != null) {
            callback.invoke(generateResult(-1, "发送授权请求失败", null));
            authCallback = null;
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d(TAG, "onReq: " + baseReq.getType());
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d(TAG, "onResp: " + baseResp.getType() + ", errCode: " + baseResp.errCode);
        switch (baseResp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                handleAuthResponse(baseResp);
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                handleShareResponse(baseResp);
                break;
            default:
                break;
        }
    }

    /**
     * Known error codes get a fixed message and any other code uses WeChat's errStr when it is not
     * empty. The result code is WeChat's errCode, and clearing the callback afterwards makes a
     * repeated response a no-op.
     */
    private void handleShareResponse(BaseResp baseResp) {
        if (shareCallback != null) {
            int errCode = baseResp.errCode;
            String errStr = baseResp.errStr;

            if (errCode == BaseResp.ErrCode.ERR_OK) {
                shareCallback.invoke(generateResult(0, "分享成功", null));
            } else {
                String finalErrStr = null;
                switch (errCode) {
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        finalErrStr = "用户取消分享";
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        finalErrStr = "分享被拒绝";
                        break;
                    case BaseResp.ErrCode.ERR_SENT_FAILED:
                        finalErrStr = "分享失败";
                        break;
                    case BaseResp.ErrCode.ERR_UNSUPPORT:
                        finalErrStr = "不支持此分享类型";
                        break;
                    default:
                        finalErrStr = errStr != null && !errStr.isEmpty() ? errStr : "分享失败";
                        break;
                }
                shareCallback.invoke(generateResult(errCode, finalErrStr, null));
            }
            shareCallback = null;
        }
    }

    /**
     * The cast to SendAuth.Resp happens only on success. A null code, state, lang or country
     * becomes "" so the data object always has all four keys.
     */
    private void handleAuthResponse(BaseResp baseResp) {
        if (authCallback != null) {
            int errCode = baseResp.errCode;
            String errStr = baseResp.errStr;

            if (errCode == BaseResp.ErrCode.ERR_OK) {
                SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
                JSONObject data = new JSONObject();
                data.put("code", authResp.code != null ? authResp.code : "");
                data.put("state", authResp.state != null ? authResp.state : "");
                data.put("lang", authResp.lang != null ? authResp.lang : "");
                data.put("country", authResp.country != null ? authResp.country : "");
                authCallback.invoke(generateResult(0, "授权成功", data));
            } else {
                String finalErrStr = null;
                switch (errCode) {
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        finalErrStr = "用户取消授权";
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        finalErrStr = "授权被拒绝";
                        break;
                    case BaseResp.ErrCode.ERR_SENT_FAILED:
                        finalErrStr = "授权失败";
                        break;
                    default:
                        finalErrStr = errStr != null && !errStr.isEmpty() ? errStr : "授权失败";
                        break;
                }
                authCallback.invoke(generateResult(errCode, finalErrStr, null));
            }
            authCallback = null;
        }
    }
}
