/*
 * Starts this channel's login in the SDK web view and clears its session on logout. login builds
 * the page URL via getDiscordLoginWebUrl, where encodeParams packs the channel fields into one
 * query value. It opens the page with a JSON bundle carrying the request's seqID and methodID;
 * only a JSON failure produces an immediate callback. logout wipes all WebView storage and
 * disconnects the native client through DiscordJni before reporting success.
 */
package com.fenvitix.auth;

import android.text.TextUtils;
import android.webkit.WebStorage;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.webview.INTLWebView;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.auth.TokenRefreshInterface;
import com.fenvitix.discord.DiscordJni;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import org.json.JSONObject;

public class DiscordAuth implements AuthInterface, TokenRefreshInterface {

    public DiscordAuth(String channelId) {
        INTLLog.i("[ " + channelId + "] DiscordAuth Login initialize start");
        IT.reportPlugin("INTLDiscord", "1.24.06.336", "Discord", "1.5.10839", channelId);
    }

    @Override
    public void login(INTLBaseParams baseParams, String extras) {
        INTLLog.i("Discord Login: " + baseParams.seq_id_);

        final String url = getDiscordLoginWebUrl();
        // 组装必要参数
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("visibleShareMore", false);
            jsonObj.put("isSameProcessWebView", true);
            jsonObj.put("seqID", baseParams.seq_id_);
            jsonObj.put("methodID", baseParams.method_id_);
            jsonObj.put("observerID", 111);
        } catch (Exception e) {
            INTLLog.e("Assemble params failed: " + e.getMessage());
            // Returns before openUrl, so a failed bundle never opens the page.
            IT.onPluginRetCallback(101, new INTLAuthResult(baseParams.method_id_, -1), baseParams.seq_id_);
            return;
        }
        // No success callback is sent here; the bundle hands the page the seqID and methodID of
        // this request.
        INTLWebView.openUrl(url, 1, false, false, false, jsonObj.toString());
    }

    @Override
    public void logout(INTLBaseParams baseParams) {
        INTLLog.i("Discord Logout: " + baseParams.seq_id_);

        // 清理WebView所有缓存数据
        WebStorage.getInstance().deleteAllData();

        // 断开Discord客户端连接
        DiscordJni.DisconnectClient();

        // Sent only after both cleanup calls return, so web storage for all origins is already
        // cleared when success is reported.
        IT.onPluginRetCallback(105, new INTLResult(107, 0), baseParams.seq_id_);
    }

    private String encodeParams(String str) {
        StringBuilder sb = new StringBuilder(str);
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' || c == '~') {
            } else {
                // Same scheme as AppleAuth: e.g. '&' (char 0x26) becomes %26 and '=' becomes %3d,
                // with letters and digits passed through.
                String encoded = "%" + Integer.toHexString(c);
                sb.replace(i, i + 1, encoded);
                // skip over the inserted escape sequence
                i += encoded.length() - 1;
            }
        }
        return sb.toString();
    }

    /**
     * A non-empty DISCORD_CONFIG_WEB_URL replaces the common-domain page. For example, INTL_URL h
     * yields extra_params channelid%3d26%26channel%3dDiscord%26intl_host%3dh, appended after
     * gameid, which is taken from GAME_ID with 0 as default.
     */
    private String getDiscordLoginWebUrl() {
        String discord_config_url = INTLConfig.getConfig("DISCORD_CONFIG_WEB_URL", "");
        if(TextUtils.isEmpty(discord_config_url)){
            discord_config_url = INTLConfig.getJSSDKCommonWebDomainUrl("jssdk/webview-thirdlogin.html");
        }
        String extra_params = "channelid=26&channel=Discord&intl_host=" + INTLConfig.getConfig("INTL_URL", "");
        final String url = discord_config_url + "?gameid=" + INTLConfig.getConfig("GAME_ID",0) +
                "&extra_params=" + encodeParams(extra_params);
        INTLLog.i("Discord login by web url:" + url);
        return url;
    }

    @Override
    public boolean isAutoRefreshTokenEnabled(String seqID) {
        INTLLog.i("[ " + seqID + " ] isAutoRefreshTokenEnabled");
        return true;
    }

    @Override
    public int getAuthOverTime() {
        return INTLAuth.getPluginWebAuthOverTime(45);
    }

}
