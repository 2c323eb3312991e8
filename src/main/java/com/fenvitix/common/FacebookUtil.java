/*
 * Connects the Facebook SDK to the plugin layer: initialize reads the app id from configuration,
 * starts the SDK once, then sets the debug and logging flags and reports the plugin and SDK
 * versions. getSDKVersion only reads and logs the version. The traceId argument is used only to
 * tag log lines. initialize needs INTLSDK to have an activity first; without one it only logs a
 * warning.
 */
package com.fenvitix.common;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

public class FacebookUtil {
    public static final String FACEBOOK_APP_ID = "FACEBOOK_APP_ID";
    public static final String FACEBOOK_PLUGIN = "INTLFacebook";
    public static final String FACEBOOK_CHANNEL = "Facebook";
    public static final int FACEBOOK_CHANNELID = 4;

    public static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";


    public static String getSDKVersion(String traceId) {
        String sdkVersion = FacebookSdk.getSdkVersion();
        INTLLog.e("[ " + traceId + " ] sdkVersion : " + sdkVersion);

        return sdkVersion;
    }

    public static void initialize(String traceId) {
        if (INTLSDK.getActivity() != null) {
            // Only the app id and sdkInitialize are guarded. The debug flag, the logging behavior
            // and the plugin report below run on every call, so repeated initialize calls report
            // the plugin again.
            if (!FacebookSdk.isInitialized()) {
                String appid = INTLConfig.getConfig(FACEBOOK_APP_ID, "");
                INTLLog.i("[ " + traceId + " ] facebook app id : " + appid);

                FacebookSdk.setApplicationId(appid);

                FacebookSdk.sdkInitialize(INTLSDK.getActivity().getApplicationContext());
            } else {
                INTLLog.w("[ " + traceId + " ] Facebook has init, not need to init again");
            }

            FacebookSdk.setIsDebugEnabled(IT.getDebugMode(FACEBOOK_CHANNEL, false));
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

            IT.reportPlugin(FACEBOOK_PLUGIN, "1.24.06.336", FACEBOOK_CHANNEL, FacebookSdk.getSdkVersion(), traceId);
        } else {
            INTLLog.w("[ " + traceId + "] must execute INTLSDK.initialize() first !!!");
        }
    }

}
