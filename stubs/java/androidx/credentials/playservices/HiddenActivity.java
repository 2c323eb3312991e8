package androidx.credentials.playservices;

import android.app.Activity;

import androidx.credentials.CredentialManager;

/**
 * Stand-in for the Play services credential provider's screen (androidx.credentials
 * play-services-auth, an AAR). It holds one request of the Credential Manager stand-in: confirm()
 * is the user's choice of the offered credential; closing the screen without it cancels.
 */
public class HiddenActivity extends Activity {
    public static final String EXTRA_REQUEST = "androidx.credentials.playservices.REQUEST";

    public void confirm() {
        CredentialManager.answer(getIntent().getIntExtra(EXTRA_REQUEST, -1), true);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CredentialManager.answer(getIntent().getIntExtra(EXTRA_REQUEST, -1), false);
    }
}
