/*
 * Creates and holds one shared LINE API client and reports the LINE plugin version. initialize
 * builds the client from the current activity and the configured LINE_CHANNEL_ID, but only when no
 * client exists yet and the id is non-empty. It stores the client in the public static
 * lineApiClient field that other code reads. The plugin is reported whether or not a client was
 * built. The SDK version comes from a fixed string in getLineSDKVersion, not from the library.
 */
package com.fenvitix.common;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;

public class LineUtil {
    public static final String LINE_CHANNEL_APPID = "LINE_CHANNEL_ID";
    public static final String LINE_CHECK_SDK_VERSION_ENABLE = "LINE_CHECK_SDK_VERSION_ENABLE";
    public static final String INTL_LINE_CHANNEL = "Line";
    public static final int INTL_LINE_CHANNELID = 14;
    public static final String INTL_LINE_PLUGIN = "INTLLine";

    public static final String LINE_PACKAGE_NAME = "jp.naver.line.android";

    /**
     * Stays null until initialize runs with a non-empty channel id. Once set it is never rebuilt,
     * so a later change to LINE_CHANNEL_ID does not affect it.
     */
    public static LineApiClient lineApiClient;

    public static String getSDKVersion(String traceId) {
        String sdkVersion = getLineSDKVersion(traceId);
        INTLLog.e("[ " + traceId + " ] sdkVersion : " + sdkVersion);

        return sdkVersion;
    }

    public static void initialize(String traceId) {
        if (INTLSDK.getActivity() != null) {
            if (lineApiClient == null) {
                if (EmptyUtils.isEmpty(getLineChannelID())) {
                    INTLLog.i("[ " + traceId + " ] config LINE_CHANNEL_ID is empty !");
                } else {

                    INTLLog.i("[ " + traceId + " ] LINE_CHANNEL_ID is " + getLineChannelID());

                    lineApiClient = new LineApiClientBuilder(INTLSDK.getActivity(), getLineChannelID()).build();
                }
            }

            IT.reportPlugin(INTL_LINE_PLUGIN, "1.24.06.336", INTL_LINE_CHANNEL, getLineSDKVersion(traceId), traceId);
        } else {
            INTLLog.e("[ " + traceId + " ]must execute INTLSDK.initialize() first !!!");
        }
    }

    public static String getLineSDKVersion(String traceId) {
        String sdkVersion = "";

        try {
            sdkVersion = "5.10.1";
        } catch (Exception e) {
            INTLLog.e("[ " + traceId + " ] catch exception : " + e.getMessage());
        }

        return sdkVersion;
    }

    public static boolean checkSDKVersionIsEnable() {
        // Returns true when the key is absent from configuration.
        return INTLConfig.getConfig(LINE_CHECK_SDK_VERSION_ENABLE, true);
    }

    public static String getLineChannelID() {
        return INTLConfig.getConfig(LINE_CHANNEL_APPID, "");
    }
}
