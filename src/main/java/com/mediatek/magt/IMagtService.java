package com.mediatek.magt;

import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * The "magt" system service. The transaction code of each call is given beside it; the layout of
 * each call is the one MagtServiceStub reads and writes (ServiceProxy is the client side).
 */
public interface IMagtService extends IInterface
{
    String DESCRIPTOR = "com.mediatek.magt.IMagtService";

    /** 1: init is sent and read back (the service fills featureInst). */
    int initWithCache(int version, int code, int targetFps, SystemInit init) throws RemoteException;
    /** 2 */
    void setTimerEnabled(int enabled, int pid) throws RemoteException;
    /** 3 */
    int applyGameConfigs(GameConfig[] configs, int count) throws RemoteException;
    /** 4 */
    int setGameConfigs(GameConfig[] configs, int count) throws RemoteException;
    /** 5 */
    int submitThreadLoads(ThreadLoad[] loads, int count) throws RemoteException;
    /** 6: unregisters the critical threads ids[0..count). */
    int getSystemInfo(int count, int[] ids) throws RemoteException;
    /** 7 */
    int updateIndex(int id, int attr, SystemIndex out) throws RemoteException;
    /** 8 */
    int collectIndexes(int id, int attr, SystemIndex[] out, int count) throws RemoteException;
    /** 9 */
    void notifyEvent(int event, int pid) throws RemoteException;
    /** 10 */
    int reportPerformance(PerfReport report, SystemIndex cpuClock, SystemIndex gpuClock,
            SystemIndex cpuPower, SystemIndex gpuPower, SystemIndex maxTemp) throws RemoteException;
    /** 11 */
    int getPolicy(int cpu, int gpu, int count) throws RemoteException;
    /** 12: starts features. */
    int queryFeature(int feature) throws RemoteException;
    /** 13: stops features. */
    int getLevel(int feature) throws RemoteException;
    /** 14, one-way */
    void setProcessOption(int pid, int key, int value) throws RemoteException;
    /** 15, one-way */
    void setServiceOption(int key, int value) throws RemoteException;
    /** 16 */
    int getCount(int id) throws RemoteException;
    /** 17, one-way */
    void notifyEvent(int pid, int event, int param) throws RemoteException;
    /** 18, one-way */
    void releaseHint(int pid, int renderTid, int framePid, int frameTid, long frameId) throws RemoteException;
    /** 22 */
    int configureBoost(int pid, int where, int event, int reserved, int scale) throws RemoteException;
    /** 23 */
    int requestBoost(int pid, int type, BoostRequest out) throws RemoteException;
    /** 24: target FPS of a thread. */
    int queryStatus(int tid, int fps) throws RemoteException;
    /** 25 */
    int fetchIndexes64(int id, int attr, SystemIndex64[] out, int count) throws RemoteException;
    /** 26 */
    int setProperty(int type, String value) throws RemoteException;
    /** 27, one-way */
    void setBoostParams(int pid, int where, int a, int b, int c, long time) throws RemoteException;
    /** 101 */
    int initialize(String processName, String packageName, SystemInit init) throws RemoteException;
    /** 102 */
    IBinder getSubService(int type) throws RemoteException;
    /** 29..36: the native bridge's own calls (MagtServiceBridge), numbered after the stub's table. */
    int getPolicy(int param, int value, int param2, int value2) throws RemoteException;
    /** 30 */
    int applyConfigArray(int[] tids, int percent, int a, int b, int c, int durationMs) throws RemoteException;
    /** 31 */
    int applyPackageList(String[] packages, int percent, int a, int b, int c, int durationMs) throws RemoteException;
    /** 32, one-way */
    void reportEvent(String packageName, String activityName, int state, int a, int b) throws RemoteException;
    /** 33, one-way */
    void notifyScreen(int phase, int phaseId, int a, int b) throws RemoteException;
    /** 34, one-way */
    void notifyAppState(String scene, int a, int b) throws RemoteException;
    /** 35 */
    ParcelFileDescriptor openStatsFile() throws RemoteException;
    /** 36 */
    int setParams(int param, int value, int reserved, int param2, int value2) throws RemoteException;
    /** 10000: the service version code. */
    int getValue(int type) throws RemoteException;

    /** The service's side: asInterface gives the local object or a proxy of the binder. */
    abstract class Stub
    {
        public static IMagtService asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMagtService)
                return (IMagtService) local;
            return new ServiceProxy(binder);
        }
    }
}
