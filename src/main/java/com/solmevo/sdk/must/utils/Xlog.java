package com.solmevo.sdk.must.utils;

import android.util.Log;

/**
 * android.util.Log with String.format arguments. A message without arguments is logged as it is.
 */
public class Xlog {

    private static String format(String msg, Object... args) {
        // Without arguments the message isn't formatted, so a literal % in it is logged instead of
        // making String.format throw.
        if (args == null || args.length == 0) {
            return msg;
        }
        return String.format(msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    /**
     * When the third argument is a Throwable this overload wins over varargs, so it is logged with
     * its stack rather than as a format argument.
     */
    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public static void w(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    public static void v(String tag, String msg, Object... args) {
        Log.v(tag, format(msg, args));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
