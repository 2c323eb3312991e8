package com.google.android.gms.games;

/** Stand-in for Play Games v2 (play-services-games-v2, not served): whether the player is signed in. */
public class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
