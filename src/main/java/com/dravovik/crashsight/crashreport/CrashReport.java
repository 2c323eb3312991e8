package com.dravovik.crashsight.crashreport;

import com.dravovik.crashsight.CrashSightSdk;
import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;
import com.dravovik.crashsight.crashreport.common.utils.CLog;
import com.dravovik.crashsight.crashreport.common.utils.ELog;

/**
 * Public statics of the crash reporter. The performance monitor reaches the device id and uuid
 * setters by reflection, under these exact names. Before init2 they do nothing ("" for the id).
 */
public class CrashReport {

    public static void setDebug(boolean isDebug) {
        CrashSightSdk.isDebugMode = isDebug;
        ELog.isEnable = isDebug;
        ComInfoManager comInfo = ComInfoManager.getInstance();
        if (comInfo != null) {
            comInfo.isDebug = isDebug;
        }
    }

    private static ComInfoManager comInfo() {
        ComInfoManager comInfo = ComInfoManager.getInstance();
        if (comInfo == null) {
            CLog.error("Please init CrashSight first!");
        }
        return comInfo;
    }

    /**
     * The device id the app set, else the id kept for this installation.
     */
    public static String getBackendDeviceId() {
        ComInfoManager comInfo = comInfo();
        return comInfo == null ? "" : comInfo.getBackendDeviceId();
    }

    public static void setTraceUUID(String uuid) {
        ComInfoManager comInfo = comInfo();
        if (comInfo != null) {
            comInfo.setTraceUuid(uuid);
        }
    }

    public static void setSessionUUID(String uuid) {
        ComInfoManager comInfo = comInfo();
        if (comInfo != null) {
            comInfo.setSessionUuid(uuid);
        }
    }

    public static void setMatchUUID(String uuid) {
        ComInfoManager comInfo = comInfo();
        if (comInfo != null) {
            comInfo.setMatchUuid(uuid);
        }
    }
}
