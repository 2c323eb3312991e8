/*
 * Checks whether the player is signed in to Play Games and starts the interactive sign-in only
 * when that check fails or says no; every path ends in done, which sets the result and finishes
 * without animation.
 */
package com.fenvitix.pgs;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.Task;
import com.fenvitix.foundation.INTLLog;

/**
 * The screen GooglePGSController starts once: a player not yet signed in to Play Games is asked
 * to sign in. It closes by itself, RESULT_OK when the player is signed in.
 */
public class PgsNudgeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure to reach the Play Games client shows up as IllegalStateException, and the
        // screen still closes, with RESULT_CANCELED.
        try {
            final GamesSignInClient client = PlayGames.getGamesSignInClient(this);
            client.isAuthenticated().addOnCompleteListener(task -> {
                if (signedIn(task)) {
                    done(true);
                } else {
                    INTLLog.i("[PGS] not signed in, asking the player");
                    client.signIn().addOnCompleteListener(signIn -> done(signedIn(signIn)));
                }
            });
        } catch (IllegalStateException e) {
            INTLLog.e("[PGS] PlayGames SDK not initialized: " + e.getMessage());
            done(false);
        }
    }

    private static boolean signedIn(Task<AuthenticationResult> task) {
        // Signed in only if the task succeeded and its result is non-null and authenticated; the
        // short-circuit keeps getResult from being called on a failed task, which then counts as
        // not signed in.
        return task.isSuccessful() && task.getResult() != null && task.getResult().isAuthenticated();
    }

    private void done(boolean signedIn) {
        INTLLog.i("[PGS] nudge done, signed in : " + signedIn);
        setResult(signedIn ? RESULT_OK : RESULT_CANCELED);
        finish();
        // Zero for both animations removes the closing transition.
        overridePendingTransition(0, 0);
    }
}
