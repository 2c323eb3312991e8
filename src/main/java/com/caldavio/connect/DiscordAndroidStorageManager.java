/*
 * Stores an Authorization in private SharedPreferences under five fixed keys and rebuilds it on
 * load. saveAuthorization writes every field through one editor. loadAuthorization reads the same
 * keys back. clear wipes the whole preferences file, so a later load returns null.
 */
package com.caldavio.connect;

import android.content.Context;
import android.content.SharedPreferences;

import com.caldavio.connect.auth.Authorization;

import lombok.NonNull;

public class DiscordAndroidStorageManager implements StorageManager {
    protected @NonNull final SharedPreferences storage;

    protected static String ACCESS_TOKEN = "accessToken";
    protected static String SCOPE = "scope";
    protected static String TOKEN_TYPE = "tokenType";
    protected static String EXPIRES_IN = "expiresInSecs";
    protected static String REFRESH_TOKEN = "refreshToken";

    public DiscordAndroidStorageManager(Context mContext, String sharedPreferencesId) {
        this.storage = mContext.getSharedPreferences(sharedPreferencesId, Context.MODE_PRIVATE);
    }

    @Override
    public void clear() {
        storage.edit().clear().apply();
    }

    @Override
    public Authorization loadAuthorization() {
        String accessToken = storage.getString(ACCESS_TOKEN, null);
        String scope = storage.getString(SCOPE, null);
        String tokenType = storage.getString(TOKEN_TYPE, null);
        // With no stored expiry the value falls back to Long.MAX_VALUE.
        long expiresIn = storage.getLong(EXPIRES_IN, Long.MAX_VALUE);
        String refreshToken = storage.getString(REFRESH_TOKEN, null);

        // The expiry is left out of this check because it always has a fallback. There is no saved
        // authorization only when all four strings are absent.
        if (accessToken == null && scope == null && tokenType == null && refreshToken ==null)
            return null;

        return new Authorization(accessToken, scope, tokenType, expiresIn, refreshToken);
    }

    @Override
    public void saveAuthorization(Authorization authorization) {
        SharedPreferences.Editor editor = storage.edit();
        editor.putString(ACCESS_TOKEN, authorization.accessToken);
        editor.putString(SCOPE, authorization.scope);
        editor.putString(TOKEN_TYPE, authorization.tokenType);
        editor.putLong(EXPIRES_IN, authorization.expiresInSecs);
        editor.putString(REFRESH_TOKEN, authorization.refreshToken);
        // apply writes to disk in the background, but the new values are already visible to the
        // next loadAuthorization.
        editor.apply();
    }
}
