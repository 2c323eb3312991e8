/*
 * Forwards static calls to the binder service registered under the name "magt", converting flat
 * int, long, byte and String arguments into the service's parcelable types and copying results
 * back into caller arrays. Every entry point first resolves the service through getServiceOrNull,
 * which caches the interface together with its binder and links a death recipient. A call that
 * throws, or the binder dying, clears that cache, so the next call looks the service up again.
 * initialize should run before nativeInit and nativeGetPackageSignature, because both read the
 * stored context. Status ints are the service's own result, or -1 when the call threw, -2 for
 * rejected arguments, and -7 when no service could be reached.
 */
package com.mediatek.magt.sdkbridge;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.mediatek.magt.BoostRequest;
import com.mediatek.magt.GameConfig;
import com.mediatek.magt.IMagtService;
import com.mediatek.magt.PerfReport;
import com.mediatek.magt.SystemIndex;
import com.mediatek.magt.SystemIndex64;
import com.mediatek.magt.SystemInit;
import com.mediatek.magt.ThreadLoad;

import java.lang.reflect.Method;

public final class MagtServiceBridge {
    private static final String TAG = "MagtServiceBridge";
    private static final String SERVICE_NAME = "magt";

    /**
     * Local status codes are returned next to raw service results, which pass through unchanged.
     */
    private static final int ERROR_SUCCESS = 0;
    private static final int ERROR_GENERAL = -1;
    private static final int ERROR_BAD_PARAM = -2;
    private static final int ERROR_SERVICE_NA = -7;

    /**
     * These are volatile so the unlocked fast path in getServiceOrNull sees a fully published
     * reference. Binder and service are written only under the class lock, while initialize writes
     * appContext directly.
     */
    private static volatile Context appContext;
    private static volatile IBinder cachedBinder;
    private static volatile IMagtService cachedService;

    /**
     * One shared instance is needed so that clearService can pass to unlinkToDeath the same
     * recipient that getServiceOrNull linked.
     */
    private static final IBinder.DeathRecipient DEATH_RECIPIENT = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            clearService();
        }
    };

    private MagtServiceBridge() {
    }

    /**
     * Drops both cached references under the class lock, so the next getServiceOrNull performs a
     * fresh lookup. Any failure while unlinking is ignored so that the cache is cleared in every
     * case, including when this runs from binderDied on an already dead binder.
     */
    private static void clearService() {
        synchronized (MagtServiceBridge.class) {
            if (cachedBinder != null) {
                try {
                    cachedBinder.unlinkToDeath(DEATH_RECIPIENT, 0);
                } catch (Throwable ignored) {
                }
            }
            cachedBinder = null;
            cachedService = null;
        }
    }

    static void clearServiceForTests() {
        clearService();
    }

    /**
     * Double-checked lookup: the volatile read serves the common cached case without locking, and
     * the lock makes only one thread at a time resolve and link a new binder. It returns null
     * instead of throwing, and callers turn that into -7 or a silent return.
     */
    private static IMagtService getServiceOrNull() {
        IMagtService service = cachedService;
        if (service != null) {
            return service;
        }

        synchronized (MagtServiceBridge.class) {
            // This re-check under the lock covers a thread that resolved the service while this
            // one was waiting.
            if (cachedService != null) {
                return cachedService;
            }

            try {
                // ServiceManager is a hidden API, so it is reached through reflection.
                Class<?> serviceManager = Class.forName("android.os.ServiceManager");
                Method getService = serviceManager.getDeclaredMethod(
                        "getService", String.class);
                IBinder binder = (IBinder) getService.invoke(null, SERVICE_NAME);
                // A missing service is not cached, so every later call tries the lookup again.
                if (binder == null) {
                    return null;
                }
                // The recipient is linked before anything is cached. If the binder is already
                // dead, linkToDeath throws, and the catch clears state and returns null, so a dead
                // binder never stays cached.
                binder.linkToDeath(DEATH_RECIPIENT, 0);
                cachedBinder = binder;
                // asInterface returns the local implementation when the service is in this process
                // and a proxy otherwise.
                cachedService = IMagtService.Stub.asInterface(binder);
                return cachedService;
            } catch (Throwable throwable) {
                Log.w(TAG, "Unable to resolve MAGT service", throwable);
                clearService();
                return null;
            }
        }
    }

    /**
     * Stores the application context, or the given context when it has none. It is read later for
     * the package name in toSystemInit and for the signature lookup. Until this is called, both
     * fall back to empty values.
     */
    public static void initialize(Context context) {
        // The application context is preferred because it lives as long as the process, which
        // suits a static field. A context whose getApplicationContext returns null is kept as
        // given.
        Context application = context != null ? context.getApplicationContext() : null;
        appContext = application != null ? application : context;
    }

    public static int nativeBoostCpuThreads(
            int[] threadList, int threadCount, int targetFreqPercent, int durationMs) {
        // threadCount is checked only against the array length, and the whole array is sent. For
        // example, a length-4 array with threadCount 2 passes, and all four ids reach the service.
        if (threadList == null || threadCount <= 0 || threadList.length < threadCount) {
            return ERROR_BAD_PARAM;
        }
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            return service.applyConfigArray(
                    threadList, targetFreqPercent, 0, 0, 0, durationMs);
        } catch (Throwable throwable) {
            // Any throwable, including a dead-object failure, discards the cached binder so that
            // the next call re-resolves the service rather than reusing a broken proxy.
            clearService();
            return ERROR_GENERAL;
        }
    }

    public static int nativeGaiHintCpu(
            int primaryParam, int primaryValue, int secondaryParam, int secondaryValue) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            // The caller's two parameter pairs go into the first/second and fourth/fifth slots,
            // with 0 fixed in the middle slot.
            return service.setParams(
                    primaryParam, primaryValue, 0, secondaryParam, secondaryValue);
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    public static int nativeGetOption(int optionId) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            return service.getCount(optionId);
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    /**
     * Returns the first signing certificate of the stored context's package, or an empty array,
     * never null, when the context, package manager, package name or signing data is missing or
     * any step throws.
     */
    public static byte[] nativeGetPackageSignature() {
        Context context = appContext;
        if (context == null) {
            return new byte[0];
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            if (packageManager == null || packageName == null || packageName.length() == 0) {
                return new byte[0];
            }

            Signature[] signatures;
            // API 28 is where GET_SIGNING_CERTIFICATES and SigningInfo exist; older releases only
            // offer the GET_SIGNATURES field.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (packageInfo.signingInfo == null) {
                    return new byte[0];
                }
                // With several signers, the current signer set is read; with one, its certificate
                // history is read. In both cases only entry 0 is returned below.
                if (packageInfo.signingInfo.hasMultipleSigners()) {
                    signatures = packageInfo.signingInfo.getApkContentsSigners();
                } else {
                    signatures = packageInfo.signingInfo.getSigningCertificateHistory();
                }
            } else {
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        packageName, PackageManager.GET_SIGNATURES);
                signatures = packageInfo.signatures;
            }
            if (signatures == null || signatures.length == 0 || signatures[0] == null) {
                return new byte[0];
            }
            // toByteArray gives the encoded certificate bytes, not a hash of them.
            return signatures[0].toByteArray();
        } catch (Throwable throwable) {
            Log.w(TAG, "Unable to get package signature", throwable);
            return new byte[0];
        }
    }

    /**
     * out needs at least 14 slots, filled in the fixed order of writePerfReport. The five index
     * arrays are optional: each one that is null or shorter than 3 is skipped without error.
     */
    public static int nativeGetPerfReport(
            int[] out,
            int[] gpuIndex,
            int[] cpuIndex,
            int[] batteryIndex,
            int[] thermalIndex,
            int[] extraIndex) {
        if (out == null || out.length < 14) {
            return ERROR_BAD_PARAM;
        }
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            PerfReport report = new PerfReport();
            SystemIndex gpuIdx = new SystemIndex();
            SystemIndex cpuIdx = new SystemIndex();
            SystemIndex batteryIdx = new SystemIndex();
            SystemIndex thermalIdx = new SystemIndex();
            SystemIndex extraIdx = new SystemIndex();
            // The service fills the freshly created objects as out-parameters. They are copied
            // back whatever status it returns, so caller arrays can hold default values when the
            // status reports a failure.
            int status = service.reportPerformance(
                    report, gpuIdx, cpuIdx, batteryIdx, thermalIdx, extraIdx);
            writePerfReport(out, report);
            writeSystemIndexIfPresent(gpuIndex, gpuIdx);
            writeSystemIndexIfPresent(cpuIndex, cpuIdx);
            writeSystemIndexIfPresent(batteryIndex, batteryIdx);
            writeSystemIndexIfPresent(thermalIndex, thermalIdx);
            writeSystemIndexIfPresent(extraIndex, extraIdx);
            return status;
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    public static int nativeGetSharedMemFd() {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            // A null descriptor counts as service unavailable, the same as a failed lookup.
            ParcelFileDescriptor fd = service.openStatsFile();
            if (fd == null) {
                return ERROR_SERVICE_NA;
            }
            // detachFd hands the raw descriptor to the caller, so the ParcelFileDescriptor will
            // not close it, and the caller then owns closing it.
            return fd.detachFd();
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    public static int nativeInit(
            int mode, int reserved, int flags, int[] metadata, byte[] key, byte[] token) {
        // The service is resolved before metadata is checked, so a missing service yields -7 even
        // when metadata is also invalid.
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            // Metadata shorter than 5 ints gives null here and -2 below. key and token are
            // attached as given, without any check.
            SystemInit initParam = toSystemInit(metadata);
            if (initParam == null) {
                return ERROR_BAD_PARAM;
            }
            initParam.appLicense = key;
            initParam.signature = token;
            // A new SystemInit is built for each call, so a retry after a failure sends a new
            // death-listener binder.
            return service.initWithCache(mode, reserved, flags, initParam);
        } catch (Throwable throwable) {
            clearService();
            Log.w(TAG, "Init failed", throwable);
            return ERROR_GENERAL;
        }
    }

    public static int nativeInitGameConfig(int[] games, int gameCount) {
        // A gameCount of zero or less passes this check. toGameConfigs then yields an empty array,
        // and that count is still sent unchanged, so -1 reaches the service together with zero
        // configs.
        if (gameCount > 0 && (games == null || games.length < gameCount * 2)) {
            return ERROR_BAD_PARAM;
        }
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            return service.applyGameConfigs(toGameConfigs(games, gameCount), gameCount);
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    public static void nativeNotifyAppState(
            String packageName, String activityName, int stateValue, int reserved0, int reserved1) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return;
        }
        try {
            // Null names become empty strings, so the service never receives null for either of
            // them.
            service.reportEvent(
                    packageName == null ? "" : packageName,
                    activityName == null ? "" : activityName,
                    stateValue, reserved0, reserved1);
        } catch (Throwable throwable) {
            clearService();
        }
    }

    public static void nativeNotifyFramePhase(
            int phaseValue, int phaseId, int reserved0, int reserved1) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return;
        }
        try {
            // Failures here only clear the cached service; the caller gets no status.
            service.notifyScreen(phaseValue, phaseId, reserved0, reserved1);
        } catch (Throwable throwable) {
            clearService();
        }
    }

    public static int nativePerfHintWebkit(
            String[] packageNames, int packageCount, int targetFreqPercent, int durationMs) {
        // As with thread boosting, the full packageNames array is sent even when packageCount is
        // smaller than its length.
        if (packageNames == null || packageCount <= 0 || packageNames.length < packageCount) {
            return ERROR_BAD_PARAM;
        }
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            return service.applyPackageList(
                    packageNames, targetFreqPercent, 0, 0, 0, durationMs);
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    public static int nativePredictThreadWorkload(
            int primaryParam, int primaryValue, int secondaryParam, int secondaryValue) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            // Uses the four-argument getPolicy; nativePredictWorkload below calls the
            // three-argument overload.
            return service.getPolicy(
                    primaryParam, primaryValue, secondaryParam, secondaryValue);
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    public static int nativePredictWorkload(int param, int secondaryParam, int tertiaryParam) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            return service.getPolicy(param, secondaryParam, tertiaryParam);
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    /**
     * out needs 5 slots: type, target, minimum, maximum and duration, in that order, copied from
     * the request the service filled.
     */
    public static int nativeQueryBoostHint(int param, int secondaryParam, int[] out) {
        if (out == null || out.length < 5) {
            return ERROR_BAD_PARAM;
        }
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            BoostRequest request = new BoostRequest();
            int status = service.requestBoost(param, secondaryParam, request);
            out[0] = request.type;
            out[1] = request.target;
            out[2] = request.minValue;
            out[3] = request.maxValue;
            out[4] = request.duration;
            return status;
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    /**
     * The argument is passed straight to getValue, and its result is returned as the status.
     */
    public static int nativeQueryServiceVersion(int version) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            return service.getValue(version);
        } catch (Throwable throwable) {
            clearService();
            Log.w(TAG, "QueryServiceVersion failed", throwable);
            return ERROR_GENERAL;
        }
    }

    public static int nativeQuerySystemIndex(int param, int secondaryParam, int[] outIndexes) {
        if (outIndexes == null || outIndexes.length < 3) {
            return ERROR_BAD_PARAM;
        }
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            SystemIndex index = new SystemIndex();
            int status = service.updateIndex(param, secondaryParam, index);
            // One index takes three ints at offset 0: id, value, extra.
            writeSystemIndex(outIndexes, 0, index);
            return status;
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    public static int nativeQuerySystemIndices(
            int param, int secondaryParam, int[] outIndexes, int count) {
        // Each index takes three ints, so count 2 needs 6 ints, with entry 1 written to positions
        // 3 to 5.
        if (outIndexes == null || count <= 0 || outIndexes.length < count * 3) {
            return ERROR_BAD_PARAM;
        }
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            // Every slot is pre-filled with an empty object, so the service receives no null
            // entries to write into.
            SystemIndex[] indexes = new SystemIndex[count];
            for (int i = 0; i < count; i++) {
                indexes[i] = new SystemIndex();
            }
            int status = service.collectIndexes(param, secondaryParam, indexes, count);
            for (int i = 0; i < count; i++) {
                writeSystemIndex(outIndexes, i * 3, indexes[i]);
            }
            return status;
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    public static int nativeQuerySystemIndices64(
            int param, int secondaryParam, long[] outIndexes, int count) {
        // The 64-bit variant uses the same three-per-entry layout over a long array, so count 2
        // needs 6 longs.
        if (outIndexes == null || count <= 0 || outIndexes.length < count * 3) {
            return ERROR_BAD_PARAM;
        }
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            SystemIndex64[] indexes = new SystemIndex64[count];
            for (int i = 0; i < count; i++) {
                indexes[i] = new SystemIndex64();
            }
            int status = service.fetchIndexes64(param, secondaryParam, indexes, count);
            for (int i = 0; i < count; i++) {
                writeSystemIndex64(outIndexes, i * 3, indexes[i]);
            }
            return status;
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    /**
     * Nothing is validated here: if threadData is too short for count, toThreadLoads returns an
     * empty array while count is still sent unchanged. For example, 6 ints with count 2 sends zero
     * loads and count 2.
     */
    public static int nativeRegisterCriticalThreads(int[] threadData, int count) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            return service.submitThreadLoads(toThreadLoads(threadData, count), count);
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    public static void nativeRelease(int param, int forceFlag) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return;
        }
        try {
            // Two-argument notifyEvent; nativeSyncRenderingFrameId calls the three-argument
            // overload. Failures are logged and not reported.
            service.notifyEvent(param, forceFlag);
        } catch (Throwable throwable) {
            clearService();
            Log.w(TAG, "Release failed", throwable);
        }
    }

    public static int nativeSendConfigData(int param, String data) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            // A null string is sent as an empty one.
            return service.setProperty(param, data == null ? "" : data);
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    public static int nativeSetBoostHint(
            int param, int secondaryParam, int primaryValue, int secondaryValue, int tertiaryValue) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            return service.configureBoost(
                    param, secondaryParam, primaryValue, secondaryValue, tertiaryValue);
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    public static void nativeSetForeground(int param, int value) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return;
        }
        try {
            // The two ints go straight to setTimerEnabled, with no status returned to the caller.
            service.setTimerEnabled(param, value);
        } catch (Throwable throwable) {
            clearService();
        }
    }

    public static void nativeSetOption(int param, int secondaryParam) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return;
        }
        try {
            service.setServiceOption(param, secondaryParam);
        } catch (Throwable throwable) {
            clearService();
        }
    }

    public static void nativeSetSceneHint(String sceneName, int primaryParam, int secondaryParam) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return;
        }
        try {
            // A null scene name is sent as an empty string, followed by the two ints unchanged.
            service.notifyAppState(
                    sceneName == null ? "" : sceneName, primaryParam, secondaryParam);
        } catch (Throwable throwable) {
            clearService();
        }
    }

    public static int nativeSetTargetFps(int primaryParam, int secondaryParam) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            // The result of queryStatus is returned as the status.
            return service.queryStatus(primaryParam, secondaryParam);
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    public static int nativeStartService(int param) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            // The result of queryFeature is passed back as this method's status.
            return service.queryFeature(param);
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    public static int nativeStopService(int param) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            // The result of getLevel is passed back as this method's status.
            return service.getLevel(param);
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    public static void nativeSyncRenderingFrameId(
            int primaryParam, int secondaryParam, int tertiaryParam) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return;
        }
        try {
            service.notifyEvent(primaryParam, secondaryParam, tertiaryParam);
        } catch (Throwable throwable) {
            clearService();
        }
    }

    public static void nativeSyncRenderingTimedFrameId(
            int primaryParam,
            int secondaryParam,
            int tertiaryParam,
            int quaternaryParam,
            long timestampNs) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return;
        }
        try {
            // The nanosecond timestamp is forwarded as a long, so its full 64-bit range is kept.
            service.releaseHint(
                    primaryParam, secondaryParam, tertiaryParam,
                    quaternaryParam, timestampNs);
        } catch (Throwable throwable) {
            clearService();
        }
    }

    public static int nativeUnregisterCriticalThreads(int[] threadList, int threadCount) {
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            // The count goes first and the array second, both unchecked, and the array is sent
            // whole.
            return service.getSystemInfo(threadCount, threadList);
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    public static int nativeUpdateGameConfig(int[] games, int gameCount) {
        // The same pre-check as nativeInitGameConfig, but the result goes to setGameConfigs
        // instead of applyGameConfigs.
        if (gameCount > 0 && (games == null || games.length < gameCount * 2)) {
            return ERROR_BAD_PARAM;
        }
        IMagtService service = getServiceOrNull();
        if (service == null) {
            return ERROR_SERVICE_NA;
        }
        try {
            return service.setGameConfigs(toGameConfigs(games, gameCount), gameCount);
        } catch (Throwable throwable) {
            clearService();
            return ERROR_GENERAL;
        }
    }

    // Each game config occupies two consecutive ints in the flat array.
    private static GameConfig[] toGameConfigs(int[] games, int gameCount) {
        // gameCount 3 needs 6 ints; entry 2 reads games[4] and games[5]. Invalid input yields an
        // empty array rather than null; the callers refuse a positive gameCount with it before.
        if (games == null || gameCount <= 0 || games.length < gameCount * 2) {
            return new GameConfig[0];
        }
        GameConfig[] configs = new GameConfig[gameCount];
        for (int i = 0; i < gameCount; i++) {
            GameConfig config = new GameConfig();
            config.id = games[i * 2];
            config.value = games[i * 2 + 1];
            configs[i] = config;
        }
        return configs;
    }

    /**
     * Reads metadata in the order tid, pid, render thread id, featureInst and retryCount; entries
     * beyond index 4 are ignored. The package name comes from the context stored by initialize at
     * call time.
     */
    static SystemInit toSystemInit(int[] metadata) {
        if (metadata == null || metadata.length < 5) {
            return null;
        }
        SystemInit initParam = new SystemInit();
        initParam.tid = metadata[0];
        initParam.pid = metadata[1];
        initParam.render_tid = metadata[2];
        initParam.featureInst = metadata[3];
        initParam.retryCount = metadata[4];
        initParam.packageName = appContext != null ? appContext.getPackageName() : "";
        initParam.clientVersion = "";
        initParam.systemVersion = "";
        // A new local Binder gives the service an object that lives in this process, and a remote
        // side can watch it with linkToDeath.
        initParam.clientDeathListener = new Binder();
        return initParam;
    }

    // Each thread entry occupies four consecutive ints in the flat array.
    private static ThreadLoad[] toThreadLoads(int[] threadData, int count) {
        // count 2 needs 8 ints, and entry 1 reads positions 4 to 7 as tid, group, priority and
        // type. Invalid input gives an empty array instead of null.
        if (threadData == null || count <= 0 || threadData.length < count * 4) {
            return new ThreadLoad[0];
        }
        ThreadLoad[] loads = new ThreadLoad[count];
        for (int i = 0; i < count; i++) {
            ThreadLoad load = new ThreadLoad();
            load.tid = threadData[i * 4];
            load.group = threadData[i * 4 + 1];
            load.priority = threadData[i * 4 + 2];
            load.type = threadData[i * 4 + 3];
            loads[i] = load;
        }
        return loads;
    }

    /**
     * Writes into the fixed 14-slot layout that nativeGetPerfReport's length check guards. Callers
     * read results by these positions, so reordering them changes what each slot means.
     */
    private static void writePerfReport(int[] out, PerfReport report) {
        out[0] = report.frameId;
        out[1] = report.targetFps;
        out[2] = report.powerState;
        out[3] = report.cpuState;
        out[4] = report.cpuTarget;
        out[5] = report.cpuPower;
        out[6] = report.cpuLevel;
        out[7] = report.gpuState;
        out[8] = report.gpuTarget;
        out[9] = report.gpuPower;
        out[10] = report.gpuLevel;
        out[11] = report.thermalTemp;
        out[12] = report.thermalState;
        out[13] = report.thermalBudget;
    }

    /**
     * Writes three ints starting at offset. Callers have already checked that offset + 2 is within
     * bounds.
     */
    private static void writeSystemIndex(int[] out, int offset, SystemIndex index) {
        out[offset] = index.id;
        out[offset + 1] = index.value;
        out[offset + 2] = index.extra;
    }

    private static void writeSystemIndex64(long[] out, int offset, SystemIndex64 index) {
        out[offset] = index.id;
        out[offset + 1] = index.value;
        out[offset + 2] = index.extra;
    }

    /**
     * Lets callers pass null, or a short array, for any index they do not want, instead of that
     * being an error.
     */
    private static void writeSystemIndexIfPresent(int[] out, SystemIndex index) {
        if (out == null || out.length < 3) {
            return;
        }
        writeSystemIndex(out, 0, index);
    }
}
