/*
 * When LOW_MEM_STATE_REPORT is on, registers ComponentCallbacks2 on the context and forwards
 * memory pressure to native code with the PSS from ApmInfoMgr. onTrimMemory posts type 1 with its
 * level, and onLowMemory posts type 2 with level 0. Both share lastReportTime, so one throttle
 * window covers both kinds, and nothing is posted while in the background. onDestroy unregisters
 * the callbacks.
 */
package com.valneria.gpm.apm;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.jni.GPMNativeHelper;

public class TrimMemMgr implements ActivityStatusChangedInterface {
    private Context context;

    private ComponentCallbacks2 callbacks;
    /**
     * Epoch seconds of the last post; -1 means nothing has been posted yet.
     */
    private long lastReportTime;

    private boolean inBackground;
    public TrimMemMgr(Context context, APMCCStrategy settingConfig){
        this.context = context;
        lastReportTime = -1;
        inBackground = false;
        if(settingConfig.isFeatureEnabled("LOW_MEM_STATE_REPORT")) {
            callbacks = new ComponentCallbacks2() {
                @Override
                public void onTrimMemory(int level) {
                    if(!inBackground) {
                        long current = System.currentTimeMillis() / 1000;
                        // The gap must be more than one whole second. Example: last 100, then
                        // current 101 is skipped and 102 is posted. A report that is skipped is
                        // lost, not deferred.
                        if (lastReportTime == -1 || current - lastReportTime > 1) {
                            GPMNativeHelper.postLowMemoryStatus(
                                    1,
                                    level,
                                    ApmInfoMgr.getInstance().getPss()
                            );
                            lastReportTime = current;
                        }
                    }
                }

                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    //do nothing
                }

                @Override
                public void onLowMemory() {
                    if(!inBackground) {
                        long current = System.currentTimeMillis() / 1000;
                        // Same throttle as onTrimMemory, on the shared timestamp, so a trim report
                        // just before also holds this one back.
                        if (lastReportTime == -1 || (current - lastReportTime) > 1) {
                            GPMNativeHelper.postLowMemoryStatus(
                                    2,
                                    0,
                                    ApmInfoMgr.getInstance().getPss()
                            );
                            lastReportTime = current;
                        }
                    }
                }
            };
            this.context.registerComponentCallbacks(callbacks);
        }
    }

    @Override
    public void onBackground() {
        inBackground = true;
    }

    @Override
    public void onForeground() {
        // There is no catch-up report on return; pressure seen while in the background is never
        // posted.
        if(inBackground){
            inBackground = false;
        }
    }


    @Override
    public void onDestroy() {
        // callbacks is null when the feature is off, since nothing was registered then.
        if(callbacks != null) {
            context.unregisterComponentCallbacks(callbacks);
        }
    }
}
