package com.dravovik.crashsight.crashreport.common.utils;

import android.util.Log;

/**
 * Console log of the SDK: always written, whatever the debug mode.
 */
public final class CLog {

    private CLog() {
    }

    public static void info(String msg, Object... args) {
        Log.i(ELog.TAG, ELog.format(msg, args));
    }

    public static void warn(String msg, Object... args) {
        Log.w(ELog.TAG, ELog.format(msg, args));
    }

    public static void error(String msg, Object... args) {
        Log.e(ELog.TAG, ELog.format(msg, args));
    }
}
