/*
 * Static wrappers over android.util.Log, one for each level, that pass the tag through unchanged
 * and the message through String.valueOf.
 */
package com.renrinix.zik2.utils;

import android.util.Log;

/**
 * The watch's log: every call goes to android.util.Log.
 */
public final class DLog {

    /**
     * The private constructor stops instances; every method is static.
     */
    private DLog() {
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
