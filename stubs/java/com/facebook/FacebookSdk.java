/*
 * Stand-in for the Facebook SDK's core (an AAR): the app id, initialisation, debug switch and
 * logging behaviours, under the shortened names the plug-ins call.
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

    /** getSdkVersion */
    public static String D() {
        return VERSION;
    }

    /** isInitialized */
    public static boolean I() {
        return applicationContext != null;
    }

    /** setApplicationId */
    public static void Y(String appId) {
        applicationId = appId;
    }

    /** sdkInitialize */
    public static void P(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** setIsDebugEnabled */
    public static void Z(boolean enabled) {
        debugEnabled = enabled;
    }

    /** addLoggingBehavior */
    public static void j(LoggingBehavior behavior) {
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
