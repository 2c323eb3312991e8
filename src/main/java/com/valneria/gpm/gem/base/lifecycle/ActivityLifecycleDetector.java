/*
 * Installs one set of activity lifecycle callbacks on the Application and passes every lifecycle
 * event on to the wrappers collected in a shared static list. init must run first and succeed: it
 * resolves the Application and registers the listener. Until then addCallbacksWrapper accepts
 * nothing, returns false and drops the wrapper. Each of the seven callbacks logs the activity and
 * event name, then walks the list while holding the same lock that guards registration and
 * additions, so another thread cannot add a wrapper mid-dispatch. Wrappers are never removed.
 */
package com.valneria.gpm.gem.base.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.valneria.gpm.utils.ApplicationProvider;
import com.valneria.gpm.utils.GPMLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ActivityLifecycleDetector {
    /**
     * Guards callbacksRegistered and callbackWrappers; init, addCallbacksWrapper and each dispatch
     * loop synchronize on it.
     */
    private static final Object lock = new Object();
    /**
     * Becomes true only once an Application was found, so an init that finds none leaves it false
     * and a later init call can try again.
     */
    private static boolean callbacksRegistered = false;
    /**
     * Starts as the shared immutable empty list, which cannot be added to, so addCallbacksWrapper
     * swaps in an ArrayList before the first add. The list is raw-typed, so elements are cast to
     * the wrapper type when dispatched.
     */
    private static List callbackWrappers = Collections.emptyList();

    /**
     * Called only from init while it holds the lock, so the flag write below and the check in init
     * cannot interleave.
     */
    private static void registerLifecycleCallbacks(Context context) {
        Application application = ApplicationProvider.getApplication(context);
        if(application != null) {
            callbacksRegistered = true;
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                    GPMLogger.logDebugAndroid(activity + ".onSaveInstanceState");
                    // Holding the lock keeps addCallbacksWrapper from changing the list during
                    // iteration; wrappers run in the order they were added, on whatever thread
                    // delivers the lifecycle event.
                    synchronized(ActivityLifecycleDetector.lock) {
                        Iterator iterator = ActivityLifecycleDetector.callbackWrappers.iterator();

                        while(iterator.hasNext()) {
                            ActivityLifecycleCallbacksWrapper callback = (ActivityLifecycleCallbacksWrapper)iterator.next();
                            // addCallbacksWrapper does not check its argument, so null entries can
                            // be stored; they are skipped here and in each of the other callbacks.
                            if(callback != null) {
                                callback.onActivitySaveInstanceState(activity, bundle);
                            }
                        }

                    }
                }

                public void onActivityCreated(Activity activity, Bundle bundle) {
                    GPMLogger.logDebugAndroid(activity + ".onCreate");
                    synchronized(ActivityLifecycleDetector.lock) {
                        Iterator iterator = ActivityLifecycleDetector.callbackWrappers.iterator();

                        while(iterator.hasNext()) {
                            ActivityLifecycleCallbacksWrapper callback = (ActivityLifecycleCallbacksWrapper)iterator.next();
                            if(callback != null) {
                                callback.onActivityCreated(activity, bundle);
                            }
                        }

                    }
                }

                public void onActivityDestroyed(Activity activity) {
                    GPMLogger.logDebugAndroid(activity + ".onDestroy");
                    synchronized(ActivityLifecycleDetector.lock) {
                        Iterator iterator = ActivityLifecycleDetector.callbackWrappers.iterator();

                        while(iterator.hasNext()) {
                            ActivityLifecycleCallbacksWrapper callback = (ActivityLifecycleCallbacksWrapper)iterator.next();
                            if(callback != null) {
                                callback.onActivityDestroyed(activity);
                            }
                        }

                    }
                }

                public void onActivityStarted(Activity activity) {
                    GPMLogger.logDebugAndroid(activity + ".onStart");
                    synchronized(ActivityLifecycleDetector.lock) {
                        Iterator iterator = ActivityLifecycleDetector.callbackWrappers.iterator();

                        while(iterator.hasNext()) {
                            ActivityLifecycleCallbacksWrapper callback = (ActivityLifecycleCallbacksWrapper)iterator.next();
                            if(callback != null) {
                                callback.onActivityStarted(activity);
                            }
                        }

                    }
                }

                public void onActivityPaused(Activity activity) {
                    GPMLogger.logDebugAndroid(activity + ".onPause");
                    synchronized(ActivityLifecycleDetector.lock) {
                        Iterator iterator = ActivityLifecycleDetector.callbackWrappers.iterator();

                        while(iterator.hasNext()) {
                            ActivityLifecycleCallbacksWrapper callback = (ActivityLifecycleCallbacksWrapper)iterator.next();
                            if(callback != null) {
                                callback.onActivityPaused(activity);
                            }
                        }

                    }
                }

                public void onActivityStopped(Activity activity) {
                    GPMLogger.logDebugAndroid(activity + ".onStop");
                    synchronized(ActivityLifecycleDetector.lock) {
                        Iterator iterator = ActivityLifecycleDetector.callbackWrappers.iterator();

                        while(iterator.hasNext()) {
                            ActivityLifecycleCallbacksWrapper callback = (ActivityLifecycleCallbacksWrapper)iterator.next();
                            if(callback != null) {
                                callback.onActivityStopped(activity);
                            }
                        }

                    }
                }

                public void onActivityResumed(Activity activity) {
                    GPMLogger.logDebugAndroid(activity + ".onResume");
                    synchronized(ActivityLifecycleDetector.lock) {
                        Iterator iterator = ActivityLifecycleDetector.callbackWrappers.iterator();

                        while(iterator.hasNext()) {
                            ActivityLifecycleCallbacksWrapper callback = (ActivityLifecycleCallbacksWrapper)iterator.next();
                            if(callback != null) {
                                callback.onActivityResumed(activity);
                            }
                        }

                    }
                }
            });
        }
    }

    public static void init(Context context) {
        synchronized(lock) {
            // Once registration has succeeded, repeated calls do nothing, so the Application never
            // gets a second listener from this class.
            if(!callbacksRegistered) {
                registerLifecycleCallbacks(context);
            }
        }
    }

    // Wrappers are only accepted once the lifecycle callbacks have been registered.
    public static boolean addCallbacksWrapper(ActivityLifecycleCallbacksWrapper wrapper) {
        synchronized(lock) {
            if(callbacksRegistered) {
                // An empty list here is either the initial immutable one or an earlier ArrayList
                // still holding nothing; replacing either with a fresh ArrayList is enough to make
                // add work.
                if(callbackWrappers.isEmpty()) {
                    callbackWrappers = new ArrayList();
                }

                callbackWrappers.add(wrapper);
            }

            // Tells the caller whether the wrapper was kept: false means init has not yet found an
            // Application and the wrapper will receive no events.
            return callbacksRegistered ;
        }
    }
}
