package com.google.android.gms.auth.api.signin;

import android.os.Bundle;

/** Stand-in for Google sign-in (play-services-auth, an AAR): what a sign-in asks for. */
public class GoogleSignInOptions {
    /**
     * Holds an empty bundle here, while the library's default already requests the user's ID and
     * basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new Bundle());

    static final String SERVER_CLIENT_ID = "serverClientId";
    static final String ID_TOKEN = "idTokenRequested";
    static final String SERVER_AUTH_CODE = "serverAuthCodeRequested";

    final Bundle extras;

    private GoogleSignInOptions(Bundle extras) {
        this.extras = extras;
    }

    public static final class Builder {
        private final Bundle extras;

        public Builder(GoogleSignInOptions options) {
            extras = new Bundle(options.extras);
        }

        public Builder requestId() {
            extras.putBoolean("id", true);
            return this;
        }

        public Builder requestProfile() {
            extras.putBoolean("profile", true);
            return this;
        }

        public Builder requestEmail() {
            extras.putBoolean("email", true);
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            extras.putString(SERVER_CLIENT_ID, serverClientId);
            extras.putBoolean(ID_TOKEN, true);
            return this;
        }

        /**
         * forceCodeForRefreshToken is ignored here, unlike the library, which keeps it for the
         * request.
         */
        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
            extras.putString(SERVER_CLIENT_ID, serverClientId);
            extras.putBoolean(SERVER_AUTH_CODE, true);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new Bundle(extras));
        }
    }
}
