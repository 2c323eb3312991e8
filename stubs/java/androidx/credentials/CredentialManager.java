/*
 * Stand-in for androidx.credentials (an AAR) with the device's credential provider behind it.
 * Passkeys: a creation makes one for the request's relying party and user (kept for the process),
 * refused when one of excludeCredentials is already here; a login offers the relying party's
 * passkey (one of allowCredentials, if listed). Sign in with Google offers the device's first
 * Google account, as an ID token for the option's client id and nonce. With nothing to offer the
 * answer is NoCredentialException at once; else the provider's screen (playservices.HiddenActivity)
 * opens: the user's confirm answers the request, the screen closed without it cancels it. The
 * answers run on the caller's executor.
 */
package androidx.credentials;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;
import androidx.credentials.playservices.HiddenActivity;

import com.google.android.gms.common.internal.GoogleAccounts;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class CredentialManager {
    private static final Map<Integer, Pending> sPending = new HashMap<>();
    private static final List<String[]> sPasskeys = new ArrayList<>(); // rp id, credential id, user handle
    private static int sNextRequest;

    /**
     * The context is ignored and a new instance is returned each time; all passkeys and pending
     * requests sit in static fields, so every instance shares them.
     */
    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal signal, final Executor executor,
                                   final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        Credential offer = null;
        try {
            // Options are tried in request order and only the first that yields a credential is
            // offered, whereas the real Credential Manager lets the user choose among all matching
            // credentials.
            for (CredentialOption option : request.options) {
                if (option instanceof GetPublicKeyCredentialOption) {
                    offer = passkeyLogin(context, ((GetPublicKeyCredentialOption) option).getRequestJson());
                } else if (option instanceof GetSignInWithGoogleOption) {
                    offer = googleIdToken(context, (GetSignInWithGoogleOption) option);
                }
                if (offer != null) {
                    break;
                }
            }
        } catch (JSONException e) {
            executor.execute(() -> callback.onError(new GetCredentialUnknownException()));
            return;
        }
        if (offer == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("No credentials available")));
            return;
        }
        final GetCredentialResponse response = new GetCredentialResponse(offer);
        open(context, signal, () -> executor.execute(() -> callback.onResult(response)),
                () -> executor.execute(() -> callback.onError(new GetCredentialCancellationException("Cancelled by user"))));
    }

    public void createCredentialAsync(Context context, CreateCredentialRequest request, CancellationSignal signal, final Executor executor,
                                      final CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        final String rpId;
        final String userHandle;
        final String challenge;
        try {
            // Only passkey creations are handled here; any other request type fails this cast and
            // answers CreateCredentialUnknownException. This includes a password creation, which
            // the real library supports.
            JSONObject json = new JSONObject(((CreatePublicKeyCredentialRequest) request).getRequestJson());
            rpId = json.getJSONObject("rp").getString("id");
            userHandle = json.getJSONObject("user").getString("id");
            challenge = json.getString("challenge");
            JSONArray excluded = json.optJSONArray("excludeCredentials");
            for (int i = 0; excluded != null && i < excluded.length(); i++) {
                if (find(rpId, excluded.getJSONObject(i).optString("id")) != null) {
                    executor.execute(() -> callback.onError(new CreatePublicKeyCredentialDomException(
                            "One of the excluded credentials exists on the local device")));
                    return;
                }
            }
        } catch (JSONException | ClassCastException e) {
            executor.execute(() -> callback.onError(new CreateCredentialUnknownException()));
            return;
        }
        final String origin = origin(context);
        open(context, signal, () -> {
            String id = randomId();
            synchronized (sPasskeys) {
                sPasskeys.add(new String[]{rpId, id, userHandle});
            }
            final String registration = publicKeyJson(id, "webauthn.create", challenge, origin, null);
            executor.execute(() -> callback.onResult(new CreatePublicKeyCredentialResponse(registration)));
        }, () -> executor.execute(() -> callback.onError(new CreateCredentialCancellationException("Cancelled by user"))));
    }

    /** Clear: the provider keeps no signed-in state, so the clear always succeeds. */
    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal signal, Executor executor,
                                          final CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    private static Credential passkeyLogin(Context context, String requestJson) throws JSONException {
        JSONObject json = new JSONObject(requestJson);
        String rpId = json.getString("rpId");
        JSONArray allowed = json.optJSONArray("allowCredentials");
        String[] passkey = null;
        if (allowed == null || allowed.length() == 0) {
            passkey = find(rpId, null);
        }
        for (int i = 0; passkey == null && allowed != null && i < allowed.length(); i++) {
            passkey = find(rpId, allowed.getJSONObject(i).optString("id"));
        }
        if (passkey == null) {
            return null;
        }
        return new PublicKeyCredential(publicKeyJson(passkey[1], "webauthn.get", json.getString("challenge"), origin(context), passkey[2]));
    }

    private static Credential googleIdToken(Context context, GetSignInWithGoogleOption option) {
        android.accounts.Account[] accounts = GoogleAccounts.on(context);
        if (accounts.length == 0) {
            return null;
        }
        String email = accounts[0].name;
        Bundle data = new Bundle();
        data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID, email);
        data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN,
                GoogleAccounts.idToken(option.getServerClientId(), email, option.getNonce()));
        data.putString(GoogleIdTokenCredential.BUNDLE_KEY_DISPLAY_NAME, GoogleAccounts.displayName(email));
        return new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
    }

    /** The passkey of the relying party (with that credential id, when one is given). */
    private static String[] find(String rpId, String credentialId) {
        synchronized (sPasskeys) {
            for (String[] passkey : sPasskeys) {
                if (passkey[0].equals(rpId) && (credentialId == null || passkey[1].equals(credentialId))) {
                    return passkey;
                }
            }
        }
        return null;
    }

    private static String publicKeyJson(String id, String type, String challenge, String origin, String userHandle) {
        try {
            JSONObject clientData = new JSONObject().put("type", type).put("challenge", challenge).put("origin", origin);
            // The response carries only clientDataJSON with a user handle or transports. Unlike a
            // real WebAuthn response, it has no attestationObject on creation and no
            // authenticatorData or signature on login.
            JSONObject response = new JSONObject().put("clientDataJSON", base64(clientData.toString().getBytes(StandardCharsets.UTF_8)));
            if (userHandle != null) {
                response.put("userHandle", userHandle);
            } else {
                response.put("transports", new JSONArray().put("internal").put("hybrid"));
            }
            return new JSONObject().put("id", id).put("rawId", id).put("type", "public-key")
                    .put("authenticatorAttachment", "platform").put("response", response).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String origin(Context context) {
        // On Android the real origin ends in the base64url SHA-256 hash of the app's signing
        // certificate; this stub appends the package name instead.
        return "android:apk-key-hash:" + context.getPackageName();
    }

    private static String randomId() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return base64(bytes);
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static void open(Context context, CancellationSignal signal, Runnable confirm, Runnable cancel) {
        int id;
        synchronized (sPending) {
            id = ++sNextRequest;
            sPending.put(id, new Pending(signal, confirm, cancel));
        }
        Intent intent = new Intent(context, HiddenActivity.class).putExtra(HiddenActivity.EXTRA_REQUEST, id);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The provider screen's answer to its request: confirmed, or closed. A request whose cancellation
     * signal was cancelled is cancelled. False when the request was already answered.
     */
    public static boolean answer(int request, boolean confirmed) {
        Pending pending;
        synchronized (sPending) {
            pending = sPending.remove(request);
        }
        if (pending == null) {
            return false;
        }
        // The cancellation signal is read only here, when the screen answers. Cancelling it
        // earlier neither ends the request nor closes the screen, as it would in the real library.
        if (confirmed && (pending.signal == null || !pending.signal.isCanceled())) {
            pending.confirm.run();
        } else {
            pending.cancel.run();
        }
        return true;
    }

    private static final class Pending {
        final CancellationSignal signal;
        final Runnable confirm;
        final Runnable cancel;

        Pending(CancellationSignal signal, Runnable confirm, Runnable cancel) {
            this.signal = signal;
            this.confirm = confirm;
            this.cancel = cancel;
        }
    }
}
