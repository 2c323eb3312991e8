package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

/** Stand-in for Sign in with Google (googleid, an AAR): the Google ID token credential read from its data. */
public class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    public static final String BUNDLE_KEY_ID = "id";
    public static final String BUNDLE_KEY_ID_TOKEN = "id_token";
    public static final String BUNDLE_KEY_DISPLAY_NAME = "display_name";
    public static final String BUNDLE_KEY_FAMILY_NAME = "family_name";
    public static final String BUNDLE_KEY_GIVEN_NAME = "given_name";

    private final Bundle data;

    private GoogleIdTokenCredential(Bundle data) {
        this.data = data;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        // Only the id is checked, and a missing one gives IllegalArgumentException here, where the
        // library throws GoogleIdTokenParsingException.
        if (data.getString(BUNDLE_KEY_ID) == null) {
            throw new IllegalArgumentException("not a Google ID token credential");
        }
        return new GoogleIdTokenCredential(data);
    }

    public String getId() {
        return data.getString(BUNDLE_KEY_ID);
    }

    public String getIdToken() {
        return data.getString(BUNDLE_KEY_ID_TOKEN);
    }

    public String getDisplayName() {
        return data.getString(BUNDLE_KEY_DISPLAY_NAME);
    }

    public String getFamilyName() {
        return data.getString(BUNDLE_KEY_FAMILY_NAME);
    }

    public String getGivenName() {
        return data.getString(BUNDLE_KEY_GIVEN_NAME);
    }
}
