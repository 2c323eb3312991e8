/*
 * Connects the LINE login SDK to the auth plugin interface and reports each outcome through
 * IT.onPluginRetCallback. The constructor takes its LineApiClient from LineUtil. login builds a
 * scope list, registers a result handler under key 1 of LineLifeCycleObserver's queue, then
 * launches the LINE login activity with request code 14. When that result arrives, the handler
 * removes itself and turns the LINE response code into a success result (106) or an auth error
 * (101). login and logout both stop early with a configuration error when the client taken at
 * construction is null; logout otherwise runs on a background thread and reports with 105.
 */
package com.fenvitix.auth;

import android.content.Intent;

import com.fenvitix.LineLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.common.LineUtil;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class LineAuth implements AuthInterface {
    /**
     * Passed to IT.reportLog after each login attempt that gets past the configuration and scope
     * checks.
     */
    private final String LINE_LOGIN_REPORT_TYPE = "LineLogin";
    /**
     * Request code handed to startActivityForResult; the result handler acts only on this value.
     */
    private final int LINE_LOGIN_REQUEST_CODE = 14;

    /**
     * Copied from LineUtil at construction; a null value turns login and logout into
     * configuration-error callbacks.
     */
    private LineApiClient lineApiClient;

    public LineAuth(final String seqID) {
        INTLLog.i("[ " + seqID + "] LineLogin initialize start ");
        // The field always starts null on a new instance, so LineUtil is initialized on every
        // construction.
        if (lineApiClient == null) {
            LineUtil.initialize(seqID);
            lineApiClient = LineUtil.lineApiClient;
        }
    }

    /**
     * The handler is stored under key 1, the same key it deletes once a matching result arrives or
     * on destroy.
     */
    private void setLineLoginCallback(final String seqID, final int methodId) {
        INTLLog.i("[ " + seqID + " ] setLineLoginCallback is start");
        LineLifeCycleObserver.mActivityMessageQueue.put(1, new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                INTLLog.i("[ " + seqID + " ] setLineLoginCallback onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);
                // Results with any other request code are ignored, and the handler stays
                // registered.
                if (requestCode == LINE_LOGIN_REQUEST_CODE) {
                    // Removed before the result is processed, so one login result is handled at
                    // most once.
                    LineLifeCycleObserver.mActivityMessageQueue.delete(1);
                    LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
                    INTLLog.i("[ " + seqID + " ] result.getResponseCode() : " + result.getResponseCode());
                    // SUCCESS yields a 106 plugin result carrying the token; CANCEL and
                    // AUTHENTICATION_AGENT_ERROR yield ret code 2; anything else yields 9999.
                    // Error cases carry the response code's enum ordinal as the second code.
                    switch (result.getResponseCode()) {
                        case SUCCESS: {
                            // Login successful
                            INTLAuthPluginResult pluginResult = new INTLAuthPluginResult(methodId);
                            pluginResult.channel_ = "Line";
                            pluginResult.channelid_ = 14;
                            pluginResult.ret_code_ = 0;
                            pluginResult.ret_msg_ = IT.getRetMsg(pluginResult.ret_code_);
                            JSONObject pluginDataJsonObject = new JSONObject();
                            try {
                                // Any exception while reading the credential's token or writing
                                // the JSON is reported as a 1000/1000 auth error instead.
                                pluginDataJsonObject.put("access_token", result.getLineCredential().getAccessToken().getTokenString());
                                pluginResult.plugin_data_ = pluginDataJsonObject.toString();
                            } catch (Exception e) {
                                INTLLog.e("[ " + seqID + " ] catch exception : " + e.getMessage());
                                INTLAuthResult authResult = new INTLAuthResult(methodId, 1000, 1000, "catch excption : " + e.getMessage());
                                authResult.channel_ = "Line";
                                authResult.channelid_ = 14;
                                IT.onPluginRetCallback(101, authResult, seqID);
                                // Leaves the switch so the success result below is not also sent.
                                break;
                            }

                            INTLLog.i("[ " + seqID + " ] pluginResult = " +pluginResult.toString());
                            IT.onPluginRetCallback(106, pluginResult, seqID);
                            break;
                        }

                        case CANCEL:
                        // An authentication agent error is reported the same way as a user cancel;
                        // only the ordinal in the result tells them apart.
                        case AUTHENTICATION_AGENT_ERROR: {
                            INTLLog.i("[ " + seqID + " ] Line Login Cancel by user");
                            INTLAuthResult authResult = new INTLAuthResult(methodId, 2, result.getResponseCode().ordinal(), "Cancelled");
                            authResult.channel_ = "Line";
                            authResult.channelid_ = 14;
                            IT.onPluginRetCallback(101, authResult, seqID);
                            break;
                        }

                        default:
                            INTLLog.i("[ " + seqID + " ] An authentication agent error occurred.");
                            INTLAuthResult authResult = new INTLAuthResult(methodId,
                                    9999,
                                    result.getResponseCode().ordinal(),
                                    "An authentication agent error occurred. ");
                            authResult.channelid_ = 14;
                            authResult.channel_ = "Line";
                            IT.onPluginRetCallback(101, authResult, seqID);
                            break;
                    }
                }
            }

            @Override
            public void onDestroy() {
                INTLLog.i("[ " + seqID + " ] setLineLoginCallback onDestroy");
                // Drops the pending handler when the activity goes away, so the handler is not
                // kept afterwards.
                LineLifeCycleObserver.mActivityMessageQueue.delete(1);
            }
        });
    }

    @Override
    public int getAuthOverTime() {
        INTLLog.i("getAuthOverTime from channel line");
        // Asks INTLAuth for the timeout, passing the LINE app package name and 45.
        return INTLAuth.getPluginAuthOverTime("jp.naver.line.android", 45);
    }

    @Override
    public void login(final INTLBaseParams params, final String lineLoginPermissions) {
        INTLLog.i("[ " + params.seq_id_ + " ] methodID : " + params.method_id_ + ", Line login with permissions : " + lineLoginPermissions + ", extra : " + params.extra_json_);
        //检查SDK版本选项状态
        if (LineUtil.checkSDKVersionIsEnable()) {
            INTLLog.i("[ " + params.seq_id_ + " ] LINE_CHECK_SDK_VERSION_ENABLE is 1 ");
        } else {
            INTLLog.i("[ " + params.seq_id_ + " ] LINE_CHECK_SDK_VERSION_ENABLE is 0 ");
        }
        // Reports ret code 17 with code 13 via 101 and returns before any handler is registered or
        // activity started.
        if (lineApiClient == null) {
            INTLAuthResult authResult = new INTLAuthResult(params.method_id_, 17, 13, "make sure LINE_CHANNEL_ID in 'assets/INTLConfig.ini'");
            authResult.channel_ = "Line";
            authResult.channelid_ = 14;
            IT.onPluginRetCallback(101, authResult, params.seq_id_);
            return;
        }

        // Registered before the activity starts, so the result handler is already in place when
        // the result comes back.
        setLineLoginCallback(params.seq_id_, params.method_id_);

        final List<Scope> lineLoginScopeList = new ArrayList<>();
        // An empty permission string falls back to PROFILE plus OPENID_CONNECT. Otherwise the
        // string is split on commas without trimming, so "profile,openid" gives two entries and
        // "profile, openid" keeps the leading space on the second.
        if (EmptyUtils.isEmpty(lineLoginPermissions)) {
            lineLoginScopeList.add(Scope.PROFILE);
            lineLoginScopeList.add(Scope.OPENID_CONNECT);
        } else {
            String[] permissions = lineLoginPermissions.split(",");
            final List<String> scopes = new ArrayList<>();
            Collections.addAll(scopes, permissions);
            try {
                List<Scope> lineLoginScopes = Scope.convertToScopeList(scopes);
                lineLoginScopeList.addAll(lineLoginScopes);
            } catch (Exception e) {
                INTLLog.e("[ " + params.seq_id_ + " ] catch exception : " + e.getMessage());
                INTLAuthResult authResult = new INTLAuthResult(params.method_id_, 1000, 1000, "catch exception : " + e.getMessage());
                authResult.channelid_ = 14;
                authResult.channel_ = "Line";
                IT.onPluginRetCallback(101, authResult, params.seq_id_);
                return;
            }
        }

        try {
            LineAuthenticationParams.Builder builder = new LineAuthenticationParams.Builder().scopes(lineLoginScopeList);
            INTLLog.i("[ " + params.seq_id_ + " ] lineLogin with permission : " + Arrays.deepToString(lineLoginScopeList.toArray()));

            // The intent uses the current SDK activity and the channel ID held by LineUtil.
            Intent loginIntent = LineLoginApi.getLoginIntent(INTLSDK.getActivity(), LineUtil.getLineChannelID(), builder.build());
            INTLSDK.getActivity().startActivityForResult(loginIntent, LINE_LOGIN_REQUEST_CODE);
        } catch (Exception exception) {
            INTLLog.e("[ " + params.seq_id_ + " ] loginWithPermissions error, Exception : " + exception.getMessage());
            INTLAuthResult authResult = new INTLAuthResult(params.method_id_, 9999, "line error occur", 1000, exception.getMessage());
            authResult.channel_ = "Line";
            authResult.channelid_ = 14;
            IT.onPluginRetCallback(101, authResult, params.seq_id_);
        }

        // Runs after both a launch and a launch failure, but not after the earlier returns.
        IT.reportLog(LINE_LOGIN_REPORT_TYPE, params.seq_id_);
    }

    @Override
    public void logout(final INTLBaseParams params) {
        //检查SDK版本选项状态
        if (LineUtil.checkSDKVersionIsEnable()) {
            INTLLog.i("[ " + params.seq_id_ + " ] LINE_CHECK_SDK_VERSION_ENABLE is 1 ");
        } else {
            INTLLog.i("[ " + params.seq_id_ + " ] LINE_CHECK_SDK_VERSION_ENABLE is 0 ");
        }

        if (lineApiClient == null) {
            // The configuration error goes through 105, the logout callback, rather than the login
            // callback 101.
            IT.onPluginRetCallback(105, new INTLResult(params.method_id_, 17, 13, "make sure LINE_CHANNEL_ID in 'assets/INTLConfig.ini'"), params.seq_id_);
            return;
        }


        // The client's logout runs off the calling thread; success is reported from that thread
        // once logout returns, without inspecting its result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                lineApiClient.logout();
                IT.onPluginRetCallback(105, new INTLResult(params.method_id_, 0), params.seq_id_);
                INTLLog.i("[ " + params.seq_id_ + " ] Line logout success");
            }
        }).start();
    }
}
