package com.dravovik.crashsight.crashreport.common.info;

import com.dravovik.crashsight.crashreport.crash.cc.CcStrategy;

/**
 * State kept for telling out-of-memory exits apart: whether the app was last in the
 * foreground. Exists only while the strategy turns the OOM logger on.
 */
public class OomInfoManager {

    private static OomInfoManager sInstance;

    private boolean appForegroundLast = true;

    private OomInfoManager() {
    }

    /**
     * null while the strategy's OOM logger is off.
     */
    public static synchronized OomInfoManager getInstance() {
        if (sInstance == null && CcStrategy.ENABLE_OOM_LOGGER.getValue()) {
            sInstance = new OomInfoManager();
        }
        return sInstance;
    }

    public synchronized void setAppForegroundLast(boolean foreground) {
        appForegroundLast = foreground;
    }
}
