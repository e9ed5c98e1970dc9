package com.zalrebex.zangi.core.utils;

import android.util.Log;

import com.zalrebex.zangi.MainApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: each level is reached under the names its callers use. Every line also goes to
 * the day's log file (logs/yyyy-MM-dd.log in the app's files folder), which the settings tab sends
 * or removes.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        toFile("D", tag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        toFile("I", tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void log(String tag, String msg) {
        info(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
        toFile("V", tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        toFile("W", tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        toFile("E", tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
        toFile("E", tag, msg + " " + e);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void e(String tag, String msg, Throwable e) {
        error(tag, msg, e);
    }

    public static void logError(String tag, String msg) {
        error(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable e) {
        error(tag, msg, e);
    }

    /** The folder of the daily log files. */
    private static File logDir() {
        return new File(MainApplication.getMainContext().getFilesDir(), "logs");
    }

    /** The path of today's log file. */
    public static String getTodayLogName() {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return new File(logDir(), day + ".log").getPath();
    }

    /** Deletes every log file. */
    public static synchronized void clearLogs() {
        File[] files = logDir().listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private static synchronized void toFile(String level, String tag, String msg) {
        try {
            File file = new File(getTodayLogName());
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            try (FileWriter w = new FileWriter(file, true)) {
                w.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
            }
        } catch (IOException | RuntimeException e) {
            // Without a context or a writable folder the line goes to logcat only.
        }
    }

    /** Logs the parts joined into one message. */
    public static void debug(String tag, String... parts) {
        debug(tag, String.join("", parts));
    }
}
