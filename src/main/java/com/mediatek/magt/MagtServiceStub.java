/*
 * Implements IMagtService as a local Binder that answers each known transaction code with fixed
 * default results. onTransact passes every call to dispatchTransaction. That method checks the
 * interface token and reads the caller's arguments in order so the parcel is consumed. It then
 * writes the reply layout the client reads: usually the no-exception header and STATUS_OK, plus
 * default or echoed parcelables for codes that return data. The Java interface methods return
 * constants and are not called by the switch. Unknown codes fall through to Binder's own handling.
 */
package com.mediatek.magt;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * IMagtService 的 Binder 桩实现，各项请求均返回默认结果。
 */
public final class MagtServiceStub
  extends Binder
  implements IMagtService
{
  /**
   * Status code that most transaction cases write into the reply after the no-exception header.
   */
  public static final int STATUS_OK = 0;
  /** Read by the clients to load this class first. */
  public static int token = 0;
  
  public MagtServiceStub()
  {
    // Registers this object under the interface descriptor, so queryLocalInterface with that
    // descriptor returns this object.
    attachInterface(this, "com.mediatek.magt.IMagtService");
  }
  
  @Override
  public IBinder asBinder()
  {
    return this;
  }
  
  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    // All decoding is done in dispatchTransaction; this override only forwards the arguments and
    // the result.
    return dispatchTransaction(code, data, reply, flags);
  }
  
  /**
   * Each case must read exactly the arguments the client wrote, in the same order, and write reply
   * fields in the order the client reads them; the values read are discarded. Handled codes return
   * true.
   */
  public boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    switch (code)
    {
    // Descriptor queries get the interface name back and need no interface token check.
    case IBinder.INTERFACE_TRANSACTION: 
      reply.writeString("com.mediatek.magt.IMagtService");
      return true;
      
    case 1: 
      // enforceInterface throws SecurityException if the caller's token names another interface,
      // so a mismatched call never reaches the reads below.
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      data.readInt();
      data.readInt();
      SystemInit init = null;
      // A nonzero int flags a SystemInit that follows; zero means the caller passed null.
      if (0 != data.readInt()) {
        init = SystemInit.CREATOR.createFromParcel(data);
      }
      reply.writeNoException();
      reply.writeInt(STATUS_OK);
      // The SystemInit read from the request is echoed back with presence flag 1, or flag 0 alone
      // if none was sent.
      if (init != null)
      {
        reply.writeInt(1);
        init.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      }
      else
      {
        reply.writeInt(0);
      }
      return true;
      
    case 2: 
      data.enforceInterface("com.mediatek.magt.IMagtService");
      // Only the no-exception header is written; no status int follows, unlike most other cases.
      data.readInt();
      data.readInt();
      reply.writeNoException();
      return true;
      
    case 3: 
      data.enforceInterface("com.mediatek.magt.IMagtService");
      // The typed GameConfig array and the count are parsed and discarded.
      data.createTypedArray(GameConfig.CREATOR);
      data.readInt();
      reply.writeNoException();
      reply.writeInt(STATUS_OK);
      return true;
      
    case 4: 
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.createTypedArray(GameConfig.CREATOR);
      data.readInt();
      reply.writeNoException();
      reply.writeInt(STATUS_OK);
      return true;
      
    case 5: 
      data.enforceInterface("com.mediatek.magt.IMagtService");
      // Same reply shape as codes 3 and 4, but the array holds ThreadLoad records.
      data.createTypedArray(ThreadLoad.CREATOR);
      data.readInt();
      reply.writeNoException();
      reply.writeInt(STATUS_OK);
      return true;
      
    case 6: 
      data.enforceInterface("com.mediatek.magt.IMagtService");
      // The argument is a plain int array followed by a count.
      data.createIntArray();
      data.readInt();
      reply.writeNoException();
      reply.writeInt(STATUS_OK);
      return true;
      
    case 7: 
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      data.readInt();
      // A default SystemIndex is returned after presence flag 1.
      SystemIndex _result_index = new SystemIndex();
      reply.writeNoException();
      reply.writeInt(STATUS_OK);
      reply.writeInt(1);
      _result_index.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      return true;
      
    case 8: 
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      data.readInt();
      // num sizes the result array; a negative value leaves it null.
      int num = data.readInt();
      SystemIndex[] indexes = null;
      if (num >= 0) {
        indexes = new SystemIndex[num];
      }
      data.readInt();
      reply.writeNoException();
      reply.writeInt(STATUS_OK);
      // writeTypedArray writes the length and then a 0 marker for each null slot, so num 3 yields
      // 3 followed by three zeros; a null array is written as -1.
      reply.writeTypedArray(indexes, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      return true;
      
    case 9: 
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      data.readInt();
      reply.writeNoException();
      return true;
      
    case 10: 
      data.enforceInterface("com.mediatek.magt.IMagtService");
      // Six default records are returned, each after presence flag 1.
      PerfReport report = new PerfReport();
      SystemIndex fps = new SystemIndex();
      SystemIndex cpu_loading = new SystemIndex();
      SystemIndex core_loading = new SystemIndex();
      SystemIndex gpu_loading = new SystemIndex();
      SystemIndex initial_index = new SystemIndex();
      reply.writeNoException();
      reply.writeInt(STATUS_OK);
      // Reply order is report, initial_index, fps, cpu, core, gpu, which differs from the
      // declaration order above; a client must read them in this sequence.
      reply.writeInt(1);
      report.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      reply.writeInt(1);
      initial_index.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      reply.writeInt(1);
      fps.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      reply.writeInt(1);
      cpu_loading.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      reply.writeInt(1);
      core_loading.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      reply.writeInt(1);
      gpu_loading.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      return true;
      
    case 11: 
      // Three int arguments are consumed before STATUS_OK.
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      data.readInt();
      data.readInt();
      reply.writeNoException();
      reply.writeInt(STATUS_OK);
      return true;
      
    case 12: 
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      reply.writeNoException();
      reply.writeInt(STATUS_OK);
      return true;
      
    case 13: 
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      reply.writeNoException();
      reply.writeInt(STATUS_OK);
      return true;
      
    // Arguments are consumed, but nothing, not even the no-exception header, is written to the
    // reply; codes 15, 17, 18, 27 and 28 do the same.
    case 14: 
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      data.readInt();
      data.readInt();
      return true;
      
    case 15: 
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      data.readInt();
      return true;
      
    case 16: 
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      reply.writeNoException();
      reply.writeInt(STATUS_OK);
      return true;
      
    case 17: 
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      data.readInt();
      data.readInt();
      return true;
      
    case 18: 
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      data.readInt();
      data.readInt();
      data.readInt();
      // The fifth argument is a long and is read with readLong.
      data.readLong();
      return true;
      
    case 22: 
      // Five int arguments are consumed before STATUS_OK.
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      data.readInt();
      data.readInt();
      data.readInt();
      data.readInt();
      reply.writeNoException();
      reply.writeInt(STATUS_OK);
      return true;
      
    case 23: 
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      data.readInt();
      // A default BoostRequest is returned after presence flag 1.
      BoostRequest bt = new BoostRequest();
      reply.writeNoException();
      reply.writeInt(STATUS_OK);
      reply.writeInt(1);
      bt.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      return true;
      
    case 24: 
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      data.readInt();
      reply.writeNoException();
      reply.writeInt(STATUS_OK);
      return true;
      
    case 25:
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      data.readInt();
      // Same sizing and reply shape as code 8, but with SystemIndex64 slots.
      int number = data.readInt();
      SystemIndex64[] indexesi64 = null;
      if (number >= 0) {
        indexesi64 = new SystemIndex64[number];
      }
      data.readInt();
      reply.writeNoException();
      reply.writeInt(STATUS_OK);
      reply.writeTypedArray(indexesi64, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      return true;
      
    case 26:
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      // The second argument is a string, not an int.
      data.readString();
      reply.writeNoException();
      reply.writeInt(STATUS_OK);
      return true;
      
    case 27:
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      data.readInt();
      data.readInt();
      data.readInt();
      data.readInt();
      // Like code 18, but with five ints before the long.
      data.readLong();
      return true;
      
    case 28:
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      data.readInt();
      data.readInt();
      return true;
      
    case 101:
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readString();
      data.readString();
      // An optional SystemInit is parsed and dropped; the reply status is -6, the same value
      // initialize returns.
      if (0 != data.readInt()) {
        SystemInit.CREATOR.createFromParcel(data);
      }
      reply.writeNoException();
      reply.writeInt(-6);
      return true;
      
    case 102:
      data.enforceInterface("com.mediatek.magt.IMagtService");
      data.readInt();
      reply.writeNoException();
      // A null binder is written, so the caller receives no sub-service object.
      reply.writeStrongBinder(null);
      return true;
      
    case 10000:
      data.enforceInterface("com.mediatek.magt.IMagtService");
      // Code 10000 takes one int and replies with STATUS_OK.
      data.readInt();
      reply.writeNoException();
      reply.writeInt(STATUS_OK);
      return true;
    }
    // Unhandled codes go to Binder.onTransact, which serves its built-in codes and returns false
    // for the rest.
    return super.onTransact(code, data, reply, flags);
  }
  
  /**
   * Each interface method below ignores its arguments and either does nothing or returns a fixed
   * value of 0, -6 or null.
   */
  @Override
  public int getPolicy(int param, int value, int param2, int value2)
  {
    return 0;
  }
  
  @Override
  public int applyConfigArray(int[] tids, int percent, int a, int b, int c, int durationMs)
  {
    return 0;
  }
  
  @Override
  public int applyPackageList(String[] packages, int percent, int a, int b, int c, int durationMs)
  {
    return 0;
  }
  
  @Override
  public void reportEvent(String packageName, String activityName, int state, int a, int b)
  {
  }
  
  @Override
  public void notifyScreen(int phase, int phaseId, int a, int b)
  {
  }
  
  @Override
  public void notifyAppState(String scene, int a, int b)
  {
  }
  
  @Override
  public android.os.ParcelFileDescriptor openStatsFile()
  {
    // No stats file is provided; callers get null.
    return null;
  }
  
  @Override
  public int setParams(int param, int value, int reserved, int param2, int value2)
  {
    return 0;
  }
  
  @Override
  public void setProcessOption(int pid, int key, int value)
  {
  }
  
  @Override
  public int getSystemInfo(int system_info, int[] info)
  {
    return 0;
  }
  
  @Override
  public int setProperty(int pid, String key)
  {
    return 0;
  }
  
  @Override
  public int applyGameConfigs(GameConfig[] t_gamemode, int count)
  {
    return 0;
  }
  
  @Override
  public int getLevel(int pid)
  {
    return 0;
  }
  
  /**
   * -6 is the same status that transaction 101 writes.
   */
  @Override
  public int initialize(String process_name, String packageName, SystemInit cache)
  {
    return -6;
  }
  
  @Override
  public void notifyEvent(int pid, int event, int param)
  {
  }
  
  @Override
  public void setTimerEnabled(int pid, int resource)
  {
  }
  
  @Override
  public int getValue(int pid)
  {
    return 0;
  }
  
  @Override
  public int initWithCache(int pid, int mode_id, int count, SystemInit cache)
  {
    return 0;
  }
  
  @Override
  public IBinder getSubService(int type)
  {
    // Null means no sub-service, like the null binder written for code 102.
    return null;
  }
  
  @Override
  public int configureBoost(int target, int profile, int load_min, int load_max, int priority)
  {
    return 0;
  }
  
  @Override
  public int getCount(int pid)
  {
    return 0;
  }
  
  @Override
  public int requestBoost(int boost, int _handle, BoostRequest request)
  {
    return 0;
  }
  
  @Override
  public void setServiceOption(int boost, int _handle)
  {
  }
  
  @Override
  public void notifyEvent(int pid, int user_id)
  {
  }
  
  @Override
  public void releaseHint(int type, int cluster, int frequency, int num, long duration)
  {
  }
  
  @Override
  public int queryFeature(int feature)
  {
    return 0;
  }
  
  @Override
  public int getPolicy(int type, int policy, int reserved)
  {
    return 0;
  }
  
  @Override
  public int fetchIndexes64(int type, int subtype, SystemIndex64[] indexes64, int number)
  {
    return 0;
  }
  
  @Override
  public int collectIndexes(int type, int subtype, SystemIndex[] indexes, int number)
  {
    return 0;
  }
  
  @Override
  public int updateIndex(int pid, int index, SystemIndex data)
  {
    return 0;
  }
  
  @Override
  public int setGameConfigs(GameConfig[] configs, int count)
  {
    return 0;
  }
  
  @Override
  public int queryStatus(int systemResource, int index)
  {
    return 0;
  }
  
  @Override
  public int reportPerformance(
		    PerfReport perfReport, SystemIndex fps, SystemIndex cpuLoading, SystemIndex coreLoading, SystemIndex gpuLoading, SystemIndex uxInfo) {
    return 0;
  }
  
  @Override
  public void setBoostParams(int maxObjects, int logPeriodInMs, int targetFps, int cpuTarget, int gpuTarget, long mainTid) {

  }
  
  @Override
  public int submitThreadLoads(ThreadLoad[] loads, int count)
  {
    return 0;
  }
}
