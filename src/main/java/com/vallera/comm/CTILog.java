package com.vallera.comm;

import android.util.Log;

/**
 * The web bridge's log: i for the flow, w for a refused or failed step, e for an error with its
 * cause.
 */
public class CTILog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
