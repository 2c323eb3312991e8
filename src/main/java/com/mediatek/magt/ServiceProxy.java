/*
 * Turns each IMagtService call into a binder transaction on the remote service and reads its
 * reply. Every request starts with the interface token from args. send runs the transaction,
 * checks the reply's exception header and recycles the request. The helpers call, callOut and
 * callOutArray then read the int result and any out records, and recycle the reply in a finally
 * block. One-way calls get no reply Parcel, so they return nothing and do not see the service's
 * result or its exceptions.
 */
package com.mediatek.magt;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Client side of IMagtService over a remote binder, on MagtServiceStub's layout: the interface
 * token, the arguments in order; the reply holds the exception header, the result and then each
 * out record behind a presence int.
 */
public final class ServiceProxy implements IMagtService
{
    /**
     * Every call transacts on this binder, and asBinder returns it as it is.
     */
    public final IBinder remote;

    public ServiceProxy(IBinder remote)
    {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder()
    {
        return remote;
    }

    /**
     * The token is written first and then each int in order, so args(a, b) gives token, a, b.
     * Callers append any further fields after these, and the Parcel is theirs until send recycles
     * it.
     */
    private static Parcel args(int... values)
    {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        for (int v : values)
            data.writeInt(v);
        return data;
    }

    /** Sends data (recycled) and returns the reply, its exception header read; null for one-way. */
    private Parcel send(int code, Parcel data, boolean oneway) throws RemoteException
    {
        // A one-way call gets no reply Parcel: transact receives null and FLAG_ONEWAY, and the
        // method returns null.
        Parcel reply = oneway ? null : Parcel.obtain();
        try
        {
            remote.transact(code, data, reply, oneway ? IBinder.FLAG_ONEWAY : 0);
            // readException throws any exception the service wrote into the reply header. It must
            // run before anything else is read, because the result follows that header.
            if (reply != null)
                reply.readException();
            return reply;
        }
        catch (RemoteException | RuntimeException e)
        {
            // The caller never receives the reply on this path, so it is recycled here before the
            // exception is rethrown unchanged.
            if (reply != null)
                reply.recycle();
            throw e;
        }
        finally
        {
            // The request is recycled on every path, so a caller must not touch data after passing
            // it to send.
            data.recycle();
        }
    }

    private int call(int code, Parcel data) throws RemoteException
    {
        Parcel reply = send(code, data, false);
        try
        {
            // Only two-way calls come through here, so reply is not null, and the first int after
            // the header is the call's result.
            return reply.readInt();
        }
        finally
        {
            reply.recycle();
        }
    }

    /** A typed array of records and its count. */
    private int callArray(int code, AbstractRecordBase[] records, int count) throws RemoteException
    {
        // The records go as a typed array: a length, then each element behind a presence int. The
        // count follows and is sent as given, even when it differs from the array length.
        Parcel data = args();
        data.writeTypedArray((android.os.Parcelable[]) records, 0);
        data.writeInt(count);
        return call(code, data);
    }

    private static void readOut(Parcel reply, AbstractRecordBase out)
    {
        // A zero presence int means the service wrote no record, so out keeps its old fields. When
        // the target is null, only the presence int is consumed.
        if ((reply.readInt() != 0) && (out != null))
            out.readFromParcel(reply);
    }

    private int callOut(int code, Parcel data, AbstractRecordBase out) throws RemoteException
    {
        Parcel reply = send(code, data, false);
        try
        {
            // The result comes before the out record in the reply, so it has to be read first.
            int ret = reply.readInt();
            readOut(reply, out);
            return ret;
        }
        finally
        {
            reply.recycle();
        }
    }

    /** The result, then a typed array of n records read into out's elements. */
    private int callOutArray(int code, Parcel data, AbstractRecordBase[] out) throws RemoteException
    {
        Parcel reply = send(code, data, false);
        try
        {
            int ret = reply.readInt();
            // After the result comes a record count n, and each record sits behind a presence int.
            // Record i goes into out[i] only while i is inside out: with an out of length 2 and n
            // of 3, the third record has no target.
            int n = reply.readInt();
            for (int i = 0; i < n; ++i)
                readOut(reply, (out != null) && (i < out.length) ? out[i] : null);
            return ret;
        }
        finally
        {
            reply.recycle();
        }
    }

    @Override
    public int initWithCache(int version, int code, int targetFps, SystemInit init) throws RemoteException
    {
        Parcel data = args();
        data.writeInt(version);
        data.writeInt(code);
        data.writeInt(targetFps);
        // init is sent behind a presence int (1 and its fields, or 0 alone for null). The reply
        // has the same shape and is read back into the same object, so the service's changes land
        // in the caller's init.
        data.writeInt(init != null ? 1 : 0);
        if (init != null)
            init.writeToParcel(data, 0);
        Parcel reply = send(1, data, false);
        try
        {
            int ret = reply.readInt();
            if ((reply.readInt() != 0) && (init != null))
                init.readFromParcel(reply);
            return ret;
        }
        finally
        {
            reply.recycle();
        }
    }

    @Override
    public void setTimerEnabled(int enabled, int pid) throws RemoteException
    {
        // This call is two-way but has no result. The reply carries only the exception header,
        // which send has already checked, so it is recycled at once.
        send(2, args(enabled, pid), false).recycle();
    }

    @Override
    public int applyGameConfigs(GameConfig[] configs, int count) throws RemoteException
    {
        // applyGameConfigs and setGameConfigs use one layout and differ only in the code, 3 or 4.
        return callArray(3, configs, count);
    }

    @Override
    public int setGameConfigs(GameConfig[] configs, int count) throws RemoteException
    {
        return callArray(4, configs, count);
    }

    @Override
    public int submitThreadLoads(ThreadLoad[] loads, int count) throws RemoteException
    {
        return callArray(5, loads, count);
    }

    @Override
    public int getSystemInfo(int count, int[] ids) throws RemoteException
    {
        // The id array goes first as a length-prefixed int array and count comes after it, the
        // reverse of the order in the signature.
        Parcel data = args();
        data.writeIntArray(ids);
        data.writeInt(count);
        return call(6, data);
    }

    @Override
    public int updateIndex(int id, int attr, SystemIndex out) throws RemoteException
    {
        return callOut(7, args(id, attr), out);
    }

    @Override
    public int collectIndexes(int id, int attr, SystemIndex[] out, int count) throws RemoteException
    {
        // The capacity of out, or -1 for a null array, goes ahead of count, so the service knows
        // how many records the caller can take.
        return callOutArray(8, args(id, attr, out != null ? out.length : -1, count), out);
    }

    @Override
    public void notifyEvent(int event, int pid) throws RemoteException
    {
        send(9, args(event, pid), false).recycle();
    }

    @Override
    public int reportPerformance(PerfReport report, SystemIndex cpuClock, SystemIndex gpuClock,
            SystemIndex cpuPower, SystemIndex gpuPower, SystemIndex maxTemp) throws RemoteException
    {
        // Only the token is sent; all six records come back in the reply.
        Parcel reply = send(10, args(), false);
        try
        {
            int ret = reply.readInt();
            // The stub writes the last index right after the report
            readOut(reply, report);
            // The read order is report, maxTemp and then the four clocks and powers. Reading in
            // any other order would take each later record from the wrong offset.
            readOut(reply, maxTemp);
            readOut(reply, cpuClock);
            readOut(reply, gpuClock);
            readOut(reply, cpuPower);
            readOut(reply, gpuPower);
            return ret;
        }
        finally
        {
            reply.recycle();
        }
    }

    @Override
    public int getPolicy(int cpu, int gpu, int count) throws RemoteException
    {
        return call(11, args(cpu, gpu, count));
    }

    @Override
    public int queryFeature(int feature) throws RemoteException
    {
        return call(12, args(feature));
    }

    @Override
    public int getLevel(int feature) throws RemoteException
    {
        return call(13, args(feature));
    }

    @Override
    public void setProcessOption(int pid, int key, int value) throws RemoteException
    {
        // One-way: the null reply from send is ignored, and nothing from the service reaches the
        // caller.
        send(14, args(pid, key, value), true);
    }

    @Override
    public void setServiceOption(int key, int value) throws RemoteException
    {
        send(15, args(key, value), true);
    }

    @Override
    public int getCount(int id) throws RemoteException
    {
        return call(16, args(id));
    }

    @Override
    public void notifyEvent(int pid, int event, int param) throws RemoteException
    {
        send(17, args(pid, event, param), true);
    }

    @Override
    public void releaseHint(int pid, int renderTid, int framePid, int frameTid, long frameId) throws RemoteException
    {
        Parcel data = args();
        data.writeInt(pid);
        data.writeInt(renderTid);
        data.writeInt(framePid);
        data.writeInt(frameTid);
        // The frame id goes last, as a 64-bit long after the four ints.
        data.writeLong(frameId);
        send(18, data, true);
    }

    @Override
    public int configureBoost(int pid, int where, int event, int reserved, int scale) throws RemoteException
    {
        return call(22, args(pid, where, event, reserved, scale));
    }

    @Override
    public int requestBoost(int pid, int type, BoostRequest out) throws RemoteException
    {
        return callOut(23, args(pid, type), out);
    }

    @Override
    public int queryStatus(int tid, int fps) throws RemoteException
    {
        return call(24, args(tid, fps));
    }

    @Override
    public int fetchIndexes64(int id, int attr, SystemIndex64[] out, int count) throws RemoteException
    {
        return callOutArray(25, args(id, attr, out != null ? out.length : -1, count), out);
    }

    @Override
    public int setProperty(int type, String value) throws RemoteException
    {
        Parcel data = args();
        data.writeInt(type);
        // writeString accepts null, so a null value is sent as a null marker.
        data.writeString(value);
        return call(26, data);
    }

    @Override
    public void setBoostParams(int pid, int where, int a, int b, int c, long time) throws RemoteException
    {
        Parcel data = args();
        data.writeInt(pid);
        data.writeInt(where);
        data.writeInt(a);
        data.writeInt(b);
        data.writeInt(c);
        data.writeLong(time);
        send(27, data, true);
    }

    @Override
    public int initialize(String processName, String packageName, SystemInit init) throws RemoteException
    {
        Parcel data = args();
        data.writeString(processName);
        data.writeString(packageName);
        data.writeInt(init != null ? 1 : 0);
        if (init != null)
            init.writeToParcel(data, 0);
        // Unlike initWithCache, init is only sent here. The reply gives the result alone, and init
        // stays as it was.
        return call(101, data);
    }

    @Override
    public IBinder getSubService(int type) throws RemoteException
    {
        Parcel data = args();
        data.writeInt(type);
        Parcel reply = send(102, data, false);
        try
        {
            // The reply carries a binder, possibly null, instead of an int result; the caller
            // wraps it in the interface it expects.
            return reply.readStrongBinder();
        }
        finally
        {
            reply.recycle();
        }
    }

    @Override
    public int getPolicy(int param, int value, int param2, int value2) throws RemoteException
    {
        // This four-int overload of getPolicy uses code 29, not the 11 of the three-int form.
        return call(29, args(param, value, param2, value2));
    }

    @Override
    public int applyConfigArray(int[] tids, int percent, int a, int b, int c, int durationMs) throws RemoteException
    {
        Parcel data = args();
        // The thread ids go first as a length-prefixed int array, followed by the five ints in
        // parameter order.
        data.writeIntArray(tids);
        for (int v : new int[]{ percent, a, b, c, durationMs })
            data.writeInt(v);
        return call(30, data);
    }

    @Override
    public int applyPackageList(String[] packages, int percent, int a, int b, int c, int durationMs) throws RemoteException
    {
        Parcel data = args();
        // The package names go first as a length-prefixed string array, and the five ints follow
        // as in applyConfigArray.
        data.writeStringArray(packages);
        for (int v : new int[]{ percent, a, b, c, durationMs })
            data.writeInt(v);
        return call(31, data);
    }

    @Override
    public void reportEvent(String packageName, String activityName, int state, int a, int b) throws RemoteException
    {
        Parcel data = args();
        data.writeString(packageName);
        data.writeString(activityName);
        data.writeInt(state);
        data.writeInt(a);
        data.writeInt(b);
        send(32, data, true);
    }

    @Override
    public void notifyScreen(int phase, int phaseId, int a, int b) throws RemoteException
    {
        send(33, args(phase, phaseId, a, b), true);
    }

    @Override
    public void notifyAppState(String scene, int a, int b) throws RemoteException
    {
        Parcel data = args();
        data.writeString(scene);
        data.writeInt(a);
        data.writeInt(b);
        send(34, data, true);
    }

    @Override
    public ParcelFileDescriptor openStatsFile() throws RemoteException
    {
        Parcel reply = send(35, args(), false);
        try
        {
            // A zero presence int gives null. Otherwise the descriptor is rebuilt from the reply,
            // and the caller then owns it and must close it.
            return (reply.readInt() != 0) ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
        }
        finally
        {
            reply.recycle();
        }
    }

    @Override
    public int setParams(int param, int value, int reserved, int param2, int value2) throws RemoteException
    {
        return call(36, args(param, value, reserved, param2, value2));
    }

    @Override
    public int getValue(int type) throws RemoteException
    {
        // Code 10000 lies outside the numbered range. The result can be split with
        // MAGTVersion.FromCode, so 0x010203 becomes 1.2.3.
        return call(10000, args(type));
    }
}
