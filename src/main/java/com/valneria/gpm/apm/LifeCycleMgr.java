/*
 * Hooks a single ActivityLifecycleCallbacks object into the Application. It reports each activity
 * lifecycle event to native code with a numeric status and the activity's class name. Pause and
 * resume of the activity named by ActivityHelper.mainActivityName fan out to the registered
 * listeners as onBackground and onForeground. Every destroy fans out as onDestroy. Resume also
 * posts the current network state. The listener list and the callback object are static, so a
 * later register call replaces the list and reuses the same callback.
 */
package com.valneria.gpm.apm;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.valneria.gpm.apm.app.AppLifeCycleMgr;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.ActivityHelper;
import com.valneria.gpm.utils.GPMLogger;
import com.valneria.gpm.utils.Pair;

import java.util.List;

public class LifeCycleMgr {
    /**
     * Iterated while synchronized on the list object itself, so code that changes the list should
     * lock the same object.
     */
    private static List<ActivityStatusChangedInterface> activityListeners;
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Set on every pause and resume of any activity, not only the main one, and starts as true
     * before any callback.
     */
    public static volatile boolean isForeground = true;

    /**
     * Falls back to the literal "NULL" when the activity has no component name.
     */
    private static String getActivityName(Activity activity) {
        ComponentName componentName = activity.getComponentName();
        return componentName != null ? componentName.getClassName() : "NULL";
    }

    public static synchronized void register(Context context, List<ActivityStatusChangedInterface> list) {
        Application app = null;
        // Stored before the Application check, so the list is replaced even when registration
        // fails.
        activityListeners = list;
        if (context.getApplicationContext() instanceof Application) {
            GPMLogger.logDebugAndroid("Get ApplicationContext");
            app = (Application) context.getApplicationContext();
        }
        if (app == null) {
            GPMLogger.logInfo("Get ApplicationContext error, lifecycle register failed");
            return;
        }
        // Built only once, so repeated register calls share the same callback instance.
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity activity, Bundle bundle) {
                    String name = LifeCycleMgr.getActivityName(activity);
                    GPMLogger.logDebugAndroid("=========created: " + name);
                    // The native status codes used here are created 1, started 2, resumed 3,
                    // paused 4, destroyed 5 and stopped 6.
                    GPMNativeHelper.postFbStatus(1, "created", name);
                    GPMLogger.logDebugAndroid("=========created processed");
                }

                @Override // android.app.Application.ActivityLifecycleCallbacks
                public void onActivityDestroyed(Activity activity) {
                    String name = LifeCycleMgr.getActivityName(activity);
                    GPMLogger.logDebugAndroid("=========destroyed=========: " + name);
                    GPMNativeHelper.postFbStatus(5, "destroyed", name);
                    GPMLogger.logDebugAndroid("=========destroyed processed=========");
                    try {
                        // Any exception thrown while notifying listeners is caught below and
                        // logged as a warning, so one failing listener ends the loop without
                        // escaping the callback.
                        synchronized (LifeCycleMgr.activityListeners) {
                            if (LifeCycleMgr.activityListeners != null) {
                                for (ActivityStatusChangedInterface listener : LifeCycleMgr.activityListeners) {
                                    listener.onDestroy();
                                }
                            }
                        }
                    } catch (Exception e) {
                        GPMLogger.logWarning("ActivityLifecycleCallbacks:onActivityDestroyed exception: " + e.getMessage());
                    }
                }

                @Override // android.app.Application.ActivityLifecycleCallbacks
                public void onActivityPaused(Activity activity) {
                    String name = LifeCycleMgr.getActivityName(activity);
                    GPMLogger.logDebugAndroid("=========paused: " + name);
                    GPMNativeHelper.postFbStatus(4, "paused", name);
                    List<ActivityStatusChangedInterface> listeners = LifeCycleMgr.activityListeners;
                    if (listeners != null) {
                        synchronized (listeners) {
                            // Only the main activity's pause reaches listeners, so switching
                            // between other activities sends no onBackground.
                            if (name.equals(ActivityHelper.mainActivityName)) {
                                for (ActivityStatusChangedInterface listener : listeners) {
                                    listener.onBackground();
                                }
                            }
                        }
                    }
                    GPMLogger.logDebugAndroid("=========paused processed");
                    LifeCycleMgr.isForeground = false;
                }

                public void onActivityResumed(Activity activity) {
                    String name = LifeCycleMgr.getActivityName(activity);
                    GPMLogger.logDebugAndroid("=========resumed: " + name);
                    GPMNativeHelper.postFbStatus(3, "resumed", name);
                    // Each resume samples connectivity, so native code receives the network type
                    // and VPN flag whenever the app returns to the foreground.
                    Pair<Integer, Boolean> networkStatus = NetworkUtil.getNetworkStatus(activity);
                    GPMNativeHelper.postNetworkState(networkStatus.getFirst(), networkStatus.getSecond());
                    List<ActivityStatusChangedInterface> listeners = LifeCycleMgr.activityListeners;
                    if (listeners != null) {
                        synchronized (listeners) {
                            if (name.equals(ActivityHelper.mainActivityName)) {
                                for (ActivityStatusChangedInterface listener : listeners) {
                                    listener.onForeground();
                                }
                            }
                        }
                    }
                    GPMLogger.logDebugAndroid("=========resumed processed");
                    LifeCycleMgr.isForeground = true;
                }

                @Override // android.app.Application.ActivityLifecycleCallbacks
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                }

                @Override // android.app.Application.ActivityLifecycleCallbacks
                public void onActivityStarted(Activity activity) {
                    String name = LifeCycleMgr.getActivityName(activity);
                    GPMLogger.logDebugAndroid("=========started: " + name);
                    GPMNativeHelper.postFbStatus(2, "started", name);
                    GPMLogger.logDebugAndroid("=========started processed");
                }

                @Override // android.app.Application.ActivityLifecycleCallbacks
                public void onActivityStopped(Activity activity) {
                    String name = LifeCycleMgr.getActivityName(activity);
                    GPMLogger.logDebugAndroid("=========Stopped: " + name);
                    GPMNativeHelper.postFbStatus(6, "stopped", name);
                    GPMLogger.logDebugAndroid("=========Stopped processed");
                }
            };
        }
        try {
            // Unregistering first keeps the shared callback from being attached twice when
            // register runs more than once.
            app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            AppLifeCycleMgr.register(app);
        } catch (Exception e) {
            GPMLogger.logInfo("register lifecycle error: " + e.getMessage());
        }
    }
}
