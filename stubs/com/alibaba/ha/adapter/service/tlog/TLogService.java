package com.alibaba.ha.adapter.service.tlog;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the Aliyun log SDK's log service (a small working replacement). Once AliHaAdapter
 * has started it, each line at or above the level is appended to the log file as
 * "time LEVEL model tag: message"; before that nothing is written. positiveUploadTlog hands the
 * current file with its comment to the stand-in for the log server, the folder tlog-server beside
 * the file, as upload-N.log.
 */
public class TLogService {
    private static final String TAG = "TLogService";
    private static final String SERVER_DIR = "tlog-server";

    private static File logFile;
    private static TLogLevel level = TLogLevel.ERROR;

    /** Set by AliHaAdapter: the file written from start on, null before. */
    public static synchronized void setLogFile(File file) {
        logFile = file;
    }

    public static synchronized void updateLogLevel(TLogLevel logLevel) {
        level = logLevel;
    }

    public static void logv(String model, String tag, String message) {
        write(TLogLevel.VERBOSE, model, tag, message);
    }

    public static void logd(String model, String tag, String message) {
        write(TLogLevel.DEBUG, model, tag, message);
    }

    public static void logi(String model, String tag, String message) {
        write(TLogLevel.INFO, model, tag, message);
    }

    public static void logw(String model, String tag, String message) {
        write(TLogLevel.WARN, model, tag, message);
    }

    public static void loge(String model, String tag, String message) {
        write(TLogLevel.ERROR, model, tag, message);
    }

    public static synchronized void positiveUploadTlog(String comment) {
        if (logFile == null) {
            Log.w(TAG, "not started, nothing uploaded");
            return;
        }
        File server = new File(logFile.getParentFile(), SERVER_DIR);
        server.mkdirs();
        File upload = new File(server, "upload-" + (server.list().length + 1) + ".log");
        try (FileWriter out = new FileWriter(upload, StandardCharsets.UTF_8)) {
            out.write("comment: " + comment + "\n");
            if (logFile.exists()) {
                out.write(new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8));
            }
            Log.d(TAG, "uploaded " + upload);
        } catch (IOException e) {
            Log.e(TAG, "upload failed: " + e.getMessage());
        }
    }

    private static synchronized void write(TLogLevel lineLevel, String model, String tag, String message) {
        if (logFile == null || lineLevel.compareTo(level) < 0) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter out = new FileWriter(logFile, StandardCharsets.UTF_8, true)) {
            out.write(time + " " + lineLevel + " " + model + " " + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.e(TAG, "write failed: " + e.getMessage());
        }
    }
}
