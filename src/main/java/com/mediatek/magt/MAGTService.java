/*
 * Client for the binder registered as "magt". The binder is found by a reflective ServiceManager
 * lookup or handed to onBinderConnected. Two numeric dispatchers, CallIntMethod and
 * CallObjectMethod, unpack flat argument arrays into typed calls on IMagtService. Request and
 * result objects live in reusable ObjectPools that callers fill before the remote call reads them.
 * Remote errors clear serviceBinder, and ServiceState keeps init arguments, game configs, thread
 * loads and feature bits so synchronize can replay them after binderDied marks the service lost.
 * Feature bits also start and stop local helpers: the vsync manager, a 100 ms LoadingJudgement
 * timer and a ReportFetcher that answers index queries locally.
 */
package com.mediatek.magt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;

import androidx.annotation.Keep;

import com.mediatek.magt.bridge.TraceSection;
import com.mediatek.magt.impl.NativeLibImpl;
import com.mediatek.magtext.IAppLicenseReader;
import com.mediatek.magtlicense.LicenseKeyUtil;
import com.mediatek.magtlicense.MAGTAppLicense;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;

public final class MAGTService
        implements IMethodCall, IBinder.DeathRecipient
{
    /**
     * Static flags shared by every instance. setDebugMode sets debugLog from bit 0 and debugTrace
     * from bit 1 of its mode. verboseLog changes only in initService, when the service reports or
     * stops reporting a debug mode. Most detailed logs here need both debugLog and verboseLog.
     */
    public static boolean debugLog;
    public static boolean verboseLog;
    public static boolean debugTrace;

    /**
     * serviceBinder is the interface the remote calls use; while it is null they return -6 or
     * return early. Remote errors clear only serviceBinder, while binderDied clears both. So
     * cachedBinder can outlive an error, and setDebugMode copies it back.
     */
    public IMagtService serviceBinder;
    public IMagtService cachedBinder;
    /**
     * Set only by queryVersion, and only when the service reports a positive code.
     */
    public MAGTVersion serviceVersion;
    /**
     * Record of what has been sent to the service: init arguments, game configs, thread loads,
     * config strings and feature bits. synchronize reads it back after the service is lost, and
     * disconnect clears it.
     */
    public final ServiceState clientState = new ServiceState();

    /**
     * Timer that runs pollTask immediately and then every 100 ms. It is started by startService
     * with bit 0x40 or by setTimerEnabled(1), and cancelled by stopService, setTimerEnabled(0) and
     * disconnect. A cancelled Timer cannot be rescheduled, so each start builds a new one.
     * pollTask stays in place after a cancel, and getWorkloadAdvice keeps reading it.
     */
    public Timer pollTimer = null;
    public LoadingJudgement pollTask = null;

    /**
     * When present and active, answers index queries that have attr 0 and an id below 700 or from
     * 800 to 1199, with no remote call. startService starts it; stopService and disconnect stop
     * it.
     */
    public ReportFetcher localMonitor = null;

    /**
     * Key-storage id parsed from the license reader during initService. disconnect sends it in
     * place of a bootType of 0 and then resets it to -1, meaning none is held.
     */
    public int savedLicenseId = -1;
    /**
     * debugMode is the last mode accepted by setDebugMode. syncedDebugMode remembers a mode taken
     * from the service in initService, so a later init where the service reports none can switch
     * verbose logging and debug mode back off.
     */
    public int debugMode = 0;
    public int syncedDebugMode = 0;

    /**
     * Read from the service (count 1201) after a successful init. A positive value makes setOption
     * use the per-process setter, carrying this pid, instead of the service-wide one.
     */
    public int boostHintMode = 0;
    /**
     * Pools of 30 entries read directly by initGameConfig, updateGameConfig and
     * registerCriticalThreads. The dispatcher cases therefore copy caller data into them before
     * each call.
     */
    public final ObjectPool gameConfigs = new ObjectPool(30, GameConfig.class, GameConfig[].class);
    public final ObjectPool threadLoads = new ObjectPool(30, ThreadLoad.class, ThreadLoad[].class);
    /**
     * One reusable array per length from 0 to 30, matching the limit of 30 in
     * unregisterCriticalThreads, so the array sent always has exactly the requested length.
     * lastUnregisterIds points at the one in use.
     */
    public final int[][] intArrayCache = new int[31][];
    public int[] lastUnregisterIds = null;
    /**
     * Reused result holder for queryPerfIndices, so each call overwrites the previous report.
     */
    public final PerfReport perfReport = new PerfReport();

    /**
     * Result pools for index queries of up to 100 entries. initService acquires five entries of
     * perfIndices, and getPerfReport passes slots 0 to 4 as its five index arguments.
     */
    public final ObjectPool systemIndices = new ObjectPool(100, SystemIndex.class, SystemIndex[].class);
    public final ObjectPool perfIndices = new ObjectPool(100, SystemIndex.class, SystemIndex[].class);
    public final ObjectPool systemIndices64 = new ObjectPool(100, SystemIndex64.class, SystemIndex64[].class);

    static
    {
        // Touches the provider so that its static state is initialized first
        MAGTInitCache cache = MAGTInitProvider.cache;
    }

    /**
     * Checks a license pack made of four fixed header bytes, a body, and a trailing 16-byte MD5 of
     * everything before it. Returns 0 when the digest matches and 1 when it does not. Returns -1
     * when the pack is null, shorter than 20 bytes, lacks the header or the digest throws. For a
     * 36-byte pack, bytes 0 to 19 are hashed and compared with bytes 20 to 35.
     */
    public static int validateLicense(byte[] pack)
    {
        int ret = -1;

        if ((pack == null) || (pack.length < 4 + 16))
        {
            Log.d("MAGTServiceClient", "Unsupported license pack");
            return ret;
        }

        // A header mismatch ends with -1, not 1, and initService rejects only a result of 1, so it
        // goes on with such packs.
        if (!((pack[0] == 0x41) && (pack[1] == 0x4C) && (pack[2] == 0x40) && (pack[3] == 0x7B)))
        {
            Log.d("MAGTServiceClient", "Plain license mode is in active");
            return ret;
        }

        try
        {
            byte[] key = new byte[16];
            System.arraycopy(pack, pack.length - 16, key, 0, 16);

            MessageDigest digest = MessageDigest.getInstance("MD5");
            if (digest != null)
            {
                // Hashes everything before the trailing 16 bytes, the header included.
                digest.update(pack, 0, pack.length - 16);
                ret = Arrays.equals(digest.digest(), key) ? 0 : 1;
            }
        }
        catch (Exception ex)
        {
            Log.e("MAGTServiceClient", ex.toString());
            ret = -1;
        }

        if (ret == -1)
            Log.d("MAGTServiceClient", "Unsupported license pack");

        return ret;
    }

    /**
     * Looks up the "magt" binder through the hidden ServiceManager.getService by reflection. A
     * binder in the same process yields its local IMagtService; otherwise it is wrapped in
     * ServiceProxy. Death is linked only when the interface differs from serviceBinder, so
     * repeated lookups of one object register once. Any failure is printed, and the current
     * serviceBinder is returned, which may be null or an older one.
     */
    public final IMagtService fetchService()
    {
        try
        {
            Class<?> smClass = Class.forName("android.os.ServiceManager");
            Method method = smClass.getMethod("getService", new Class[]{ String.class });
            IBinder binder = (IBinder) method.invoke(null, "magt");

            if (binder != null)
            {
                // Forces the stub class to initialize
                int stubToken = MagtServiceStub.token;
                IInterface local = binder.queryLocalInterface("com.mediatek.magt.IMagtService");
                IMagtService iface;
                if ((local != null) && (local instanceof IMagtService))
                    iface = (IMagtService) local;
                else
                    iface = new ServiceProxy(binder);

                // Updated whenever a binder is found, even when serviceBinder already holds the
                // same interface.
                cachedBinder = iface;
                if (serviceBinder != iface)
                {
                    serviceBinder = iface;
                    binder.linkToDeath(this, 0);

                    if (debugLog)
                        Log.d("MAGTServiceClient", "binder initialized (getService) = " + serviceBinder.toString());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return serviceBinder;
    }

    /**
     * Fetches the service lazily, then asks it for the value of type. A positive reply is also
     * decoded into serviceVersion. No binder, a non-positive reply or a remote error gives 0, and
     * an error also drops the binder.
     */
    public final int queryVersion(int type)
    {
        int ret = 0;

        if (debugLog)
            logCall(String.valueOf(type));

        if (serviceBinder == null)
            fetchService();

        if (serviceBinder != null)
            try
            {
                ret = serviceBinder.getValue(type);
                if (ret > 0)
                {
                    serviceVersion = MAGTVersion.FromCode(ret);
                    if (debugLog && verboseLog)
                        Log.d("MAGTServiceClient", String.format("service Version (%d, %d, %d)",
                                serviceVersion.major, serviceVersion.minor, serviceVersion.patch));
                }
            }
            catch (RemoteException e)
            {
                serviceBinder = null;
                clientState.onRemoteError();
                e.printStackTrace();
                ret = 0;
            }
        return ret;
    }

    /**
     * Fills the systemIndices64 pool and returns the entry count, or -6 without a binder, or -2
     * for len of 0 or less. The length passed on is whatever the pool's acquire returns. With the
     * local monitor active and attr 0, ids below 700 or from 800 to 1199 are read locally. So 650
     * and 900 stay local, while 750 and 1200 go to fetchIndexes64. A remote error leaves the
     * result at -6.
     */
    public final int querySystemIndices64(int target, int attr, int len)
    {
        int ret = -6;

        if (serviceBinder == null)
            return -6;

        if (len <= 0)
            return -2;

        len = systemIndices64.acquire(len);

        if (debugLog)
            logCall(String.valueOf(target));

        try
        {
            if ((localMonitor != null) && localMonitor.active && (attr == 0)
                    && (((target < 700) || (target >= 800)) && (target < 1200)))
                ret = localMonitor.readGroup64(target, (SystemIndex64[])systemIndices64.cache);
            else
                ret = serviceBinder.fetchIndexes64(target, attr, (SystemIndex64[])systemIndices64.cache, len);

            // Logs only entries below the returned count that also fit within len and the pool
            // array.
            if (debugLog && verboseLog)
            {
                Log.d("MAGTServiceClient", String.format("querySystemIndices64 (id %d, arg %d): ret = %d", target, attr, ret));

                SystemIndex64[] buffer = (SystemIndex64[])systemIndices64.cache;
                for (int i = 0; (i < len) && (i < buffer.length); ++i)
                    if (i < ret)
                    {
                        SystemIndex64 idx = buffer[i];
                        Log.d("MAGTServiceClient", String.format("querySystemIndices64 [%d]: = {#:%d, v[%d , %d]}", i, idx.id, idx.value, idx.extra));
                    }
            }
        }
        catch (RemoteException e)
        {
            serviceBinder = null;
            clientState.onRemoteError();
        }
        return ret;
    }

    /**
     * Numeric dispatcher for calls that return an int. Each case checks that the argument arrays
     * are long enough and returns -2 if not; unknown codes also give -2. Any exception raised
     * inside, such as from a null array, is printed and turned into -2 instead of reaching the
     * caller.
     */
    @Override
    public final int CallIntMethod(int method, int[] intArgs, long[] longArgs)
    {
        try
        {
            switch (method)
            {
                case 2:
                    return synchronize();

                case 9:
                    if (intArgs.length < 1)
                        return -2;

                    return setDebugMode(intArgs[0]);

                case 10:
                    if (intArgs.length < 1)
                        return -2;

                    return queryVersion(intArgs[0]);

                case 102:
                    if (intArgs.length < 1)
                        return -2;

                    // Reports 0 even when no binder was held and disconnect did nothing.
                    disconnect(intArgs[0]);
                    return 0;

                case 109:
                    if (intArgs.length < 1)
                        return -2;

                    setTimerEnabled(intArgs[0]);
                    return 0;

                case 111:
                    if (intArgs.length < 3)
                        return -2;

                    return predictWorkload(intArgs[0], intArgs[1], intArgs[2]);

                case 112:
                    if (intArgs.length < 1)
                        return -2;

                    return startService(intArgs[0]);

                case 113:
                    if (intArgs.length < 1)
                        return -2;

                    return stopService(intArgs[0]);

                case 114:
                    if ((intArgs.length < 2) || (longArgs.length < 1))
                        return -2;

                    syncRenderingFrameId(intArgs[0], intArgs[1], longArgs[0]);
                    return 0;

                case 115:
                    if (intArgs.length < 2)
                        return -2;

                    return setOption(intArgs[0], intArgs[1]);

                // Reads a count from the service inline. Gives -6 with no binder or after a remote
                // error, and the error also drops the binder.
                case 116:
                {
                    if (intArgs.length < 1)
                        return -2;

                    int id = intArgs[0];
                    int ret = -6;
                    if (serviceBinder != null)
                    {
                        if (debugLog)
                            logCall(String.valueOf(id));

                        try
                        {
                            ret = serviceBinder.getCount(id);
                        }
                        catch (RemoteException e)
                        {
                            serviceBinder = null;
                            clientState.onRemoteError();
                            e.printStackTrace();
                        }
                    }
                    return ret;
                }

                case 117:
                    if (intArgs.length < 5)
                        return -2;

                    return setBoostHint(intArgs[0], intArgs[1], intArgs[2], intArgs[3], intArgs[4]);

                case 120:
                    if (intArgs.length < 2)
                        return -2;

                    return setTargetFps(intArgs[0], intArgs[1]);

                // The vsync time is written to longArgs[0] before the status is chosen. Values
                // below -1 are also returned as the status: -6 with no vsync manager and -7 when
                // it is not running. -1 and non-negative times return 0, so the caller must read
                // longArgs[0].
                case 122:
                {
                    if ((intArgs.length < 1) || (longArgs.length < 1))
                        return -2;

                    long vsync64 = MAGTService.getTimeToNextVSync2(intArgs[0]);
                    longArgs[0] = vsync64;

                    if (vsync64 < -1L)
                        return (int)vsync64;
                    return 0;
                }

                // Sends intArgs[0] to intArgs[3] and longArgs[0] as boost parameters under the pid
                // cached at init. Returns 0 on success, and -6 with no binder or after a remote
                // error.
                case 123:
                {
                    if ((intArgs.length < 4) || (longArgs.length < 1))
                        return -2;

                    int where = intArgs[0];
                    if (serviceBinder != null)
                    {
                        if (debugLog)
                            logCall(String.valueOf(where));

                        try
                        {
                            serviceBinder.setBoostParams(MAGTInitProvider.cache.pid, where, intArgs[1], intArgs[2], intArgs[3], longArgs[0]);
                            return 0;
                        }
                        catch (RemoteException e)
                        {
                            serviceBinder = null;
                            clientState.onRemoteError();
                            e.printStackTrace();
                        }
                    }
                    return -6;
                }

                default:
                    return -2;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return -2;
    }

    /**
     * Accepts any code and does nothing.
     */
    @Override
    public final void CallVoidMethod(int method, int[] intArgs)
    {
    }

    /**
     * Numeric dispatcher for calls that also take objects. Flat int arrays are unpacked into
     * pooled objects, caller objects are copied into pools, and index results are flattened back
     * out. As in CallIntMethod, short argument arrays, unknown codes and any exception, including
     * a failed cast of objArgs, give -2.
     */
    @Override
    public final int CallObjectMethod(int method, int[] intArgs, Object[] objArgs)
    {
        try
        {
            int len;

            switch (method)
            {
                case 1:
                    if (objArgs.length < 1)
                        return -2;

                    onBinderConnected((IBinder)objArgs[0]);
                    return 0;

                // Pairs are flat, with the id at the even index and the value after it. With len 2
                // and pairs {700, 60, 5, 1}, the configs become (700, 60) and (5, 1). The array
                // must hold at least twice len entries.
                case 3:
                {
                    if ((intArgs.length < 1) || (objArgs.length < 1))
                        return -2;

                    int[] pairs = (int[])objArgs[0];

                    len = intArgs[0];
                    if (pairs.length >= len * 2)
                    {
                        gameConfigs.acquire(len);
                        int cursor = 0;
                        for (int i = 0; i < len; ++i)
                        {
                            GameConfig cfg = ((GameConfig[])gameConfigs.cache)[i];
                            cfg.id = pairs[cursor];
                            cfg.value = pairs[cursor + 1];
                            cursor += 2;
                        }

                        return initGameConfig(len);
                    }
                    return -2;
                }

                // Same unpacking as code 3, but the configs are sent as an update rather than an
                // init.
                case 4:
                {
                    if ((intArgs.length < 1) || (objArgs.length < 1))
                        return -2;

                    int[] pairs = (int[])objArgs[0];

                    len = intArgs[0];
                    if (pairs.length >= len * 2)
                    {
                        gameConfigs.acquire(len);
                        int cursor = 0;
                        for (int i = 0; i < len; ++i)
                        {
                            GameConfig cfg = ((GameConfig[])gameConfigs.cache)[i];
                            cfg.id = pairs[cursor];
                            cfg.value = pairs[cursor + 1];
                            cursor += 2;
                        }

                        return updateGameConfig(len);
                    }
                    return -2;
                }

                case 5:
                    if ((intArgs.length < 1) || (objArgs.length < 1))
                        return -2;

                    return registerThreadLoads(intArgs[0], (int[])objArgs[0]);

                // Writes three ints per entry (id, value, extra), so out must hold three times the
                // count; entry 1 fills out[3] to out[5]. A count above the caller's capacity gives
                // -4. A count of 0 or less is returned without copying.
                case 6:
                {
                    if ((intArgs.length < 3) || (objArgs.length < 1))
                        return -2;

                    int[] out = (int[])objArgs[0];

                    int capacity = intArgs[2];
                    int count = querySystemIndices(intArgs[0], intArgs[1], capacity);

                    if (count > 0)
                    {
                        if (capacity < count)
                            return -4;

                        int cursor = 0;
                        for (int i = 0; i < count; ++i)
                        {
                            SystemIndex idx = ((SystemIndex[])systemIndices.cache)[i];

                            out[(cursor++)] = idx.id;
                            out[(cursor++)] = idx.value;
                            out[(cursor++)] = idx.extra;
                        }
                    }
                    return count;
                }

                // 64-bit form of code 6, writing id, value and extra into three longs per entry.
                case 7:
                {
                    if ((intArgs.length < 3) || (objArgs.length < 1))
                        return -2;

                    long[] out = (long[])objArgs[0];

                    int capacity = intArgs[2];
                    int count = querySystemIndices64(intArgs[0], intArgs[1], capacity);

                    if (count > 0)
                    {
                        if (capacity < count)
                            return -4;

                        int cursor = 0;
                        for (int i = 0; i < count; ++i)
                        {
                            SystemIndex64 idx = ((SystemIndex64[])systemIndices64.cache)[i];

                            out[(cursor++)] = idx.id;
                            out[(cursor++)] = idx.value;
                            out[(cursor++)] = idx.extra;
                        }
                    }
                    return count;
                }

                case 8:
                    if ((intArgs.length < 1) || (objArgs.length < 2))
                        return -2;

                    return queryPerfIndices((int[])objArgs[0], (int[])objArgs[1], intArgs[0]);

                case 101:
                    if ((intArgs.length < 4) || (objArgs.length < 1))
                        return -2;

                    return initService(intArgs[0], intArgs[1], intArgs[2], intArgs[3], (byte[])objArgs[0]);

                // Copies the caller's objects field by field into the pool, so clientState later
                // refers to pooled objects, not the caller's array.
                case 103:
                {
                    if ((intArgs.length < 1) || (objArgs.length < 1))
                        return -2;

                    GameConfig[] cfg_init = (GameConfig[])objArgs[0];

                    len = intArgs[0];
                    if (cfg_init.length >= len)
                    {
                        gameConfigs.acquire(len);
                        for (int i = 0; i < len; ++i)
                        {
                            GameConfig cfg = cfg_init[i];

                            GameConfig[] buffer = (GameConfig[])gameConfigs.cache;
                            buffer[i].id = cfg.id;
                            buffer[i].value = cfg.value;
                        }

                        return initGameConfig(len);
                    }
                    return -2;
                }

                case 104:
                {
                    if ((intArgs.length < 1) || (objArgs.length < 1))
                        return -2;

                    GameConfig[] cfg_update = (GameConfig[])objArgs[0];

                    len = intArgs[0];
                    if (cfg_update.length >= len)
                    {
                        gameConfigs.acquire(len);
                        for (int i = 0; i < len; ++i)
                        {
                            GameConfig cfg = cfg_update[i];

                            GameConfig[] buffer = (GameConfig[])gameConfigs.cache;
                            buffer[i].id = cfg.id;
                            buffer[i].value = cfg.value;
                        }

                        return updateGameConfig(len);
                    }
                    return -2;
                }

                case 105:
                    if ((intArgs.length < 1) || (objArgs.length < 1))
                        return -2;

                    return registerThreadLoadArray((ThreadLoad[])objArgs[0], intArgs[0]);

                case 106:
                    if ((intArgs.length < 1) || (objArgs.length < 1))
                        return -2;

                    return unregisterCriticalThreads((int[])objArgs[0], intArgs[0]);

                case 107:
                    if ((intArgs.length < 2) || (objArgs.length < 1))
                        return -2;

                    return querySystemIndex(intArgs[0], intArgs[1], (SystemIndex)objArgs[0]);

                case 108:
                    if ((intArgs.length < 3) || (objArgs.length < 1))
                        return -2;

                    return copySystemIndices(intArgs[0], intArgs[1], (SystemIndex[])objArgs[0], intArgs[2]);

                case 110:
                    if ((intArgs.length < 1) || (objArgs.length < 2))
                        return -2;

                    return getPerfReportIndices((PerfReport)objArgs[0], (SystemIndex[])objArgs[1], intArgs[0]);

                case 118:
                    if ((intArgs.length < 1) || (objArgs.length < 1))
                        return -2;

                    return getBoostHint(intArgs[0], (BoostRequest)objArgs[0]);

                case 119:
                    if ((intArgs.length < 3) || (objArgs.length < 1))
                        return -2;

                    return copySystemIndices64(intArgs[0], intArgs[1], (SystemIndex64[])objArgs[0], intArgs[2]);

                case 121:
                    if ((intArgs.length < 1) || (objArgs.length < 1))
                        return -2;

                    return sendConfigData(intArgs[0], (String)objArgs[0]);

                case 124:
                    if (objArgs.length < 1)
                        return -2;

                    return getWorkloadAdvice((int[])objArgs[0]);

                default:
                    return -2;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return -2;
    }

    /**
     * Returns the latest advice from the poll task and exports the task's perf report into
     * outAdvice. Both happen under the task's lock, so the timer cannot change them mid-read. The
     * advice is then reset to -1, so each value is reported once; a second call before the task
     * sets a new one returns -1. Returns -6 with no binder or when no poll task was ever created.
     */
    public final int getWorkloadAdvice(int[] outAdvice)
    {
        if (serviceBinder == null)
            return -6;

        LoadingJudgement task = pollTask;
        if (task == null)
            return -6;

        int ret;
        synchronized (task.lock)
        {
            MAGTDataExchange.Instance.ExportData(task.perfReport, 4, outAdvice, 0, 1);

            ret = task.advice;
            if (debugLog)
                Log.d("MAGTLoadingJudgement", String.format("Call getWorkloadAdvice function: return %d", ret));

            task.advice = -1;
        }

        if (debugLog)
            logCall(Arrays.toString(outAdvice));

        return ret;
    }

    /**
     * After binderDied has marked an initialized session lost, replays it in order: initService
     * with the saved arguments, the saved game configs, the saved thread loads, then the saved
     * feature bits through startService. A nonzero result skips the later steps and is returned; a
     * remote error returns -6. With no loss, it returns 0 only for an initialized state whose
     * owner is set, and -6 otherwise.
     */
    public final int synchronize()
    {
        ServiceState state = clientState;
        boolean lost = state.serviceLost;
        int ret = -6;

        if (lost)
        {
            if (state.initialized)
            {
                MAGTService owner = state.service;
                if (owner != null)
                    try
                    {
                        SystemInit init = state.initData;
                        int result = owner.initService(state.version, state.code,
                                state.targetFps, init.render_tid, init.appLicense);
                        if (result == 0)
                        {
                            if (state.hasGameConfigs)
                                result = state.service.serviceBinder.applyGameConfigs(state.gameConfigs, state.gameConfigCount);

                            if (result == 0)
                            {
                                if (state.hasThreadLoads)
                                {
                                    // A saved array is resent directly and its reply is not
                                    // checked. Otherwise the map values are copied into the
                                    // threadLoads pool and registered again through
                                    // registerCriticalThreads, which also saves them anew.
                                    ThreadLoad[] infos = state.threadLoads;
                                    if (infos != null)
                                    {
                                        state.service.serviceBinder.submitThreadLoads(infos, state.threadLoadCount);
                                    }
                                    else
                                    {
                                        int len = state.threadLoadMap.size();
                                        state.service.threadLoads.acquire(len);

                                        int slot = 0;
                                        for (Object item : state.threadLoadMap.values())
                                        {
                                            ThreadLoad info = (ThreadLoad)item;
                                            ThreadLoad load = (ThreadLoad)state.service.threadLoads.peek(slot++);
                                            load.tid = info.tid;
                                            load.priority = info.priority;
                                            load.group = info.group;
                                        }
                                        result = state.service.registerCriticalThreads(len);
                                    }
                                }

                                if (result == 0)
                                {
                                    // The reply of startService is not used, so the result stays
                                    // that of the earlier steps.
                                    int statusFeature = state.features;
                                    if (statusFeature > 0)
                                        state.service.startService(statusFeature);
                                }
                            }
                        }
                        ret = result;
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
            }

            if (debugLog)
                Log.d("MAGTServiceClient", String.format("Check Service Initialization: [%d]", ret));

            return ret;
        }

        return (state.initialized && (state.service != null) && !lost) ? 0 : ret;
    }

    /**
     * Clears both references so setDebugMode cannot restore the dead interface. Only an
     * initialized session is marked lost, so synchronize has nothing to replay for a client that
     * never finished init.
     */
    @Override
    public final void binderDied()
    {
        if (debugLog)
        {
            Log.d("MAGTServiceClient", "binder unlinked = null");
        }
        this.serviceBinder = null;
        this.cachedBinder = null;
        if (clientState.initialized)
            clientState.serviceLost = true;
    }

    /**
     * Asks the service to enable feature and records the bits, with feature 0 standing for the low
     * four bits. On a reply of 0, bit 0x20 starts the vsync manager and bit 0x40 starts the poll
     * timer if none runs. Bit 2 or feature 0, while option 102 is positive, starts a ReportFetcher
     * if none is active. Returns the reply, or -6 with no binder or after a remote error.
     */
    public final int startService(int feature)
    {
        int setup = 0;

        if (serviceBinder == null)
            return -6;

        if (debugLog)
            logCall(String.valueOf(feature));

        try
        {
            if ((feature > 0) && (feature == 0))
            {
                if (debugLog && verboseLog)
                    Log.d("MAGTServiceClient", String.format("startService (%d) [LOCAL ONLY]", feature));
                setup = 0;
            }
            else
            {
                setup = serviceBinder.queryFeature(feature);

                // The bits are recorded even when the reply is nonzero, so synchronize replays
                // them. Example: features 0x01 with feature 0 become 0x0F; with feature 0x40 they
                // become 0x41.
                clientState.features = ((feature == 0) ? (clientState.features | 0xF) : (clientState.features | feature));
            }
            if (setup == 0)
            {
                if (((feature & 0x20) > 0) && (VsyncManager.isActive()))
                {
                    VsyncManager vsync = VsyncManager.instance;
                    if (vsync != null)
                    {
                        vsync.start();
                    }
                }

                if (((feature & 0x40) > 0) && (pollTimer == null))
                {
                    Log.d("MAGTServiceClient", "schedule timertask");

                    pollTimer = new Timer();
                    pollTask = null;
                    pollTask = new LoadingJudgement(this);
                    pollTimer.schedule(pollTask, 0L, 100L);
                }

                if ((((feature & 2) > 0) || (feature == 0)) && (MAGTServiceAPI.getOption(102) > 0))
                {
                    if ((localMonitor == null) || (!localMonitor.active))
                    {
                        ReportFetcher fetcher = new ReportFetcher(serviceBinder);
                        localMonitor = fetcher;
                        try
                        {
                            // First run after 100 ms, then every 100 ms. active becomes true only
                            // after scheduling succeeds. On failure the fetcher stays referenced
                            // but inactive, so the next start builds a fresh one.
                            fetcher.timer.schedule(fetcher.task, 100L, 100L);
                            fetcher.active = true;
                        }
                        catch (Exception e)
                        {
                            fetcher.active = false;
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        catch (RemoteException e)
        {
            serviceBinder = null;
            clientState.onRemoteError();
            e.printStackTrace();

            return -6;
        }

        if (debugLog && verboseLog)
            Log.d("MAGTServiceClient", String.format("startService (%d): ret = %d, featureInst = %d", feature, setup, MAGTInitProvider.cache.featureInst));

        return setup;
    }

    /**
     * Stops the local helpers first, so they stop even if the remote call then fails. Vsync stops
     * for feature 0 or bit 0x20, and the poll timer for feature 0 or bit 0x40. The monitor stops
     * for feature 0 or bit 2 when option 102 is positive. It then asks the service to stop and
     * clears the recorded bits, returning the reply or -6.
     */
    public final int stopService(int feature)
    {
        int ret = 0;
        if (serviceBinder == null)
            return -6;

        if (debugLog)
            logCall(String.valueOf(feature));

        try
        {
            boolean isLocal = (feature > 0) && (feature == 0);

            if (((feature == 0) || ((feature & 0x20) > 0)) && (VsyncManager.isActive()))
                VsyncManager.instance.stop();

            if (((feature == 0) || ((feature & 0x40) > 0)) && (pollTimer != null))
            {
                Log.d("MAGTServiceClient", "cancel timertask");
                if (pollTimer != null)
                    pollTimer.cancel();

                pollTimer = null;
            }

            if ((((feature & 2) > 0) || (feature == 0)) && (MAGTServiceAPI.getOption(102) > 0) && (localMonitor != null) && (localMonitor.active))
            {
                try
                {
                    localMonitor.timer.cancel();
                    localMonitor.active = false;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if (isLocal)
            {
                if (debugLog && verboseLog)
                    Log.d("MAGTServiceClient", String.format("stopService (%d) [LOCAL ONLY]", feature));
            }
            else
            {
                ret = serviceBinder.getLevel(feature);

                // feature ^ 0xFFFFFFFF is the bitwise complement. Example: features 0x4F with 0x40
                // stopped leave 0x0F. Stopping 0 clears only the low four bits, so 0x4F becomes
                // 0x40.
                clientState.features = ((feature == 0) ? (clientState.features & 0xFFFFFFF0) : (clientState.features & (feature ^ 0xFFFFFFFF)));
            }

            if (debugLog && verboseLog)
                Log.d("MAGTServiceClient", String.format("stopService (%d): ret = %d", feature, ret));
        }
        catch (RemoteException e)
        {
            serviceBinder = null;
            clientState.onRemoteError();
            e.printStackTrace();

            ret = -6;
        }
        return ret;
    }

    /**
     * Applies two keys locally before forwarding the option. Key 10 turns TraceSection on for
     * positive values, and key 1003 retargets the active vsync manager's frame rate. The option
     * then goes to the per-process or the service-wide setter, chosen by boostHintMode. Returns 0
     * once the call goes through, whatever the service replies, and -6 otherwise.
     */
    public final int setOption(int key, int value)
    {
        if (serviceBinder == null)
            return -6;

        if (debugLog)
            logCall(String.valueOf(key));

        try
        {
            if (key == 10)
                TraceSection.enabled = value > 0;

            if ((key == 1003) && (VsyncManager.isActive()))
            {
                VsyncManager vsync = VsyncManager.instance;
                if (vsync != null)
                {
                    VsyncFrame frame = vsync.stateV2;
                    if (frame.targetFps != value)
                    {
                        if (frame.targetFps != value)
                        {
                            frame.targetFps = value;
                            frame.optionsPending = true;
                        }
                        // Rereads the display refresh rate so the recomputed steps match the
                        // current mode. Either change sets optionsPending, which
                        // getTimeToNextVSync2 later pushes back through setOption.
                        Display display = vsync.display;
                        if (display != null)
                        {
                            float refreshRate = display.getRefreshRate();
                            if (vsync.refreshRate != refreshRate)
                            {
                                vsync.refreshRate = refreshRate;
                                frame.optionsPending = true;
                            }
                        }
                        vsync.updateSteps();
                    }
                }
            }

            if (boostHintMode > 0)
                serviceBinder.setProcessOption(MAGTInitProvider.cache.pid, key, value);
            else
                serviceBinder.setServiceOption(key, value);
        }
        catch (RemoteException e)
        {
            serviceBinder = null;
            clientState.onRemoteError();
            e.printStackTrace();
            return -6;
        }
        return 0;
    }

    /**
     * Forwards the three workload values to the service and returns its reply, or -6.
     */
    public final int predictWorkload(int cp, int gp, int gc)
    {
        if (serviceBinder == null)
            return -6;

        if (debugLog)
            logCall(String.valueOf(cp));

        try
        {
            if (debugLog && verboseLog)
                Log.d("MAGTServiceClient", String.format("predictWorkload: cp:%d gp:%d, gc:%d", cp, gp, gc));

            int ret = serviceBinder.getPolicy(cp, gp, gc);
            if (debugLog && verboseLog)
                Log.d("MAGTServiceClient", String.format("predictWorkload: ret = %d", ret));
            return ret;
        }
        catch (RemoteException e)
        {
            serviceBinder = null;
            clientState.onRemoteError();
            e.printStackTrace();
        }
        return -6;
    }

    /**
     * Sends the first len pooled configs, which the caller must have filled, and gives -2 when len
     * exceeds the pool. After the reply it saves a reference to the pool array, not a copy, with
     * len in clientState for replay, then applies the configs locally. Returns the reply or -6.
     */
    public final int initGameConfig(int len)
    {
        if (serviceBinder == null)
            return -6;

        if (len > gameConfigs.cache.length)
            return -2;

        if (debugLog)
            logCall(String.valueOf(len));
        try
        {
            if (debugLog && verboseLog)
                for (int i = 0; i < len; ++i)
                {
                    if (i < ((GameConfig[])gameConfigs.cache).length)
                    {
                        GameConfig cfg = ((GameConfig[])gameConfigs.cache)[i];
                        Log.d("MAGTServiceClient", String.format("initGameConfig: [%d]: %d = %d", i, cfg.id, cfg.value));
                    }
                }

            int ret = serviceBinder.applyGameConfigs((GameConfig[])gameConfigs.cache, len);

            clientState.gameConfigs = ((GameConfig[])gameConfigs.cache);
            clientState.gameConfigCount = len;
            clientState.hasGameConfigs = true;

            if (debugLog && verboseLog)
                Log.d("MAGTServiceClient", String.format("initGameConfig: ret = %d", ret));

            // Runs after the remote call whatever its reply, so a config with id 700 still reaches
            // the local vsync target.
            applyGameConfigs((GameConfig[])gameConfigs.cache, len);
            return ret;
        }
        catch (RemoteException e)
        {
            serviceBinder = null;
            clientState.onRemoteError();
            e.printStackTrace();
        }
        return -6;
    }

    /**
     * Same flow as initGameConfig, but the configs go through the service's update setter, and the
     * saved state is replaced by this latest set.
     */
    public final int updateGameConfig(int len)
    {
        if (serviceBinder == null)
            return -6;

        if (len > gameConfigs.cache.length)
            return -2;

        if (debugLog)
            logCall(String.valueOf(len));
        try
        {
            if (debugLog && verboseLog)
                for (int i = 0; i < len; ++i)
                {
                    if (i < ((GameConfig[])gameConfigs.cache).length)
                    {
                        GameConfig cfg = ((GameConfig[])gameConfigs.cache)[i];
                        Log.d("MAGTServiceClient", String.format("updateGameConfig: [%d]: %d = %d", i, cfg.id, cfg.value));
                    }
                }

            int ret = serviceBinder.setGameConfigs((GameConfig[])gameConfigs.cache, len);

            clientState.gameConfigs = ((GameConfig[])gameConfigs.cache);
            clientState.gameConfigCount = len;
            clientState.hasGameConfigs = true;

            if (debugLog && verboseLog)
                Log.d("MAGTServiceClient", String.format("updateGameConfig: ret = %d", ret));

            applyGameConfigs((GameConfig[])gameConfigs.cache, len);
            return ret;
        }
        catch (RemoteException e)
        {
            serviceBinder = null;
            clientState.onRemoteError();
            e.printStackTrace();
        }
        return -6;
    }

    /**
     * Does nothing without a binder. Otherwise it tells the service this pid is leaving, with a
     * bootType of 0 replaced by the saved license id. It then unlinks death notice and stops the
     * poll timer and vsync manager. After the try, even after a remote error, it drops the binder,
     * stops the monitor and resets clientState and savedLicenseId, leaving synchronize nothing to
     * replay.
     */
    public final void disconnect(int bootType)
    {
        if (serviceBinder == null)
            return;

        if (debugLog)
            logCall(String.valueOf(bootType));
        try
        {
            if ((bootType == 0) && (savedLicenseId != -1))
                bootType = savedLicenseId;

            serviceBinder.notifyEvent(bootType, MAGTInitProvider.cache.pid);
            serviceBinder.asBinder().unlinkToDeath(this, 0);

            if (this.pollTimer != null)
            {
                Log.d("MAGTServiceClient", "cancel timertask");
                if (this.pollTimer != null)
                    this.pollTimer.cancel();
                this.pollTimer = null;
            }

            if (VsyncManager.isActive())
            {
                VsyncManager.instance.stop();
            }
        }
        catch (RemoteException e)
        {
            serviceBinder = null;
            e.printStackTrace();
        }
        this.serviceBinder = null;

        // Sits outside the try, so the monitor stops even when the remote notice failed.
        // Timer.cancel may be called again on an already cancelled timer.
        if (localMonitor != null)
        {
            localMonitor.timer.cancel();
            localMonitor.active = false;
        }

        ServiceState state = clientState;
        state.initialized = false;
        state.features = 0;
        state.serviceLost = false;
        state.hasGameConfigs = false;
        state.hasThreadLoads = false;
        state.threadLoads = null;
        state.threadLoadCount = 0;
        state.gameConfigs = null;
        state.gameConfigCount = 0;
        state.threadLoadMap.clear();
        state.configData.clear();

        savedLicenseId = -1;
    }

    /**
     * Fills outResult and pooled slots 0 to 4 from the active local monitor, or else from the
     * service. The five slots are acquired in initService, so this relies on an init having run.
     * Returns the reply, or -6 with no binder or after a remote error.
     */
    public final int getPerfReport(PerfReport outResult)
    {
        if (serviceBinder == null)
            return -6;
        try
        {
            SystemIndex cpu_clk = (SystemIndex)perfIndices.peek(0);
            SystemIndex gpu_clk = (SystemIndex)perfIndices.peek(1);
            SystemIndex cpu_power = (SystemIndex)perfIndices.peek(2);
            SystemIndex gpu_power = (SystemIndex)perfIndices.peek(3);
            SystemIndex max_temp = (SystemIndex)perfIndices.peek(4);

            int ret;

            final ReportFetcher fetcher = localMonitor;
            if ((fetcher != null) && (fetcher.active))
                ret = fetcher.readReport(outResult, cpu_clk, gpu_clk, cpu_power, gpu_power, max_temp);
            else
                ret = serviceBinder.reportPerformance(outResult, cpu_clk, gpu_clk, cpu_power, gpu_power, max_temp);

            if (debugLog && verboseLog)
            {
                StringBuilder buf = new StringBuilder();
                buf.append(String.format("getPerfReport [%d]: ret:%d, t_fps:%d, ps:%d, cpu {s:%d, t:%d, p:%d, l:%d} gpu {s:%d, t:%d, p:%d, l:%d}, t {t:%d, s:%d, b:%d}",
                        outResult.frameId, ret, outResult.targetFps, outResult.powerState,
                        outResult.cpuState, outResult.cpuTarget, outResult.cpuPower, outResult.cpuLevel,
                        outResult.gpuState, outResult.gpuTarget, outResult.gpuPower, outResult.gpuLevel,
                        outResult.thermalTemp, outResult.thermalState, outResult.thermalBudget));
                buf.append(String.format("t0{i:%d, p:%d, l:%d} t1{i:%d, p:%d, l:%d} t2{i:%d, p:%d, l:%d} t3{i:%d, p:%d, l:%d} t4{i:%d, p:%d, l:%d}",
                        cpu_clk.id, cpu_clk.value, cpu_clk.extra,
                        gpu_clk.id, gpu_clk.value, gpu_clk.extra,
                        cpu_power.id, cpu_power.value, cpu_power.extra,
                        gpu_power.id, gpu_power.value, gpu_power.extra,
                        max_temp.id, max_temp.value, max_temp.extra));
                Log.d("MAGTServiceClient", buf.toString());

                // Verbose-only check that slot 0 still holds the object passed as the first index.
                SystemIndex first = (SystemIndex)perfIndices.peek(0);
                if (!first.equals(cpu_clk))
                    Log.e("MAGTServiceClient", "--buffer mismatch!--");
            }
            return ret;
        }
        catch (RemoteException e)
        {
            serviceBinder = null;
            clientState.onRemoteError();
            e.printStackTrace();
        }
        return -6;
    }

    /**
     * Copies up to the smallest of len, the caller's array length and the pool length. Example:
     * len 10, an indices array of 5 and a pool of 5 copy five entries. Null slots get a new
     * SystemIndex. Nothing is copied when the report fails.
     */
    public final int getPerfReportIndices(PerfReport outResult, SystemIndex[] indices, int len)
    {
        int ret = getPerfReport(outResult);
        if ((ret >= 0) && (indices != null))
        {
            len = Math.min(len, indices.length);
            SystemIndex[] buffer = (SystemIndex[])perfIndices.cache;
            if (len > buffer.length)
                len = buffer.length;

            for (int i = 0; i < len; ++i)
            {
                SystemIndex idx = ((SystemIndex[])perfIndices.cache)[i];

                SystemIndex tmp = indices[i];
                if (tmp == null)
                {
                    tmp = new SystemIndex();
                    indices[i] = tmp;
                }

                tmp.id = idx.id;
                tmp.value = idx.value;
                tmp.extra = idx.extra;
            }
        }
        return ret;
    }

    /**
     * Flat form of getPerfReportIndices. The report is exported into outResult even when ret is
     * negative, so the caller then sees whatever perfReport held before. Indices are written as
     * id, value, extra triples only when ret is non-negative. With an outIndices length of 16, at
     * most five triples (15 ints) are written.
     */
    public final int queryPerfIndices(int[] outResult, int[] outIndices, int len)
    {
        int ret = getPerfReport(this.perfReport);

        MAGTDataExchange.Instance.ExportData(this.perfReport, 4, outResult, 0, 1);

        if ((ret >= 0) && (outIndices != null))
        {
            int rest = outIndices.length / 3;

            len = Math.min(len, rest);
            SystemIndex[] buffer = (SystemIndex[])perfIndices.cache;
            if (len > buffer.length)
                len = buffer.length;

            int cursor = 0;

            for (int i = 0; i < len; ++i)
            {
                SystemIndex idx = ((SystemIndex[])perfIndices.cache)[i];

                outIndices[(cursor++)] = idx.id;
                outIndices[(cursor++)] = idx.value;
                outIndices[(cursor++)] = idx.extra;
            }
        }
        return ret;
    }

    /**
     * Sends the boost type with this pid and the caller's request object; returns the reply or -6.
     */
    public final int getBoostHint(int type, BoostRequest request)
    {
        if (serviceBinder == null)
            return -6;

        if (debugLog)
            logCall(String.valueOf(type));

        try
        {
            int ret = serviceBinder.requestBoost(MAGTInitProvider.cache.pid, type, request);
            if (debugLog && verboseLog)
            {
                if (request != null)
                    Log.d("MAGTServiceClient", String.format("QueryBoostHint (t:%d, lv:%d, dur:%d)", type, request.target, request.duration));
                else
                    Log.d("MAGTServiceClient", String.format("QueryBoostHint (t:%d, lv:%d, dur:%d)", type, -1, -1));
            }
            return ret;
        }
        catch (RemoteException e)
        {
            serviceBinder = null;
            clientState.onRemoteError();
            e.printStackTrace();
        }
        return -6;
    }

    /**
     * Unlike the other calls, pid comes from the caller, not the init cache. Returns the reply or
     * -6.
     */
    public final int setBoostHint(int pid, int where, int event, int reserved, int scale)
    {
        if (serviceBinder == null)
            return -6;

        if (debugLog)
            logCall(String.valueOf(where));

        try
        {
            int ret = serviceBinder.configureBoost(pid, where, event, reserved, scale);

            if (debugLog && verboseLog)
                Log.d("MAGTServiceClient", String.format("SetBoostHint (pid = %d, mode = %d, target = %d, level = %d, dur = %d)", pid, where, event, reserved, scale));
            return ret;
        }
        catch (RemoteException e)
        {
            serviceBinder = null;
            clientState.onRemoteError();
            e.printStackTrace();
        }
        return -6;
    }

    /**
     * Reports a frame id together with this process's pid and render tid and the given pid and
     * tid. Returns nothing; an error is printed and drops the binder.
     */
    public final void syncRenderingFrameId(int pid, int tid, long frameId)
    {
        if (this.serviceBinder == null)
        {
            return;
        }

        if (debugLog)
            logCall(String.valueOf(pid));

        try
        {
            SystemInit init = MAGTInitProvider.cache;
            this.serviceBinder.releaseHint(init.pid, init.render_tid, pid, tid, frameId);

            if (debugLog && verboseLog)
                Log.d("MAGTServiceClient", String.format("syncRenderingFrameId (%d)", pid));
        }
        catch (RemoteException e)
        {
            this.serviceBinder = null;
            clientState.onRemoteError();
            e.printStackTrace();
        }
    }

    /**
     * Stores value under type only after the call succeeds, replacing any earlier value for that
     * type; disconnect clears them all. Returns the reply or -6.
     */
    public final int sendConfigData(int type, String value)
    {
        if (serviceBinder == null)
            return -6;

        if (debugLog)
            logCall(value);

        try
        {
            if (debugLog && verboseLog)
                Log.d("MAGTServiceClient", String.format("sendConfigData: [%d] = %s", type, value));

            int ret = serviceBinder.setProperty(type, value);
            clientState.configData.put(type, value);

            if (debugLog && verboseLog)
                Log.d("MAGTServiceClient", String.format("sendConfigData: ret = %d", ret));

            return ret;
        }
        catch (RemoteException e)
        {
            serviceBinder = null;
            clientState.onRemoteError();
            e.printStackTrace();
        }
        return -6;
    }

    /**
     * Forwards the pair to the service and returns its reply, or -6. The first log line is written
     * even with logging off.
     */
    public final int setTargetFps(int pid, int args)
    {
        Log.d("MAGTServiceClient", "setTargetFPS tid = " + pid + " targetPFS = " + args);
        if (serviceBinder == null)
            return -6;

        if (debugLog)
        {
            logCall(String.valueOf(pid));
            logCall(String.valueOf(args));
        }

        try
        {
            int ret = serviceBinder.queryStatus(pid, args);

            if (debugLog)
                Log.d("MAGTServiceClient", "SetTargetFPS return value = " + ret);

            return ret;
        }
        catch (RemoteException e)
        {
            serviceBinder = null;
            clientState.onRemoteError();
            e.printStackTrace();
        }
        return -6;
    }

    /**
     * Takes the native debug mode, fetches the service, fills the shared init cache, checks the
     * license and sends the cache. Code 0 asks the app license reader for a key-storage id and
     * license; other codes use code and outIdent as given. A nonempty license must validate, and
     * its derived key must have the expected type. On a reply of 0, debug mode, boost mode and max
     * fps are synced and this instance becomes the provider's service. Returns the reply, -8 or -2
     * on license failure, or -6.
     */
    public final int initService(int version, int code, int targetFPS, int render_tid, byte[] outIdent)
    {
        NativeLibImpl lib = NativeLibHolder.nativeLib;
        int type = -1;
        // Without the native library the mode is -1, which has every bit set and so turns on both
        // debugLog and debugTrace. With no binder yet, setDebugMode returns early and changes
        // nothing.
        setDebugMode(lib == null ? -1 : lib.nativeGetDebugMode());

        if (debugLog)
        {
            logCall(String.valueOf(code));
        }

        if (serviceBinder == null)
            fetchService();

        if (serviceBinder != null)
            try
            {
                if (MAGTInitProvider.cache == null)
                {
                    MAGTInitProvider.cache = new MAGTInitCache();
                }

                MAGTInitCache entry = MAGTInitProvider.cache;

                entry.clientVersion = MAGTVersion.SDKVersion.ToString();
                entry.systemVersion = "";

                NativeLibImpl threadLib = NativeLibHolder.nativeLib;
                entry.tid = (threadLib == null ? -1 : threadLib.getThreadId());
                NativeLibImpl processLib = NativeLibHolder.nativeLib;
                entry.pid = (processLib == null ? -1 : processLib.getProcessId());
                entry.render_tid = render_tid;

                // packageName must be non-null because it goes to the reader and its bytes feed
                // the key digest.
                if (entry.packageName == null)
                    entry.packageName = "";

                byte[] licenseData = outIdent;

                // Starts as code and is replaced by the parsed hub name only when code is 0 and
                // the reader answers. If parsing throws, it stays 0 and fromLicenseReader stays
                // false. If only getLicense throws, savedLicenseId is already set.
                int keyStorageId = code;

                // Set once the app license reader answered; its license must then be a developer one
                boolean fromLicenseReader = false;

                if (code == 0)
                {
                    IAppLicenseReader reader = MAGTAppLicense.connection.reader;
                    if (reader != null)
                    {
                        try
                        {
                            keyStorageId = Integer.parseInt(reader.getHubName());
                            savedLicenseId = keyStorageId;

                            byte[] appLicenseData = reader.getLicense(keyStorageId, entry.packageName);
                            if ((appLicenseData != null) && (appLicenseData.length > 0))
                            {
                                licenseData = appLicenseData;
                                if (debugLog)
                                {
                                    Log.d("MAGTServiceClient", String.format("[DEV] App License: %d bytes", new Object[]{ Integer.valueOf(licenseData.length)}));
                                }
                            }
                            fromLicenseReader = true;
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }

                // An absent or empty license skips both validation and the type check.
                if ((licenseData == null) || (licenseData.length == 0))
                {
                    entry.appLicense = new byte[20];
                }
                else
                {
                    // Only a digest mismatch (1) ends here; a -1 from a pack without the header
                    // continues.
                    if (validateLicense(licenseData) == 1) // invalid license
                        return -8;

                    entry.appLicense = ((byte[])licenseData.clone());

                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    if (md5 != null)
                    {
                        // The license is replaced by an MD5 over a key derived from the
                        // key-storage id and the package name bytes. When the native library is
                        // loaded, that library's result for the cache entry and digest replaces it
                        // again.
                        byte[] keyStorageKey = LicenseKeyUtil.computeKey(keyStorageId);

                        md5.update(keyStorageKey);

                        md5.update(entry.packageName.getBytes());

                        byte[] computed = md5.digest();

                        NativeLibImpl licenseLib = NativeLibHolder.nativeLib;
                        entry.appLicense = (licenseLib == null ? computed : licenseLib.loadMAGTNativeLicData(entry, computed));
                    }

                    try
                    {
                        // ByteBuffer reads big-endian, so the int at offset 8 is bytes 8 to 11.
                        // Example: 0x00018000 has bit 0x8000 set and gives type 1, while
                        // 0x00010000 gives type 0. A license shorter than 12 bytes throws here,
                        // leaving type -1, which fails the check below.
                        ByteBuffer buffer = ByteBuffer.wrap(entry.appLicense);
                        int appLicenseBody = buffer.getInt(8);
                        type = ((appLicenseBody & 0x8000) > 0) ? 1 : 0;
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    if (debugLog)
                    {
                        Log.d("MAGTServiceClient", String.format("App License Type: %s (%d)", new Object[]{ type == 0 ? "Developer" : type == 1 ? "Release" : "Unknown", Integer.valueOf(type) }));
                    }
                    // A license from the reader must be type 0, logged as Developer. Any other
                    // must be type 1, logged as Release. Type -1 fails in both cases.
                    if ((fromLicenseReader && (type != 0)) || ((!fromLicenseReader) && (type != 1)))
                        return -2; // license mismatched
                }
                if (entry.signature == null)
                    entry.signature = new byte[20];
                if (entry.clientDeathListener == null)
                    entry.clientDeathListener = new Binder();

                int ret = serviceBinder.initWithCache(version, keyStorageId, targetFPS, entry);
                if (ret == 0)
                {
                    // A positive debug mode from the service turns on verbose logging and adopts
                    // that mode. Otherwise a mode synced earlier is undone, and a mode set only
                    // locally is left alone.
                    int debug_mode = serviceBinder.getCount(102);
                    if (debug_mode > 0)
                    {
                        verboseLog = true;
                        Log.d("MAGTServiceClient", "Enable Debugging mode synced from service.");
                        setDebugMode(debug_mode);
                        MAGTServiceAPI.setDebugMode(debugMode);
                        syncedDebugMode = debug_mode;
                    }
                    else if (syncedDebugMode > 0)
                    {
                        verboseLog = false;
                        setDebugMode(0);
                        MAGTServiceAPI.setDebugMode(debugMode);
                        syncedDebugMode = 0;
                    }
                    boostHintMode = serviceBinder.getCount(1201);

                    // Passes the service's maximum fps to the vsync manager only when it changed,
                    // then recomputes its steps. The legacy frame state is used when no V2 state
                    // exists.
                    int max_fps = serviceBinder.getCount(1006);
                    if (max_fps > 0)
                    {
                        Log.d("MAGTServiceClient", String.format("Setup Max Support FPS %d for Vsync Service", new Object[]{ max_fps }));
                        if (VsyncManager.isActive())
                        {
                            VsyncManager vsync = VsyncManager.instance;
                            if (vsync.maxFps != max_fps)
                            {
                                vsync.maxFps = max_fps;
                                VsyncFrame state = vsync.stateV2;
                                if (state == null)
                                    state = vsync.stateLegacy;
                                state.optionsPending = true;
                                vsync.updateSteps();
                            }
                        }
                    }
                }
                if (verboseLog)
                {
                    Log.d("MAGTServiceClient", String.format("init: ver=%s, code=%d, t_fps=%d, pid=%d, tid:%d, r_tid=%d, package=%s, serv:%s, license=%s", new Object[]{
                            entry.clientVersion,
                            Integer.valueOf(keyStorageId), Integer.valueOf(targetFPS),
                            Integer.valueOf(entry.pid), Integer.valueOf(entry.tid), Integer.valueOf(entry.render_tid),
                            entry.packageName,
                            entry.systemVersion,
                            entry.appLicense.length == 0 ? "{0}" : String.format("%d bytes, hash = %d", new Object[]{
                                    Integer.valueOf(entry.appLicense.length), Integer.valueOf(Arrays.hashCode(entry.appLicense))
                            }) }));

                    Log.d("MAGTServiceClient", String.format("init: ret = %d, debug mode = %d", new Object[]{ Integer.valueOf(ret), Integer.valueOf(debugMode)
                    }));

                    MAGTInitCache cache = MAGTInitProvider.cache;
                }
                // Only a successful init registers this instance and the key-storage id with the
                // provider and passes the feature code to the native library.
                if (ret == 0)
                {
                    MAGTInitProvider.service = this;
                    MAGTInitProvider.licenseCode = keyStorageId;
                    int featureInst = entry.featureInst;
                    NativeLibImpl featureLib = NativeLibHolder.nativeLib;
                    if (featureLib != null)
                        featureLib.updateFeatureCode(version, featureInst);
                }

                // Runs for any reply, failures included, so the perf slots exist and clientState
                // records this attempt for replay.
                perfIndices.acquire(5);
                clientState.save(this, entry, version, keyStorageId, targetFPS, ret);
                return ret;
            }
            catch (RemoteException e)
            {
                serviceBinder = null;
                e.printStackTrace();
            }
            catch (Exception e)
            {
                serviceBinder = null;
                e.printStackTrace();
            }
        return -6;
    }

    /**
     * Sends len thread ids through getSystemInfo. len above 30 or above ids.length gives -2. A
     * negative len fails on the array cache and becomes -2 only through the dispatcher's catch.
     * The ids are copied into an array of exactly len entries, reused per length. Returns the
     * reply or -6.
     */
    public final int unregisterCriticalThreads(int[] ids, int len)
    {
        if (serviceBinder == null)
            return -6;

        if (len > 30)
            return -2;

        if (len > ids.length)
            return -2;

        // Keeps the current array when its length already matches. Otherwise switches to the
        // cached array for this length, creating it once.
        if ((lastUnregisterIds == null) || (lastUnregisterIds.length != len))
        {
            int[] buffer = intArrayCache[len];
            if (buffer == null)
            {
                buffer = new int[len];

                intArrayCache[len] = buffer;
            }

            lastUnregisterIds = buffer;
        }
        System.arraycopy(ids, 0, lastUnregisterIds, 0, len);

        if (debugLog)
        {
            StringBuilder buf = new StringBuilder("call function = ");
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            // Same caller lookup as logCall: frame 4, or the last frame when the trace is shorter.
            buf.append(((trace != null) && (trace.length > 0)) ? trace[(4 >= trace.length ? trace.length - 1 : 4)].getMethodName() : "[No Method]");
            Log.d("MAGTServiceClient", buf.toString());
        }
        try
        {
            if (debugLog && verboseLog)
                for (int i = 0; (i < len) && (i < lastUnregisterIds.length); ++i)
                    Log.d("MAGTServiceClient", String.format("unregisterCriticalThreads: [%d]: #:%d", new Object[]{ Integer.valueOf(i), Integer.valueOf(this.lastUnregisterIds[i]) }));

            int ret = serviceBinder.getSystemInfo(len, lastUnregisterIds);
            if (debugLog && verboseLog)
                Log.d("MAGTServiceClient", String.format("unregisterCriticalThreads: ret = %d", new Object[]{ Integer.valueOf(ret) }));
            return ret;
        }
        catch (RemoteException e)
        {
            serviceBinder = null;
            clientState.onRemoteError();
            e.printStackTrace();
        }
        return -6;
    }

    /**
     * Submits the first len pooled thread loads, filled by the caller, and saves them in
     * clientState for replay. Gives -2 when len exceeds the pool; otherwise returns the reply or
     * -6.
     */
    public final int registerCriticalThreads(int len)
    {
        if (serviceBinder == null)
            return -6;

        if (len > threadLoads.cache.length)
            return -2;

        if (debugLog)
            logCall("len = " + len);

        try
        {
            if (debugLog && verboseLog)
                for (int i = 0; i < len; ++i)
                {
                    if (i < ((ThreadLoad[])threadLoads.cache).length)
                    {
                        ThreadLoad item = ((ThreadLoad[])threadLoads.cache)[i];
                        Log.d("MAGTServiceClient", String.format("registerCriticalThreads: [%d]: {#:%d, g:%d, p:%d, t:%d}", new Object[]{ Integer.valueOf(i), Integer.valueOf(item.tid), Integer.valueOf(item.group), Integer.valueOf(item.priority), Integer.valueOf(item.type) }));
                    }
                }

            int ret = serviceBinder.submitThreadLoads((ThreadLoad[])threadLoads.cache, len);

            // Saved after the call whatever the reply, as long as no remote error occurs.
            clientState.saveThreadLoads(((ThreadLoad[])threadLoads.cache), len);

            if (debugLog && verboseLog)
                Log.d("MAGTServiceClient", String.format("registerCriticalThreads: ret = %d", new Object[]{ Integer.valueOf(ret) }));
            return ret;
        }
        catch (RemoteException e)
        {
            serviceBinder = null;
            clientState.onRemoteError();
            e.printStackTrace();
        }
        return -6;
    }

    /**
     * Fills a single index. Ids served by the local monitor read the first entry of the monitor's
     * group for that id, narrowing its 64-bit value and extra to int, so 0x100000005 becomes 5. An
     * absent or empty group gives -2. Other ids go to the service. Returns the result or -6.
     */
    public final int querySystemIndex(int id, int attr, SystemIndex idx)
    {
        if (serviceBinder == null)
        {
            return -6;
        }

        if (debugLog)
            logCall(String.valueOf(id));

        try
        {
            int ret;
            ReportFetcher fetcher = localMonitor;
            if ((fetcher != null) && (fetcher.active) && (attr == 0)
                    && (((id < 700) || (id >= 800)) && (id < 1200)))
            {
                ArrayList<?> tmp = (ArrayList<?>)fetcher.groups.get(id);
                if ((tmp != null) && (!tmp.isEmpty()))
                {
                    ret = 0;
                    SystemIndex64 p = (SystemIndex64)tmp.get(0);
                    idx.id = p.id;
                    idx.value = (int)p.value;
                    idx.extra = (int)p.extra;
                }
                else
                {
                    ret = -2;
                }
            }
            else
            {
                ret = serviceBinder.updateIndex(id, attr, idx);
            }

            if (debugLog && verboseLog)
                Log.d("MAGTServiceClient", String.format("querySystemIndex (id %d, arg %d): ret = %d, {#:%d, v[%d , %d]}", id, attr, ret, idx.id, idx.value, idx.extra));

            return ret;
        }
        catch (RemoteException e)
        {
            serviceBinder = null;
            clientState.onRemoteError();
            e.printStackTrace();
        }
        return -6;
    }

    /**
     * Queries into the 64-bit pool and copies the entries into outIndices, creating missing
     * objects. Gives -4 when the service returned more than len, and passes through counts of 0 or
     * less and error codes.
     */
    public final int copySystemIndices64(int target, int attr, SystemIndex64[] outIndices, int len)
    {
        int ret = querySystemIndices64(target, attr, len);
        if (ret > 0)
        {
            if (len < ret)
                return -4;

            for (int i = 0; i < ret; ++i)
            {
                SystemIndex64 src = ((SystemIndex64[])systemIndices64.cache)[i];
                SystemIndex64 dst = outIndices[i];
                if (dst == null)
                {
                    dst = new SystemIndex64();
                    outIndices[i] = dst;
                }

                dst.id = src.id;
                dst.value = src.value;
                dst.extra = src.extra;
            }
        }
        return ret;
    }

    /**
     * 32-bit counterpart of copySystemIndices64, with the same rules.
     */
    public final int copySystemIndices(int target, int attr, SystemIndex[] outIndices, int len)
    {
        int ret = querySystemIndices(target, attr, len);
        if (ret > 0)
        {
            if (len < ret)
                return -4;

            for (int i = 0; i < ret; ++i)
            {
                SystemIndex src = ((SystemIndex[])systemIndices.cache)[i];
                SystemIndex dst = outIndices[i];
                if (dst == null)
                {
                    dst = new SystemIndex();
                    outIndices[i] = dst;
                }

                dst.id = src.id;
                dst.value = src.value;
                dst.extra = src.extra;
            }
        }
        return ret;
    }

    /**
     * Unpacks four ints per thread in the order tid, group, priority, type, so len 2 needs at
     * least 8 ints, then registers them.
     */
    public final int registerThreadLoads(int len, int[] buffer)
    {
        if (buffer.length < len * 4)
            return -2;

        threadLoads.acquire(len);

        int cursor = 0;
        for (int i = 0; i < len; ++i)
        {
            ThreadLoad load = ((ThreadLoad[])threadLoads.cache)[i];

            load.tid = buffer[(cursor++)];
            load.group = buffer[(cursor++)];
            load.priority = buffer[(cursor++)];

            load.type = buffer[(cursor++)];
        }
        return registerCriticalThreads(len);
    }

    /**
     * Copies the caller's thread loads into the pool, so only pooled objects reach the service and
     * clientState.
     */
    public final int registerThreadLoadArray(ThreadLoad[] loads, int len)
    {
        if (loads.length < len)
            return -2;

        threadLoads.acquire(len);

        for (int i = 0; i < len; ++i)
        {
            ThreadLoad load = loads[i];

            ThreadLoad[] buffer = (ThreadLoad[])threadLoads.cache;
            buffer[i].tid = load.tid;
            buffer[i].group = load.group;
            buffer[i].priority = load.priority;
            buffer[i].type = load.type;
        }
        return registerCriticalThreads(len);
    }

    /**
     * Logs the calling method's name with paramString. The name comes from stack frame 4, or from
     * the last frame when the trace is shorter.
     */
    public static void logCall(String paramString)
    {
        StringBuilder buf = new StringBuilder();

        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        String func = trace != null ? (trace.length > 0 ? trace[(4 >= trace.length ? trace.length - 1 : 4)].getMethodName() : "[No Method]") : "[No Method]";

        buf.append("call function = ").append(func).append(": ").append(paramString);
        Log.d("MAGTServiceClient", buf.toString());
    }

    /**
     * Nanoseconds to the next vsync of the shared vsync manager: -6 when none is active, -7 when
     * it is not running. Under the manager's lock, a request for a different fps retargets the
     * frame, resets its start time and returns -1. Otherwise pending options are pushed to the
     * service, and the result comes from the four stored vsync timestamps. A disabled frame or a
     * negative phase gives -1.
     */
    public static long getTimeToNextVSync2(int fps)
    {
        if (!VsyncManager.isActive())
        {
            return -6L;
        }

        VsyncManager service = VsyncManager.instance;
        if (!service.running)
        {
            return -7L;
        }

        long now = System.nanoTime();
        long ret;
        synchronized (service.lock)
        {
            VsyncFrame stateV2 = service.stateV2;
            VsyncFrame frame = stateV2 != null ? stateV2 : service.stateLegacy;
            ret = -1L;

            if ((service.running) && (frame != null))
            {
                if (fps != frame.targetFps)
                {
                    // stateV2 falls back to the legacy state just as frame did, so the retarget
                    // lands on the same object frame points to.
                    if (stateV2 == null)
                        stateV2 = service.stateLegacy;

                    if (stateV2.targetFps != fps)
                    {
                        stateV2.targetFps = fps;
                        stateV2.optionsPending = true;
                    }

                    Display display = service.display;
                    if (display != null)
                    {
                        float refreshRate = display.getRefreshRate();
                        if (service.refreshRate != refreshRate)
                        {
                            service.refreshRate = refreshRate;
                            stateV2.optionsPending = true;
                        }
                    }

                    service.updateSteps();

                    if (debugLog && verboseLog)
                    {
                        Log.d("MAGTServiceClient", String.format("getTimeToNextVSync() @ %d, time = %d, frame time = %d, target mismatch (%d != %d)", new Object[]{ Long.valueOf(now), Long.valueOf(frame.startTime), Long.valueOf(frame.frameTime), Integer.valueOf(fps), Integer.valueOf(frame.targetFps) }));
                    }

                    // A fresh base for the new rate; the call still returns -1.
                    frame.startTime = now;
                }
                else
                {
                    if (frame.optionsPending)
                    {
                        if (stateV2 == null)
                            stateV2 = service.stateLegacy;
                        if (stateV2 != null)
                        {
                            // Pushes the pending target fps and enabled flag through setOption,
                            // which forwards them to the service.
                            MAGTServiceAPI.setOption(1003, stateV2.targetFps);
                            MAGTServiceAPI.setOption(1004, stateV2.enabled ? 1 : 0);
                            stateV2.optionsPending = false;
                        }
                    }

                    if ((frame.phase >= 0) && (frame.enabled))
                    {
                        long base = frame.startTime;
                        long diff = now - base;
                        // When a full frame or more has passed since a nonzero startTime, the base
                        // resyncs to now and 0 is returned.
                        if ((diff >= frame.frameTime) && (base != 0L))
                        {
                            if (debugLog && verboseLog)
                                Log.d("MAGTServiceClient", String.format("getTimeToNextVSync() [Over 1 Sync] @ %d, time = %d, frame time = %d, diff = %d (%d vsync)", new Object[]{ Long.valueOf(now), Long.valueOf(frame.startTime), Long.valueOf(frame.frameTime), Long.valueOf(diff), Long.valueOf(frame.frameTime > 0L ? diff / frame.frameTime : 0L) }));
                            if (diff < 0L)
                                Log.w("MAGTServiceClient", String.format("Unexpected getTimeToNextVSync() @ %d, diff = %d", new Object[]{ Long.valueOf(now), Long.valueOf(diff) }));
                            frame.startTime = now;

                            ret = 0L;
                        }
                        else if (now <= frame.vsync3)
                        {
                            // Not yet past the first vsync: ret stays -1
                            boolean beforeFirst = false;
                            // Snaps startTime to the first stored vsync at or after now and
                            // returns the gap. Example: vsyncs at 100, 116, 133 and 150, startTime
                            // 110, frameTime 16, now 120. Only 10 has passed, and 120 is past
                            // vsync1 but not vsync2, so startTime becomes 133 and the result is
                            // 13. At or before vsync0, the base moves to vsync0 and -1 is
                            // returned.
                            if (now <= frame.vsync2)
                            {
                                if (now <= frame.vsync1)
                                {
                                    if (now <= frame.vsync0)
                                    {
                                        frame.startTime = frame.vsync0;
                                        beforeFirst = true;
                                    }
                                    else
                                    {
                                        frame.startTime = frame.vsync1;
                                    }
                                }
                                else
                                {
                                    frame.startTime = frame.vsync2;
                                }
                            }
                            else
                            {
                                frame.startTime = frame.vsync3;
                            }

                            if (!beforeFirst)
                            {
                                diff = frame.startTime - now;
                                ret = diff;

                                if (debugLog && verboseLog)
                                    Log.d("MAGTServiceClient", String.format("getTimeToNextVSync() @ %d, time = %d, frame time = %d, diff = %d (%d vsync)", new Object[]{ Long.valueOf(now), Long.valueOf(frame.startTime), Long.valueOf(frame.frameTime), Long.valueOf(diff), Long.valueOf(frame.frameTime > 0L ? diff / frame.frameTime : 0L) }));
                            }
                        }
                        else
                        {
                            // Past vsync3: logged as unexpected when a base existed, then the base
                            // resets to now and 0 is returned.
                            if (base != 0L)
                                Log.e("MAGTServiceClient", String.format("Unexpected vSync access(now > vsync3): now: %d, startTime: %d, frameTime: %d, diff: %d", new Object[]{ Long.valueOf(now), Long.valueOf(frame.startTime), Long.valueOf(frame.frameTime), Long.valueOf(diff) }));
                            frame.startTime = now;
                            ret = 0L;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Does nothing without a binder. Only while feature bit 0x40 is recorded does it cancel the
     * local poll timer for 0 or start one for 1; other values leave the timer as is. The flag is
     * then forwarded to the service with this pid.
     */
    public final void setTimerEnabled(int enabled)
    {
        if (this.serviceBinder == null)
            return;

        if (debugLog)
        {
            logCall(String.valueOf(enabled));
        }
        try
        {
            if ((clientState.features & 0x40) == 64)
            {
                if ((enabled == 0) && (this.pollTimer != null))
                {
                    Log.d("MAGTServiceClient", "cancel timertask");
                    if (this.pollTimer != null)
                        this.pollTimer.cancel();
                    this.pollTimer = null;
                }
                else if ((enabled == 1) && (this.pollTimer == null))
                {
                    Log.d("MAGTServiceClient", "schedule timertask");
                    this.pollTimer = new Timer();
                    this.pollTask = null;
                    this.pollTask = new LoadingJudgement(this);
                    this.pollTimer.schedule(this.pollTask, 0L, 100L);
                }
            }

            this.serviceBinder.setTimerEnabled(enabled, MAGTInitProvider.cache.pid);
        }
        catch (RemoteException e)
        {
            this.serviceBinder = null;
            clientState.onRemoteError();
            e.printStackTrace();
        }
    }

    /**
     * Needs a binder, else returns -6 and changes nothing. Stores mode, sets debugLog from bit 0
     * and debugTrace from bit 1, and returns mode. Mode 3 sets both flags; mode 2 sets only
     * debugTrace.
     */
    public final int setDebugMode(int mode)
    {
        if (serviceBinder == null)
            return -6;

        debugMode = mode;
        debugLog = ((mode & 0x1) == 1);
        debugTrace = ((mode & 0x2) == 2);
        if (debugLog)
            Log.d("MAGTServiceClient", "debug mode = " + debugMode);

        // Restores the interface kept in cachedBinder whenever the two differ, which can also set
        // serviceBinder to null after onBinderConnected(null).
        if (serviceBinder != cachedBinder)
            serviceBinder = cachedBinder;

        return debugMode;
    }

    /**
     * Takes a binder handed in by the caller: the local interface in the same process, a
     * ServiceProxy otherwise. A null binder clears only cachedBinder and leaves serviceBinder as
     * it was. Death is linked only when the interface changes. A failed link is printed, but the
     * new interface is kept.
     */
    public final void onBinderConnected(IBinder binder)
    {
        // Forces the stub class to initialize
        int stubToken = MagtServiceStub.token;
        IMagtService iface;
        if (binder == null)
        {
            iface = null;
        }
        else
        {
            IInterface local = binder.queryLocalInterface("com.mediatek.magt.IMagtService");
            if ((local != null) && (local instanceof IMagtService))
                iface = (IMagtService) local;
            else
                iface = new ServiceProxy(binder);
        }

        cachedBinder = iface;
        if ((serviceBinder != iface) && (binder != null))
        {
            serviceBinder = iface;
            try
            {
                binder.linkToDeath(this, 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (debugLog)
            Log.d("MAGTServiceClient", "binder initialized (connect) = " + (serviceBinder != null ? serviceBinder.toString() : "null"));
    }

    /**
     * Applies configs locally, stopping at len or the array length. Only id 700 is acted on: its
     * value goes to setOption as key 1003, the vsync target fps. setOption returns -6 without a
     * binder, and that result is ignored.
     */
    public final void applyGameConfigs(GameConfig[] cfgs, int len)
    {
        for (int i = 0; (i < len) && (i < cfgs.length); ++i)
        {
            GameConfig cfg = cfgs[i];

            if (debugLog && verboseLog)
                Log.d("MAGTServiceClient", String.format("checking config: id = %d, value = %d", new Object[]{ Integer.valueOf(cfg.id), Integer.valueOf(cfg.value) }));
            if (cfg.id == 700)
                setOption(1003, cfg.value);
        }
    }

    /**
     * 32-bit counterpart of querySystemIndices64, with the same checks, the same local-monitor id
     * range and a -6 result on a remote error.
     */
    public final int querySystemIndices(int target, int attr, int len)
    {
        int ret = -6;

        if (serviceBinder == null)
            return -6;

        if (len <= 0)
            return -2;

        len = systemIndices.acquire(len);

        if (debugLog)
            logCall(String.valueOf(target));

        try
        {
            if ((localMonitor != null) && localMonitor.active && (attr == 0)
                    && (((target < 700) || (target >= 800)) && (target < 1200)))
                ret = localMonitor.readGroup(target, (SystemIndex[])systemIndices.cache);
            else
                ret = serviceBinder.collectIndexes(target, attr, (SystemIndex[])systemIndices.cache, len);

            if (debugLog && verboseLog)
            {
                Log.d("MAGTServiceClient", String.format("querySystemIndices (id %d, arg %d): ret = %d", target, attr, ret));

                SystemIndex[] buffer = (SystemIndex[])systemIndices.cache;
                for (int i = 0; (i < len) && (i < buffer.length); ++i)
                    if (i < ret)
                    {
                        SystemIndex idx = buffer[i];
                        Log.d("MAGTServiceClient", String.format("querySystemIndices [%d]: = {#:%d, v[%d , %d]}", i, idx.id, idx.value, idx.extra));
                    }
            }
        }
        catch (RemoteException e)
        {
            serviceBinder = null;
            clientState.onRemoteError();
        }
        return ret;
    }

    @Keep
    public MAGTService()
    {
    }
}
