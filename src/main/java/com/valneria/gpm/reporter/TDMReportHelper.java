package com.valneria.gpm.reporter;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.portal.SessionState;

/**
 * One named report event, built up in the native reporter and sent by report(). complete() adds
 * the session's ids; report() sends the event once and frees it.
 */
public class TDMReportHelper {
    private long handle;

    public TDMReportHelper(String eventName) {
        handle = GPMNativeHelper.createReportEvent(eventName);
    }

    public void addInfo(String key, String value) {
        if (handle != 0 && key != null) {
            GPMNativeHelper.addSS(handle, key, value == null ? "" : value);
        }
    }

    public void complete() {
        SessionState session = SessionState.getInstance();
        addInfo("appid", session.getAppId());
        addInfo("session_id", session.getSessionId());
        addInfo("device_id", session.getDeviceId());
        addInfo("ts", String.valueOf(System.currentTimeMillis()));
    }

    public void report() {
        if (handle == 0) {
            return;
        }
        GPMNativeHelper.report(handle);
        GPMNativeHelper.destroyReportEvent(handle);
        handle = 0;
    }
}
