/*
 * Reads the value keyed "XID" from a PerformanceAdjuster class found by reflection, and returns
 * "NA" whenever the class, its getDataFromTGPA method, an instance or the result is missing, or
 * the call fails. The class and method are cached in static fields after the first successful
 * lookup, while ReflectionHelper creates a new instance on each call.
 */
package com.valneria.gpm.share;

import com.valneria.gpm.utils.GPMLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TGPAHelper {
  private static Class<?> performanceAdjusterClass = null;
  private static Method dataMethod = null;
  private static Object instance = null;

  /**
   * Get the TGPA XID, or "NA" when it is unavailable.
   */
  public static String getTgpaXid() {
    // The lookup repeats on each call until it succeeds; after a ClassNotFoundException the field
    // stays null and the next call tries again.
    if (performanceAdjusterClass == null) {
      try {
        performanceAdjusterClass = Class.forName("com.belmeno.mgpa.PerformanceAdjuster");
      } catch (ClassNotFoundException ex) {
        GPMLogger.logInfo("Cannot reflect PerformanceAdjuster: " + ex.getMessage());
      }
    }

    if (performanceAdjusterClass == null) {
      GPMLogger.logInfo("cannot find: com.belmeno.mgpa.PerformanceAdjuster");
      return "NA";
    }

    if (dataMethod == null) {
      try {
        // getDataFromTGPA is looked up as declared on the class itself, with two String
        // parameters.
        dataMethod = performanceAdjusterClass.getDeclaredMethod("getDataFromTGPA", String.class, String.class);
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
        GPMLogger.logInfo("cannot reflect getDataFromTGPA");
        return "NA";
      }
    }

    if (dataMethod == null) {
      return "NA";
    }

    // Empty arrays rather than null send createInstance down the constructor path with no
    // arguments instead of Class.newInstance.
    instance = ReflectionHelper.createInstance("com.belmeno.mgpa.PerformanceAdjuster", new Object[]{}, new Class[]{});

    if (instance == null) {
      GPMLogger.logInfo("TGPAInstance is NULL");
      return "NA";
    }

    try {
      // Called with key "XID" and an empty second argument; a non-String result is turned into
      // text with String.valueOf.
      Object returnValue = dataMethod.invoke(instance, "XID", "");

      if (returnValue == null) {
        return "NA";
      } else {
        return String.valueOf(returnValue);
      }
    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      e.printStackTrace();
      GPMLogger.logInfo("cannot invoke GetDataFromTGPAMethod");

      return "NA";
    }
  }

  /**
   * reflection helper
   */
  private abstract static class ReflectionHelper {
    /**
     * Returns the new object, or null after logging when loading, constructor lookup or
     * instantiation fails; a null parameter uses the no-argument newInstance, otherwise
     * getConstructor(type) picks the public constructor whose parameter types match type.
     */
    private static Object createInstance(String classFullName, Object[] parameter, Class[] type) {
      Object object = null;
      try {
        Class obj_class = Class.forName(classFullName);

        if (parameter == null) {
          object = obj_class.newInstance();
        } else {
          Constructor constructor = obj_class.getConstructor(type);
          if (constructor == null) {
            return null;
          }
          object = constructor.newInstance(parameter);
        }
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
        GPMLogger.logInfo("Ref ClassNotFoundException");
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
        GPMLogger.logInfo("Ref NoSuchMethodException");
      } catch (InstantiationException e) {
        e.printStackTrace();
        GPMLogger.logInfo("Ref InstantiationException");
      } catch (IllegalAccessException e) {
        e.printStackTrace();
        GPMLogger.logInfo("Ref IllegalAccessException");
      } catch (InvocationTargetException e) {
        e.printStackTrace();
        GPMLogger.logInfo("Ref InvocationTargetException");
      } catch (Exception e) {
        e.printStackTrace();
        GPMLogger.logInfo("Ref other exception");
      }

      return object;
    }
  }
}
