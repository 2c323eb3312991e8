/*
 * Serves as a singleton entry point that loads the native GPM library and fans each call out to a
 * list of monitoring modules. `initContext` must run first: it resolves an application `Context`,
 * sets up session and device data, and builds the APM and GEM modules unless the `disableSub` bits
 * exclude them. Until then the module list is empty, so every forwarding method does nothing. Most
 * forwarding methods pass two gates: a global feature check on `mCCStrategy`, then each module's
 * own strategy. Modules that fail the second check are skipped, sometimes with a log line.
 */
package com.valneria.gpm.portal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.gpm.apm.ApmInfoMgr;
import com.valneria.gpm.apm.ApmLocalStrategy;
import com.valneria.gpm.apm.ApmModule;
import com.valneria.gpm.apm.EngineMetaInfoHandler;
import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.cloudcontrol.GPMCCStrategy;
import com.valneria.gpm.cloudcontrol.GemCCStrategy;
import com.valneria.gpm.gem.GemModule;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.messageobserver.GeneralObserver;
import com.valneria.gpm.reporter.RequestImp;
import com.valneria.gpm.reporter.TDMReportExecStatusHelper;
import com.valneria.gpm.template.CCStrategyTemplate;
import com.valneria.gpm.template.GPMModuleTemplate;
import com.valneria.gpm.utils.DeviceInfoHelper;
import com.valneria.gpm.utils.GPMLogger;
import com.valneria.gpm.utils.WeSightConnection;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GPMAgent {
    static {
        // Runs once when the class is first initialized; if the library cannot be loaded the JVM
        // throws `UnsatisfiedLinkError` and the class fails to initialize, so no agent can be
        // created.
        System.loadLibrary("GPM");
    }

    /**
     * Process-wide cache filled lazily by `getApplication` through reflection; it stays null if
     * every lookup attempt fails, so later calls retry.
     */
    private static Application mApplication = null;
    /**
     * Volatile so the double-checked locking in `getInstance` never hands another thread a
     * reference to a partly constructed agent.
     */
    private static volatile GPMAgent sInstance = null;

    /**
     * Holds the application context, not the caller's context, and is assigned only in
     * `initContext`; `getApmInfo`, `getDiskStorageAvailableSizeInKiB` and `getSDKDefinedDeviceID`
     * treat null as "not initialized".
     */
    private Context mContext = null;

    /**
     * Modules receive forwarded calls in insertion order, APM before GEM; the list is only
     * appended to inside `initContext`.
     */
    private List<GPMModuleTemplate> mSDKKitList = null;
    private SessionState mSessionState = null;
    private DeviceInfoHelper mDeviceInfoHelper = null;
    /**
     * Global gate checked before the per-module strategies; a feature it reports disabled is
     * dropped for every module regardless of their own settings.
     */
    private CCStrategyTemplate mCCStrategy = null;
    private TDMReportExecStatusHelper mTdmReporterExecStatusHelper = null;

    /**
     * Set to true before the modules are built, so a second `initContext` returns 10001 even if
     * the first one's module setup produced a nonzero result.
     */
    private boolean mIsInitContext = false;

    /**
     * Constants used by ordinal as bits of `disableSub`: None is 0 and adds no bit, APM is bit
     * value 1 and GEM is bit value 2.
     */
    enum GPMComponentDisableFlag {
        GPMComponentDisableNone,
        GPMComponentDisableAPM,
        GPMComponentDisableGEM
    }

    /**
     * Creates the empty module list and the global strategy; `mSessionState` stays null until
     * `initContext` or `disableDomCDNDomain` fetches the shared session state.
     */
    public GPMAgent() {
        mSDKKitList = new ArrayList<GPMModuleTemplate>();
        mSessionState = null;
        mCCStrategy = new GPMCCStrategy();

        mTdmReporterExecStatusHelper = TDMReportExecStatusHelper.getInstance();
    }

    /**
     * Static so it can be called before `getInstance`; it only passes the URL on to the request
     * layer.
     */
    public static void SetValneRiaUploadURL(String serverurl) {
        RequestImp.SetUploadURL(serverurl);
    }

    /**
     * Fallback check against a fixed path on shared device storage; the file's presence alone, not
     * its contents, switches verbose mode on.
     */
    private static void checkVerboseMode() {
        // check /data/local/tmp/__apmtmode file
        File testFile = new File("/data/local/tmp/__apmtmode");
        boolean exist = testFile.exists();

        if (exist) {
            manualOpenVerboseMode();
        }
    }

    /**
     * Checks the app-private file of the same name first and only falls back to the shared path
     * when that file is absent, so either location enables verbose mode.
     */
    private void doCheckVerboseMode(Context context) {
        File testFile = context.getFileStreamPath("__apmtmode");
        if (testFile != null && testFile.exists()) {
            manualOpenVerboseMode();
        } else {
            checkVerboseMode();
        }
    }

    /**
     * Returns the cached `Application` or resolves it through the `ActivityThread` of the current
     * process by reflection; every reflective failure is logged and swallowed, so the result can
     * be null.
     */
    public static Application getApplication() {
        GPMLogger.logInfo("begin to call get  context");
        if (mApplication == null) {
            try {
                // Looked up by name because `ActivityThread` is not public SDK API; if the class
                // or its methods are missing, the matching catch below leaves `mApplication` null.
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                Object at = activityThread.getMethod("currentActivityThread").invoke(null);
                Object app = activityThread.getMethod("getApplication").invoke(at);
                mApplication = (Application) app;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                GPMLogger.logInfo("begin to call get  context " + e.getMessage());
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                GPMLogger.logInfo("begin to call get  context " + e.getMessage());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                GPMLogger.logInfo("begin to call get  context " + e.getMessage());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                GPMLogger.logInfo("begin to call get  context " + e.getMessage());
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                GPMLogger.logInfo("begin to call get  context " + e.getMessage());
            }
        }
        return mApplication;
    }

    /**
     * Uses double-checked locking: the unsynchronized read avoids taking the lock once the
     * instance exists, and the second read inside the lock stops two threads from both
     * constructing one.
     */
    public static GPMAgent getInstance() {
        if (sInstance == null) {
            synchronized (GPMAgent.class) {
                if (sInstance == null) {
                    sInstance = new GPMAgent();
                }
            }
        }

        return sInstance;
    }

    /**
     * Stores under a fixed key in the `BuglySdkInfos` preferences the same string `getSDKVersion`
     * returns; it writes only when the stored value differs, so repeated initializations leave the
     * file untouched.
     */
    private void initBuglyShareReport() {
        if (this.mContext == null) {
            GPMLogger.logInfo("Init Bugly failed");
            return;
        }

        SharedPreferences sharedPreferences;

        sharedPreferences = this.mContext.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String gemVersionStr = sharedPreferences.getString("BUGLY_APP_ID_PLACEHOLDER", "N/A");
            // The `N/A` default and a null both fail the final equality test, so this condition
            // reduces to "stored value is not the expected string".
            if (gemVersionStr == null || gemVersionStr.equals("N/A") || !gemVersionStr.equals("8.3.6.2.3.1")) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("BUGLY_APP_ID_PLACEHOLDER", "8.3.6.2.3.1");
                // `commit` writes synchronously on the calling thread, so the value is on disk
                // before `initContext` continues.
                editor.commit();
            }
        }
    }

    /**
     * Turns on both Java-side logging paths and the native debug and verbose switches together, so
     * a single marker file raises logging in both layers.
     */
    private static void manualOpenVerboseMode() {
        GPMLogger.logError("verbose mode");
        GPMLogger.enableLogging();
        GPMLogger.enableAndroidLogging();
        GPMNativeHelper.enableDebugMode();
        GPMNativeHelper.enableVerboseMode();
    }

    public static void startUpFinish() {
        ApmModule.recordStartUpTime();
    }

    /**
     * Forwards to every module with no feature gate, so it reaches modules even when the global
     * strategy disables other features.
     */
    public void PostFrame() {
        for (GPMModuleTemplate gpmModuleTemplate : this.mSDKKitList) {
            gpmModuleTemplate.onResume();
        }
    }

    /**
     * Only the `kMain` strategy type is also pushed to modules as a foreground change; other types
     * are just stored in the local strategy singleton. Modules are notified before the value is
     * stored.
     */
    public void SetLocalStrategy(int strategType, boolean value) {
        if (strategType == ApmLocalStrategy.StrategyType.kMain.ordinal()) {
            for (GPMModuleTemplate gpmModuleTemplate : this.mSDKKitList) {
                gpmModuleTemplate.onForegroundChanged(value);
            }
        }

        ApmLocalStrategy.getInstance().setLocalStrategy(strategType, value);
    }

    /**
     * Not gated by any strategy; every module receives the string.
     */
    public void TraceRoute(String ip) {
        for (GPMModuleTemplate gpmModuleTemplate : this.mSDKKitList) {
            gpmModuleTemplate.onActivityChanged(ip);
        }
    }

    /**
     * Guarded by the `MARK_LEVEL_FIN` key both globally and per module; a module whose strategy
     * disables the key is skipped and logged, and the others still receive the map.
     */
    public void addCustomParamsInGame(Map<String, String> map) {
        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_FIN")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("MARK_LEVEL_FIN")) {
                sdkKit.onConfigUpdated(map);
            } else {
                GPMLogger.logInfo("addCustomParamsInGame ignored by " + sdkKit.getModuleId());
            }
        }
    }

    /**
     * Both gates use `POST_STEP_EVENT`, the same key as `postStepEvent` and
     * `linkStepEventSession`, so one strategy setting turns all step-event calls on or off
     * together.
     */
    public void addCustomParamsInStepEvent(String key, Map<String, String> map) {
        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("POST_STEP_EVENT")) {
                sdkKit.onTaggedEvent(key, map);
            } else {
                GPMLogger.logInfo("addCustomParamsInStepEvent ignored by " + sdkKit.getModuleId());
            }
        }
    }

    /**
     * Paired with `endExtTag` through the shared `EXT_TAG_FUNC` key, so a module gets either both
     * the begin and end calls or neither.
     */
    public void beginExtTag(String tagName) {
        if (!mCCStrategy.isFeatureEnabled("EXT_TAG_FUNC")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("EXT_TAG_FUNC")) {
                sdkKit.onMessage(tagName);
            } else {
                GPMLogger.logDebugAndroid("beginExtTag ignored by " + sdkKit.getModuleId());
            }
        }
    }

    /**
     * Shares the `TAG_FUNC` key with `endTag`; note that `endTag` takes no name, so modules must
     * track the open tag themselves.
     */
    public void beginTag(String tagName) {
        if (!mCCStrategy.isFeatureEnabled("TAG_FUNC")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("TAG_FUNC")) {
                sdkKit.onWarning(tagName);
            } else {
                GPMLogger.logDebugAndroid("beginTag ignored by " + sdkKit.getModuleId());
            }
        }
    }

    /**
     * Returns the status from the first module whose strategy enables the feature and stops there;
     * later modules are not consulted. -1 means the global gate is off or no module is eligible.
     */
    public int checkDCLSByQcc(String dclsItem, String extraStr, String userType) {
        if (!mCCStrategy.isFeatureEnabled("CHECK_DECLS_BY_QCC")) {
            return -1;
        }
        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("CHECK_DECLS_BY_QCC")) {
                return sdkKit.checkStatus(dclsItem, extraStr, userType);
            } else {
                GPMLogger.logDebugAndroid("checkDCLSByQcc ignored by " + sdkKit.getModuleId());
            }
        }
        return -1;
    }

    /**
     * Same first-match rule as `checkDCLSByQcc`, but under its own feature key and calling the
     * module's synchronous query.
     */
    public int checkDCLSByQccSync(String dcls, String extraStr, String userType) {
        if (!mCCStrategy.isFeatureEnabled("CHECK_DECLS_BY_QCC_SYNC")) {
            return -1;
        }
        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("CHECK_DECLS_BY_QCC_SYNC")) {
                return sdkKit.queryResult(dcls, extraStr, userType);
            } else {
                GPMLogger.logDebugAndroid("checkDCLSByQccSync ignored by " + sdkKit.getModuleId());
            }
        }
        return -1;
    }

    /**
     * Returns the first eligible module's score, or -1 when the global gate is off or no module
     * qualifies.
     */
    public int checkDCLSByString(String dclsString, String userType, String arg3, String arg4) {
        if (!mCCStrategy.isFeatureEnabled("FEATURE_CHECK_DECLS_BY_STRING")) {
            return -1;
        }
        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("CHECK_DECLS_BY_QCC")) {
                return sdkKit.computeScore(dclsString, userType, arg3, arg4);
            } else {
                GPMLogger.logDebugAndroid("checkDCLSByString ignored by " + sdkKit.getModuleId());
            }
        }
        return -1;
    }

    /**
     * Modules that fail the per-module check are skipped silently here, unlike most forwarding
     * methods, which log the skip.
     */
    public void detectInTimeout() {
        if (!mCCStrategy.isFeatureEnabled("DETECH_IN_TIMEOUT")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("DETECH_IN_TIMEOUT")) {
                sdkKit.onReset();
            }
        }
    }

    /**
     * Works before `initContext` because it fetches the shared session state directly; the setting
     * then carries into the later `init` call on the same instance.
     */
    public void disableDomCDNDomain() {
        mSessionState = SessionState.getInstance();

        // For overseas way
        mSessionState.disableDomCDNDomain();
        GPMLogger.logError("Overseas URL");
    }

    /**
     * Ungated: every module is attached, whatever the strategies say.
     */
    public void enableApmStepEvent() {
        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            sdkKit.onAttach();
        }
    }

    /**
     * Gated by `ENABLED_DEBUG_MODE`; eligible modules get `onInit`. This is separate from the
     * file-triggered verbose mode, which acts on the logger and native helper directly.
     */
    public void enableDebugMode() {
        if (!mCCStrategy.isFeatureEnabled("ENABLED_DEBUG_MODE")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("ENABLED_DEBUG_MODE")) {
                sdkKit.onInit();
            }
        }
    }

    public void endExtTag(String tagName) {
        if (!mCCStrategy.isFeatureEnabled("EXT_TAG_FUNC")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("EXT_TAG_FUNC")) {
                sdkKit.onTag(tagName);
            } else {
                GPMLogger.logDebugAndroid("endExtTag ignored by " + sdkKit.getModuleId());
            }
        }
    }

    /**
     * Sends `onFlush` to each module enabling `TAG_FUNC`; the matching `beginTag` passed the tag
     * name through `onWarning`.
     */
    public void endTag() {
        if (!mCCStrategy.isFeatureEnabled("TAG_FUNC")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("TAG_FUNC")) {
                sdkKit.onFlush();
            } else {
                GPMLogger.logDebugAndroid("endTag ignored by " + sdkKit.getModuleId());
            }
        }
    }

    /**
     * Returns -1 before `initContext`; otherwise the value and the meaning of `zeroIfFailed` come
     * from `ApmInfoMgr`.
     */
    public int getApmInfo(int infoType, boolean zeroIfFailed) {
        if (mContext == null) {
            return -1;
        }
        return ApmInfoMgr.getInstance().getInfo(mContext, infoType, zeroIfFailed);
    }

    /**
     * -1 means not initialized, -2 means the storage query threw.
     */
    public int getDiskStorageAvailableSizeInKiB() {
        if (mContext == null) {
            return -1;
        }

        try {
            // The available size is narrowed to int, then shifted left by 10, which multiplies by
            // 1024: 2048 becomes 2097152. Inputs of 2097152 or more overflow the int range and
            // wrap.
            int freeDisk = DeviceInfoHelper.getStorageInfo(mContext).getAvailableSize().intValue() << 10;
            GPMLogger.logDebugAndroid("FreeDisk size: " + freeDisk);
            return freeDisk;
        } catch (Exception e) {
            GPMLogger.logInfo("getDiskStorageAvailableSizeInKiB: " + e.getMessage());
            return -2;
        }
    }

    /**
     * Returns the first module's text for the code without checking any strategy; the fallback
     * string is reached only when the module list is empty, that is, before `initContext` or with
     * both modules disabled.
     */
    public String getErrorMsg(int errorCode) {
        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            return sdkKit.getStateName(errorCode);
        }
        return "unknow error: " + errorCode;
    }

    /**
     * The empty string signals "not initialized" because the session's device id only exists after
     * `initContext` has called `init`.
     */
    public String getSDKDefinedDeviceID() {
        if (mContext == null) {
            return "";
        }
        return SessionState.getInstance().getDeviceId();
    }

    public String getSDKVersion() {
        GPMLogger.logError("GetSDKVersion");
        return "8.3.6.2.3.1";
    }

    /**
     * Return codes: 10003 when the global strategy disables `INIT`, 10001 on a repeat call, 10002
     * when no context can be found; otherwise the result of the last module that ran
     * `handleRequest`, or 0 if none did.
     */
    public int initContext(Context context, String bundldId, String openId, boolean isOversea, int disableSub) {
        // Installed before any check, so even calls that are rejected below have their log lines
        // routed to this observer.
        GPMLogger.setMessageObserver(new GeneralObserver("GPMOnLog", false));

        if (!mCCStrategy.isFeatureEnabled("INIT")) {
            GPMLogger.logInfo("ignored by cc");
            return 10003;
        }

        if (mIsInitContext) {
            GPMLogger.logInfo("InitContext has benn invoked");
            return 10001;
        }

        // A null argument falls back to the reflective `getApplication` lookup, so callers without
        // a context can still initialize.
        Context realContext = context;
        if (realContext == null) {
            realContext = getApplication();
            if (realContext == null) {
                GPMLogger.logInfo("get Context is null");
                return 10002;
            }
        }

        mIsInitContext = true;
        // Keeps the application context rather than the caller's one, so a caller that is an
        // `Activity` is not retained beyond its lifetime.
        mContext = realContext.getApplicationContext();
        doCheckVerboseMode(mContext);

        initBuglyShareReport();

        mDeviceInfoHelper = new DeviceInfoHelper(mContext, "1.0");
        mSessionState = SessionState.getInstance();
        // Session state must be initialized before the modules are built, since each module
        // constructor receives `mSessionState` and `mDeviceInfoHelper`.
        mSessionState.init(mContext, bundldId, mDeviceInfoHelper.deviceModel, mDeviceInfoHelper.deviceBrand, mDeviceInfoHelper.systemVersion, openId, isOversea);
        // Takes the device and session ids just produced by `init`; the third id is passed empty.
        WeSightConnection.setUuids(mSessionState.getDeviceId(), mSessionState.getSessionId(), "");

        if (isOversea) {
            // For the oversea case the native debug mode is switched on here, independently of the
            // verbose-mode marker files.
            GPMNativeHelper.enableDebugMode();
        }

        // disableSub is a bit mask built from the ordinals of GPMComponentDisableFlag
        if ((disableSub & GPMComponentDisableFlag.GPMComponentDisableAPM.ordinal()) == 0) {
            ApmModule apmKit = new ApmModule("APM", bundldId, new APMCCStrategy(isOversea, mContext),
                    mTdmReporterExecStatusHelper, mSessionState, mDeviceInfoHelper);
            mSDKKitList.add(apmKit);
        }
        if ((disableSub & GPMComponentDisableFlag.GPMComponentDisableGEM.ordinal()) == 0) {
            GemModule gemKit = new GemModule("GEM", bundldId, new GemCCStrategy(), mTdmReporterExecStatusHelper, mSessionState, mDeviceInfoHelper);
            mSDKKitList.add(gemKit);
        }

        int ret = 0;

        // Each eligible module gets the context before `handleRequest`; because `ret` is
        // overwritten on every pass, a nonzero result from APM is replaced by GEM's result.
        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("INIT")) {
                sdkKit.attachContext(mContext);
                ret = sdkKit.handleRequest(bundldId, openId, isOversea);
            } else {
                GPMLogger.logInfo("initContext ignored by " + sdkKit.getModuleId());
            }
        }

        GPMLogger.logWarning("GPM init finished");

        return ret;
    }

    /**
     * Has an empty body, so calling it has no effect on step events.
     */
    public void initStepEventContext() {

    }

    public void linkStepEventSession(String sessionId) {
        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT")) {
            return;
        }
        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("POST_STEP_EVENT")) {
                sdkKit.onSessionChanged(sessionId);
            } else {
                GPMLogger.logDebugAndroid("linkStepEventSession ignored by " + sdkKit.getModuleId());
            }
        }
    }

    /**
     * Ungated: every module receives `onLoad`.
     */
    public void markLevelContinue() {
        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            sdkKit.onLoad();
        }
    }

    /**
     * The global check comes before the log line, so nothing is logged when `MARK_LEVEL_FIN` is
     * disabled globally.
     */
    public void markLevelFin() {
        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_FIN")) {
            return;
        }

        GPMLogger.logError("MarkLevelFin: ");

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("MARK_LEVEL_FIN")) {
                sdkKit.onRelease();
            } else {
                GPMLogger.logInfo("markLevelFin ignored by " + sdkKit.getModuleId());
            }
        }
    }

    /**
     * Unlike most gated methods, it logs when the global strategy rejects the call, so a disabled
     * level load shows up in the log.
     */
    public void markLevelLoad(String levelName) {
        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_LOAD")) {
            GPMLogger.logInfo("MarkLevelLoad disabled by cc");
            return;
        }

        GPMLogger.logError("MarkLevelLoad: " + levelName);

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("MARK_LEVEL_LOAD")) {
                sdkKit.onDataReady(levelName);
            } else {
                GPMLogger.logInfo("MarkLevelLoad ignored by " + sdkKit.getModuleId());
            }
        }
    }

    public void markLevelLoadCompleted() {
        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_LOAD_COMPLETED")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("MARK_LEVEL_LOAD_COMPLETED")) {
                sdkKit.onStart();
            } else {
                GPMLogger.logInfo("markLevelLoadCompleted ignored by " + sdkKit.getModuleId());
            }
        }
    }

    /**
     * Ungated: every module receives `onStop`, whatever `MARK_LEVEL_*` keys the strategies enable.
     */
    public void markLevelPause() {
        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            sdkKit.onStop();
        }
    }

    /**
     * All six floats are passed unchanged, in the same order, to each module enabling
     * `POST_TRACK_STATE`.
     */
    public void postCoordinates(float scrollX, float scrollY, float positionX, float positionY, float positionZ, float posZ) {
        if (!mCCStrategy.isFeatureEnabled("POST_TRACK_STATE")) {
            return;
        }
        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("POST_TRACK_STATE")) {
                sdkKit.onDeviceMotion(scrollX, scrollY, positionX, positionY, positionZ, posZ);
            } else {
                GPMLogger.logDebugAndroid("postCoordinates ignored by " + sdkKit.getModuleId());
            }
        }
    }

    /**
     * First of three `postEvent` overloads; all share the `POST_EVENT` key but call different
     * module hooks (`onCustomEvent`, `onErrorCode`, `onPropertyChanged`), chosen by argument
     * types.
     */
    public void postEvent(String eventName, Map<String, String> map) {
        if (!mCCStrategy.isFeatureEnabled("POST_EVENT")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("POST_EVENT")) {
                sdkKit.onCustomEvent(eventName, map);
            } else {
                GPMLogger.logDebugAndroid("postEvent map ignored by " + sdkKit.getModuleId());
            }
        }
    }

    /**
     * Gated by `POST_NETWORK_LATENCY`; the delay value reaches modules as-is, with no range check
     * here.
     */
    public void postNetLatency(int delay) {
        if (!mCCStrategy.isFeatureEnabled("POST_NETWORK_LATENCY")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("POST_NETWORK_LATENCY")) {
                sdkKit.onLevelChanged(delay);
            } else {
                GPMLogger.logDebugAndroid("postNetLatency ignored by " + sdkKit.getModuleId());
            }
        }
    }

    public void postEvent(int errorCode, String whereStr) {
        if (!mCCStrategy.isFeatureEnabled("POST_EVENT")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("POST_EVENT")) {
                sdkKit.onErrorCode(errorCode, whereStr);
            } else {
                GPMLogger.logDebugAndroid("postEvent is ignored by " + sdkKit.getModuleId());
            }
        }
    }

    /**
     * Each flag and stage value goes straight to the module; this class never interprets them.
     */
    public void postStepEvent(String operationId, int nAction, int eStage, int eType, String detail, String stepId, boolean beginNewSession, boolean ignoreSession) {
        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("POST_STEP_EVENT")) {
                sdkKit.onStepEvent(operationId, nAction, eStage, eType, detail, stepId, beginNewSession, ignoreSession);
            } else {
                GPMLogger.logDebugAndroid("postStepEvent ignored by " + sdkKit.getModuleId());
            }
        }
    }

    public void postEvent(String key, String valeStr) {
        if (!mCCStrategy.isFeatureEnabled("POST_EVENT")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("POST_EVENT")) {
                sdkKit.onPropertyChanged(key, valeStr);
            } else {
                GPMLogger.logDebugAndroid("postEvent ss ignored by " + sdkKit.getModuleId());
            }
        }
    }

    /**
     * String form of `addCustomParamsInGame`: it shares the `MARK_LEVEL_FIN` gate with the map
     * overload but calls `onFeatureChanged`.
     */
    public void addCustomParamsInGame(String params) {
        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_FIN")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("MARK_LEVEL_FIN")) {
                sdkKit.onFeatureChanged(params);
            } else {
                GPMLogger.logInfo("addCustomParamsInGame ignored by " + sdkKit.getModuleId());
            }
        }
    }

    /**
     * String form of `addCustomParamsInStepEvent`: it uses the same `POST_STEP_EVENT` gate and
     * delivers through `onKeyValueLog`.
     */
    public void addCustomParamsInStepEvent(String key, String params) {
        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("POST_STEP_EVENT")) {
                sdkKit.onKeyValueLog(key, params);
            } else {
                GPMLogger.logInfo("addCustomParamsInStepEvent ignored by " + sdkKit.getModuleId());
            }
        }
    }

    /**
     * Has an empty body, like `initStepEventContext`.
     */
    public void releaseStepEventContext() {

    }

    /**
     * All frame and memory counters pass through unchanged; only `compressInfo` is logged here,
     * and it is logged once before the per-module loop.
     */
    public void saveFps(float fps, int lastTotalFrameCount, int lastNormalFreq, int lastJankFreq, int lastBigJankFreq, int lastLowMemoryFreq, int lastMediumMemoryFreq,
                        int lastHighMemoryFreq, int lastRedPacketFreq, int defCDNFlowKB, String compressInfo) {
        if (!mCCStrategy.isFeatureEnabled("SAVE_FPS")) {
            return;
        }

        GPMLogger.logError("SaveFps: " + compressInfo);

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("SAVE_FPS")) {
                sdkKit.onFrameStats(fps, lastTotalFrameCount, lastNormalFreq, lastJankFreq, lastBigJankFreq, lastLowMemoryFreq, lastMediumMemoryFreq, lastHighMemoryFreq, lastRedPacketFreq,
                        defCDNFlowKB, compressInfo);
            } else {
                GPMLogger.logWarning("saveFps ignored by " + sdkKit.getModuleId());
            }
        }
    }

    /**
     * Reuses the `MARK_LEVEL_LOAD` key, so disabling level-load marking also stops these scene
     * notifications.
     */
    public void saveGpuInfo(String scene) {
        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_LOAD")) {
            return;
        }

        GPMLogger.logVerbose("SaveGpuInfo: " + scene);

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("MARK_LEVEL_LOAD")) {
                sdkKit.onSceneChanged(scene);
            } else {
                GPMLogger.logVerbose("saveFps ignored by " + sdkKit.getModuleId());
            }
        }
    }

    /**
     * Ungated: every module receives `onDestroy`, and the list is not cleared afterwards, so later
     * calls still reach the same modules.
     */
    public void scanWifiInfo() {
        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            sdkKit.onDestroy();
        }
    }

    /**
     * Modules that fail the per-module `DEF_DCLS` check are skipped without a log line.
     */
    public void setDefinedDeviceClass(int deviceClass) {
        if (!mCCStrategy.isFeatureEnabled("DEF_DCLS")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("DEF_DCLS")) {
                sdkKit.onTrimMemory(deviceClass);
            }
        }
    }

    /**
     * Maps the integer code to the handler's enum: 1 is Unity, 2 is Unreal, and any other value,
     * such as 0 or 3, stays `UnKnow`. It is not gated and does not touch the module list.
     */
    public void setEngineMetaInfo(int engineType, String engineVersion, int channelId, String packageName, String sdkVersion, String customVersion, int level, int x, int y, int fps, int ext) {
        EngineMetaInfoHandler.EngineType nativeType = EngineMetaInfoHandler.EngineType.UnKnow;
        switch (engineType) {
            case 1:
                nativeType = EngineMetaInfoHandler.EngineType.Unity;
                break;
            case 2:
                nativeType = EngineMetaInfoHandler.EngineType.Unreal;
                break;
        }

        EngineMetaInfoHandler.getInstance().setMetaInfo(
                nativeType,
                engineVersion,
                channelId,
                packageName,
                sdkVersion,
                customVersion,
                level,
                x,
                y,
                fps,
                ext
        );
    }

    /**
     * Passes the new id only to eligible modules; the id handed to `SessionState` during
     * `initContext` is not updated here.
     */
    public void setOpenId(String openId) {
        if (!mCCStrategy.isFeatureEnabled("SET_OPENID")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("SET_OPENID")) {
                sdkKit.onCommand(openId);
            }
        }
    }

    /**
     * Gated by `SET_QUALITY`; the width and height reach modules unchanged.
     */
    public void setQulaity(int width, int height) {
        if (!mCCStrategy.isFeatureEnabled("SET_QUALITY")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("SET_QUALITY")) {
                sdkKit.onResolutionChanged(width, height);
            } else {
                GPMLogger.logDebugAndroid("setQulaity ignored by " + sdkKit.getModuleId());
            }
        }
    }

    /**
     * Both gates use `SET_SERVERINFO`; ineligible modules are skipped silently.
     */
    public void setServerInfo(String serverId, String userId) {
        if (!mCCStrategy.isFeatureEnabled("SET_SERVERINFO")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("SET_SERVERINFO")) {
                sdkKit.onNetworkChanged(serverId, userId);
            }
        }
    }

    /**
     * Ungated: every module receives the frame rate through `onBatteryChanged`.
     */
    public void setTargetFramerate(int fps) {
        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            sdkKit.onBatteryChanged(fps);
        }
    }

    /**
     * Gated by `SET_VERSION_IDEN`; ineligible modules are skipped without logging.
     */
    public void setVersionIden(String identfier) {
        if (!mCCStrategy.isFeatureEnabled("SET_VERSION_IDEN")) {
            return;
        }

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            if (sdkKit.getStrategy().isFeatureEnabled("SET_VERSION_IDEN")) {
                sdkKit.onPageChanged(identfier);
            }
        }
    }

    /**
     * Ungated: the debug log line is written on every call, and each module receives the server
     * time unchanged.
     */
    public void syncServerTime(long serverTime) {
        GPMLogger.logDebugAndroid("syncServerTime");

        for (GPMModuleTemplate sdkKit : mSDKKitList) {
            sdkKit.onTimeUpdate(serverTime);
        }
    }
}
