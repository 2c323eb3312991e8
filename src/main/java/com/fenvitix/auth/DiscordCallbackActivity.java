/*
 * Receives either a request to start Discord login or a deep link returning from Discord, and
 * turns each into an SDK result. A login request builds a client-exchange session and starts login
 * from the SDK's activity. A redirect whose scheme and host match the client callback URI closes
 * any Connect session, exchanges the code through exchangeCallback, caches the token and reports
 * success. Any other URI goes to DiscordRouter with a join handler. The login params in
 * DiscordUtil's wrapper and the static session fields in DiscordAccountManager are shared. Three
 * flags let onResume detect a login left without a redirect.
 */
package com.fenvitix.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caldavio.connect.DiscordConnect;
import com.caldavio.connect.DiscordLoginSession;
import com.caldavio.connect.DiscordRouter;
import com.caldavio.connect.auth.Authorization;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.common.DiscordAccountManager;
import com.fenvitix.common.DiscordConstants;
import com.fenvitix.common.DiscordUtil;
import com.fenvitix.discord.R;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscordCallbackActivity extends Activity {
    /**
     * Set only when this activity was started to begin login; with the next two flags it lets
     * onResume treat a return with no redirect as a cancel.
     */
    private boolean mIsLoginAction;
    private boolean mHasLoginResult;
    private boolean mIsPause;

    /**
     * Handles Discord deeplink actions; a join action passes its secret back to the main activity.
     */
    @NonNull
    private DiscordConnect.EventHandler createActionEventHandler() {
        return new DiscordConnect.EventHandler() {
            @Override
            public void onActionJoin(String reqInfo) {
                super.onActionJoin(reqInfo);
                Intent intent = new Intent();

                // Only the text before the first "!" is passed on as "secret", so "abc!xyz" sends
                // "abc"; with no "!", the intent carries no secret extra.
                if (reqInfo.contains("!")) {
                    String[] result = reqInfo.split("!");
                    reqInfo = result[0];

                    INTLLog.i("[ Discord join] with args reqInfo : " + reqInfo);
                    intent.putExtra("secret", reqInfo);
                }

                // The main activity is reopened whether or not a secret was found.
                IT.goBackToMainActivity(DiscordCallbackActivity.this, intent);
            }
        };
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callback);

        // Both initialize calls run before parseIntent, which may start a login from the SDK
        // activity or route a deeplink. The SDK is started here only when the deeplink started
        // the process; else the game's activity stays the SDK activity.
        DiscordConnect.initialize();
        if (INTLSDK.getActivity() == null) {
            INTLSDK.initialize(this);
        }
        parseIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPause = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: login starts, the user leaves for Discord (onPause sets mIsPause), then comes
        // back with no redirect; cancel is reported and the activity closes. A redirect arriving
        // through onNewIntent sets mHasLoginResult before onResume runs, so no cancel is reported
        // then.
        if (mIsPause && mIsLoginAction && !mHasLoginResult) {
            DiscordUtil.showLoginCancel();
            finish();
        }
    }

    /**
     * Callback for the result of the client exchange.
     */
    private DiscordLoginSession.ClientExchange.ExchangeCallback exchangeCallback = new DiscordLoginSession.ClientExchange.ExchangeCallback() {
        @Override
        public void onTokenGrant(@NonNull Authorization authorization) {
            // Both branches invalidate the session before reporting, so the session is ended
            // whatever the outcome.
            DiscordAccountManager.discordLoginSessionInvalidate();
            Log.i("DiscordRouter", "Got $authorization");
            // Cache the token
            DiscordUtil.getWrapper().getStorageManager().saveAuthorization(authorization);
            // The seq and method ids come from the wrapper's stored login params, tying this
            // result to the request that started login.
            notifyLoginParams(DiscordUtil.getLoginParams().seq_id_,
                    DiscordUtil.getLoginParams().method_id_, authorization);
        }

        @Override
        public void onError(int errCode, @NonNull String errMessage) {
            DiscordAccountManager.discordLoginSessionInvalidate();
            DiscordUtil.showLoginError(String.format("Error[%s] exchanging auth: %s", errCode, errMessage));
        }
    };

    private void connectToDiscordClientExchange(String scopes) {
        // The exchange is registered with DiscordAccountManager before login starts;
        // handleAuthCallback later reads it back from there.
        DiscordLoginSession.ClientExchange sessionClient = new DiscordLoginSession.ClientExchange(DiscordAccountManager.createOAuth2ClientExchangeRequest(scopes));
        DiscordAccountManager.discordLoginSessionStart(null, sessionClient);
        // Login is launched from the SDK's activity, not from this one.
        sessionClient.login(INTLSDK.getActivity());
    }


    private void handleAuthCallback(Uri uri) {
        // Clean up the Discord Connect login flow.
        if (DiscordAccountManager.discordLoginSession != null) {
            DiscordAccountManager.discordLoginSession.close();
            DiscordAccountManager.discordLoginSession = null;
        }

        // Without a stored exchange, the returned code cannot be traded for a token, so the login
        // fails here.
        if (DiscordAccountManager.discordLoginSessionClientExchange == null) {
            // Report the login error and finish this Activity.
            DiscordUtil.showLoginError("No client exchange instance found. Was this server login?");
            finish();
            return;
        }

        // Exchange for authorization token
        try {
            if (DiscordAccountManager.discordLoginSessionClientExchange == null) {
                throw new Exception("sessionClient is null");
            }

            // Exchange the authorization code for an access token, and invalidate this exchange.
            DiscordAccountManager.discordLoginSessionClientExchange.exchangeAndClose(uri, exchangeCallback);
        } catch (Exception e) {
            DiscordUtil.showLoginError(e.getMessage());
        } finally {
            // The activity closes once the exchange is handed off, even if it threw; the token or
            // error then reaches exchangeCallback.
            finish();
        }
    }

    private void notifyLoginParams(String seqId, int methodId, Authorization authorization) {
        // The result is marked as success; plugin_data_ carries the tokens, expiry in seconds and
        // app id as JSON. If building the JSON throws, plugin_data_ stays unset but the result is
        // still sent.
        INTLAuthPluginResult result = new INTLAuthPluginResult(methodId);
        result.channel_ = "Discord";
        result.channelid_ = 26;
        result.ret_code_ = 0;
        result.ret_msg_ = IT.getRetMsg(0);
        // The app id defaults to an empty string when it is not configured.
        String appId = INTLConfig.getConfig("DISCORD_APP_ID", "");
        JSONObject json = new JSONObject();
        try {
            json.put("access_token", authorization.getAccessToken());
            json.put("refresh_token", authorization.getRefreshToken());
            json.put("expires_in", authorization.getExpiresInSecs());
            json.put("app_id", appId);

            result.plugin_data_ = json.toString();
        } catch (JSONException e) {
            INTLLog.w("[ " + seqId + " ] login json op error: " + e.getMessage());
        }
        INTLLog.i("[ " + seqId + " ] methodID : " + methodId + ", pluginResult : " + result);
        IT.onPluginRetCallback(106, result, seqId);
    }

    private void parseIntent(Intent intent) {
        if (intent == null) {
            DiscordUtil.showLoginError("discord callback intent null");
            finish();
            return;
        }

        // The error reporters read these login params, so without them the activity only logs and
        // closes.
        if (DiscordUtil.getWrapper() == null || DiscordUtil.getWrapper().getLoginParam() == null) {
            INTLLog.e("Login state error, maybe process has been shutdown and revoke by Discord auth page again.");
            finish();
            return;
        }

        String action = intent.getStringExtra("action");
        // The action is matched case-insensitively; "permissions" becomes the scopes of the
        // exchange request.
        if (!TextUtils.isEmpty(action) && action.equalsIgnoreCase("discord_login")) {
            mIsLoginAction = true;
            String permissions = intent.getStringExtra("permissions");
            connectToDiscordClientExchange(permissions);
            return;
        }

        if (intent.getData() == null) {
            DiscordUtil.showLoginError("discord callback intent null");
            finish();
            return;
        }

        Uri data = intent.getData();
        Uri uri = Uri.parse(DiscordConstants.getCallbackUriClient());
        // Only scheme and host are compared; path and query are ignored. mHasLoginResult is set so
        // that onResume will not report a cancel.
        if (data != null && TextUtils.equals(data.getScheme(), uri.getScheme()) && TextUtils.equals(data.getHost(), uri.getHost())) {
            mHasLoginResult = true;
            String error = data.getQueryParameter("error");
            // access_denied is reported as a cancel; any other error value still goes on to the
            // code exchange.
            if ("access_denied".equals(error)) {
                DiscordUtil.showLoginCancel();
                finish();
                return;
            }

            handleAuthCallback(data);
        } else {
            // process action
            if (!DiscordRouter.routeDeeplink(intent, createActionEventHandler())) {
                DiscordUtil.showLoginError("discord uri path error");
                finish();
            }
        }
    }
}
