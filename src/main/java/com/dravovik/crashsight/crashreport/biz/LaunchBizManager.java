/*
 * Each time init runs with a ComInfoManager present, it writes one launch record for this process
 * and then follows the app's activities. The record is a TYPE_LAUNCHED UserInfoBean copied from
 * ComInfoManager's current values, marshalled into DbManager prefs under module 1001. PageTracker
 * then writes the foreground flag, page name and resume/pause times back into that same shared
 * ComInfoManager as activities start, resume, pause and stop.
 */
package com.dravovik.crashsight.crashreport.biz;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dravovik.crashsight.CrashSightStrategy;
import com.dravovik.crashsight.crashreport.common.db.DbManager;
import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.common.utils.Utils;

/**
 * Launch and session statistics: keeps a launch record (UserInfoBean, TYPE_LAUNCHED) of this
 * process for the sender, and follows the activities to tell ComInfoManager the current page and
 * whether the app is in the foreground.
 */
public class LaunchBizManager {

    public static final int MODULE_ID = 1001;
    public static final String KEY_LAUNCH = "launch_";

    private LaunchBizManager() {
    }

    /**
     * The record is saved before the callbacks are registered. When the application context is not
     * an Application, there is a launch record but no page tracking.
     */
    public static synchronized void init(Context context, CrashSightStrategy strategy) {
        ComInfoManager comInfo = ComInfoManager.getInstance();
        if (comInfo == null) {
            return;
        }
        saveLaunchRecord(comInfo);
        Context appContext = Utils.getApplicationContext(context);
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(new PageTracker(comInfo));
        }
    }

    /**
     * The key is per process: a process "com.app:push" saves under "launch_com.app:push", so each
     * process replaces only its own record. The save is async with no listener. With no DbManager
     * yet the record is dropped, but the log line still runs.
     */
    private static void saveLaunchRecord(ComInfoManager comInfo) {
        UserInfoBean bean = new UserInfoBean();
        bean.type = UserInfoBean.TYPE_LAUNCHED;
        bean.processName = comInfo.processName;
        bean.userName = comInfo.getUserId();
        bean.recordTime = System.currentTimeMillis();
        bean.launchTime = comInfo.getAppLaunchTime();
        bean.lastSessionId = comInfo.getSessionId();
        bean.isFrontProcess = comInfo.isMainProcess();
        bean.userKeyValue = comInfo.getCopyOfUserKeyValue();
        bean.serverKeyValue = comInfo.getCopyOfServerKeyValue();
        bean.userSceneTagStr = comInfo.getUserSceneTagStr();
        bean.serverSceneTag = comInfo.getServerSceneTag();
        bean.verName = comInfo.appVersion;
        bean.coldStart = 1;
        bean.serverEnv = ComInfoManager.serverEnv;
        DbManager dbManager = DbManager.getInstance();
        if (dbManager != null) {
            dbManager.savePref(MODULE_ID, KEY_LAUNCH + comInfo.processName, Utils.marshall(bean),
                    null, false);
        }
        ELog.info("[biz] launch of %s recorded", comInfo.processName);
    }

    /**
     * The app is in the foreground while one of its activities is started.
     */
    private static class PageTracker implements Application.ActivityLifecycleCallbacks {
        private final ComInfoManager comInfo;
        /**
         * Counts activities started but not yet stopped. Only its 0-to-1 and 1-to-0 steps change
         * the foreground flag.
         */
        private int started = 0;

        PageTracker(ComInfoManager comInfo) {
            this.comInfo = comInfo;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Example: A starts (0 to 1, foreground), B starts (2), A stops (1), B stops (0,
            // background).
            if (started++ == 0) {
                comInfo.setAppForeground(true);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            comInfo.currentPageName = activity.getClass().getName();
            comInfo.resumeTime = System.currentTimeMillis();
            // Every resume appends, so the list grows with each page visit, repeats included.
            comInfo.pageTracingList.add(comInfo.currentPageName);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            comInfo.pauseTime = System.currentTimeMillis();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The started > 0 check keeps the count from going below 0 when a stop arrives for an
            // activity that was started before this tracker was registered.
            if (started > 0 && --started == 0) {
                comInfo.setAppForeground(false);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
