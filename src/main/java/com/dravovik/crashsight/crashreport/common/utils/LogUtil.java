package com.dravovik.crashsight.crashreport.common.utils;

import android.content.Context;

/**
 * Upload of the SDK's own log with the reports. isEnable is the strategy's
 * isCrashSightLogUpload switch.
 */
public final class LogUtil {

    public static boolean isEnable = false;

    private static Context appContext;

    private LogUtil() {
    }

    public static synchronized void init(Context context) {
        appContext = Utils.getApplicationContext(context);
        ELog.debug("[LogUtil] init, upload of the SDK log %s", isEnable ? "on" : "off");
    }
}
