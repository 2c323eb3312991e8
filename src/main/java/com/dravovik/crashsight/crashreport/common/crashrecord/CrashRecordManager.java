package com.dravovik.crashsight.crashreport.common.crashrecord;

import android.content.Context;

import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.crash.cc.CcStrategy;

/**
 * Decides whether the registered modules may start: not when the strategy switches the crash
 * reporter off, nor when the app's channel is one that the manifest disables it for.
 */
public class CrashRecordManager {

    private static CrashRecordManager sInstance;

    private CrashRecordManager() {
    }

    public static synchronized CrashRecordManager init(Context context) {
        sInstance = new CrashRecordManager();
        return sInstance;
    }

    public boolean canInit(int moduleId) {
        if (CcStrategy.IS_CRASHSIGHT_DISABLE.getValue()) {
            ELog.warn("[record] module %d not started: disabled by strategy", moduleId);
            return false;
        }
        ComInfoManager comInfo = ComInfoManager.getInstance();
        if (comInfo != null && comInfo.disableCrashSightChannels != null
                && comInfo.disableCrashSightChannels.contains(comInfo.appChannel)) {
            ELog.warn("[record] module %d not started: channel %s disabled", moduleId,
                    comInfo.appChannel);
            return false;
        }
        return true;
    }
}
