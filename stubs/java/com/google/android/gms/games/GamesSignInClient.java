package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.internal.GoogleAccounts;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games v2 (play-services-games-v2, not served): the player is signed in once a
 * sign-in found Play services and a Google account on the device.
 */
public class GamesSignInClient {
    private static boolean sSignedIn;

    GamesSignInClient() {
    }

    static synchronized boolean trySignIn(Context context) {
        sSignedIn = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
                && GoogleAccounts.on(context).length > 0;
        return sSignedIn;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        synchronized (GamesSignInClient.class) {
            return Tasks.forResult(new AuthenticationResult(sSignedIn));
        }
    }

    /** The explicit sign-in (the player's prompt). */
    public Task<AuthenticationResult> signIn() {
        return Tasks.forResult(new AuthenticationResult(trySignIn(PlayGamesSdk.context())));
    }
}
