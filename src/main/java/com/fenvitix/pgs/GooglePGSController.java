/*
 * Initializes the Google Play Games SDK and launches PgsNudgeActivity on the main thread, retrying
 * briefly while no usable activity exists. Two static AtomicBoolean flags hold the shared state.
 * sInitialized guards PlayGamesSdk.initialize, and sNudged guards the launch. sNudged is cleared
 * when a launch gives up or throws, so a later initAndNudge call can start over.
 */
package com.fenvitix.pgs;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.PlayGamesSdk;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Initializes the Google Play Games SDK and launches PgsNudgeActivity once.
 */
public final class GooglePGSController {

    private static final long NUDGE_RETRY_DELAY_MS = 500;
    /**
     * Four attempts in all: attempt 0 runs at once, then retries 1 to 3 follow at 500 ms
     * intervals, ending about 1.5 s after the first.
     */
    private static final int MAX_NUDGE_RETRIES = 3;

    private static final AtomicBoolean sInitialized = new AtomicBoolean(false);
    private static final AtomicBoolean sNudged = new AtomicBoolean(false);

    private GooglePGSController() {
    }

    private static void attemptNudge(final int retryCount) {
        long delay = (retryCount == 0) ? 0 : NUDGE_RETRY_DELAY_MS;
        // Posting to the main looper keeps the activity checks and startActivityForResult on the
        // UI thread, whichever thread called initAndNudge.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                // Prefers the current activity and falls back to the cached main one when the
                // current one is null, finishing or destroyed.
                Activity activity = INTLSDK.getActivityCur();
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    activity = INTLSDK.getActivity();
                }
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    if (retryCount < MAX_NUDGE_RETRIES) {
                        INTLLog.w("[PGS] initAndNudge: activity invalid, retry "
                                + (retryCount + 1) + "/" + MAX_NUDGE_RETRIES);
                        attemptNudge(retryCount + 1);
                    } else {
                        INTLLog.e("[PGS] initAndNudge: activity still invalid after "
                                + MAX_NUDGE_RETRIES + " retries, giving up");
                        // Clearing the flag lets a later initAndNudge call schedule a fresh
                        // attempt.
                        sNudged.set(false);
                    }
                    return;
                }
                INTLLog.i("[PGS] Launching PgsNudgeActivity");
                Intent intent = new Intent(activity, PgsNudgeActivity.class);
                // NO_ANIMATION together with overridePendingTransition(0, 0) suppresses the
                // transition on both sides of the launch.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivityForResult(intent, 1001);
                activity.overridePendingTransition(0, 0);
            } catch (Throwable t) {
                INTLLog.e("[PGS] Failed to launch PgsNudgeActivity: " + t.getMessage());
                // Any failure to launch also clears the flag, so the nudge is not stuck as already
                // triggered.
                sNudged.set(false);
            }
        }, delay);
    }

    /**
     * Initialize PGS SDK and launch the nudge flow.
     * Only triggers once unless a launch attempt fails. Returns true if nudge was
     * already triggered; false otherwise or when no activity is available.
     */
    public static boolean initAndNudge(Activity activity) {
        // Replace a finishing or destroyed activity with the cached main activity
        if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
            INTLLog.w("[PGS] initAndNudge: provided activity is stale, falling back to cached main activity");
            activity = INTLSDK.getActivity();
        }

        // This runs before the null check, but initIfNeeded ignores null, so a null activity
        // neither initializes nor nudges.
        initIfNeeded(activity);

        if (activity == null) {
            return false;
        }

        // Only the first caller to flip the flag schedules a nudge. It gets false because the
        // launch is merely queued, while later callers get true.
        if (sNudged.compareAndSet(false, true)) {
            attemptNudge(0);
            return false;
        } else {
            INTLLog.i("[PGS] initAndNudge: already nudged");
            return true;
        }
    }

    private static void initIfNeeded(Activity activity) {
        if (activity == null) {
            INTLLog.e("[PGS] initIfNeeded: activity is null");
            return;
        }
        // compareAndSet lets just one caller run initialize, even when several threads arrive at
        // once.
        if (sInitialized.compareAndSet(false, true)) {
            INTLLog.i("[PGS] PlayGamesSdk.initialize()");
            PlayGamesSdk.initialize(activity.getApplication());
        } else {
            INTLLog.i("[PGS] initIfNeeded: already initialized");
        }
    }
}
