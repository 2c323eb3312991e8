/*
 * Returns and logs a hard-coded SDK version string; the traceId only tags the log line.
 */
package com.fenvitix.common;

import com.fenvitix.foundation.INTLLog;

public class WeChatUtil {
    public static String getSDKVersion(String traceId) {
        String sdkVersion = "android 6.8.28";
        INTLLog.e("[ " + traceId + " ] sdkVersion : sdkVersion" + sdkVersion);

        return sdkVersion;
    }
}
