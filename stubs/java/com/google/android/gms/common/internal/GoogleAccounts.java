/*
 * Part of the Google stand-ins (no counterpart of its own): the device's Google accounts, as the
 * account manager holds them, and the unsigned ID tokens that the sign-in stand-ins issue for them.
 */
package com.google.android.gms.common.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class GoogleAccounts {
    public static final String ACCOUNT_TYPE = "com.google";

    public static Account[] on(Context context) {
        return AccountManager.get(context.getApplicationContext()).getAccountsByType(ACCOUNT_TYPE);
    }

    /** The device's Google account of that name, else null. */
    public static Account named(Context context, String name) {
        for (Account account : on(context)) {
            if (account.name.equals(name)) {
                return account;
            }
        }
        return null;
    }

    /** An unsigned JWT: header.payload. with the audience (client id), the account and the nonce. */
    public static String idToken(String audience, String email, String nonce) {
        try {
            JSONObject payload = new JSONObject().put("iss", "https://accounts.google.com")
                    .put("aud", audience).put("sub", Integer.toHexString(email.hashCode()))
                    .put("email", email).put("iat", System.currentTimeMillis() / 1000);
            if (nonce != null) {
                payload.put("nonce", nonce);
            }
            return encode("{\"alg\":\"none\"}") + "." + encode(payload.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** The part of the account name before the '@'. */
    public static String displayName(String email) {
        int at = email.indexOf('@');
        return at > 0 ? email.substring(0, at) : email;
    }

    private GoogleAccounts() {
    }
}
