/*
 * Detects when the whole app moves between foreground and background and reports each change to
 * the native layer. The private constructor builds one static set of activity lifecycle callbacks,
 * and register attaches it to the application. When an activity stops, getResumedActivityName uses
 * reflection on the framework's activity thread to look for any activity that is not paused; if it
 * finds none, the app is marked as in background and a "paused" status is posted. The next
 * activity start then posts "resumed" and the current network state, and clears the mark.
 */
package com.valneria.gpm.apm.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.ArrayMap;

import com.valneria.gpm.apm.NetworkUtil;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;
import com.valneria.gpm.utils.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class AppLifeCycleMgr {
  /**
   * The anonymous callbacks reach this field through their enclosing instance. It is set only when
   * a stop leaves no unpaused activity, so a start that moves from one activity to another in a
   * foreground app posts nothing.
   */
  private boolean inBackground = false;

  private static Application.ActivityLifecycleCallbacks lifecycleCallbacks;

  private AppLifeCycleMgr() {
    // Assigning the static field is the constructor's only lasting effect; register throws away
    // the instance it creates.
    lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      }

      @Override
      public void onActivityStarted(Activity activity) {
        if (inBackground) {
          GPMLogger.logDebugAndroid("APP foreground");
          GPMNativeHelper.postFbStatus(3, "resumed", "APP");
          // 切换后台再切回前台，需要重新发送网络状态
          Pair<Integer, Boolean> networkStatus = NetworkUtil.getNetworkStatus(activity);
          GPMNativeHelper.postNetworkState(networkStatus.getFirst(), networkStatus.getSecond());
          inBackground = false;
        }
      }

      @Override
      public void onActivityPaused(Activity activity) {
      }

      @Override
      public void onActivityStopped(Activity activity) {
        // A null result means either that no record had its paused field false or that the
        // reflective lookup failed. Both cases are treated as the app going to background.
        String resumeActivity = getResumedActivityName();
        if (resumeActivity == null) {
          GPMLogger.logDebugAndroid("APP background");
          inBackground = true;
          GPMNativeHelper.postFbStatus(4, "paused", "APP");
        }
      }

      @Override
      public void onActivityResumed(Activity activity) {
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      }

      @Override
      public void onActivityDestroyed(Activity activity) {
      }
    };
  }

  /**
   * Registers the app-level callbacks with the application. A repeated call leaves one
   * registration.
   */
  public static synchronized void register(Application app) {
    // The callbacks are created once per process, so later calls re-register the same object and
    // keep its background state.
    if (lifecycleCallbacks == null) {
      new AppLifeCycleMgr();
    }
    app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
  }

  /**
   * 利用反射拿到当前resume的Activity的名字
   */
  private static String getResumedActivityName() {
    try {
      Class activityThread = Class.forName("android.app.ActivityThread");
      Method currentActivityThread = activityThread.getMethod("currentActivityThread");
      @SuppressLint("PrivateApi") Object objActivityThread =
          currentActivityThread.invoke(null);
      Field mActivitiesField = activityThread.getDeclaredField("mActivities");
      mActivitiesField.setAccessible(true);
      Map mActivities = (ArrayMap) mActivitiesField.get(objActivityThread);
      // With an empty activity map there is nothing in the foreground, so null is returned early.
      if (mActivities.size() < 1) {
        return null;
      }
      // Returns the class name of the first unpaused record in the map's value order.
      for (Object activityRecord : mActivities.values()) {
        Class activityRecordClass = activityRecord.getClass();
        Field pausedField = activityRecordClass.getDeclaredField("paused");
        pausedField.setAccessible(true);
        if (!pausedField.getBoolean(activityRecord)) {
          Field activityField = activityRecordClass.getDeclaredField("activity");
          activityField.setAccessible(true);
          return ((Activity) activityField.get(activityRecord)).getClass().getName();
        }
      }
    } catch (Exception e) {
      // Any failure, such as a missing class or field or a failed cast, is printed and falls
      // through to the null return.
      e.printStackTrace();
    }
    return null;
  }
}
