/*
 * Drives the in-app review API through reflection so the same calls work whether tasks come from
 * Play Core or Google Play services. requestReviewFlow inspects the returned task's class and
 * records the library in the static mIsPlayCore flag. Task methods and listener attachments
 * resolve their Task and listener types from that flag, so requestReviewFlow has to run before
 * them. Listeners are dynamic proxies forwarding to the small interfaces declared here, and each
 * public method catches any Exception, logs it and falls back to null, false or doing nothing.
 */
package com.fenvitix.api.tool;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.fenvitix.foundation.INTLLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ReviewProxy{
    /**
     * Shared across all calls; it starts true, so until a requestReviewFlow succeeds the Play Core
     * class names are tried. A failed requestReviewFlow leaves the previous value in place.
     */
    private static boolean mIsPlayCore = true;


    /**
     * Builds a proxy implementing the selected library's OnCompleteListener and registers it
     * through Task.addOnCompleteListener found by reflection. Only onComplete is forwarded, with
     * its single argument, the finished task; any other method reaching the handler is logged and
     * answered with null.
     */
    public static void addOnCompleteListener(Object task, final OnCompleteListener listener) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if ("onComplete".equals(method.getName())) {
                    listener.onComplete(args[0]);
                } else {
                    INTLLog.e("Unknown method has been invoked: " + method);
                }
                return null;
            }
        };
        try {
            Object instance = Proxy.newProxyInstance(
                    getOnCompleteListenerClass().getClassLoader(),
                    new Class[]{getOnCompleteListenerClass()}, handler);
            // Both the Task class and the listener class follow mIsPlayCore, so a task object from
            // the other library fails the lookup or the invoke and lands in the catch.
            getTaskClass().getMethod("addOnCompleteListener",
                    getOnCompleteListenerClass()
            ).invoke(task, instance);
        } catch (Exception e) {
            INTLLog.e("addOnCompleteListener failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * onFailure falls back to an IllegalArgumentException when the proxy receives no Exception
     * argument, so listener.onFailure is not handed null.
     */
    public static void addOnFailureListener(Object task, final OnFailureListener listener) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if ("onFailure".equals(method.getName())) {
                    Exception ex = new IllegalArgumentException("Parameters from handler is missing");
                    if (args.length > 0 && args[0] instanceof Exception ) {
                        ex = (Exception) args[0];
                    }

                    listener.onFailure(ex);
                } else {
                    INTLLog.e("Unknown method has been invoked: " + method);
                }
                return null;
            }
        };
        try {
            Object instance = Proxy.newProxyInstance(
                    getOnFailureListenerClass().getClassLoader(),
                    new Class[]{getOnFailureListenerClass()}, handler);
            getTaskClass().getMethod("addOnFailureListener",
                    getOnFailureListenerClass()
            ).invoke(task, instance);
        } catch (Exception e) {
            INTLLog.e("addOnFailureListener failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Same proxy scheme as addOnCompleteListener; the forwarded argument is whatever object the
     * library passes to onSuccess.
     */
    public static void addOnSuccessListener(Object task, final OnSuccessListener listener) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if ("onSuccess".equals(method.getName())) {
                    listener.onSuccess(args[0]);
                } else {
                    INTLLog.e("Unknown method has been invoked: " + method);
                }
                return null;
            }
        };
        try {
            Object instance = Proxy.newProxyInstance(
                    getOnSuccessListenerClass().getClassLoader(),
                    new Class[]{getOnSuccessListenerClass()}, handler);
            getTaskClass().getMethod("addOnSuccessListener",
                    getOnSuccessListenerClass()
            ).invoke(task, instance);
        } catch (Exception e) {
            INTLLog.e("addOnSuccessListener failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Invokes Task.getException reflectively; any failed call, including a result that fails the
     * cast, logs and returns null, the same value a task without an exception gives.
     */
    public static Exception getException(Object task) {
        try {
            Object res = getTaskClass().getMethod("getException").invoke(task);
            return (Exception) res;
        } catch (Exception e) {
            INTLLog.e("isSuccessful failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Class.forName keeps the Play Core type a runtime lookup that throws ClassNotFoundException
     * when that library is absent, while the Play services type is referenced directly.
     */
    private static Class getOnCompleteListenerClass() throws ClassNotFoundException {
        if (mIsPlayCore) {
            return Class.forName("com.google.android.play.core.tasks.OnCompleteListener");
        } else {
            return com.google.android.gms.tasks.OnCompleteListener.class;
        }
    }

    private static Class getOnFailureListenerClass() throws ClassNotFoundException {
        if (mIsPlayCore) {
            return Class.forName("com.google.android.play.core.tasks.OnFailureListener");
        } else {
            return com.google.android.gms.tasks.OnFailureListener.class;
        }
    }

    private static Class getOnSuccessListenerClass() throws ClassNotFoundException {
        if (mIsPlayCore) {
            return Class.forName("com.google.android.play.core.tasks.OnSuccessListener");
        } else {
            return com.google.android.gms.tasks.OnSuccessListener.class;
        }
    }

    /**
     * Library-neutral callbacks with plain Object arguments, so callers never name Play Core or
     * Play services task types.
     */
    interface OnCompleteListener  {

        void onComplete(Object flow);
    }

    interface OnFailureListener  {

        void onFailure(Exception ex);
    }


    interface OnSuccessListener {
        void onSuccess(Object flow);
    }



    /**
     * Meaningful only after isSuccessful reports true; on a failed task Task.getResult throws,
     * reflection wraps that, and the catch turns it into null.
     */
    public static Object getResult(Object task) {
        try {
            Object res = getTaskClass().getMethod("getResult").invoke(task);
            return res;
        } catch (Exception e) {
            INTLLog.e("getResult failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * ReviewInfo, ReviewManager and ReviewManagerFactory are referenced directly, so only the Task
     * and listener types switch with mIsPlayCore.
     */
    private static Class getReviewInfoClass() {
        return ReviewInfo.class;
    }

    public static Object getReviewManager(Activity activity) {
        try {
            // create is static, hence the null receiver; the activity goes in as its Context.
            Object res = getReviewManagerFactoryClass().getMethod("create", Context.class).invoke(null, activity);
            return res;
        } catch (Exception e) {

            INTLLog.e("getReviewManager failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return null;

    }

    private static Class getReviewManagerClass() {
        return ReviewManager.class;
    }

    private static Class getReviewManagerFactoryClass() {
        return ReviewManagerFactory.class;
    }

    private static Class getTaskClass() throws ClassNotFoundException {
        if (mIsPlayCore) {
            return Class.forName("com.google.android.play.core.tasks.Task");
        } else {
            return Task.class;
        }
    }

    /**
     * Any reflective failure returns false, so a broken lookup looks the same as an unsuccessful
     * task; a null result would fail unboxing and also end in the catch.
     */
    public static boolean isSuccessful(Object task) {
        try {
            Object res = getTaskClass().getMethod("isSuccessful").invoke(task);
            return (Boolean) res;
        } catch (Exception e) {
            INTLLog.e("isSuccessful failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return false;
    }

    public static Object launchReviewFlow(Object reviewManager,Activity activity, Object reviewInfo) {
        try {
            // Looks up launchReviewFlow(Activity, ReviewInfo) on the ReviewManager type; a null
            // manager or a reviewInfo of the wrong type ends in the catch and returns null.
            Object obj = getReviewManagerClass().getMethod("launchReviewFlow",
                            Activity.class, getReviewInfoClass())
                    .invoke(reviewManager, activity, reviewInfo);

            return obj;
        } catch (Exception e) {
            INTLLog.e("launchReviewFlow failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return null;
    }






    public static Object requestReviewFlow(Object reviewManager) {

        try {
            // Every later task call depends on the flag set here: a task class named under
            // com.google.android.play.core sets it true, any other, such as one in
            // com.google.android.gms.tasks, sets it false. A null manager throws inside invoke, so
            // the flag is left untouched and null is returned.
            Object obj = getReviewManagerClass().getMethod("requestReviewFlow").invoke(reviewManager);

            // Check whether the task comes from Play Core or from Google Play services
            mIsPlayCore = obj.getClass().getName().startsWith("com.google.android.play.core");

            return obj;
        } catch (Exception e) {
            INTLLog.e("requestReviewFlow failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return null;

    }


}
