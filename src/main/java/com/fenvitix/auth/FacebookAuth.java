/*
 * Logs in through the Facebook SDK's LoginManager and reports every outcome through
 * IT.onPluginRetCallback. login clears any earlier SDK session and builds the read-permission
 * list. It then wires a fresh CallbackManager in two places: an activity-result handler under key
 * 1 of FacebookLifeCycleObserver.mActivityMessageQueue forwards results to it, and
 * registerCallback routes its outcome to notifyLoginParams or notifyError. Both are set before
 * logInWithReadPermissions starts the flow, so the result can reach the callback. The
 * handleErrorInternally flag from the request's extra JSON decides whether errors travel as a
 * plugin result, like a success, or as a plain auth error.
 */
package com.fenvitix.auth;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fenvitix.FacebookLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.common.FacebookUtil;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuth implements AuthInterface {

    /**
     * Tag for IT.reportLog, sent once per login attempt that gets past the session clear.
     */
    private final String FACEBOOK_LOGIN_REPORT_TYPE = "FacebookAuth";

    /**
     * Key read as a boolean from the request's extra_json_; see notifyError for its effect.
     */
    private final String HANDLE_ERROR_INTERNALLY = "handleErrorInternally";

    public FacebookAuth(String channelId) {
        INTLLog.i("[ " + channelId + "] Facebook Login initialize start");
        FacebookUtil.initialize(channelId);
    }

    @Override
    public void login(final INTLBaseParams baseParams, String extras) {
        INTLLog.i("[ " + baseParams.seq_id_ + " ] methodID : " + baseParams.method_id_ + ", login with permissions : " + extras + ", extra : " + baseParams.extra_json_);
        // Read once and captured by every callback below, so all error paths of one attempt route
        // the same way.
        final boolean handleErrorInternally = IT.getJsonBoolean(baseParams.extra_json_, HANDLE_ERROR_INTERNALLY);

        //清理登录状态
        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            e.printStackTrace();
            // The 1501 result is routed by the same flag, and login stops before any handler or
            // callback is registered.
            handleWebViewError(baseParams, e.getMessage(), handleErrorInternally);
            return;
        }

        //设置登录权限
        List<String> permissions = new ArrayList<>();
        if (EmptyUtils.isNonEmpty(extras)) {
            // Splits on commas with any surrounding whitespace, e.g. " email , user_friends "
            // gives email and user_friends.
            Collections.addAll(permissions, extras.trim().split("\\s*,\\s*"));
        }
        if (permissions.size() == 0) {
            permissions.add("email");
            permissions.add("public_profile");
        }
        INTLLog.i("[ " + baseParams.seq_id_ + " ] facebook permission list : " + Arrays.deepToString(permissions.toArray()));

        // 创建回调管理器，接收登录界面返回的结果
        final CallbackManager callbackManager = CallbackManager.Factory.create();

        FacebookLifeCycleObserver.mActivityMessageQueue.put(1, new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                INTLLog.i("[ " + baseParams.seq_id_ + " ] onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);
                callbackManager.onActivityResult(requestCode, resultCode, data);
                // Removed after the first forwarded result, so the handler serves a single
                // activity result.
                FacebookLifeCycleObserver.mActivityMessageQueue.delete(1);
            }

            @Override
            public void onDestroy() {
                INTLLog.i("[ " + baseParams.seq_id_ + " ] onDestroy");
                // Also removed if the activity is destroyed first, so no handler outlives it
                // holding this attempt's manager.
                FacebookLifeCycleObserver.mActivityMessageQueue.delete(1);
            }
        });
        // 登录状态回调
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                INTLLog.i("[ " + baseParams.seq_id_ + " ] onSuccess");
                notifyLoginParams(baseParams.seq_id_, baseParams.method_id_, loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                INTLLog.i("[ " + baseParams.seq_id_ + " ] onCancel");
                INTLAuthResult pluginResult = new INTLAuthResult(
                        baseParams.method_id_,
                        2,
                        2,
                        "Cancelled"
                );
                // A user cancel is routed like any other error, so it also follows
                // handleErrorInternally.
                notifyError(pluginResult, baseParams.seq_id_, handleErrorInternally);
            }

            @Override
            public void onError(FacebookException exception) {
                INTLLog.w("[ " + baseParams.seq_id_ + " ] onError,  msg : " + exception.getMessage());
                INTLAuthResult pluginResult = new INTLAuthResult(
                        baseParams.method_id_,
                        9999,
                        "facebook error occur",
                        -1,
                        exception.getMessage()
                );
                notifyError(pluginResult, baseParams.seq_id_, handleErrorInternally);
            }
        });
        // facebook请求登录
        try {
            LoginManager.getInstance().logInWithReadPermissions(INTLSDK.getActivity(), permissions);
        } catch (Exception e) {
            // A throw here comes from starting the flow rather than from the SDK callback, and is
            // reported at once through the same routing.
            INTLLog.w("[ " + baseParams.seq_id_ + " ] logInWithReadPermissions error, message : " + e.getMessage());
            INTLAuthResult pluginResult = new INTLAuthResult(
                    baseParams.method_id_,
                    9999,
                    "facebook error occur",
                    11,
                    e.getMessage()
            );
            notifyError(pluginResult, baseParams.seq_id_, handleErrorInternally);
        }
        // Runs after the launch whether it succeeded or threw, but not after the early return on a
        // failed session clear.
        IT.reportLog(FACEBOOK_LOGIN_REPORT_TYPE, baseParams.seq_id_);
    }

    /**
     * Shared by login and logout for a failed LoginManager.logOut; logout passes false, so its
     * failure always goes out on the plain error code.
     */
    private void handleWebViewError(INTLBaseParams baseParams, String errorMsg, boolean handleErrorInternally) {
        INTLAuthResult pluginResult = new INTLAuthResult(
                baseParams.method_id_,
                1501,
                "facebook error occur",
                1501,
                errorMsg
        );
        notifyError(pluginResult, baseParams.seq_id_, handleErrorInternally);
    }

    /**
     * When true, the error is copied through toJSONObject into an INTLAuthPluginResult tagged with
     * the channel and sent on the same code as a successful login. If that JSON conversion fails,
     * the error is only logged and the caller receives nothing. When false, the result goes out
     * unchanged on the error code.
     */
    private void notifyError(INTLAuthResult errorResult, String seqID, boolean handleErrorInternally) {
        if (handleErrorInternally) {
            try {
                INTLAuthPluginResult intlAuthPluginResult = new INTLAuthPluginResult(errorResult.toJSONObject());
                intlAuthPluginResult.channel_ = "Facebook";
                intlAuthPluginResult.channelid_ = 4;
                IT.onPluginRetCallback(106, intlAuthPluginResult, seqID);
            } catch (JSONException e) {
                INTLLog.w("[ " + seqID + " ] notifyError JSON parse error: " + e.getMessage());
            }
        } else
            IT.onPluginRetCallback(101, errorResult, seqID);
    }

    /**
     * Packs the token and the FACEBOOK_APP_ID setting (empty if unset) into plugin_data_ as JSON
     * with keys access_token and app_id. If building that JSON fails, plugin_data_ keeps whatever
     * the constructor set, and the result still goes out with ret_code_ 0.
     */
    private void notifyLoginParams(String seqID, int methodID, AccessToken token) {
        final INTLAuthPluginResult pluginResult = new INTLAuthPluginResult(methodID);
        pluginResult.channel_ = "Facebook";
        pluginResult.channelid_ = 4;
        pluginResult.ret_code_ = 0;
        pluginResult.ret_msg_ = IT.getRetMsg(0);

        JSONObject json = new JSONObject();
        try {
            String appID = INTLConfig.getConfig("FACEBOOK_APP_ID", "");
            json.put("access_token", token.getToken());
            json.put("app_id", appID);

            pluginResult.plugin_data_ = json.toString();
        } catch (JSONException e) {
            INTLLog.w("[ " + seqID + " ] login json op error: " + e.getMessage());
        }
        INTLLog.i("[ " + seqID + " ] methodID : " + methodID + ", pluginResult : " + pluginResult.toString() + ", graph domain : " + token.getGraphDomain());
        IT.onPluginRetCallback(106, pluginResult, seqID);
    }

    @Override
    public void logout(INTLBaseParams baseParams) {
        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            e.printStackTrace();
            handleWebViewError(baseParams, e.getMessage(), false);
            return;
        }
        INTLLog.i("[ " + baseParams.seq_id_ + " ] logout success");
        IT.onPluginRetCallback(105, new INTLResult(107, 0), baseParams.seq_id_);
    }

    @Override
    public int getAuthOverTime() {
        INTLLog.i("getAuthOverTime from channel faceBook");
        // Unlike the web channels, the timeout comes from getPluginAuthOverTime, keyed by the
        // given string.
        return INTLAuth.getPluginAuthOverTime("com.facebook.katana", 45);
    }

}
