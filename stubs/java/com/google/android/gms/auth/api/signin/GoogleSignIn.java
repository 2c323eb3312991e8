/*
 * Stand-in for Google sign-in (play-services-auth, an AAR). The picker answers with the sign-in
 * intent's extras and the chosen account (AccountManager.KEY_ACCOUNT_NAME); no account chosen is a
 * cancel (12501), an extra "googleSignInStatus" an error of that status, no answer at all an
 * internal error (8). The account signed in last is kept for the process until a sign-out.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String EXTRA_STATUS = "googleSignInStatus";
    private static final int INTERNAL_ERROR = 8;
    private static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount sLastAccount;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(INTERNAL_ERROR, "INTERNAL_ERROR"));
        }
        int status = data.getIntExtra(EXTRA_STATUS, 0);
        if (status != 0) {
            return Tasks.forException(new ApiException(status, "sign-in failed"));
        }
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "SIGN_IN_CANCELLED"));
        }
        Bundle request = data.getExtras();
        return Tasks.forResult(signedIn(name, request));
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastAccount;
    }

    /** Keeps (and answers) the account of that name signed in with the request; null signs out. */
    static synchronized GoogleSignInAccount signedIn(String name, Bundle request) {
        sLastAccount = name == null ? null : new GoogleSignInAccount(name, request);
        return sLastAccount;
    }

    private GoogleSignIn() {
    }
}
