package com.valneria.gpm.gem.base.lifecycle;

import android.app.Activity;
import android.os.Bundle;

/**
 * One listener of ActivityLifecycleDetector: every callback does nothing, so a listener overrides
 * only the events it wants.
 */
public abstract class ActivityLifecycleCallbacksWrapper {
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
