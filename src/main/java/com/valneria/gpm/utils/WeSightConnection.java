/*
 * Bridges to a crash-reporting CrashReport class loaded by name through reflection, so a missing
 * library is logged rather than thrown. fetchDeviceId calls its static getBackendDeviceId.
 * setUuids passes trace, session and match identifiers to three static setters. Each of the four
 * caught reflection failures is logged only through logDebugAndroid, which prints only when
 * Android logging is enabled. In those cases the device id stays empty or the UUIDs stay unset.
 */
package com.valneria.gpm.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WeSightConnection {

    public static String fetchDeviceId()
    {
        // Stays empty when any lookup fails; a null returned by the target method is passed
        // through as null.
        String deviceId = "";
        try {
            Class crashReportClass = Class.forName("com.dravovik.crashsight.crashreport.CrashReport");
            Method setTraceUUIDMethod = crashReportClass.getMethod("getBackendDeviceId");
            deviceId = (String)setTraceUUIDMethod.invoke(null);
        } catch (ClassNotFoundException e) {
            GPMLogger.logDebugAndroid("GetCSDeviceId: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            GPMLogger.logDebugAndroid("GetCSDeviceId: " + e.getMessage());
        } catch (IllegalAccessException e) {
            GPMLogger.logDebugAndroid("GetCSDeviceId: " + e.getMessage());
        } catch (InvocationTargetException e) {
            GPMLogger.logDebugAndroid("GetCSDeviceId: " + e.getMessage());
        }

        return deviceId;
    }

    public static void setUuids(String trace_uuid, String session_uuid, String match_uuid){
        try {
            Class crashReportClass = Class.forName("com.dravovik.crashsight.crashreport.CrashReport");
            // All three setters are resolved before any is called, so if one is missing, none of
            // the UUIDs are set.
            Method setTraceUUIDMethod = crashReportClass.getMethod("setTraceUUID", new Class[]{ String.class });
            Method setSessionUUIDMethod = crashReportClass.getMethod("setSessionUUID", new Class[]{ String.class });
            Method setMatchUUIDMethod = crashReportClass.getMethod("setMatchUUID", new Class[]{ String.class });
            // Calls run in the order trace, session, match; if one throws, the later ones are
            // skipped.
            setTraceUUIDMethod.invoke(null,trace_uuid);
            setSessionUUIDMethod.invoke(null,session_uuid);
            setMatchUUIDMethod.invoke(null,match_uuid);
        } catch (ClassNotFoundException e) {
            GPMLogger.logDebugAndroid("set uuid error: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            GPMLogger.logDebugAndroid("set uuid error: " + e.getMessage());
        } catch (IllegalAccessException e) {
            GPMLogger.logDebugAndroid("set uuid error: " + e.getMessage());
        } catch (InvocationTargetException e) {
            GPMLogger.logDebugAndroid("set uuid error: " + e.getMessage());
        }
    }
}
