/*
 * Samples process and device metrics on its own thread, about once per tick, and posts them to
 * native code through GPMNativeHelper. The constructor reads per-metric intervals and feature
 * flags from the APMCCStrategy. start() launches the thread only when the PSS, battery or traffic
 * interval is nonzero. Each tick, the thread blocks on three semaphores until a level is marked,
 * the activity is in the foreground and sampling is not paused; markLevel, onForeground and resume
 * release those semaphores. When local settlement is on, frame-rate samples go into a static
 * buffer that drainFrameRates empties for callers.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.view.WindowManager;

import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.receiver.BatteryMgr;
import com.valneria.gpm.utils.GPMLogger;
import com.valneria.gpm.utils.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class Routine implements Runnable, ActivityStatusChangedInterface {

    private volatile boolean inBackground;
    private volatile boolean levelMarked;
    private volatile boolean paused = false;
    /**
     * Float frames-per-second samples shared across the class; every access synchronizes on the
     * list itself, since run adds to it and drainFrameRates empties it from another thread.
     */
    private static List frameRates = new ArrayList();
    /**
     * Frame count and time from the previous tick; zero means there is no previous sample, so that
     * tick records no rate.
     */
    private static int lastFrameCount = 0;
    private static long lastFrameTimeMs = 0;
    private boolean reserved = false;
    private boolean localSettleEnabled = false;
    private boolean batterySaveMode = false;
    private int uid = -1;

    private volatile boolean gfxEnabled = false;
    /**
     * Largest totalPss seen since run began; run resets it to zero.
     */
    private volatile int maxPss;

    private Context context;
    private String processName = "";

    /**
     * Intervals are counted in loop ticks, and zero disables the metric; for example, pssInterval
     * 5 takes fresh PSS on ticks 0, 5, 10 and so on.
     */
    private int pssInterval, batteryInterval, netTrafficInterval, oomMemInterval, freshRateInterval;

    private ThermalStatusMgr thermalMgr = null;

    /**
     * The copy and the clear happen under one lock, so a sample added by run cannot slip in
     * between them and be lost; returns an empty list if nothing is buffered.
     */
    public static List drainFrameRates() {
        List outFrameRates = new ArrayList();
        synchronized (frameRates) {
            outFrameRates.addAll(frameRates);
            frameRates.clear();
        }

        return outFrameRates;
    }

    public Routine(Context context, APMCCStrategy settingConfig,String processName) {
        this.pssInterval = settingConfig.getPssIntervals();
        this.batteryInterval = settingConfig.getBatteryIntervals();
        this.netTrafficInterval = settingConfig.getNetTrafficIntervals();
        this.oomMemInterval = settingConfig.getOomMemFactorIntervals();
        this.freshRateInterval = settingConfig.getFreshRateIntervals();
        this.gfxEnabled = settingConfig.isFeatureEnabled("QUALCOMM_GFX");
        this.batterySaveMode = settingConfig.isFeatureEnabled("BATTERY_SAVE_MODE");
        this.context = context;

        // thermalMgr stays null below API 29, so each use of it is null-checked.
        if (Build.VERSION.SDK_INT >= 29) {
            this.thermalMgr = new ThermalStatusMgr(context, settingConfig);
        }

        this.processName = processName;

        // Same condition start() uses to decide whether the sampling thread runs.
        if (pssInterval != 0 || batteryInterval != 0 || netTrafficInterval != 0) {
            this.inBackground = false;
            this.levelMarked = false;
            this.maxPss = 0;
        }
        localSettleEnabled = settingConfig.isFeatureEnabled("LOCAL_SETTLE");

        if (localSettleEnabled) {
            GPMLogger.logInfo("local settlement enabled");
        } else {
            GPMLogger.logInfo("local settlement disabled");
        }

        // uid stays -1 if the package lookup fails, and that value skips the per-uid traffic
        // report in run.
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                this.uid = pi.applicationInfo.uid;
            } catch (PackageManager.NameNotFoundException e) {
                GPMLogger.logError("failed to get Uid");
            }
        }
    }

    /**
     * Each semaphore starts with zero permits, so the thread blocks until the matching markLevel,
     * onForeground or resume call. A release while nothing waits leaves a permit behind, which is
     * why the waits in run sit inside while loops that recheck the flag.
     */
    private Semaphore backgroundSem = new Semaphore(0);
    private Semaphore levelSem = new Semaphore(0);
    private Semaphore pauseSem = new Semaphore(0);

    /**
     * Called only on the first tick to post one-off state: battery save mode if that feature is
     * on, the thermal status, and the network type paired with a flag.
     */
    private void reportState() {
        if (batterySaveMode) {
            GPMNativeHelper.postBatterySaveMode(BatteryMgr.getBatterySaveMode(context, this.processName));
        }

        if (thermalMgr != null) {
            thermalMgr.reportThermalStatus();
        }

        Pair netStatus = NetworkUtil.getNetworkStatus(context);
        GPMNativeHelper.postNetworkState((Integer) netStatus.getFirst(), (Boolean) netStatus.getSecond());
    }

    @Override
    public void onBackground() {
        // Only sets the flag; the thread stops at its next background check, not at once.
        inBackground = true;

        if (thermalMgr != null) {
            thermalMgr.onBackground();
        }
    }

    @Override
    public void onForeground() {
        // Releases only on a real background-to-foreground change, so repeated calls do not pile
        // up permits; battery save mode is posted again on return.
        if (inBackground) {
            inBackground = false;
            backgroundSem.release();

            if (batterySaveMode) {
                GPMNativeHelper.postBatterySaveMode(BatteryMgr.getBatterySaveMode(context, this.processName));
            }
        }

        if (thermalMgr != null) {
            thermalMgr.onForeground();
        }
    }

    public void markLevel() {
        levelMarked = true;
        levelSem.release();
    }

    public void unmarkLevel() {
        // No release is needed; the thread blocks at the level check on its next tick.
        levelMarked = false;
    }

    public void resume() {
        paused = false;
        pauseSem.release();
    }

    public void pause() {
        // Takes effect at the pause check on the next tick.
        paused = true;
    }

    public void setGfxEnabled(boolean enable) {
        // Read at each fresh PSS sample, so a change applies from the next one.
        gfxEnabled = enable;
    }

    /**
     * Each call starts a new thread; oomMem or fresh-rate intervals on their own do not start one.
     */
    public void start() {
        if (pssInterval != 0 || batteryInterval != 0 || netTrafficInterval != 0) {
            Thread routineTh = new Thread(this);
            routineTh.setName("APM-Routine");
            routineTh.start();
        }
    }

    @Override
    public void onDestroy() {
        if(thermalMgr != null) {
            thermalMgr.onDestroy();
        }
    }

    @Override
    public void run() {
        // The loop never exits; i counts the ticks that got past all three waits.
        this.maxPss = 0;
        int i = 0;

        // Kept across ticks so the last sample can be posted again on ticks between fresh samples.
        MemInfoFetcher.PssInfo pssInfo = new MemInfoFetcher.PssInfo();
        // last sampled refresh rate, re-posted between samples
        int freshrate = 0;
        while (true) {
            if(localSettleEnabled){
                // frames per second since the previous tick
                int curFrameCount = GPMNativeHelper.getNativeFrames();
                long curFrameTimeMs = System.currentTimeMillis();
                float frameRate ;
                // Needs a previous nonzero count, a rising count and a later time. Example: count
                // 600 at 10000 ms, then 660 at 11000 ms, gives 60 / 1.0 s = 60 fps. The baseline
                // below updates even when no rate is recorded.
                if(( lastFrameCount != 0 ) && (curFrameCount > lastFrameCount)){
                    long timeDiffMs =  curFrameTimeMs - lastFrameTimeMs;
                    if((lastFrameTimeMs != 0) && ( curFrameTimeMs > lastFrameTimeMs)){
                        frameRate = (curFrameCount - lastFrameCount)*1.0f/(timeDiffMs/1000.0f);
                        synchronized (frameRates) {
                            frameRates.add(frameRate);
                        }
                    }
                }
                lastFrameCount = curFrameCount;
                lastFrameTimeMs =  curFrameTimeMs;
            }
            // After an interrupt, the loop logs it and rechecks the flag rather than going on.
            while (!levelMarked) {
                try {
                    GPMLogger.logVerbose("level is not mark, wait");
                    this.levelSem.acquire();
                    GPMLogger.logVerbose("level is marked, wakeup");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            while (inBackground) {
                try {
                    GPMLogger.logVerbose("Routine current state is background, wait");
                    this.backgroundSem.acquire();
                    GPMLogger.logVerbose("Routine current state wakwup");
                } catch (InterruptedException e) {
                    GPMLogger.logWarning("acquire mFbSem " + e.getMessage());
                }
            }

            while (paused) {
                try {
                    GPMLogger.logVerbose("level is pause, wait");
                    this.pauseSem.acquire();
                    GPMLogger.logVerbose("level is continue, wakeup");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Runs on the first tick only.
            if (i == 0) {
                reportState();
            }
            // Gated by the interval and the ApmLocalStrategy memory switch. Values are posted
            // every tick but fetched only on multiples of pssInterval; with interval 3, ticks 1
            // and 2 post the values from tick 0 again.
            if (this.pssInterval != 0 && ApmLocalStrategy.getInstance().isMem()) {
                if (i % this.pssInterval == 0) {
                    pssInfo = MemInfoFetcher.getPssInfo(context, gfxEnabled);
                    GPMNativeHelper.postPssValue(pssInfo.totalPss, pssInfo.graphics, pssInfo.other, pssInfo.swap);
                    if (pssInfo.totalPss > maxPss) {
                        maxPss = pssInfo.totalPss;
                    }

                    GPMLogger.logDebugAndroid("PSS SZ: " + pssInfo.totalPss);
                } else {
                    GPMNativeHelper.postPssValue(pssInfo.totalPss, pssInfo.graphics, pssInfo.other, pssInfo.swap);
                }
            }


            if (this.batteryInterval != 0 && (i % this.batteryInterval == 0) && ApmLocalStrategy.getInstance().isPower()) {
                BatteryMgr.postBatteryInfo(context, batterySaveMode);
            }

            // Per-uid counters are tagged 1 and sent only on API 28+ with a known uid; device
            // totals are tagged 2. An exception is logged and the tick carries on.
            if (this.netTrafficInterval != 0 && (i % this.netTrafficInterval == 0) && ApmLocalStrategy.getInstance().isNet()) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if(uid != -1) {
                            GPMNativeHelper.postNetTraffic(1,
                                    TrafficStats.getUidTxBytes(uid),
                                    TrafficStats.getUidTxPackets(uid),
                                    TrafficStats.getUidRxBytes(uid),
                                    TrafficStats.getUidRxPackets(uid)
                            );
                        }
                    }

                    GPMNativeHelper.postNetTraffic(2,
                            TrafficStats.getTotalTxBytes(),
                            TrafficStats.getTotalTxPackets(),
                            TrafficStats.getTotalRxBytes(),
                            TrafficStats.getTotalRxPackets()
                    );
                } catch (Exception e) {
                    GPMLogger.logError("System error while get traffic stats");
                }
            }

            // Unlike PSS, battery and traffic, this is not gated by ApmLocalStrategy.
            if (this.oomMemInterval != 0 && (i % this.oomMemInterval == 0)) {
                int factor = MemInfoFetcher.getTrimLevel();
                GPMNativeHelper.postOomMemFactor(factor);
            }

            // The rate is read only on multiples of freshRateInterval but posted every tick; a
            // failed read keeps the previous value, which is 0 before the first success.
            if (this.freshRateInterval != 0) {
                if (i % this.freshRateInterval == 0) {
                    try {
                        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                        freshrate = (int) wm.getDefaultDisplay().getRefreshRate();
                    } catch (Exception e) {
                        GPMLogger.logDebugAndroid(e.getMessage());
                    }
                }
                GPMNativeHelper.postFreshRate(freshrate);
            }


            ++i;

            try {
                // The real tick period is one second plus the sampling time and any waits; an
                // interrupt just ends the sleep early.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }
}
