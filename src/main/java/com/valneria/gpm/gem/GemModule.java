/*
 * Runs a performance-monitoring module. The first successful handleRequest starts a "gem-work"
 * HandlerThread, initializes device listeners and sets up login-step reporting, call-mode
 * recording, speed tests and connectivity tests. Later callbacks check their fields on the calling
 * thread and then hand the work to postSafeInWorkHandler, which queues it on that worker and logs
 * any Throwable. onDataReady ends the current GameCollector through onRelease, which first
 * summarizes the frame rates taken from Routine, and then creates a new collector; reportFps feeds
 * frame statistics into the current collector. The create time and openId are kept in the
 * "tri_cfg" SharedPreferences, and until handleRequest has set workHandler, every posted task is
 * dropped.
 */
package com.valneria.gpm.gem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.valneria.gpm.apm.Routine;
import com.valneria.gpm.gem.base.lifecycle.ActivityLifecycleCallbacksWrapper;
import com.valneria.gpm.gem.base.lifecycle.ActivityLifecycleDetector;
import com.valneria.gpm.gem.base.report.GemReportHelper;
import com.valneria.gpm.gem.base.sys.BatteryListener;
import com.valneria.gpm.gem.base.sys.DevicesInfo;
import com.valneria.gpm.gem.base.sys.Hardware;
import com.valneria.gpm.gem.base.sys.NetworkUtils;
import com.valneria.gpm.gem.base.sys.SystemInfo;
import com.valneria.gpm.gem.base.utils.AppInfoHelper;
import com.valneria.gpm.gem.base.utils.CollectionCompat;
import com.valneria.gpm.gem.core.call.CallRecorder;
import com.valneria.gpm.gem.core.connect.ConnectivityTester;
import com.valneria.gpm.gem.core.game.ControllerInfo;
import com.valneria.gpm.gem.core.game.GameCollector;
import com.valneria.gpm.gem.core.login.LoginEventRecorder;
import com.valneria.gpm.gem.core.speed.SpeedTestManager;
import com.valneria.gpm.portal.SessionState;
import com.valneria.gpm.reporter.TDMReportExecStatusHelper;
import com.valneria.gpm.template.CCStrategyTemplate;
import com.valneria.gpm.template.GPMModuleTemplate;
import com.valneria.gpm.utils.DeviceInfoHelper;
import com.valneria.gpm.utils.GPMLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class GemModule extends GPMModuleTemplate {
    /**
     * Set once by handleRequest and never cleared in this class, so any later call returns 10001.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    // Work thread handler
    private Handler workHandler = null;

    // Report helper
    private GemReportHelper reportHelper = null;

    /**
     * Filled by onCommand or loaded lazily from SharedPreferences by getOpenId.
     */
    private String openId = null;
    /**
     * roleName and roleId are set by onNetworkChanged and are read only when a GameCollector is
     * built, so only collectors created after that call see the new values.
     */
    private String roleName = null;
    private String roleId = null;
    /**
     * Read from the strategy key "login" during init4Biz; when false, onStepEvent and
     * onTaggedEvent return before posting anything.
     */
    private boolean loginSwitch = true;
    private CallRecorder callRecorder = null;
    /**
     * True from the moment onReset queues a timeout detection until that task finishes, so
     * overlapping onReset calls are refused.
     */
    private AtomicBoolean timeoutDetecting = new AtomicBoolean(false);

    public GemModule(String moduleId,
                     String moduleTag,
                     CCStrategyTemplate strategy,
                     TDMReportExecStatusHelper execStatusHelper,
                     SessionState sessionState,
                     DeviceInfoHelper deviceInfoHelper) {
        super(moduleId,
                moduleTag,
                strategy,
                execStatusHelper,
                sessionState,
                deviceInfoHelper);
    }

    @Override
    public int handleRequest(String ticket, String location, boolean reportGold) {
        try {
            // try start
            if (context == null) {
                return 10002;
            }

            // enable logging
            if (reportGold) {
                // This runs before the duplicate check, so a repeat call with reportGold still
                // re-enables logging.
                onInit();
            }

            // lock
            if (initialized.get()) {
                return 10001;
            }

            // initialize
            initialized.set(true);

            // instance
            reportHelper = new GemReportHelper(reportGold, this);

            // report helper with create time
            reportHelper.reportInitEvent(getCreateTime(), reportGold);

            // worker handler
            final HandlerThread ht = new HandlerThread("gem-work");
            // The thread must be started before its looper exists for the Handler below.
            ht.start();
            // workHandler must be assigned before init4Biz, because postSafeInWorkHandler silently
            // drops tasks while it is null.
            workHandler = new Handler(ht.getLooper());

            // Device, battery and hardware info are prepared before the business setup, which
            // later reads DevicesInfo values when building login reports.
            initDevices();

            // activity lifecycle ready
            ActivityLifecycleDetector.init(context);

            // init biz
            init4Biz();

            // lifecycle callback on resume
            ActivityLifecycleDetector.addCallbacksWrapper(new ActivityLifecycleCallbacksWrapper() {
                @Override
                public void onActivityResumed(Activity activity) {
                    super.onActivityResumed(activity);

                    // update the battery status
                    BatteryListener.refresh();
                }
            });
        } catch (Exception e) {
            // The flag was already set, so after a failure here every further call returns 10001
            // instead of retrying.
            return 10004;
        }
        return 0;
    }

    /**
     * Returns the first-run time in epoch seconds, using -1 as the "not stored" marker. For
     * example, 1,700,000,000,000 ms is stored as 1,700,000,000, which still fits in an int.
     */
    private int getCreateTime() {
        final SharedPreferences sp = context.getSharedPreferences("tri_cfg", Context.MODE_PRIVATE);
        int ct = sp.getInt("create_time", -1);
        if (-1 == ct) {
            ct = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

            sp.edit().putInt("create_time", ct).apply();
        }
        return ct;
    }

    /**
     * Any exception is caught below, which skips the remaining steps while handleRequest still
     * returns 0.
     */
    private void init4Biz() {
        try {
            // login
            loginSwitch = strategy.getBool("login", true);

            // Login recording is set up on the worker thread and is given workHandler for its own
            // work.
            postSafeInWorkHandler(new Runnable() {
                @Override
                public void run() {
                    LoginEventRecorder.init(workHandler, new LoginEventRecorder.ReportHints() {
                        @Override
                        public void report(String eventName, Map params) {
                            // 附加参数
                            final Map<String, String> dataMap = CollectionCompat.newHashMap(params.size() + 12);

                            // 拷贝
                            dataMap.putAll(params);

                            // Keys added after the copy overwrite any caller entry with the same
                            // name, for example "xg" or "ldns".
                            GPMLogger.logVerbose("[loginInfo] " + params.toString());

                            // 添加附加信息
                            dataMap.put("version", "8.3.6.2.3.1");
                            dataMap.put("devices", "-1");
                            dataMap.put("wifi_rssi", String.valueOf(DevicesInfo.getWifiRssi(context)));
                            dataMap.put("gate_delay", "-1");
                            dataMap.put("wifi_speed", String.valueOf(DevicesInfo.getWifiSpeed(context)));
                            dataMap.put("free_storage", String.valueOf(SystemInfo.getFreeStorage(context)));
                            dataMap.put("total_storage", String.valueOf(SystemInfo.getTotalStorage()));
                            dataMap.put("signal_level", String.valueOf(DevicesInfo.getSignalLevel()));
                            dataMap.put("xg", DevicesInfo.getNetworkGeneration(context));
                            dataMap.put("totalmem", String.valueOf(SystemInfo.getTotalMemory(context)));
                            dataMap.put("ldns", NetworkUtils.getDnsServers(context));
                            dataMap.put("AppChannel", String.valueOf(AppInfoHelper.getAppChannel(context)));

                            // report
                            final String key = "gsdk_report_" + eventName;
                            // This callback can run later, so reportHelper is checked again when
                            // it fires.
                            if (null != reportHelper) {
                                reportHelper.reportEvent(key, dataMap);
                            }
                        }
                    });
                }
            });

            // Record call mode
            callRecorder = new CallRecorder(workHandler, reportHelper, 60000L);
            // Set period, get from CC
            final int modeFreq = strategy.getInt("mode_freq", 60);
            // The strategy value is in seconds; the default of 60 becomes a period of 60000 ms.
            callRecorder.setPeriod(modeFreq * 1000L);

            // Speed test targets: CC
            final String tcpTarget = strategy.getString("tcp", "", "");
            // Both targets default to empty strings when the strategy has no value.
            final String udpTarget = strategy.getString("udp", "", "");

            // Test speed
            SpeedTestManager.init(context, reportHelper, tcpTarget, udpTarget);
            // Speed test protocol: CC
            postSafeInWorkHandler(new Runnable() {
                @Override
                public void run() {
                    // SpeedTestManager.init runs synchronously above, so this queued protocol
                    // setting always comes after it; the default is "down".
                    SpeedTestManager.setUpProtocol(strategy.getString("up_protocol", "down", "down"));
                }
            });

            // Connectivity test
            ConnectivityTester ct = new ConnectivityTester(strategy, reportHelper);
            // The connectivity test starts right away on the calling thread's setup path, using
            // the same strategy and report helper.
            ct.start();
        } catch (Exception e) {
            // Errors are only logged; initialized stays true, so setup is not retried.
            GPMLogger.logInfo("[GemModule] init4Biz: exception:" + e);
        }
    }

    private void initDevices()
    {
        DevicesInfo.init(context);

        BatteryListener.init(context);

        Hardware.refresh(context, deviceInfoHelper);
    }

    /**
     * Volatile because the null checks read it on caller threads while the worker thread creates
     * and clears it.
     */
    private volatile GameCollector gameCollector = null;

    // Error code to message
    @Override
    public String getStateName(int stateCode) {
        // 10004, which handleRequest returns on exceptions, falls to the default and becomes
        // "unknown: 10004".
        switch (stateCode) {
            case 10001: {
                return "duplicate init";
            }
            case 10002: {
                return "context is null";
            }
            case 10003: {
                return "disabled by cc";
            }
            default: {
                return "unknown: " + stateCode;
            }
        }
    }

    // Work context
    public void postSafeInWorkHandler(final Runnable task) {
        // The field is read once, so the null check and the post use the same handler.
        final Handler handler = workHandler;
        if (null == handler) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Throwables are caught so a failing task is only logged and does not escape into
                // the worker looper.
                try {
                    task.run();
                } catch (Throwable throwable) {
                    GPMLogger.logInfo("[GemModule] postSafeInWorkHandler: exception:" + throwable);
                }
            }
        });
    }

    @Override
    public void onRelease() {
        // This check on the calling thread only avoids a needless post; the queued task checks
        // again, because an earlier queued task may have replaced or cleared the collector.
        if (null == gameCollector) {
            GPMLogger.logWithCode(-1, "End");
            GPMLogger.logWarning("[GemModule] markLevelFin: null == mGameCollector");
            return;
        }
        
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                // not null
                if (null != gameCollector) {
                    // collect fps
                    collectFpsSync();

                    // The frame summary is pushed first, so the collector receives setFpsStats
                    // before it ends.
                    gameCollector.endCollect();

                    // Clearing the field makes later onFrameStats and onSceneChanged calls return
                    // early until onDataReady builds a new collector.
                    gameCollector = null;
                }
            }
        });
    }

    /**
     * Builds a frame-rate summary from Routine's list and passes it to reportFps. It is called
     * from onRelease's worker task, so it runs on the worker thread.
     */
    private void collectFpsSync() {
        try {
            final GameCollector gc = gameCollector;
            if (null == gc) {
                GPMLogger.logWarning("[GemModule] collectFpsSync: null == mGameCollector");
                return;
            }
            final ControllerInfo ctrl = gc.getControllerInfo();
            // With no frames or no controller thresholds there is nothing to classify, so nothing
            // is reported.
            final List<Float> frames = Routine.drainFrameRates();
            if (frames.size() == 0 || ctrl == null) {
                GPMLogger.logWarning("frames buffer is zero");
                return;
            }

            final Iterator<Float> iterator = frames.iterator();
            // A negative start value (-255) makes the first sample skip the change comparison,
            // because changes are only measured when previous > 0.
            float previous = -0xff;
            float sum = 0;
            // This starts high so the first sample always becomes the minimum; max starts at 0 for
            // the same reason.
            float min = 10000000;
            float max = 0;

            int unstableCount = 0;
            int smallDropCount = 0;
            int bigDropCount = 0;
            int lowFps = 0;
            int normalFps = 0;
            int highFps = 0;

            final StringBuilder builder = new StringBuilder();
            while (iterator.hasNext()) {
                float fps = iterator.next();
                // Sum
                sum += fps;
                // Min
                if (min > fps) {
                    min = fps;
                }
                // Max
                if (max < fps) {
                    max = fps;
                }

                // Compute level
                if (fps < ctrl.lowFpsThreshold) {
                    lowFps++;
                } else if (fps < ctrl.normalFpsThreshold) {
                    normalFps++;
                } else if (fps < ctrl.highFpsThreshold) {
                    highFps++;
                }

                // Compute change
                builder.append(fps + ",");
                // A previous sample of 0 fps also skips the comparison for the sample that follows
                // it.
                if (previous > 0) {
                    // For example, 60 then 45 gives -15, a big drop; 60 then 54 gives -6, a small
                    // drop; 60 then 57 gives -3, neither.
                    float itemChange = fps - previous;
                    // big drop
                    if (itemChange < -10) {
                        bigDropCount++;
                    } else if (itemChange >= -10 && itemChange < -4) {
                        smallDropCount++;
                    }
                    // Unstable
                    if (itemChange <= ctrl.unstableThreshold) {
                        // This is counted independently of the drop buckets, so one change can
                        // count as both a drop and unstable.
                        unstableCount++;
                    }
                }
                // Remember
                previous = fps;
            }
            // The arguments are the average fps, then max and min truncated to int (59.7 becomes
            // 59), and the sample count. The big-drop count goes into the depth slot and the
            // small-drop count into the jank slot. The details string keeps a trailing comma, as
            // in "60.0,45.0,".
            reportFps((float)(sum / frames.size()), (int)max, (int)min, frames.size(), bigDropCount, smallDropCount, unstableCount, lowFps, normalFps, highFps, builder.toString());
        } catch (Throwable throwable) {}
    }

    @Override
    public void onDataReady(final String scene) {
        // The release task is queued first on the same worker, so the old collector ends before
        // the new one is created.
        onRelease();

        // Returning here still leaves the earlier release queued.
        if (null == context || null == reportHelper) {
            GPMLogger.logWithCode(-1, "Start");
            GPMLogger.logWarning("[GemModule] markLevelLoad: null == mContext || null == mGemReportHelper");
            return;
        }

        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                // roleName and roleId are read when this task runs, not when onDataReady was
                // called.
                gameCollector = new GameCollector(
                        context,
                        strategy,
                        deviceInfoHelper,
                        reportHelper,
                        scene,
                        roleName,
                        roleId);
                gameCollector.startCollect(onFpsNotifyObserver);
            }
        });
    }

    @Override
    public void onFrameStats(final float fps, final int max, final int min, final int length, final int depth, final int jank, final int unstable, final int low, final int normal, final int high, final String details) {
        // Only a cheap early exit; reportFps checks the collector again on the worker thread.
        if (null == gameCollector) {
            GPMLogger.logWithCode(-1, "saveFps");
            GPMLogger.logWarning("[GemModule] saveFps: null == mGameCollector");
            return;
        }

        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                reportFps(fps, max, min, length, depth, jank, unstable, low, normal, high, details);
            }
        });
    }

    @Override
    public void onSceneChanged(final String gpuInfo) {
        if (null == gameCollector) {
            GPMLogger.logWithCode(-1, "saveGpuInfo");
            GPMLogger.logWarning("[GemModule] saveGpuInfo: null == mGameCollector");
            return;
        }

        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                // Checked again because a queued onRelease may have cleared the collector by now.
                if (null != gameCollector) {
                    gameCollector.setGpuModel(gpuInfo);
                }
            }
        });
    }

    @Override
    public void onCustomEvent(final String eventName, Map eventParams) {
        // Context and report helper are required
        if (null != context && null != reportHelper) {
            // A null map is replaced; a caller-supplied map is changed in place by the two puts
            // below.
            if (null == eventParams) {
                eventParams = CollectionCompat.newHashMap(2);
            }

            // Network type
            eventParams.put("xg", DevicesInfo.getNetworkGeneration(context));

            // LDNS
            eventParams.put("ldns", NetworkUtils.getDnsServers(context));

            // Report now
            reportHelper.reportEvent(eventName,
                    eventParams);
        } else {
            // invalid params
            GPMLogger.logWarning("[GemModule] setOpenId: null == mContext || null == mGemReportHelper");
            // This branch runs until handleRequest has created reportHelper.
            GPMLogger.logWithCode(-1, "ReportEvent");
        }
    }

    @Override
    public void onStepEvent(
            final String eventCategory,
            final int uuid,
            final int stepValue,
            final int uuid2,
            final String extra1,
            final String extra2,
            final boolean isEndStep,
            final boolean forceReport) {
        // A null workHandler means handleRequest has not succeeded yet.
        if (null == workHandler || null == eventCategory) {
            GPMLogger.logWarning("[GemModule] postStepEvent: null == mWorkHandler || null == eventCategory");
            GPMLogger.logWithCode(-1, "SetEvent");
            return;
        }

        // Login switch is closed by CC
        if (!loginSwitch) {
            GPMLogger.logDebugAndroid("[GemModule] postStepEvent: mLoginSwitch == false");
            GPMLogger.logWithCode(0, "SetEvent");
            return;
        }

        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                // Only some arguments are used: stepValue is passed as a boolean that is true when
                // it equals 0, along with eventCategory, uuid, forceReport, extra1 and isEndStep.
                LoginEventRecorder.recordStep(eventCategory, uuid, stepValue == 0, forceReport, extra1, isEndStep);
            }
        });
    }

    @Override
    public void onInit() {
        // handleRequest calls this when reportGold is set, so logging is turned on before setup
        // begins.
        GPMLogger.enableLogging();
        GPMLogger.setMessageObserver(onLogObserver);
    }

    @Override
    public void onReset() {
        // Refuses a second detection while one is still queued or running.
        if (timeoutDetecting.get()) {
            GPMLogger.logWithCode(-1, "DetectInTimeout");
            GPMLogger.logWarning("[GemModule] detectInTimeout: mIsTimeOutDetecting == true");
            return;
        }

        if (null == workHandler) {
            GPMLogger.logWithCode(-1, "DetectInTimeout");
            GPMLogger.logWarning("[GemModule] detectInTimeout: null == mWorkHandler");
            return;
        }

        // The flag is set before posting, so a call made before the task runs is also refused.
        timeoutDetecting.set(true);

        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                try {
                    SpeedTestManager.detectInTimeout();

                    GPMLogger.logWithCode(0, "DetectInTimeout");
                } finally {
                    // finally clears the flag even if detectInTimeout throws, so later resets are
                    // not blocked forever.
                    timeoutDetecting.set(false);
                }
            }
        });
    }

    @Override
    public void onTaggedEvent(final String jsonSetTag, final Map setParams) {
        // Null pointer check
        if (null == workHandler || null == setParams) {
            GPMLogger.logWarning("[GemModule] addCustomParamsInStepEvent: null == mWorkHandler || null == eventParams");
            GPMLogger.logWithCode(-1000, "SetEvent");
            return;
        }

        // closed by cc
        if (!loginSwitch) {
            GPMLogger.logDebugAndroid("[GemModule] addCustomParamsInStepEvent: mLoginSwitch == false");
            GPMLogger.logWithCode(0, "SetEvent");

            return;
        }

        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                LoginEventRecorder.addExtras(jsonSetTag, setParams);
            }
        });
    }

    @Override
    public void onKeyValueLog(String jsonSetTag, String jsonSetTag2) {
        try {
            // Invalid JSON lands in the catch below and only logs a warning. Every value is turned
            // into text, so 5 becomes "5" and a nested object becomes its JSON text.
            final JSONObject jsonObject = new JSONObject(jsonSetTag2);
            final Map<String, String> params = new HashMap<String, String>();
            final Iterator<String> keyIterator = jsonObject.keys();

            String key = null;
            while (keyIterator.hasNext()) {
                key = keyIterator.next();
                params.put(key, String.valueOf(jsonObject.get(key)));
            }

            // call
            onTaggedEvent(jsonSetTag, params);
        } catch (Throwable e) {
            GPMLogger.logWarning("[GemModule] addCustomParamsInStepEvent parse json failed");
        }
    }

    @Override
    public void onConfigUpdated(final Map keyValueData) {
        // Null pointer check
        if (null == context || null == reportHelper || null == keyValueData) {
            // All three values are required, so this refuses work until handleRequest has set up
            // reportHelper.
            GPMLogger.logWithCode(-1000, "Start");
            GPMLogger.logWarning("[GemModule] addCustomParamsInGame: null == mContext || null == mGemReportHelper || null == eventParams");
            return;
        }
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                // The static call adds the parameters at class level rather than to the current
                // collector instance.
                GameCollector.addExtraParams(keyValueData);
            }
        });
    }

    @Override
    public void onFeatureChanged(String jsonOfSetGameParams) {
        try {
            final JSONObject jsonObject = new JSONObject(jsonOfSetGameParams);

            final Map<String, String> params = new HashMap<String, String>();

            final Iterator<String> keyIterator = jsonObject.keys();

            String key = null;
            while (keyIterator.hasNext()) {
                key = keyIterator.next();
                params.put(key, String.valueOf(jsonObject.get(key)));
            }

            // The flattened string map goes through the same null checks and worker posting as a
            // direct call.
            onConfigUpdated(params);
        } catch (Throwable e) {
            GPMLogger.logWarning("[GemModule] addCustomParamsInGame parse json failed");
        }

    }

    @Override
    public void onNetworkChanged(String roleName, String roleId) {
        // Only collectors created by later onDataReady calls use these values.
        this.roleName = roleName;
        this.roleId = roleId;
    }

    @Override
    public void onResolutionChanged(int width, int height) {
    }

    @Override
    public void onCommand(String openId) {
        // The field is updated even when there is no context, in which case it is not persisted.
        this.openId = openId;

        final Context ctx = context;
        if (null == ctx) {
            GPMLogger.logWarning("[GemModule] setOpenId: null == mContext");
            return;
        }

        final SharedPreferences sp = ctx.getSharedPreferences("tri_cfg", Context.MODE_PRIVATE);
        // getOpenId reads this "openid" entry when the field is empty.
        sp.edit().putString("openid", openId).apply();
    }

    @Override
    public void onPropertyChanged(String jsonPayload, String obb) {
        try {
            final JSONObject jsonObject = new JSONObject(obb);
            final Map<String, String> params = new HashMap<String, String>();
            final Iterator<String> keyIterator = jsonObject.keys();

            String key = null;
            while (keyIterator.hasNext()) {
                key = keyIterator.next();
                params.put(key, String.valueOf(jsonObject.get(key)));
            }

            onCustomEvent(jsonPayload, params);
        } catch (Throwable e) {
            GPMLogger.logWarning("[GemModule] postEvent parse json failed");
        }
    }

    public String getOpenId() {
        // Lazily fills the field from the "openid" preference, using "UNKNOWN" when there is no
        // context or no stored value. The fallback is cached too, so a value stored later is seen
        // only after onCommand sets the field.
        if (null == openId) {
            final Context ctx = context;
            if (null == ctx) {
                openId = "UNKNOWN";
            } else {
                // stored locally
                final SharedPreferences sp = ctx.getSharedPreferences("tri_cfg", Context.MODE_PRIVATE);
                openId = sp.getString("openid", "UNKNOWN");
            }
        }
        return openId;
    }

    /**
     * Reads the collector once so a concurrent onRelease clearing it cannot cause a null
     * dereference; errors from setFpsStats are swallowed.
     */
    private void reportFps(final float fps, final int max, final int min, final int length, final int depth, final int jank, final int unstable, final int low, final int normal, final int high, final String details) {
        try {
            final GameCollector gc = gameCollector;
            if (null != gc) {
                gc.setFpsStats(fps, max, min, length, depth, jank, unstable, low, normal, high, details);
            }
        } catch (Throwable throwable) {}
    }

}
