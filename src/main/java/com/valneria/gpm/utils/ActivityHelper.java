package com.valneria.gpm.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

/**
 * Names the game's main Activity: the engine's Activity when an engine is found, else the
 * package's launcher Activity. The name is kept once found.
 */
public class ActivityHelper {
    public static String mainActivityName = null;

    public static String getMainActivity() {
        if (mainActivityName != null) {
            return mainActivityName;
        }
        Activity activity = Platform.getInstance().getActivity();
        if (activity != null) {
            mainActivityName = activity.getClass().getName();
            return mainActivityName;
        }
        Application app = ApplicationProvider.getApplication(null);
        if (app != null) {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch != null && launch.getComponent() != null) {
                mainActivityName = launch.getComponent().getClassName();
            }
        }
        return mainActivityName;
    }
}
