package com.valneria.gpm.utils;

import android.app.Application;
import android.content.Context;

/**
 * Finds the Application: from the given context, else from the process's ActivityThread. Null when
 * neither has one.
 */
public class ApplicationProvider {
    public static Application getApplication(Context context) {
        if (context != null && context.getApplicationContext() instanceof Application) {
            return (Application) context.getApplicationContext();
        }
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Application) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            GPMLogger.logInfo("get application failed: " + e.getMessage());
            return null;
        }
    }
}
