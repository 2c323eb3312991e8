/*
 * Starts a web-page login for this channel and answers its logout and token-refresh queries. login
 * reads the web app ID from INTLConfig, getWebLoginUrl builds the page URL, and encodeParams packs
 * the channel fields into one query value. The page then opens in the SDK web view with a JSON
 * bundle holding the request's seqID and methodID. A missing app ID or a JSON failure is reported
 * at once through IT.onPluginRetCallback; otherwise login itself sends no result. Logout keeps no
 * local state and only reports success.
 */
package com.fenvitix.auth;

import android.text.TextUtils;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.webview.INTLWebView;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.auth.TokenRefreshInterface;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import org.json.JSONObject;

public class AppleAuth implements AuthInterface, TokenRefreshInterface {

    public static final String APPLE_CHANNEL_NAME = "Apple";
    public static final int APPLE_CHANNEL_ID = 15;

    // apple web appID
    public static final String APPLE_WEB_APP_ID_CONFIG_KEY = "APPLE_WEB_APP_ID";

    // apple web url配置，读取优先级：Apple域名 > INTLSDK域名
    public static final String LABEL_APPLE_CONFIG_WEB_URL = "APPLE_CONFIG_WEB_URL";
    /**
     * Page path appended to the common JSSDK web domain when LABEL_APPLE_CONFIG_WEB_URL is not
     * configured.
     */
    public static final String COMMON_WEB_URL_ACTION_PATH = "jssdk/webview-thirdlogin.html";

    public AppleAuth(String seqID) {
        INTLLog.i("[ " + seqID + "] AppleAuth Login initialize start");
        IT.reportPlugin("INTLApple", "1.24.06.336", APPLE_CHANNEL_NAME, "1.0", seqID);
    }

    @Override
    public void login(INTLBaseParams baseParams, String extras) {
        INTLLog.i("Apple Login: " + baseParams.seq_id_);

        // 如果APPLE_WEB_APP_ID_CONFIG_KEY为空，则直接返回：请填写APPLE_WEB_APP_ID字段
        String apple_web_app_id = INTLConfig.getConfig(APPLE_WEB_APP_ID_CONFIG_KEY, "");
        if (TextUtils.isEmpty(apple_web_app_id)) {
            // No URL is built and no web view opens; the caller gets the error through the same
            // callback code used for the JSON failure below.
            IT.onPluginRetCallback(101, new INTLAuthResult(baseParams.method_id_, 13), baseParams.seq_id_);
            return;
        }

        String url = getWebLoginUrl(apple_web_app_id);

        // 组装必要参数
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("visibleShareMore", false);
            jsonObj.put("isSameProcessWebView", true);
            jsonObj.put("seqID", baseParams.seq_id_);
            jsonObj.put("methodID", baseParams.method_id_);
            jsonObj.put("observerID", 111);
        } catch (Exception e) {
            e.printStackTrace();
            IT.onPluginRetCallback(101, new INTLAuthResult(baseParams.method_id_, -1), baseParams.seq_id_);
            return;
        }

        // With no callback on this path, the outcome has to come after the page opens; the bundle
        // hands the page this request's seqID and methodID.
        INTLWebView.openUrl(url, 1, false, false, false, jsonObj.toString());
    }

    @Override
    public void logout(INTLBaseParams baseParams) {
        INTLLog.i("Apple Logout: " + baseParams.seq_id_);
        IT.onPluginRetCallback(105, new INTLResult(107, 0), baseParams.seq_id_);
    }

    /**
     * A non-empty LABEL_APPLE_CONFIG_WEB_URL wins over the common domain. The channel fields are
     * encoded as one extra_params value so their own & and = do not split the outer query. For
     * example, app ID abc and INTL_URL h give channelid=15&channel=Apple&app_id=abc&intl_host=h,
     * which becomes channelid%3d15%26channel%3dApple%26app_id%3dabc%26intl_host%3dh.
     */
    private String getWebLoginUrl(String apple_web_app_id) {
        String apple_config_url = INTLConfig.getConfig(LABEL_APPLE_CONFIG_WEB_URL, "");
        if(TextUtils.isEmpty(apple_config_url)) {
            apple_config_url = INTLConfig.getJSSDKCommonWebDomainUrl(COMMON_WEB_URL_ACTION_PATH);
        }
        String extra_params = "channelid=" + APPLE_CHANNEL_ID + "&channel=" + APPLE_CHANNEL_NAME + "&app_id=" + apple_web_app_id + "&intl_host=" + INTLConfig.getConfig("INTL_URL", "");
        final String url = apple_config_url + "?gameid=" + INTLConfig.getConfig("GAME_ID", 0) +
                "&extra_params=" + encodeParams(extra_params);
        INTLLog.i("Discord login by web url:" + url);
        return url;
    }

    private String encodeParams(String str) {
        StringBuilder sb = new StringBuilder(str);
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' || c == '~') {
            } else {
                // Escapes use the lowercase hex of the char value, e.g. ':' becomes %3a and '/'
                // becomes %2f; letters and digits outside ASCII also pass isLetterOrDigit and stay
                // as they are.
                String encoded = "%" + Integer.toHexString(c);
                sb.replace(i, i + 1, encoded);
                // skip over the inserted escape sequence
                i += encoded.length() - 1;
            }
        }
        return sb.toString();
    }

    @Override
    public boolean isAutoRefreshTokenEnabled(String seqID) {
        INTLLog.i("[ " + seqID + " ] isAutoRefreshTokenEnabled");
        return true;
    }

    @Override
    public int getAuthOverTime() {
        // Uses the web-auth timeout lookup with the same argument as DiscordAuth, matching a login
        // that runs in a web page.
        return INTLAuth.getPluginWebAuthOverTime(45);
    }
}
