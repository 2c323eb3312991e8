package com.dravovik.crashsight.crashreport.common.utils;

import android.util.Log;

import java.util.Locale;

/**
 * The SDK's own log. Only userInfo is always written; the other levels need isEnable (debug mode).
 */
public final class ELog {

    public static final String TAG = "CrashSight";

    public static boolean isEnable = false;

    private ELog() {
    }

    /**
     * A message without arguments is written as it is, so a '%' in it needs no escaping.
     */
    static String format(String msg, Object... args) {
        if (msg == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(Locale.US, msg, args);
        } catch (Throwable e) {
            return msg;
        }
    }

    public static boolean debug(String msg, Object... args) {
        if (!isEnable) {
            return false;
        }
        Log.d(TAG, format(msg, args));
        return true;
    }

    public static boolean info(String msg, Object... args) {
        if (!isEnable) {
            return false;
        }
        Log.i(TAG, format(msg, args));
        return true;
    }

    public static boolean warn(String msg, Object... args) {
        if (!isEnable) {
            return false;
        }
        Log.w(TAG, format(msg, args));
        return true;
    }

    public static boolean warn(Throwable e) {
        if (!isEnable || e == null) {
            return false;
        }
        Log.w(TAG, Log.getStackTraceString(e));
        return true;
    }

    public static boolean error(String msg, Object... args) {
        if (!isEnable) {
            return false;
        }
        Log.e(TAG, format(msg, args));
        return true;
    }

    public static boolean error(Throwable e) {
        if (!isEnable || e == null) {
            return false;
        }
        Log.e(TAG, Log.getStackTraceString(e));
        return true;
    }

    /**
     * Messages meant for the app's developer: written whether or not debug mode is on.
     */
    public static boolean userInfo(String msg, Object... args) {
        Log.i(TAG, format(msg, args));
        return true;
    }
}
