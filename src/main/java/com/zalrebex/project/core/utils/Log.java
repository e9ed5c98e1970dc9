/*
 * Static wrappers that pass a tag and message to android.util.Log at the matching level, turning a
 * null message into the text "null".
 */
package com.zalrebex.project.core.utils;

/** The project tree's log, written to the Android log. */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        // info is another name for i and writes at the same info level.
        i(tag, msg);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable e) {
        // Passing the throwable lets the Android log print its stack trace after the message.
        android.util.Log.e(tag, String.valueOf(msg), e);
    }
}
