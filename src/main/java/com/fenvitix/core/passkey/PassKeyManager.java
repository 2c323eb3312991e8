/*
 * Runs passkey registration and sign-in through the AndroidX Credential Manager and reports each
 * outcome through IT.onPluginRetCallback, registration under callback id 2505 and sign-in under
 * 2506. The constructor calls configPassKey, which lazily builds the shared static credential
 * manager, the cancellation signals and one single-thread executor per flow, then registers the
 * instance for activity lifecycle events. createPassKey and loginPassKey store their ids in static
 * fields, mark an event as running and start the async request, whose callbacks run on the
 * matching executor. The callbacks and the hidden-activity destroy check both pass through
 * finishEvent, which clears the running flag under the class lock, so only the first of them sends
 * a result for a started event.
 */
package com.fenvitix.core.passkey;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialCustomException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialInterruptedException;
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialCustomException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.passkey.INTLPassKeyResult;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all request state in static fields, so every instance shares one credential manager, one
 * pair of executors and one running event; the lifecycle callbacks only log, except
 * onActivityDestroyed, which detects the hidden activity closing.
 */
public class PassKeyManager implements Application.ActivityLifecycleCallbacks  {

    /**
     * Matched with contains against activity.getClass().toString(), which puts "class " before the
     * name, so a substring test is used rather than equality.
     */
    public static final String GoogleCredentialClassName = "androidx.credentials.playservices.HiddenActivity";

    /**
     * Substring of a DOM exception message; a match, like the relying-party text below, sets
     * third_code_ to 10088 in handleCreateFailure.
     */
    public static final String OneOfTheExcludedCredentialsExistOnTheLocalDevice = "One of the excluded credentials exists on the local device";
    /**
     * The exclude_credentials marked in the server-side is registered in the
     * third-party pass key provider.
     */
    public static final String RegisterAnAuthenticatorContainsAlreadyRegisteredRelyingParty = "The user attempted to register an authenticator that contains one of the credentials already registered with the relying party";
    /**
     * [PassKey] createPassKey if user click close window to cancel CreatePasskey it
     * will return Cancelled by user
     */
    public static final String CancelledByUser = "Cancelled by user";

    /**
     * Request context copied from the latest createPassKey or loginPassKey call and read later by
     * the result handlers on the executor threads; each new call overwrites these values, so
     * results carry the most recent ids. A non-empty CredentialIdForDelete switches sign-in
     * results to method id 2408 instead of 2407.
     */
    public static String LoginSeqId = "";
    public static String LoginSessionId = "";
    public static String CreateSessionId = "";
    public static String CredentialIdForDelete = "";
    public static String CreateSeqId = "";
    // EventId 0.Nothing, 1.Create Pass Key, 2.Login Pass Key
    public static int eventID;
    /**
     * True from the moment a request starts until finishEvent clears it; written under the
     * PassKeyManager class lock in the start blocks and in finishEvent.
     */
    public static boolean passKeyManagerWorking;

    // Credentials
    public static CredentialManager credentialManager;
    /**
     * Passed to every create or login call; their cancel listeners send a cancel result directly,
     * without going through finishEvent.
     */
    public static CancellationSignal cancellationCreatePassKeySignal;
    public static CancellationSignal cancellationLoginPassKeySignal;
    /**
     * Each single-thread executor runs its flow's callbacks in order, which lets
     * onActivityDestroyed queue its cancel check behind any result already posted.
     */
    public static ExecutorService createPassKeyExecutor;
    public static ExecutorService loginPassKeyExecutor;

    /**
     * Needs INTLSDK.getActivity() to be non-null, because configPassKey dereferences it for the
     * application context and the application.
     */
    public PassKeyManager() {
      INTLLog.i("PassKeyManager initialize start");
      configPassKey();
    }

    /**
     * Both conditions must hold: API level 28 or higher, and a Play Services check returning
     * SUCCESS. With no current activity the check yields SERVICE_INVALID, so the result is false.
     */
    public boolean isPassKeyAvailable() {
        // PassKey require Android 9 or higher
        boolean isSystemVersionSupports = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        boolean isGooglePlayServicesAvailable = checkGooglePlayServicesAvailable() == ConnectionResult.SUCCESS;

        INTLLog.i("[PassKey] isSystemVersionSupports=" + isSystemVersionSupports + ", isGooglePlayServicesAvailable="
                + isGooglePlayServicesAvailable);
        return isSystemVersionSupports && isGooglePlayServicesAvailable;
    }

    /**
     * Returns the raw GoogleApiAvailability status so it can be logged; any code other than
     * SUCCESS, including the substituted SERVICE_INVALID, counts as unavailable.
     */
    private int checkGooglePlayServicesAvailable() {
        int code;
        if (INTLSDK.getActivity() != null) {
            code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(INTLSDK.getActivity().getApplicationContext());
        } else {
            INTLLog.i("Google Play Services check skipped: Activity is null");
            code = ConnectionResult.SERVICE_INVALID;
        }
        if (code != ConnectionResult.SUCCESS) {
            INTLLog.i("Google Play Services not available: " + code);
        }
        return code;
    }

    // 为了生命周期
    public void onActivityStarted(@NonNull Activity activity) {
        INTLLog.i("PassKeyManager onActivityStarted activity = " + activity.getClass().toString());
    }

    public void onActivityResumed(@NonNull Activity activity) {
        INTLLog.i("PassKeyManager onActivityResumed activity = " + activity.getClass().toString());
    }

    public void onActivityPaused(@NonNull Activity activity) {
        INTLLog.i("PassKeyManager onActivityPaused activity = " + activity.getClass().toString());
    }

    public void onActivityDestroyed(@NonNull Activity activity) {
        INTLLog.i("PassKeyManager onActivityDestroyed activity = " + activity.getClass().toString());

        // 用戶点击google内部的关闭X后，第一时间会被通知到
        if (activity.getClass().toString().contains(GoogleCredentialClassName)) {
            INTLLog.i("PassKeyManager onActivityDestroyed come here");
            // The check runs on the request's executor, after any result already queued there,
            // and only the first path to clear the flags sends a result.
            createPassKeyExecutor.execute(() -> {
                if (finishEvent(1)) {
                    handleCreateCancel();
                }
            });
            // Both flows get a check whatever is running; finishEvent compares eventID, so only
            // the active flow can report. Example: with eventID 2, the create task returns false
            // and the login task sends a cancel under callback 2506.
            loginPassKeyExecutor.execute(() -> {
                if (finishEvent(2)) {
                    handleSignInCancel();
                }
            });
        }
    }

    public void onActivityStopped(@NonNull Activity activity) {
        INTLLog.i("PassKeyManager onActivityStopped activity = " + activity.getClass().toString());
    }

    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        INTLLog.i("PassKeyManager onActivityCreated activity = " + activity.getClass().toString());
    }

    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        INTLLog.i("PassKeyManager onActivitySaveInstanceState activity = " + activity.getClass().toString());
    }

    // Initialize credentialManager, cancellationSignal
    public void configPassKey() {
        // Each shared object is created only when null, so a later PassKeyManager reuses the first
        // one's manager, signals and executors. The two flags below are reset on every call, so a
        // request still pending at that point can no longer pass finishEvent and its result is
        // dropped.
        if (credentialManager == null) {
            credentialManager = CredentialManager.create(INTLSDK.getActivity().getApplicationContext());
        }
        if (cancellationLoginPassKeySignal == null) {
            cancellationLoginPassKeySignal = new CancellationSignal();
            cancellationLoginPassKeySignal.setOnCancelListener(
                    () -> handleSignInCancel());
        }
        if (cancellationCreatePassKeySignal == null) {
            cancellationCreatePassKeySignal = new CancellationSignal();
            cancellationCreatePassKeySignal.setOnCancelListener(
                    () -> handleCreateCancel());
        }
        if (createPassKeyExecutor == null) {
            createPassKeyExecutor = Executors.newSingleThreadExecutor();
        }
        if (loginPassKeyExecutor == null) {
            loginPassKeyExecutor = Executors.newSingleThreadExecutor();
        }
        eventID = 0;
        passKeyManagerWorking = false;

        // Every call registers this instance again; the application is taken from the current SDK
        // activity.
        Application application = INTLSDK.getActivity().getApplication();
        if (application != null) {
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    // Create = register c++ old name
    public void createPassKey(
            String register_json, String session_id, String seq_id) throws PackageManager.NameNotFoundException {
        // The ids are stored before the request starts because the handlers read them from the
        // static fields, not from parameters.
        INTLLog.i("[PassKey] createPassKey reg_rsp = " + register_json + ", session_id = " + session_id + ", seq_id = "
                + seq_id);

        // insert these parameter into shared values
        CreateSeqId = seq_id;
        CreateSessionId = session_id;
        CreatePublicKeyCredentialRequest createPublicKeyCredentialRequest = new CreatePublicKeyCredentialRequest(
                register_json);
        // 进入中
        synchronized (PassKeyManager.class) {
            // The flags are raised before createCredentialAsync, so a callback that arrives at
            // once still finds the event running. Setting eventID to 1 also retires a login event
            // still marked running, whose later callback is then ignored.
            eventID = 1;
            passKeyManagerWorking = true;
        }
        // The current SDK activity hosts the system UI, and the result arrives later on
        // createPassKeyExecutor.
        credentialManager.createCredentialAsync(INTLSDK.getActivity(), createPublicKeyCredentialRequest, cancellationCreatePassKeySignal, createPassKeyExecutor,
                new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                    @Override
                    public void onError(@NonNull CreateCredentialException e) {
                        // The flags are cleared before the result is sent, and no result is sent
                        // if a cancel was already reported. The callback runs on
                        // the single-thread create executor, not on the main thread.
                        // 结束
                        if (finishEvent(1)) {
                            handleCreateFailure(e);
                        }
                    }

                    @Override
                    public void onResult(CreateCredentialResponse createCredentialResponse) {
                        // 结束
                        if (finishEvent(1)) {
                            handleCreateSuccess(createCredentialResponse);
                        }
                    }
                });
    }

    /**
     * Sends ret_code_ 2 with third_code_ 10089 and no message. It is reached from a cancellation
     * exception, a DOM message containing the cancel text, the cancel signal, or the hidden
     * activity closing.
     */
    public void handleCreateCancel() {
        INTLLog.i("[PassKey] handleCreateCancel");
        INTLResult ret = new INTLPassKeyResult();
        ret.method_id_ = 2406;
        ret.ret_code_ = 2;
        ret.third_code_ = 10089;
        IT.onPluginRetCallback(2505, ret, CreateSeqId);
    }

    public void handleCreateFailure(CreateCredentialException e) {
        INTLLog.i("[PassKey] handleCreateFail Unexpected exception type " + e.getClass().getName() + ", message = "
                + e.getMessage());
        // The defaults are ret_code_ 3 and third_code_ 10089. The branches below only override
        // third_code_ or divert to the cancel result, and unmatched or empty branches send these
        // defaults.
        INTLResult ret = new INTLPassKeyResult();
        ret.method_id_ = 2406;
        ret.ret_code_ = 3;
        ret.third_msg_ = formatThirdMsg(e);
        ret.third_code_ = 10089;

        // Only DOM exceptions are told apart by message text; the other types are told apart by
        // class.
        if (e instanceof CreatePublicKeyCredentialDomException) {
            /**
             * [PassKey] createPassKey CreatePublicKeyCredentialDomException class =
             * androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException,
             * message = One of the excluded credentials exists on the local device
             */
            // Handle the errorType.DOMError inside the createPublicKeyCredentialDomException
            String dom_exception_msg = e.getMessage();
            if (dom_exception_msg != null
                    && (dom_exception_msg.contains(OneOfTheExcludedCredentialsExistOnTheLocalDevice)
                            || dom_exception_msg.contains(RegisterAnAuthenticatorContainsAlreadyRegisteredRelyingParty))) {
                ret.third_code_ = 10088;
            }

            // Checked after the excluded-credential test, so a message that contains the cancel
            // text becomes a cancel result even when 10088 was already set.
            if (dom_exception_msg != null && dom_exception_msg.contains(CancelledByUser)) {
                handleCreateCancel();
                return;
            }
        } else if (e instanceof CreateCredentialCancellationException) {
            handleCreateCancel();
            return;
        } else if (e instanceof CreateCredentialInterruptedException) {
            // Retry-able error. Consider retrying the call.
        } else if (e instanceof CreateCredentialProviderConfigurationException
                || e instanceof CreateCredentialUnsupportedException) {
            // Your app is version off and the provider is unable to invoke
            // the flow. Request will not be fulfilled.
            ret.third_code_ = 10087;
        } else if (e instanceof CreateCredentialUnknownException) {

        } else if (e instanceof CreateCredentialCustomException) {
            // You have encountered a custom third-party exception. You should expect to
            // catch
            // These provider-specific cases based on why a third-party create/regsiter
            // call fails.
        }
        IT.onPluginRetCallback(2505, ret, CreateSeqId);
    }

    public void handleCreateSuccess(CreateCredentialResponse createCredentialResponse) {
        INTLLog.i("[PassKey] handleCreateSuccess");
        // Any other response type becomes a CreateCredentialUnknownException and is sent as a
        // failure with ret_code_ 3 and third_code_ 10089. The callback has already cleared the
        // flags, so this second handler runs without another finishEvent check.
        if (createCredentialResponse instanceof CreatePublicKeyCredentialResponse) {
            // Handle the successfully returned credential.
            CreatePublicKeyCredentialResponse cc = (CreatePublicKeyCredentialResponse) createCredentialResponse;
            String responseJson = cc.getRegistrationResponseJson();
            INTLLog.i("[PassKey] createPassKey CreatePublicKeyCredentialResponse responseJson = " + responseJson);

            INTLPassKeyResult ret = new INTLPassKeyResult();
            ret.method_id_ = 2406;
            ret.ret_code_ = 0;
            ret.third_code_ = 0;
            // response_json_ carries the registration JSON as returned by the library, and
            // session_id_ carries the id stored by createPassKey.
            ret.response_json_ = responseJson;
            ret.session_id_ = CreateSessionId;
            IT.onPluginRetCallback(2505, ret, CreateSeqId);
        } else
        // Other
        {
            // Send fail event
            CreateCredentialUnknownException createCredentialUnknownException = new CreateCredentialUnknownException();
            handleCreateFailure(createCredentialUnknownException);
        }
    }

    public void handleSignInCancel() {
        INTLLog.i("[PassKey] handleSignInCancel");
        INTLResult ret = new INTLPassKeyResult();
        // The method id depends on the last loginPassKey call: a non-empty credential id gives
        // 2408, and an empty one gives 2407.
        ret.method_id_ = (CredentialIdForDelete.length() > 0 ? 2408 : 2407);
        ret.ret_code_ = 2;
        ret.third_code_ = 10089;
        IT.onPluginRetCallback(2506, ret, LoginSeqId);
    }

    public void handleSignInFailure(GetCredentialException e) {
        INTLLog.i("[PassKey] handleSignInFailure Unexpected exception type " + e.getClass().getName() + ", message = "
                + e.getMessage());
        INTLResult ret = new INTLPassKeyResult();
        ret.method_id_ = (CredentialIdForDelete.length() > 0 ? 2408 : 2407);
        ret.ret_code_ = 3;
        ret.third_msg_ = formatThirdMsg(e);
        // Same defaults as the create path, with one extra mapping: NoCredentialException sets
        // third_code_ to 10090.
        ret.third_code_ = 10089;

        // A cancellation exception drops the prepared failure result and sends the cancel result
        // instead.
        if (e instanceof GetCredentialCancellationException) {
            handleSignInCancel();
            return;
        } else if (e instanceof GetCredentialInterruptedException) {
            // Retry-able error. Consider retrying the call.
        } else if (e instanceof GetCredentialProviderConfigurationException
                || e instanceof GetCredentialUnsupportedException) {
            // Your app is version off and the provider is unable to invoke
            // the flow. Request will not be fulfilled.
            ret.third_code_ = 10087;
        } else if (e instanceof NoCredentialException) {
            // No credential is found.
            ret.third_code_ = 10090;
        } else if (e instanceof GetCredentialUnknownException) {

        } else if (e instanceof GetCredentialCustomException) {
            // You have encountered a custom third-party exception. You should expect to
            // catch
            // these provider-specific cases based on why a third-party
            // get call fails.
        }
        IT.onPluginRetCallback(2506, ret, LoginSeqId);
    }

    public void handleSignInSuccess(GetCredentialResponse getCredentialResponse) {
        INTLLog.i("[PassKey] handleSignInSuccess");
        Credential credential = getCredentialResponse.getCredential();
        // Only a PublicKeyCredential counts as success; any other credential type goes through
        // handleSignInFailure as an unknown error, giving ret_code_ 3 and third_code_ 10089.
        if (credential instanceof PublicKeyCredential) {
            // Share responseJson such as a GetCredentialResponse on your server to
            // validate and authenticate
            String responseJson = ((PublicKeyCredential) credential).getAuthenticationResponseJson();
            // Handle the successfully returned credential.
            INTLLog.i("[PassKey] loginPassKey PublicKeyCredential responseJson = " + responseJson);

            INTLPassKeyResult ret = new INTLPassKeyResult();
            ret.method_id_ = (CredentialIdForDelete.length() > 0 ? 2408 : 2407);
            ret.ret_code_ = 0;
            ret.third_code_ = 0;
            ret.response_json_ = responseJson;
            ret.session_id_ = LoginSessionId;
            IT.onPluginRetCallback(2506, ret, LoginSeqId);
        } else
        // Other
        {
            // Send fail event
            GetCredentialUnknownException getCredentialUnknownException = new GetCredentialUnknownException();
            handleSignInFailure(getCredentialUnknownException);
        }
    }

    // Get = login
    // allowCredentials json of allow_credentials from server side will be plus into
    // param loginPassKey(login_rsp)
    public void loginPassKey(String login_rsp, String session_id, String credential_id, String seq_id)
            throws PackageManager.NameNotFoundException, JSONException {
        INTLLog.i("[PassKey] loginPassKey login_rsp = " + login_rsp + ", session_id = " + session_id + ", credential_id = " + credential_id + ", seq_id = "
                + seq_id);

        // insert these parameter into shared values
        LoginSeqId = seq_id;
        CredentialIdForDelete = credential_id;
        LoginSessionId = session_id;
        // Add credential_id as the only allowed credential
        if (credential_id.length() > 0) {
            // credential_id must be non-null, and an empty string skips the rewrite. When it is
            // non-empty, login_rsp is parsed and its allowCredentials array is replaced by a
            // single entry. For example, id "abc" gives one object with id "abc", type public-key
            // and transports internal and hybrid, so only that credential can be offered.
            try {
                JSONObject main_json = new JSONObject(login_rsp);
                JSONObject allow_credential = new JSONObject();
                allow_credential.put("id", credential_id);
                allow_credential.put("type", "public-key");
                // Add transports attribute
                JSONArray transports = new JSONArray();
                transports.put("internal");
                transports.put("hybrid");
                allow_credential.put("transports", transports);

                JSONArray allow_credentials_new = new JSONArray();
                allow_credentials_new.put(allow_credential);

                main_json.put("allowCredentials", allow_credentials_new);
                login_rsp = main_json.toString();
                INTLLog.i("[PassKey] loginPassKey after add credential_id login_rsp = " + login_rsp + ", session_id = " + session_id
                        + ", credential_id = " + credential_id);
            } catch (JSONException e) {
                e.printStackTrace();
                INTLLog.w("[PassKey] credential_id add into login_rsp fail message = " + e.getMessage());
            }
        }

        // With setPreferImmediatelyAvailableCredentials(true), the library returns
        // NoCredentialException instead of showing its UI when no credential is available at once,
        // and handleSignInFailure maps that to 10090.
        GetPublicKeyCredentialOption publicKeyOption = new GetPublicKeyCredentialOption(login_rsp);
        GetCredentialRequest getCredentialRequest = new GetCredentialRequest.Builder()
                .addCredentialOption(publicKeyOption)
                .setPreferImmediatelyAvailableCredentials(true)
                .build();
        // 进入中
        synchronized (PassKeyManager.class) {
            // Setting eventID to 2 retires a running create event, so only one flow can deliver a
            // callback result at a time.
            eventID = 2;
            passKeyManagerWorking = true;
        }
        credentialManager.getCredentialAsync(INTLSDK.getActivity(), getCredentialRequest,
                cancellationLoginPassKeySignal, loginPassKeyExecutor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onError(@NonNull GetCredentialException e) {
                        // The sign-in callbacks run on the single-thread login executor, and the
                        // flags are cleared before the result is sent, unless a cancel was already sent.
                        // 结束
                        if (finishEvent(2)) {
                            handleSignInFailure(e);
                        }
                    }

                    @Override
                    public void onResult(GetCredentialResponse getCredentialResponse) {
                        // 结束
                        if (finishEvent(2)) {
                            handleSignInSuccess(getCredentialResponse);
                        }
                    }
                });

    }

    /**
     * Returns true only to the first caller that finds the event running with the matching id, and
     * it clears both flags in the same locked step; the class lock is shared with the start
     * blocks. Example: once onResult has cleared event 1, a queued destroy check for 1 returns
     * false and no cancel is sent.
     */
    private static synchronized boolean finishEvent(int id) {
        if (!passKeyManagerWorking || eventID != id) {
            return false;
        }
        eventID = 0;
        passKeyManagerWorking = false;
        return true;
    }

    /**
     * Joins the exception's class name and message with an underscore; a null message appears as
     * the text null.
     */
    private String formatThirdMsg(Exception e) {
        return e.getClass().getName() + "_" + e.getMessage();
    }
}
