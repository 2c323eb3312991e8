/*
 * Stand-in for the LINE SDK's login API (an AAR). The login intent asks the LINE app for an
 * account; its answer names the account the user picked (EXTRA_USER_ID), or an error
 * (EXTRA_ERROR, a LineApiResponseCode name), or nothing (a cancel). The token is made from the
 * request (channel, scopes) and that account, and kept for the channel until a logout.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class LineLoginApi {
    public static final String LINE_APP = "jp.naver.line.android";
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.LOGIN";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ERROR = "error";

    private static final Map<String, LineAccessToken> tokens = new HashMap<>();
    private static String pendingChannelId;
    private static ArrayList<String> pendingScopes;

    public static synchronized Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : params.getScopes()) {
            scopes.add(scope.getCode());
        }
        pendingChannelId = channelId;
        pendingScopes = scopes;
        return new Intent(ACTION_LOGIN).setPackage(LINE_APP)
                .putExtra(EXTRA_CHANNEL_ID, channelId)
                .putStringArrayListExtra(EXTRA_SCOPES, scopes);
    }

    public static synchronized LineLoginResult getLoginResultFromIntent(Intent data) {
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        if (error != null) {
            LineApiResponseCode code;
            try {
                code = LineApiResponseCode.valueOf(error);
            } catch (IllegalArgumentException e) {
                code = LineApiResponseCode.INTERNAL_ERROR;
            }
            return new LineLoginResult(code, null);
        }
        if (userId == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null);
        }
        if (pendingChannelId == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null);
        }
        LineAccessToken token = new LineAccessToken(pendingChannelId + "." + userId + "." + String.join(" ", pendingScopes));
        tokens.put(pendingChannelId, token);
        pendingChannelId = null;
        return new LineLoginResult(LineApiResponseCode.SUCCESS, new LineCredential(token));
    }

    /** Forgets the channel's token; false when it had none. */
    public static synchronized boolean clearToken(String channelId) {
        return tokens.remove(channelId) != null;
    }

    private LineLoginApi() {
    }
}
