package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play in-app review (an AAR). A review needs the Play Store app on the device: without
 * it requestReviewFlow fails. The flow itself shows nothing here; it completes once it was launched
 * on a live activity (as with Play, the app never learns whether a review was written).
 */
public class ReviewManagerFactory {
    public static final String PLAY_STORE_PACKAGE = "com.android.vending";

    public static ReviewManager create(Context context) {
        final Context app = context.getApplicationContext();
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                try {
                    app.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return Tasks.forException(new IllegalStateException("Play Store not installed"));
                }
                return Tasks.forResult(new ReviewInfo(app.getPackageName()));
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                if (activity == null || activity.isFinishing() || reviewInfo == null
                        || !reviewInfo.packageName.equals(activity.getPackageName())) {
                    return Tasks.forException(new IllegalArgumentException("no activity or review info for this app"));
                }
                return Tasks.forResult(null);
            }
        };
    }
}
