/*
 * Keeps the client id and nonce as given, with no hosted-domain filter, which the library's
 * builder offers.
 */
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

/** Stand-in for Sign in with Google (googleid, an AAR): a Google ID token for a client id, with a nonce. */
public class GetSignInWithGoogleOption extends CredentialOption {
    private final String serverClientId;
    private final String nonce;

    private GetSignInWithGoogleOption(String serverClientId, String nonce) {
        this.serverClientId = serverClientId;
        this.nonce = nonce;
    }

    public String getServerClientId() {
        return serverClientId;
    }

    public String getNonce() {
        return nonce;
    }

    public static final class Builder {
        private final String serverClientId;
        private String nonce;

        public Builder(String serverClientId) {
            this.serverClientId = serverClientId;
        }

        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public GetSignInWithGoogleOption build() {
            return new GetSignInWithGoogleOption(serverClientId, nonce);
        }
    }
}
