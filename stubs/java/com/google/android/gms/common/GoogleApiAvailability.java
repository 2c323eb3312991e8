package com.google.android.gms.common;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Play services base (an AAR): availability of Play services and their APIs. */
public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    /** Succeeds when Play services, which serve the client's API, are available to its context. */
    public Task<Void> checkApiAvailability(GoogleSignInClient client) {
        int code = isGooglePlayServicesAvailable(client.getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            return Tasks.forException(new ApiException(code, getErrorString(code)));
        }
        return Tasks.forResult(null);
    }

    public String getErrorString(int code) {
        switch (code) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING:
                return "SERVICE_MISSING";
            case ConnectionResult.SERVICE_DISABLED:
                return "SERVICE_DISABLED";
            case ConnectionResult.SERVICE_INVALID:
                return "SERVICE_INVALID";
            // Any code but these four lands here in this stub, whereas the library names many
            // more, such as SERVICE_VERSION_UPDATE_REQUIRED.
            default:
                return "UNKNOWN_ERROR_CODE(" + code + ")";
        }
    }
}
