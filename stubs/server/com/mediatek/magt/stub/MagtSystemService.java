package com.mediatek.magt.stub;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.mediatek.magt.AbstractRecordBase;
import com.mediatek.magt.BoostRequest;
import com.mediatek.magt.GameConfig;
import com.mediatek.magt.IMagtService;
import com.mediatek.magt.PerfReport;
import com.mediatek.magt.SystemIndex;
import com.mediatek.magt.SystemIndex64;
import com.mediatek.magt.SystemInit;
import com.mediatek.magt.ThreadLoad;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the device's "magt" system service, registered with Robolectric's service manager
 * (MagtServicePlugin, before each app start). Every call is logged with its arguments (calls).
 * No licence can be verified here (there is no key), so init is refused with -8 and so are the
 * calls that would change the device for an initialised client (configs, threads, features, boost,
 * options, target FPS); the void ones are logged only. The readings are what was handed to it:
 * indices (setReading), the perf report (report, reportResult), its settings (counts, values).
 */
public final class MagtSystemService extends Binder implements IMagtService {
    public static final int REFUSED = -8;

    /** The instance registered for the current app. */
    public static MagtSystemService current;

    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public final Map<Integer, long[]> readings = Collections.synchronizedMap(new TreeMap<>());
    public final Map<Integer, Integer> counts = Collections.synchronizedMap(new TreeMap<>());
    public final Map<Integer, Integer> values = Collections.synchronizedMap(new TreeMap<>());
    public final PerfReport report = new PerfReport();
    public final SystemIndex[] reportIndices = new SystemIndex[5];
    public volatile int reportResult = 0;

    public MagtSystemService() {
        attachInterface(this, DESCRIPTOR);
    }

    public static MagtSystemService register() {
        current = new MagtSystemService();
        ShadowServiceManager.addBinderService("magt", IMagtService.class, current);
        return current;
    }

    public void setReading(int id, long value, long extra) {
        readings.put(id, new long[]{value, extra});
    }

    private int log(String call, Object... args) {
        StringBuilder b = new StringBuilder(call);
        for (Object a : args) {
            b.append(' ').append(a);
        }
        calls.add(b.toString());
        return REFUSED;
    }

    /** The copy the service hands out: the record written and read back. */
    private static void copy(AbstractRecordBase from, AbstractRecordBase to) {
        if (from == null || to == null) {
            return;
        }
        Parcel p = Parcel.obtain();
        ((android.os.Parcelable) from).writeToParcel(p, 0);
        p.setDataPosition(0);
        to.readFromParcel(p);
        p.recycle();
    }

    /** The readings of a key: all for 1000, else those with the id or in its hundred. */
    private List<Map.Entry<Integer, long[]>> group(int key) {
        List<Map.Entry<Integer, long[]>> out = new ArrayList<>();
        synchronized (readings) {
            for (Map.Entry<Integer, long[]> e : readings.entrySet()) {
                if (key == 1000 || e.getKey() == key || e.getKey() / 100 * 100 == key) {
                    out.add(e);
                }
            }
        }
        return out;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int initWithCache(int version, int code, int targetFps, SystemInit init) {
        return log("initWithCache", version, code, targetFps, init.packageName,
                init.appLicense == null ? null : init.appLicense.length);
    }

    @Override
    public void setTimerEnabled(int enabled, int pid) {
        log("setTimerEnabled", enabled, pid);
    }

    @Override
    public int applyGameConfigs(GameConfig[] configs, int count) {
        return log("applyGameConfigs", count, configs.length == 0 ? "none" : configs[0].id + " " + configs[0].value);
    }

    @Override
    public int setGameConfigs(GameConfig[] configs, int count) {
        return log("setGameConfigs", count, configs.length == 0 ? "none" : configs[0].id + " " + configs[0].value);
    }

    @Override
    public int submitThreadLoads(ThreadLoad[] loads, int count) {
        return log("submitThreadLoads", count, loads.length == 0 ? "none" : loads[0].tid);
    }

    @Override
    public int getSystemInfo(int count, int[] ids) {
        return log("getSystemInfo", count, ids[0]);
    }

    @Override
    public int updateIndex(int id, int attr, SystemIndex out) {
        log("updateIndex", id, attr);
        long[] r = readings.get(id);
        if (r == null) {
            return -2;
        }
        out.id = id;
        out.value = (int) r[0];
        out.extra = (int) r[1];
        return 0;
    }

    @Override
    public int collectIndexes(int id, int attr, SystemIndex[] out, int count) {
        log("collectIndexes", id, attr, count);
        List<Map.Entry<Integer, long[]>> g = group(id);
        int n = Math.min(Math.min(count, out.length), g.size());
        for (int i = 0; i < n; i++) {
            out[i].id = g.get(i).getKey();
            out[i].value = (int) g.get(i).getValue()[0];
            out[i].extra = (int) g.get(i).getValue()[1];
        }
        return n;
    }

    @Override
    public int fetchIndexes64(int id, int attr, SystemIndex64[] out, int count) {
        log("fetchIndexes64", id, attr, count);
        List<Map.Entry<Integer, long[]>> g = group(id);
        int n = Math.min(Math.min(count, out.length), g.size());
        for (int i = 0; i < n; i++) {
            out[i].id = g.get(i).getKey();
            out[i].value = g.get(i).getValue()[0];
            out[i].extra = g.get(i).getValue()[1];
        }
        return n;
    }

    @Override
    public void notifyEvent(int event, int pid) {
        log("notifyEvent", event, pid);
    }

    @Override
    public int reportPerformance(PerfReport report, SystemIndex cpuClock, SystemIndex gpuClock,
            SystemIndex cpuPower, SystemIndex gpuPower, SystemIndex maxTemp) {
        log("reportPerformance");
        copy(this.report, report);
        SystemIndex[] out = {cpuClock, gpuClock, cpuPower, gpuPower, maxTemp};
        for (int i = 0; i < out.length; i++) {
            copy(reportIndices[i], out[i]);
        }
        return reportResult;
    }

    @Override
    public int getPolicy(int cpu, int gpu, int count) {
        return log("getPolicy", cpu, gpu, count);
    }

    @Override
    public int queryFeature(int feature) {
        return log("queryFeature", feature);
    }

    @Override
    public int getLevel(int feature) {
        return log("getLevel", feature);
    }

    @Override
    public void setProcessOption(int pid, int key, int value) {
        log("setProcessOption", pid, key, value);
    }

    @Override
    public void setServiceOption(int key, int value) {
        log("setServiceOption", key, value);
    }

    @Override
    public int getCount(int id) {
        log("getCount", id);
        return counts.getOrDefault(id, 0);
    }

    @Override
    public void notifyEvent(int pid, int event, int param) {
        log("notifyEvent", pid, event, param);
    }

    @Override
    public void releaseHint(int pid, int renderTid, int framePid, int frameTid, long frameId) {
        log("releaseHint", pid, renderTid, framePid, frameTid, frameId);
    }

    @Override
    public int configureBoost(int pid, int where, int event, int reserved, int scale) {
        return log("configureBoost", pid, where, event, reserved, scale);
    }

    @Override
    public int requestBoost(int pid, int type, BoostRequest out) {
        return log("requestBoost", pid, type);
    }

    @Override
    public int queryStatus(int tid, int fps) {
        return log("queryStatus", tid, fps);
    }

    @Override
    public int setProperty(int type, String value) {
        return log("setProperty", type, value);
    }

    @Override
    public void setBoostParams(int pid, int where, int a, int b, int c, long time) {
        log("setBoostParams", pid, where, a, b, c, time);
    }

    @Override
    public int initialize(String processName, String packageName, SystemInit init) {
        return log("initialize", processName, packageName);
    }

    @Override
    public IBinder getSubService(int type) {
        log("getSubService", type);
        return null;
    }

    @Override
    public int getPolicy(int param, int value, int param2, int value2) {
        return log("getPolicy", param, value, param2, value2);
    }

    @Override
    public int applyConfigArray(int[] tids, int percent, int a, int b, int c, int durationMs) {
        return log("applyConfigArray", tids.length, percent, durationMs);
    }

    @Override
    public int applyPackageList(String[] packages, int percent, int a, int b, int c, int durationMs) {
        return log("applyPackageList", packages.length, percent, durationMs);
    }

    @Override
    public void reportEvent(String packageName, String activityName, int state, int a, int b) {
        log("reportEvent", packageName, activityName, state);
    }

    @Override
    public void notifyScreen(int phase, int phaseId, int a, int b) {
        log("notifyScreen", phase, phaseId);
    }

    @Override
    public void notifyAppState(String scene, int a, int b) {
        log("notifyAppState", scene, a, b);
    }

    /** No stats file is shared here. */
    @Override
    public ParcelFileDescriptor openStatsFile() {
        log("openStatsFile");
        return null;
    }

    @Override
    public int setParams(int param, int value, int reserved, int param2, int value2) {
        return log("setParams", param, value, param2, value2);
    }

    @Override
    public int getValue(int type) {
        log("getValue", type);
        return values.getOrDefault(type, 0);
    }
}
