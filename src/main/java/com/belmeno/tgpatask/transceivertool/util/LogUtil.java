package com.belmeno.tgpatask.transceivertool.util;

import android.util.Log;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.util.Locale;

/** The SDK's log, written to the Android log. */
public final class LogUtil {
    private LogUtil() {
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    /** A debug line under the SDK's tag, formatted from fmt and args. */
    public static void debug(String fmt, Object... args) {
        Log.d(ConfigConsts.LOG_TAG, args.length == 0 ? fmt : String.format(Locale.ENGLISH, fmt, args));
    }
}
