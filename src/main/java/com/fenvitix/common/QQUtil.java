/*
 * Returns a fixed SDK version string and logs it under the caller's traceId; nothing is queried at
 * runtime.
 */
package com.fenvitix.common;

import com.fenvitix.foundation.INTLLog;

public class QQUtil {
    public static final String QQ_PACKAGE_NAME = "com.tencent.mobileqq";

    public static String getSDKVersion(String traceId) {
        String sdkVersion = "3.5.11.lite";
        INTLLog.e("[ " + traceId + " ] sdkVersion : " + sdkVersion);

        return sdkVersion;
    }
}
