package com.google.android.gms.games;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Play Games v2 (play-services-games-v2, not served). initialize must come before any
 * client; it signs the player in automatically when Play services and a Google account are on
 * the device.
 */
public final class PlayGamesSdk {
    static final String TAG = "PlayGames";

    private static Context sContext;

    public static synchronized void initialize(Context context) {
        sContext = context.getApplicationContext();
        Log.i(TAG, "initialized, signed in: " + GamesSignInClient.trySignIn(sContext));
    }

    /** The application context; IllegalStateException before initialize. */
    static synchronized Context context() {
        if (sContext == null) {
            throw new IllegalStateException("PlayGamesSdk.initialize() has not been called");
        }
        return sContext;
    }

    private PlayGamesSdk() {
    }
}
