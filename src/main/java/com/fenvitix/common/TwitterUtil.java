/*
 * Reports the plugin to IT with empty channel and SDK version fields, and offers a version lookup
 * that reads package info.
 */
package com.fenvitix.common;

import android.content.pm.PackageManager;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

public class TwitterUtil {
    public static final String TWITTER_Pugin = "INTLTwitter";
    public static final String TWITTER_CHANNEL = "INTLTwitter";

    public static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
    public static String getSDKVersion(String traceId) {
        String sdkVersion = "";
        try {
            // The lookup uses the running app's own package name, so versionName is the host app's
            // version. If the lookup fails, the empty default is returned.
            sdkVersion = INTLSDK.getActivity().getPackageManager().getPackageInfo(INTLSDK.getActivity().getPackageName(), PackageManager.GET_SIGNATURES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        INTLLog.e("[ " + traceId + " ] sdkVersion : sdkVersion" + sdkVersion);

        return sdkVersion;
    }

    public static void initialize(String traceId) {
        if (INTLSDK.getActivity() != null) {
            // Runs only when an activity is present; otherwise only a warning is logged.
            IT.reportPlugin(TWITTER_Pugin, "1.24.06.336", "", "", traceId);
        } else {
            INTLLog.w("[ " + traceId + "] must execute INTLSDK.initialize() first !!!");
        }
    }
}
