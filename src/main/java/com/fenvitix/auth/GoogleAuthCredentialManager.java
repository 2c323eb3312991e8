/*
 * Signs users in to Google through the AndroidX Credential Manager and reports each outcome
 * through IT.onPluginRetCallback. The constructor builds the CredentialManager from the current
 * activity. login and autoLogin store their parameters in mParams, check Google Play Services,
 * then call signIn. signIn either answers at once for certain method IDs or requests a Google ID
 * token with a fresh nonce. The async callback routes to handleLoginSuccess or
 * handleCredentialError, which both read mParams, so the method ID they report is whatever the
 * latest login or autoLogin stored. googleLogout clears credential state on a shared executor and
 * can report the outcome under ID 105.
 */
package com.fenvitix.auth;

import android.content.pm.PackageManager;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuthCredentialManager extends BaseGoogleAuth {
    public static CancellationSignal cancellationLogoutSignal;
    public static CancellationSignal cancellationLoginSignal;

    public static final String GOOGLE_PACKAGE_NAME = "com.google.android.gms";

    public static final String GOOGLE_PLAY_SERVICES_VERSION = "auth:16.0.1games:16.0.0";

    /**
     * ID used for login failures sent to IT.onPluginRetCallback; login successes use 106 and
     * logout results use 105.
     */
    private final int observerID = 101;
    private final String INTL_GOOGLE_LOGIN_REPORT_TYPE = "GoogleAuthCredentialManager";
    /**
     * Stays null if no current activity existed at construction or if creation threw; signIn and
     * googleLogout check for null before using it.
     */
    private CredentialManager credentialManager;

    /**
     * Starts as an empty instance until login or autoLogin replaces it; the credential callbacks
     * read it later to pick the method ID.
     */
    private INTLBaseParams mParams = new INTLBaseParams();

    private static final SecureRandom secureRandom = new SecureRandom();
    /**
     * Sixteen random bytes per request; Base64 with NO_WRAP turns them into 24 characters, two of
     * them padding, with no line break.
     */
    private static final int NONCE_BYTE_SIZE = 16;
    /**
     * Static, so every instance shares one thread, and clear requests run one at a time in the
     * order they were submitted.
     */
    private static final ExecutorService clearCredentialExecutor = Executors.newSingleThreadExecutor();


    /**
     * Problems here are only logged and never thrown. An empty client key just warns, and
     * IT.reportPlugin runs on every path, even when no activity exists.
     */
    public GoogleAuthCredentialManager(String seqID) {

        INTLLog.i("[ " + seqID + " ] Google login initialization started");

        if (INTLSDK.getActivityCur() != null) {
            try {
                String webAppId = INTLConfig.getConfig("GOOGLE_CLIENT_KEY_ANDROID", "");
                if (EmptyUtils.isEmpty(webAppId))
                    INTLLog.w("[ " + seqID + " ] Config GOOGLE_CLIENT_KEY_ANDROID is empty");
                // Built from the application context rather than the activity object itself.
                credentialManager = CredentialManager.create(INTLSDK.getActivityCur().getApplicationContext());
            } catch (Exception e) {
                INTLLog.e("[ " + seqID + " ] Failed to initialize Google API: " + e.getMessage());
            }
        } else {
            INTLLog.e("[ " + seqID + " ] INTLSDK.initialize() must be executed first!");
        }
        IT.reportPlugin("INTLGoogle", "1.31.01.815", "Google", GOOGLE_PLAY_SERVICES_VERSION, seqID);
    }

    /**
     * 检查Google Play Services是否可用
     */
    private int checkGooglePlayServicesAvailable(String seqID) {

        // Returns SERVICE_INVALID without querying Play Services, so callers treat a missing
        // activity like unavailable services.
        if (INTLSDK.getActivity() == null) {
            INTLLog.e("[ " + seqID + " ] Activity is null");
            return ConnectionResult.SERVICE_INVALID;
        }
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(INTLSDK.getActivity().getApplicationContext());
        // Any non-success status is returned unchanged; callers only compare it against SUCCESS.
        if (result != ConnectionResult.SUCCESS) {
            INTLLog.i("[ " + seqID + " ] Google Play Services not available: " + result);
        }

        return result;
    }

    @Override
    public void autoLogin(INTLBaseParams params, String seqID) throws PackageManager.NameNotFoundException, JSONException {

        INTLLog.i("[ " + params.seq_id_ + " ] Google autoLogin in plugin");

        // The check runs before params is stored, so on failure mParams keeps its earlier value
        // and the failure report uses params directly.
        int playServicesStatus = checkGooglePlayServicesAvailable(params.seq_id_);
        if (playServicesStatus != ConnectionResult.SUCCESS) {
            handleGooglePlayServicesUnavailable(params, playServicesStatus);
            return;
        }

        mParams = params;
        signIn();
    }

    @Override
    public void login(INTLBaseParams params, String perms) throws PackageManager.NameNotFoundException, JSONException {

        INTLLog.i("[ " + params.seq_id_ + " ] Google login is start");

        // Unlike autoLogin, params is stored before the Play Services check.
        mParams = params;

        INTLLog.i("[ " + mParams.seq_id_ + " ] methodID : " + mParams.method_id_ + ", login with permissions : " + perms + ", extra : " + mParams.extra_json_);

        int playServicesStatus = checkGooglePlayServicesAvailable(mParams.seq_id_);
        if (playServicesStatus != ConnectionResult.SUCCESS) {
            handleGooglePlayServicesUnavailable(mParams, playServicesStatus);
            return;
        }

        signIn();
    }

    @Override
    public void logout(INTLBaseParams params) throws PackageManager.NameNotFoundException {

        INTLLog.i("[ " + params.seq_id_ + " ] Google logout started");
        int playServicesStatus = checkGooglePlayServicesAvailable(params.seq_id_);
        if (playServicesStatus != ConnectionResult.SUCCESS) {
            handleGooglePlayServicesUnavailable(params, playServicesStatus);
            return;
        }
        // Uses the notifying overload, so the result arrives under 105. googleLogout repeats the
        // Play Services check itself. The report below runs as soon as the async clear is
        // submitted, before its result is known.
        googleLogout(params.seq_id_);
        IT.reportLog(INTL_GOOGLE_LOGIN_REPORT_TYPE, params.seq_id_);
    }

    /**
     * Sends code 9999 under ID 101, with third_code_ holding the raw ConnectionResult status and
     * third_msg_ the library's error string for that status.
     */
    private void handleGooglePlayServicesUnavailable(INTLBaseParams params, int playServicesStatus) {
        INTLAuthResult authResult = new INTLAuthResult(params.method_id_, 9999);
        authResult.third_code_ = playServicesStatus;
        authResult.third_msg_ = GoogleApiAvailability.getInstance().getErrorString(playServicesStatus);
        IT.onPluginRetCallback(observerID, authResult, params.seq_id_);
    }


    protected void signIn() throws PackageManager.NameNotFoundException, JSONException {

        INTLLog.i("[ " + mParams.seq_id_ + " ] starting credentialManager GoogleAuth sign-in...");

        int methodID = mParams.method_id_;

        // Methods 101 and 163 never contact the credential manager: they resend the channel_info_
        // of the last stored auth result as plugin data under 106. This branch comes before the
        // null check, so it works even without a CredentialManager.
        if (methodID == 101 || methodID == 163) {

            INTLLog.i("[ " + mParams.seq_id_ + " ] credentialManager GoogleAuth sign-in, action flag is autoLogin");
            INTLAuthPluginResult pluginResult = new INTLAuthPluginResult(mParams.method_id_);
            INTLAuthResult lastAuthResult = INTLAuth.getAuthResult();
            pluginResult.channel_ = "Google";
            pluginResult.channelid_ = 6;
            pluginResult.plugin_data_ = lastAuthResult.channel_info_;

            IT.onPluginRetCallback(106, pluginResult, mParams.seq_id_);
            return;
        }
        // handle logout
        if (methodID == 107) {

            INTLLog.i("[ " + mParams.seq_id_ + " ] google auth connected，mActionFlag is logout");
            googleLogout(mParams.seq_id_, false);
            return;
        }
        if (credentialManager == null) {
            INTLLog.e("[ " + mParams.seq_id_ + " ] credentialManager is not initialized");
            IT.onPluginRetCallback(observerID, new INTLAuthResult(mParams.method_id_, 9999, 9999, "credentialManager is not initialized"), mParams.seq_id_);
            return;
        }
        // handle bind auth
        if (methodID == 103) {
            INTLLog.i("[ " + mParams.seq_id_ + " ], google auth bind, mActionFlag is auth bind");
            googleLogout(mParams.seq_id_, false);
        }

        // Defaults to false when the key is absent.
        boolean everyLoginChoiceAccount = INTLConfig.getConfig("GOOGLE_EVERY_LOGIN_CHOICE_USER", false);
        // Method 103 clears state here as well as above. Both clears pass false, so they never
        // send the 105 logout callback. Each clear runs on the shared executor and is not waited for
        // before the request below starts.
        if (everyLoginChoiceAccount || mParams.method_id_ == 103) {
            googleLogout(mParams.seq_id_, false);
        }

        // An empty value still reaches the builder; the empty-token case is caught later in
        // handleLoginSuccess.
        String webAppId = INTLConfig.getConfig("GOOGLE_CLIENT_KEY_ANDROID", "");

        GetSignInWithGoogleOption googleIdOption = createGoogleIdOption(webAppId, everyLoginChoiceAccount, methodID);

        // The request carries only the Sign in with Google option built below.
        GetCredentialRequest credentialRequest = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .setPreferImmediatelyAvailableCredentials(true)
                .setPreferIdentityDocUi(true)
                .build();

        // The null cancellation signal means this request cannot be cancelled. Runnable::run makes
        // the callback run directly on whichever thread the framework delivers it from.
        credentialManager.getCredentialAsync(
                INTLSDK.getActivityCur(),
                credentialRequest,
                null,
                Runnable::run,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        Credential credential = result.getCredential();
                        // Only a CustomCredential whose type is the Google ID token type is parsed
                        // into a GoogleIdTokenCredential.
                        if (credential instanceof CustomCredential && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                            GoogleIdTokenCredential googleIdCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                            handleLoginSuccess(googleIdCredential, mParams.seq_id_);
                        }
                    }

                    @Override
                    public void onError(@NonNull GetCredentialException error) {
                        handleCredentialError(error, mParams.seq_id_);
                    }
                }
        );
    }

    /**
     * Each call draws a new nonce, so two sign-in attempts never share one; webAppId is passed to
     * the builder as the client ID.
     */
    private GetSignInWithGoogleOption createGoogleIdOption(String webAppId, boolean everyLoginChoiceAccount, int methodID) {

        byte[] nonceBytes = new byte[NONCE_BYTE_SIZE];
        secureRandom.nextBytes(nonceBytes);
        String nonce = Base64.encodeToString(nonceBytes, Base64.NO_WRAP);
        return new GetSignInWithGoogleOption.Builder(webAppId)
                .setNonce(nonce)
                .build();
    }

    /**
     * Maps the exception to codes sent under ID 101. Cancellation gives ret 2 and third 12501. No
     * credential gives ret 9999 and third 10. Anything else gives 9999/9999 with the exception
     * message, or "Unknown error" when that message is null.
     */
    private void handleCredentialError(@NonNull GetCredentialException error, String seqID) {
        int retCode = 9999;
        int thirdCode = 9999;
        String thirdMsg = "Unknown error";

        if (error instanceof GetCredentialCancellationException) {
            retCode = 2;
            thirdCode = 12501;
            thirdMsg = "User cancelled";
            INTLLog.i("[ " + seqID + " ] handleConnectFailed cancel, status code: " + thirdCode);
        } else if (error instanceof NoCredentialException) {
            thirdMsg = "No saved credentials available";
            thirdCode = 10;
            INTLLog.w("[ " + seqID + " ] No saved Google credentials available");
        } else {
            thirdMsg = error.getMessage() != null ? error.getMessage() : "Unknown error";
            INTLLog.i("[ " + seqID + " ] handleConnectFailed error, status code: " + retCode);
        }

        INTLAuthResult authResult = new INTLAuthResult(mParams.method_id_, retCode, thirdCode, thirdMsg);
        IT.onPluginRetCallback(observerID, authResult, seqID);
    }

    private void handleLoginSuccess(@NonNull GoogleIdTokenCredential credential, String seqID) {
        INTLLog.i("[ " + seqID + " ] in handleConnectSuccess");

        String idToken = credential.getIdToken();
        String email = credential.getId();
        String displayName = credential.getDisplayName();
        String familyName = credential.getFamilyName();
        String givenName = credential.getGivenName();

        // An empty token is reported under 101 with code 13, and no success result is built.
        if (EmptyUtils.isEmpty(idToken)) {
            INTLLog.i("[ " + seqID + " ] idToken is empty");
            IT.onPluginRetCallback(observerID, new INTLAuthResult(mParams.method_id_, 13, 13, "idToken is empty, please check your GOOGLE_CLIENT_KEY_ANDROID config"), seqID);
            return;
        }

        INTLAuthPluginResult pluginResult = new INTLAuthPluginResult(mParams.method_id_);
        pluginResult.channel_ = "Google";
        pluginResult.channelid_ = 6;
        pluginResult.ret_code_ = 0;
        pluginResult.ret_msg_ = IT.getRetMsg(0);

        // Produces a string such as
        // {"code":"","id_token":"<token>","app_id":"<key>","email":"<id>"}, with display_name
        // added only when present. If a put throws, plugin_data_ stays unset but the callback
        // below still reports ret_code_ 0.
        try {
            JSONObject object = new JSONObject();
            // Reads the same key that signIn used, so both values match unless the config changes
            // between request and callback.
            String webAppId = INTLConfig.getConfig("GOOGLE_CLIENT_KEY_ANDROID", "");
            object.put("code", "");
            object.put("id_token", idToken);
            object.put("app_id", webAppId);
            object.put("email", email);
            if (displayName != null)
                object.put("display_name", displayName);
            pluginResult.plugin_data_ = object.toString();
        } catch (JSONException e) {
            INTLLog.i(" json op error : " + e.getMessage());
        }
        INTLLog.i("[ " + seqID + " ] User info - email: " + email + ", displayName: " + displayName + ", familyName: " + familyName + ", givenName: " + givenName);

        INTLLog.i("[ " + seqID + " ] pluginResult : " + pluginResult);
        IT.onPluginRetCallback(106, pluginResult, seqID);
    }

    /**
     * Convenience form that always reports the outcome under 105.
     */
    public void googleLogout(String seqID) throws PackageManager.NameNotFoundException {

        googleLogout(seqID, true);
    }

    public void googleLogout(String seqID, final boolean notifyCallback) throws PackageManager.NameNotFoundException {

        INTLLog.i("[ " + seqID + " ] Google signOut started");

        // When notifyCallback is false, every outcome below is only logged and no callback is
        // sent.
        int playServicesStatus = checkGooglePlayServicesAvailable(seqID);
        if (playServicesStatus != ConnectionResult.SUCCESS) {
            if (notifyCallback) {
                // Carries the raw Play Services status as the third code, together with the
                // library's error string for it.
                IT.onPluginRetCallback(105, new INTLResult(107, 9999, playServicesStatus, "Google Play services not available: " + GoogleApiAvailability.getInstance().getErrorString(playServicesStatus)), seqID);
            }
            return;
        }
        if (credentialManager == null) {
            INTLLog.e("[ " + seqID + " ] credentialManager is not initialized");
            if (notifyCallback) {
                IT.onPluginRetCallback(105, new INTLResult(107, 9999, 9999, "credentialManager is not initialized"), seqID);
            }
            return;
        }

        // All calls share one single-thread executor, and its result callbacks run on that
        // thread.
        credentialManager.clearCredentialStateAsync(new ClearCredentialStateRequest(), null, clearCredentialExecutor, new CredentialManagerCallback<Void, ClearCredentialException>() {
            @Override
            public void onResult(Void result) {
                INTLLog.i("[ " + seqID + " ] Credential state cleared successfully");
                if (notifyCallback) {
                    IT.onPluginRetCallback(105, new INTLResult(107, 0), seqID);
                }
            }

            @Override
            public void onError(@NonNull ClearCredentialException error) {
                INTLLog.e("[ " + seqID + " ] Failed to clear credential state: " + error.getMessage());
                if (notifyCallback) {
                    IT.onPluginRetCallback(105, new INTLResult(107, 3, 3, "google sign out error : " + error.getMessage()), seqID);
                }
            }
        });
    }

}
