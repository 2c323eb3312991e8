/*
 * Stand-in for the Facebook SDK's core (an AAR): the app id, initialisation, debug switch and
 * logging behaviours.
 */
package com.facebook;

import android.content.Context;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {
    public static final String VERSION = "17.0.0";

    private static volatile String applicationId;
    private static volatile Context applicationContext;
    private static volatile boolean debugEnabled;
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    public static String getSdkVersion() {
        return VERSION;
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static void setApplicationId(String appId) {
        applicationId = appId;
    }

    /**
     * Only keeps the application context. Unlike the real SDK, it never reads the app id from the
     * manifest, so getApplicationId stays null until setApplicationId.
     */
    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            loggingBehaviors.add(behavior);
        }
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            return debugEnabled && loggingBehaviors.contains(behavior);
        }
    }

    private FacebookSdk() {
    }
}
