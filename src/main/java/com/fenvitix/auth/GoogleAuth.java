/*
 * Adapts Google Sign-In on Android to the SDK's auth plugin interfaces. The constructor builds a
 * single GoogleSignInClient from config. login and autoLogin first check that Google Play services
 * and the client's API are available, then store the caller's params in mParams and call signIn.
 * signIn either replays the stored channel info, logs out, or tries a silent sign-in and falls
 * back to the interactive account picker. Each outcome goes to IT.onPluginRetCallback with the
 * request's sequence id, and the result handlers read the method id from whichever params were
 * stored last.
 */
package com.fenvitix.auth;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.fenvitix.GoogleLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.auth.AutoLoginInterface;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuth implements AuthInterface, AutoLoginInterface
{
    public static final String INTL_GOOGLE_PLUGIN = "INTLGoogle";
    public static final String INTL_GOOGLE_CHANNEL = "Google";
    public static final String GOOGLE_PACKAGE_NAME = "com.google.android.gms";
    /**
     * Only passed to IT.reportPlugin as the Play services label for this plugin.
     */
    public static final String GOOGLE_PLAY_SERVICES_VERSION = "auth:16.0.1games:16.0.0";

    private static final int INTL_GOOGLE_CHANNELID = 6;
    /**
     * Passed to startActivityForResult; the activity-result handler ignores any other request
     * code, so both must match.
     */
    private static final int GOOGLE_SIGN_IN_REQUEST_CODE = 9001;
    /**
     * Status treated the same as a canceled task: it yields result code 2 with "Cancelled" instead
     * of 9999.
     */
    private static final int GOOGLE_SIGN_IN_CANCEL_CODE = 12501;
    private static final String INTL_GOOGLE_CLIENT_KEY = "GOOGLE_CLIENT_KEY_ANDROID"; // 安卓配置的GoogleClientKey
    private static final String GOOGLE_EVERY_LOGIN_CHOICE_USER= "GOOGLE_EVERY_LOGIN_CHOICE_USER"; // 是否每次登陆都显示选择账号
    private static final String GOOGLE_LOGOUT_NEED_CONNECT = "GOOGLE_LOGOUT_NEED_CONNECT"; // 登出是否需要先进行连接
    private static final String GOOGLE_FOREGROUND_SERVICE_ENABLED = "GOOGLE_LOGIN_FOREGROUND_SERVICE_ENABLED";
    private static final String GOOGLE_USE_OAUTH2_ANDROID = "GOOGLE_USE_OAUTH2_ANDROID"; // 是否使用OAuth2.0访问

    /**
     * Passed to IT.reportLog at the end of every logout call, whichever path it took.
     */
    private final String INTL_GOOGLE_LOGIN_REPORT_TYPE = "GoogleAuth";
    /**
     * Stays null when the constructor found no activity or the builder threw; nothing rebuilds it
     * later.
     */
    private GoogleSignInClient mGoogleAuthApiClient;
    /**
     * Starts as empty params and is replaced with the caller's params only inside the availability
     * success listeners, so signIn and the handlers see the latest request's method id.
     */
    private INTLBaseParams mParams;
    /**
     * Read once in the constructor; it picks both which credential is requested there and which
     * one handleSignInSuccess requires, so the two stay consistent.
     */
    private boolean useAuth2 = false;

    /**
     * Callback id used for sign-in failures from the handlers; a successful sign-in is sent with
     * 106 instead.
     */
    int observerID = 101;

    public GoogleAuth(String seq_id)
    {
        // Set before the activity check so the handlers always have a method_id_ to read, even
        // before any login call.
        mParams = new INTLBaseParams();
        INTLLog.i("[ " + seq_id + " ] google Login init start");
        if (INTLSDK.getActivity() != null) {
            try {
                GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    // Get user's information
                    .requestId()
                    .requestProfile()
                    .requestEmail();
                // With an empty key neither an ID token nor a server auth code is requested, so a
                // later sign-in fails in handleSignInSuccess with code 13.
                String GoogleClientKey = INTLConfig.getConfig(INTL_GOOGLE_CLIENT_KEY, "");
                useAuth2 = INTLConfig.getConfig(GOOGLE_USE_OAUTH2_ANDROID, false);
                if (EmptyUtils.isEmpty(GoogleClientKey)) {
                    INTLLog.i("[ " + seq_id + " ] config : GOOGLE_CLIENT_KEY_ANDROID is empty");
                } else if (useAuth2) {
                    // The second argument forces a code that can be exchanged for a refresh token
                    // on each sign-in.
                    gsoBuilder.requestServerAuthCode(GoogleClientKey, true);
                } else {
                    gsoBuilder.requestIdToken(GoogleClientKey);
                }
                GoogleSignInOptions gso = gsoBuilder.build();
                mGoogleAuthApiClient = GoogleSignIn.getClient(INTLSDK.getActivity().getApplicationContext(), gso);
            } catch (Exception e) {
                INTLLog.i("[ " + seq_id + " ] gms build api failed : " + e.getMessage());
            }
        } else {
            INTLLog.i("[ " + seq_id + " ] must execute INTLSDK.initialize() first !!!");
        }
        // Runs whether or not the client was built.
        IT.reportPlugin(INTL_GOOGLE_PLUGIN, "1.24.06.336", INTL_GOOGLE_CHANNEL, GOOGLE_PLAY_SERVICES_VERSION, seq_id);
    }

    // Google Login结果处理
    private void handleSignInFailed(Task<GoogleSignInAccount> completedTask, ApiException e, String seqID) {
        // Example: a failed task with status 12501 is reported as code 2 "Cancelled"; any other
        // status on a task that was not canceled is reported as 9999, carrying that status and
        // message.
        if (!completedTask.isCanceled() && e.getStatusCode() != GOOGLE_SIGN_IN_CANCEL_CODE) {
            INTLLog.i("[ " + seqID + " ] handleConnectFailed error, status code : " + e.getStatusCode() + ", status message : " + e.getMessage());
            IT.onPluginRetCallback(observerID, new INTLAuthResult(mParams.method_id_, 9999, e.getStatusCode(), e.getMessage()), seqID);
        } else {
            // Sign in cancelled by user or time out
            INTLLog.i("[ " + seqID + " ] handleConnectFailed cancel, status code : " + e.getStatusCode() + ", status message : " + e.getMessage());
            IT.onPluginRetCallback(observerID, new INTLAuthResult(mParams.method_id_, 2, e.getStatusCode(), "Cancelled"), seqID);
        }
    }

    /**
     * Checks that the credential required by the current mode is present before building any
     * result; if it is missing, it sends code 13 and returns without a success callback.
     */
    private void handleSignInSuccess(@NonNull GoogleSignInAccount acct, String seq_id) {
        INTLLog.i("[ " + seq_id + " ] in handleConnectSuccess");

        INTLAuthPluginResult result = null;
        if(acct != null){
            if (useAuth2) {
                if (EmptyUtils.isEmpty(acct.getServerAuthCode())) {
                    INTLLog.i("[ " + seq_id + " ] server auth code is empty, please check your GOOGLE_CLIENT_KEY_ANDROID config");
                    IT.onPluginRetCallback(observerID, new INTLAuthResult(mParams.method_id_, 13, 13, "server auth code is empty, please check your GOOGLE_CLIENT_KEY_ANDROID config"), seq_id);
                    return;
                }
            } else {
                if (EmptyUtils.isEmpty(acct.getIdToken())) {
                    INTLLog.i("[ " + seq_id + " ] idToken is empty, please check your GOOGLE_CLIENT_KEY_ANDROIDand GOOGLE_USE_OAUTH2_ANDROID config");
                    IT.onPluginRetCallback(observerID, new INTLAuthResult(mParams.method_id_, 13, 13, "idToken is empty, please check your GOOGLE_CLIENT_KEY_ANDROIDand GOOGLE_USE_OAUTH2_ANDROID config"), seq_id);
                    return;
                }
            }
            result = new INTLAuthPluginResult(mParams.method_id_);
            result.channel_ = INTL_GOOGLE_CHANNEL;
            result.channelid_ = INTL_GOOGLE_CHANNELID;
            result.ret_code_ = 0;
            result.ret_msg_ = IT.getRetMsg(result.ret_code_);

            // Both credentials are put, but JSONObject.put with a null value removes the key, so
            // in ID-token mode "code" is simply absent from plugin_data_.
            JSONObject json = new JSONObject();

            try {
                String GoogleClientKey = INTLConfig.getConfig(INTL_GOOGLE_CLIENT_KEY, "");
                json.put("code", acct.getServerAuthCode());
                json.put("id_token", acct.getIdToken());
                json.put("app_id", GoogleClientKey);

                result.plugin_data_ = json.toString();
            } catch (JSONException e) {
                INTLLog.i(" json op error : " + e.getMessage());
            }

            INTLLog.i("[ " + seq_id + " ] display name : " + acct.getDisplayName()  + ", email : " + acct.getEmail());
            INTLLog.i("[ " + seq_id + " ] pluginResult : " + result.toString());
            {
                IT.onPluginRetCallback(106, result, seq_id);
            }
        }else {
            // A null account is reported with code 3 and third-party code -1.
            INTLLog.i("[ " + seq_id + " ] GoogleSignInAccount is null" );
            IT.onPluginRetCallback(observerID, new INTLAuthResult(mParams.method_id_, 3, -1, "GoogleSignInAccount is null"), seq_id);
        }
    }

    /**
     * Registers the result handler under key 1 in GoogleLifeCycleObserver.mActivityMessageQueue
     * before launching the sign-in intent, so the result has a receiver when it comes back.
     */
    private void handleSilentSignFailed(String seq_id) {
        INTLLog.i("[ " + seq_id + " ] in handleSilentSignFailed");
        // Start sign in/sign up flow
        final boolean enabled = INTLConfig.getConfig(GOOGLE_FOREGROUND_SERVICE_ENABLED, false);
        GoogleLifeCycleObserver.mActivityMessageQueue.put(1, new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                INTLLog.i("[ " + seq_id + "] onActivityResult requestCode : " + requestCode + ", resultCode : " + resultCode);

                if (requestCode == GOOGLE_SIGN_IN_REQUEST_CODE) {
                    // enabled is captured when the handler is registered, so the service is
                    // stopped only if this same call started it.
                    if (enabled) {
                        GoogleKeepAliveService.stop(INTLSDK.getActivity());
                    }
                    // getResult throws ApiException for a failed sign-in, which routes to
                    // handleSignInFailed.
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    try {
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        handleSignInSuccess(account, seq_id);
                    } catch (ApiException e) {
                        handleSignInFailed(task, e, seq_id);
                    }
                    // The handler removes itself after either outcome, but only for the matching
                    // request code; other activity results leave it registered.
                    GoogleLifeCycleObserver.mActivityMessageQueue.delete(1);
                }
            }
        });
        // The keep-alive service is started before the picker activity opens and stopped in the
        // handler above.
        if (enabled) {
            GoogleKeepAliveService.start(INTLSDK.getActivity());
        }
        Intent signInIntent = mGoogleAuthApiClient.getSignInIntent();
        INTLSDK.getActivity().startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQUEST_CODE);
    }

    // 自动登陆，框架层检查到玩家之前登陆过，SDK还持有玩家的凭证，调用此接口时，应无需用户界面交互即可完成登陆
    @Override
    public void autoLogin(INTLBaseParams param, String extra) {
        INTLLog.i("[ " + param.seq_id_ + " ] Google autoLogin in plugin");

        // If Play services is not available, the caller gets 9999 with the availability code and
        // its error string; otherwise availability of the client's API is checked asynchronously.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(INTLSDK.getActivity().getApplicationContext());

        if (code == ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().checkApiAvailability(mGoogleAuthApiClient).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    // For an auto-login method id (101 or 163), signIn returns the stored channel
                    // info without contacting Google.
                    mParams = param;
                    signIn();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    INTLResult res = new INTLAuthResult(param.method_id_, 9999);
                    // The exception carries no status code here, so third_code_ is set to 0 and
                    // only the message is kept.
                    res.third_code_ = 0;
                    res.third_msg_ = e.getMessage();

                    IT.onPluginRetCallback(101,
                        res,
                        param.seq_id_);
                }
            });
        } else {
            INTLLog.i("[ " + param.seq_id_ + " ] GoogleApiAvailability : " + code);
            INTLResult res = new INTLAuthResult(param.method_id_, 9999);
            res.third_code_ = code;
            res.third_msg_ = GoogleApiAvailability.getInstance().getErrorString(code);

            IT.onPluginRetCallback(101,
                res,
                param.seq_id_);
        }
    }

    // 获取渠道授权超时时间
    @Override
    public int getAuthOverTime() {
        INTLLog.i("getAuthOverTime from channel google");
        // Returns whatever INTLAuth.getPluginWebAuthOverTime gives when passed 45 for this
        // channel.
        return INTLAuth.getPluginWebAuthOverTime(45);
    }

    public void googleLogout(String seqID) {
        INTLLog.i("[ " + seqID + " ] google signOut");

        // Every path reports the same INTLResult(107, 0) under 105: the finished signOut, a failed
        // API check, or unavailable Play services.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(INTLSDK.getActivity().getApplicationContext());

        if (code == ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().checkApiAvailability(mGoogleAuthApiClient).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                        mGoogleAuthApiClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Whether signOut succeeded is only logged; the callback below
                                // does not depend on it.
                                INTLLog.i("[ " + seqID + " ] sign out result : " + task.isSuccessful());
                                INTLLog.i("[ " + seqID + " ] logout success");
                                IT.onPluginRetCallback(105, new INTLResult(107, 0), seqID);
                            }
                        });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    INTLLog.i("[ " + seqID + " ] logout checkApiAvailability onFailure: " + e.getMessage());
                    IT.onPluginRetCallback(105,
                        new INTLResult(107, 0),
                        seqID);
                }
            });
        } else {
            INTLLog.i("[ " + seqID + " ] GoogleApiAvailability : " + code);
            IT.onPluginRetCallback(105,
                new INTLResult(107, 0),
                seqID);
        }
    }

    /**
     * Same availability gate and error reporting as autoLogin; permissions is only logged.
     */
    @Override
    public void login(INTLBaseParams param, String permissions) {
        INTLLog.i("[ " + param.seq_id_ + " ] Google login is start");
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(INTLSDK.getActivity().getApplicationContext());

        if (code == ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().checkApiAvailability(mGoogleAuthApiClient).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    INTLLog.d("GoogleApiAvailability.checkApiAvailability onSuccess");
                    // Params are stored only after the API check passes; a failure leaves the
                    // previous mParams in place.
                    mParams = param;
                    INTLLog.i("[ " + param.seq_id_ + " ] methodID : " + param.method_id_ + ", login with permissions : " + permissions + ", extra : " + param.extra_json_);
                    signIn();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    INTLLog.d("GoogleApiAvailability.checkApiAvailability onFailure: " + e.getMessage());

                    INTLResult res = new INTLAuthResult(param.method_id_, 9999);
                    res.third_code_ = 0;
                    res.third_msg_ = e.getMessage();

                    IT.onPluginRetCallback(101,
                        res,
                        param.seq_id_);
                }
            });
        } else {
            INTLLog.i("[ " + param.seq_id_ + " ] GoogleApiAvailability : " + code);
            INTLResult res = new INTLAuthResult(param.method_id_, 9999);
            res.third_code_ = code;
            res.third_msg_ = GoogleApiAvailability.getInstance().getErrorString(code);

            IT.onPluginRetCallback(101,
                res,
                param.seq_id_);
        }
    }

    @Override
    public void logout(INTLBaseParams param) {
        try {
            // The last signed-in account decides the path: with no account, success is reported
            // straight away without calling signOut.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(INTLSDK.getActivity().getApplicationContext());
            if (account != null) {
                INTLLog.i("[  " + param.seq_id_ + " ] isConnected when logout");
                if (IT.isDebug()) {
                    INTLLog.i("[ " + param.seq_id_ + " ] you are in DEBUG mode, revoke google access !");
                    // In debug builds access is revoked first; its task is not awaited before
                    // googleLogout starts.
                    mGoogleAuthApiClient.revokeAccess();
                }
                googleLogout(param.seq_id_);
            } else {
                INTLLog.i("[  " + param.seq_id_ + " ] don not connected when logout");
                INTLLog.i("[ " + param.seq_id_ + " ] logout success directly");
                IT.onPluginRetCallback(105,
                    new INTLResult(107, 0),
                    param.seq_id_);
            }
        } catch (Exception e) {
            INTLLog.i("[ " + param.seq_id_ + " ] google sign out error : " + e.getMessage());
            // Any exception here, for example a null activity, is reported under 105 with codes 3
            // and 3 and the message.
            IT.onPluginRetCallback(105,
                new INTLResult(107, 3, 3, "google sign out error : " + e.getMessage()),
                param.seq_id_);
        }

        // Reached after all three paths, including the asynchronous one, whose callback may come
        // later.
        IT.reportLog(INTL_GOOGLE_LOGIN_REPORT_TYPE , param.seq_id_);
    }

    /**
     * Reads mParams, so it needs login or autoLogin to have stored the params first.
     */
    public void signIn() {
        INTLLog.i("[ " + mParams.seq_id_ + " ] google auth connected，start silentSignIn login... ");
        // Method ids 101 and 163 skip Google entirely and send channel_info_ from
        // INTLAuth.getAuthResult() as plugin data under 106.
        if (mParams.method_id_ == 101 || mParams.method_id_ == 163) {
            INTLLog.i("[ " + mParams.seq_id_ + " ] google auth connected，mActionFlag is autoLogin");
            INTLAuthPluginResult result = new INTLAuthPluginResult(mParams.method_id_);
            INTLAuthResult authResult = INTLAuth.getAuthResult();
            result.channel_ = INTL_GOOGLE_CHANNEL;
            result.channelid_ = INTL_GOOGLE_CHANNELID;
            result.plugin_data_ = authResult.channel_info_;
            IT.onPluginRetCallback(106, result, mParams.seq_id_);
        } else if (mParams.method_id_ == 107) {
            INTLLog.i("[ " + mParams.seq_id_ + " ] google auth connected，mActionFlag is logout");
            googleLogout(mParams.seq_id_);
        } else {
            // 是否每次登陆都显示选择账号
            boolean canChoiceGoogleLogin = INTLConfig.getConfig(GOOGLE_EVERY_LOGIN_CHOICE_USER, false);
            // When GOOGLE_EVERY_LOGIN_CHOICE_USER is true, signOut is issued before silentSignIn.
            if (canChoiceGoogleLogin) {
                mGoogleAuthApiClient.signOut();
            }
            // Any ApiException from silent sign-in, whatever its status, falls through to the
            // interactive picker flow.
            mGoogleAuthApiClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    try {
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        handleSignInSuccess(account, mParams.seq_id_);
                    } catch (ApiException e) {
                        handleSilentSignFailed(mParams.seq_id_);
                    }
                }
            });

        }
    }

}
