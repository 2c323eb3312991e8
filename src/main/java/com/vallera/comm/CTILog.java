package com.vallera.comm;

import android.util.Log;

/**
 * The web bridge's log: b for the flow, c for a refused or failed step, d for an error with its
 * cause.
 */
public class CTILog {
    public static void b(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void c(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
