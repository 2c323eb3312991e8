package com.fenvitix.foundation;

import android.util.Log;

/**
 * Log of the SDK and its plug-ins: every line goes to the platform log under one tag.
 */
public class INTLLog {
    public static final String TAG = "INTL";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
