/*
 * Static helpers around one shared DiscordWrapper. initialize creates the wrapper from the SDK's
 * activity, and login, logout, getLoginParams and checkUpdateAuthorization use it directly.
 * initialize must therefore run after the SDK is initialized and before those calls. The reporters
 * wrap a code or message in a result object and send it through IT.onPluginRetCallback with a seq
 * id. checkUpdateAuthorization copies a newer access token from the SDK's auth result into the
 * wrapper's storage.
 */
package com.fenvitix.common;

import android.text.TextUtils;
import android.util.Log;

import com.caldavio.connect.StorageManager;
import com.caldavio.connect.auth.Authorization;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.friend.INTLFriendResult;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.fenvitix.wrapper.DiscordWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscordUtil {
    private static final String TAG = "DiscordUtil";
    /**
     * Null until initialize runs while the SDK has an activity; once created it is kept and
     * reused.
     */
    private static DiscordWrapper discordWrapper;
    
    /**
     * Init INTL Discord Login
     *
     * @param seqId sequence id
     */
    public static void initialize(String seqId) {
        // With no SDK activity, no wrapper is made and only a warning is logged.
        if (INTLSDK.getActivity() != null) {
            if (discordWrapper == null) {
                discordWrapper = new DiscordWrapper(INTLSDK.getActivity());
            }

            // The plugin report is sent on every call, even when the wrapper already exists.
            IT.reportPlugin("INTLDiscord", "1.24.01.254", "Discord", "1.0.3", seqId);
        } else {
            INTLLog.w("[ " + seqId + "] must execute INTLSDK.initialize() first !!!");
        }
    }

    /**
     * Start Discord Login
     *
     * @param loginParams the login request's params
     * @param permissions the scopes to ask for
     */
    public static void login(INTLBaseParams loginParams, String permissions) {
        discordWrapper.login(loginParams, permissions);
    }

    /**
     * discord logout
     *
     * @param logoutParams the logout request's params
     */
    public static void logout(INTLBaseParams logoutParams) {
        // Success is reported once the wrapper's logout returns; no failure path is reported here.
        discordWrapper.logout();
        INTLLog.i("[ " + logoutParams.seq_id_ + " ] logout success");
        IT.onPluginRetCallback(
                105,
                new INTLResult(107, 0),
                logoutParams.seq_id_);
    }

    /**
     * Discord throw Login error
     *
     * @param errorMsg error message
     */
    public static void showLoginError(String errorMsg) {
        // Both this and showLoginCancel read getLoginParams, so the wrapper and its login params
        // must be non-null.
        IT.onPluginRetCallback(101,
                new INTLAuthResult(getLoginParams().method_id_, 9999, -1, errorMsg),
                getLoginParams().seq_id_);
    }

    /**
     * Discord throw Login cancel
     */
    public static void showLoginCancel() {
        IT.onPluginRetCallback(101,
                new INTLAuthResult(getLoginParams().method_id_, 2),
                getLoginParams().seq_id_);
    }

    /**
     * Discord throw FriendError
     *
     * @param seqId sequence id
     */
    public static void friendError(String seqId, int code) {
        INTLFriendResult result = new INTLFriendResult();
        result.ret_code_ = code;
        result.ret_msg_ = IT.getRetMsg(code);
        // friendError and queryError differ only in method_id_ (201 and 203); both are sent with
        // callback id 201.
        result.method_id_ = 201;

        IT.onPluginRetCallback(201, result, seqId);
    }

    /**
     * Discord throw query error
     *
     * @param seqId sequence id
     */
    public static void queryError(String seqId, int code) {
        INTLFriendResult result = new INTLFriendResult();
        result.ret_code_ = code;
        result.ret_msg_ = IT.getRetMsg(code);
        result.method_id_ = 203;

        IT.onPluginRetCallback(201, result, seqId);
    }

    public static DiscordWrapper getWrapper() {
        return discordWrapper;
    }


    public static long getDiscordAPPID() {
        // Returns 0 when DISCORD_APP_ID is not configured.
        return INTLConfig.getConfig("DISCORD_APP_ID", 0L);
    }

    /**
     * get DiscordLoginParams
     *
     * @return login params
     */
    public static INTLBaseParams getLoginParams() {
        return discordWrapper.getLoginParam();
    }

    public static boolean checkUpdateAuthorization() {
        StorageManager storageManager = discordWrapper.getStorageManager();
        Authorization authorization = storageManager.loadAuthorization();
        // Nothing is cached, so there is nothing to update.
        if (authorization == null) {
            return false;
        }
        String accessToken = authorization.getAccessToken();
        final INTLAuthResult intlAuthResult = INTLAuth.getAuthResult();
        if (intlAuthResult != null && !TextUtils.isEmpty(intlAuthResult.channel_info_)) {
            final String channelInfo = intlAuthResult.channel_info_;
            JSONObject json = null;
            try {
                json = new JSONObject(channelInfo);
            } catch (JSONException e) {
                // Unparseable channel info counts as no update.
                return false;
            }
            final String access_token = json.optString("access_token");
            final String refresh_token = json.optString("refresh_token");
            final long expires_in = json.optLong("expires_in");
            // Example: stored token "A" and channel info token "B" saves a new Authorization and
            // returns true; "A" or an empty token returns false. The stored scope and token type
            // are kept, while expiry and refresh token come from the JSON, defaulting to 0 and ""
            // when absent.
            if (!TextUtils.isEmpty(access_token) && !access_token.equals(accessToken)) {
                Log.d(TAG, "checkUpdateAuthorization: ");
                storageManager.saveAuthorization(new Authorization(access_token, authorization.getScope(), authorization.getTokenType(), expires_in, refresh_token));
                return true;
            }
        }
        return false;
    }
}
