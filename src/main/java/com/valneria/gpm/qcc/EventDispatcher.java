package com.valneria.gpm.qcc;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;

/**
 * Reports a device-class error event (its code and where it happened) to native.
 */
public class EventDispatcher {
    public static void reportEvent(int code, String where) {
        GPMLogger.logInfo("qcc event " + code + " " + where);
        GPMNativeHelper.postEvent(code, where);
    }
}
