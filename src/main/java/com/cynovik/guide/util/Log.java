package com.cynovik.guide.util;

/**
 * The app's logger. Hands every message to android.util.Log, so the tags and levels show in
 * logcat as usual. assertLog reports a broken expectation as an error instead of throwing, so a
 * release build keeps running.
 */
public final class Log {

    private Log() {
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, String.valueOf(msg));
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, String.valueOf(msg));
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, String.valueOf(msg));
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, String.valueOf(msg));
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, String.valueOf(msg), tr);
    }

    /**
     * Logs msg with the caller's stack trace when condition is false; does nothing otherwise.
     */
    public static void assertLog(boolean condition, String msg) {
        if (!condition) {
            android.util.Log.e("Assert", String.valueOf(msg), new AssertionError(msg));
        }
    }
}
