/*
 * Stand-in for the Google API client's Android credential (google-api-client-android). The access
 * token is the one the account manager holds for the selected Google account and token type
 * "oauth2:" + scopes; with none yet the user must consent (UserRecoverableAuthIOException; its
 * screen gets the account and the token type as extras).
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.internal.GoogleAccounts;
import com.google.api.client.util.ExponentialBackOff;

import java.io.IOException;
import java.util.Collection;

public class GoogleAccountCredential {
    public static final String ACTION_CONSENT = "com.google.android.gms.auth.CONSENT";
    public static final String EXTRA_TOKEN_TYPE = "authTokenType";

    private final Context context;
    private final String tokenType;
    private String accountName;

    private GoogleAccountCredential(Context context, String tokenType) {
        this.context = context;
        this.tokenType = tokenType;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context, "oauth2:" + String.join(" ", scopes));
    }

    /** No retries here: the account manager answers at once. */
    public GoogleAccountCredential setBackOff(ExponentialBackOff backOff) {
        return this;
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public Intent newChooseAccountIntent() {
        Account selected = accountName == null ? null : GoogleAccounts.named(context, accountName);
        return AccountManager.newChooseAccountIntent(selected, null, new String[]{GoogleAccounts.ACCOUNT_TYPE},
                null, null, null, null);
    }

    public String getToken() throws IOException {
        Account account = accountName == null ? null : GoogleAccounts.named(context, accountName);
        if (account == null) {
            throw new IOException("no Google account " + accountName + " on the device");
        }
        String token = AccountManager.get(context.getApplicationContext()).peekAuthToken(account, tokenType);
        if (token == null) {
            Intent consent = new Intent(ACTION_CONSENT).setPackage(GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_PACKAGE)
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name).putExtra(EXTRA_TOKEN_TYPE, tokenType);
            throw new UserRecoverableAuthIOException("NeedPermission", consent);
        }
        return token;
    }
}
