package com.google.android.gms.auth.api.signin;

import android.os.Bundle;

import com.google.android.gms.common.internal.GoogleAccounts;

import java.util.UUID;

/**
 * Stand-in for Google sign-in (play-services-auth, an AAR): a signed-in account, with the ID
 * token and server auth code that its sign-in asked for (for the client id it named).
 */
public class GoogleSignInAccount {
    private final String email;
    private final String idToken;
    private final String serverAuthCode;

    /** The account of that name, signed in with the request's options. */
    GoogleSignInAccount(String email, Bundle request) {
        this.email = email;
        String clientId = request.getString(GoogleSignInOptions.SERVER_CLIENT_ID);
        idToken = request.getBoolean(GoogleSignInOptions.ID_TOKEN) ? GoogleAccounts.idToken(clientId, email, null) : null;
        serverAuthCode = request.getBoolean(GoogleSignInOptions.SERVER_AUTH_CODE)
                ? "4/" + GoogleAccounts.encode(clientId + ":" + email + ":" + UUID.randomUUID()) : null;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return GoogleAccounts.displayName(email);
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
