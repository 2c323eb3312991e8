/*
 * Declares the Java side of a bridge to the native GPM library. The static initializer loads the
 * library when the class is first used, and every other member is a static native method whose
 * body lives in that library. Callers use these methods to pass logs, device and session details,
 * performance, memory, network and battery samples, and report events down to native code. They
 * also read back frame counts, battery temperature, platform and GPU info, and cloud-control
 * values. The class holds no fields, so nothing on the Java side enforces an order between calls.
 */
package com.valneria.gpm.jni;

import com.valneria.gpm.apm.EngineMetaInfoHandler;
import com.valneria.gpm.cloudcontrol.APMCCStrategy;

/**
 * All members are static, so the class is used only through its name. Each native declaration is
 * bound by name, package and parameter types to a function in the library. Renaming it, moving the
 * class or changing a signature therefore needs a matching native change, or the binding fails at
 * run time rather than at compile time.
 */
public final class GPMNativeHelper {

    static {
        // Runs once, on first use of the class, so the library is loaded before any native method
        // can be reached; on Android the name maps to libGPM.so. If loading fails, the error
        // escapes class initialization, and later uses of the class fail with
        // NoClassDefFoundError.
        System.loadLibrary("GPM");
    }

    public static native void GPMOnLog(String log);
    public static native void GPMOnFpsNotify(String msg);
    public static native int getNativeFrames();
    public static native void GPMOnSetQuality(String strQuality);
    public static native void GPMOnMarkLevelLoad(String level);
    public static native void SetCsDeviceId(String deviceId);
    public static native void nativeDaemonInit(String homeDir, String server, String app, String key);
    public static native void PostTraceRouteTaskRules(String domain, String server, int cells, boolean use_connect);
    public static native void setGameActivity(String activity);
    public static native void setRevisedVersion(String version);
    public static native void setOpenId(String openId);
    public static native void setTargetFramerate(int fps);
    public static native void report(long handle);
    public static native void destroyReportEvent(long handle);
    /**
     * The suffix gives the key and value types: SS takes a String key and String value, IL an int
     * key and long value, IS an int key and String value.
     */
    public static native void addSS(long handle, String key, String value);
    public static native void addIL(long handle,int key,long account);
    public static native void addIS(long handle, int key,String value);
    public static native void setQuality(int imageQuality, int videoQuality);
    public static native void nativeSetGfxInfo(String engine, String version, String rendingApi);
    public static native void traceRoute(String url);
    public static native void readLowMemInfoMmap();
    public static native void postEvent(int type, String content);
    /**
     * Returns a long that addSS, addIL, addIS, report and destroyReportEvent take back as their
     * handle. Java only carries the number and keeps no record of it, so callers must track which
     * handle belongs to which event.
     */
    public static native long createReportEvent(String appKey);
    /**
     * The two frame-rate values and the engine type and version go in as Strings, while every
     * argument after engineVersion is an int. Arguments are positional, so callers must keep this
     * order.
     */
    public static native void nativeSetEngineInfo(String fps, String upFps, String engineType, String engineVersion, int launchTimes,
                                                  int processProiority, int severLaunchTime, int phoneOCC, int summaryFps, int viewTime);
    /**
     * These three take no arguments and return nothing, and nothing in this class switches the
     * modes back off.
     */
    public native static void enableDebugMode();
    public native static void enableVerboseMode();
    public native static void enableStandaloneReport();
    public static native int getNativeBatteryTemp();
    public static native void postPssValue(int pss, int vss, int dirtyBss, int rss);
    public static native void postFrame();
    public static native void postStartUpTime(long start, long arg1, boolean type);
    public static native void postPause(int pause);
    public static native void postLowMemoryStatus(int system, int intvalue1, int intvalue2);
    public static native void postCoordinates(float cox, float coy, float coz, float cos , float cov , float com );
    public static native void postBatterySaveMode(boolean mode);
    public static native void postThermalStatus(int status);
    public static native void postDisplayChange(int stride, int scanout);
    public static native void postNetworkState(int wifi, boolean network);
    public static native void postFbStatus(int fstage /*frame buffer trace info*/, String fn_list,
                                           String cmdIndex);
    public static native void postExitReasonInfo(int t, int applicationState, int importance,
                                                 int processState /* exit type info   */,
                                                 long exit_reason /* exit reason info */);
    public static native void postNTL(int ntl);
    public static native void setCosFilePath(String path);
    public static native void nativeLogger(int level, String logContent);
    public static native void levelControl(int level, int int1, int int2, String curActivityName, String remark);
    /**
     * Takes thirteen positional arguments with several Strings and ints side by side. Swapping two
     * values of the same type still compiles, so any edit to a caller has to keep the exact order.
     */
    public static native void packetAndSendByTDM(String indexURL, int command, int subCommand,
                                                 int version, String data, int dataSize,
                                                 long timeout, int logIndex, int retryCount,
                                                 String nozipDatas, String encryDatas,
                                                 String ssoPath, String wid);
    public static native void postOomMemFactor(int factor);
    public static native void postNetTraffic(int rx, long rxTraffic, long rxBytes, long txTraffic,
                                             long txBytes);
    public static native void postRemoteValue(String key, int value);
    public static native void postScreenBrightness(int index);
    public static native void postBatteryInfo(int currentNow, int currentAvg, int status,
                                              int chargePlug, int health,
                                              int remainingCapacity, int chargePct, int capacity);
    public static native void postFreshRate(int fps);
    public static native void postWifiInfo(String supp, int bssid, int netLinkStatus, int
                                           hostnameVersion,
                                           int rssi, int freq);
    public static native void postWifiHosts(int netAmount);
    public static native void syncServerTime(long version, long time, int type);
    /**
     * Takes thirty-seven positional arguments in long runs of Strings and ints. The compiler
     * cannot catch two same-typed values passed in swapped order, and any change to this list must
     * be mirrored in the library's matching function.
     */
    public static native void initNativeDeviceInfo(String brand,
                                                   String model,
                                                   String manufacturer,
                                                   String osVersion,
                                                   String cpuAbi,
                                                   String cpuHardware,
                                                   String glRenderer,
                                                   String glVendor,
                                                   int sdkInt,
                                                   int cpuCount,
                                                   int cpuFreq,
                                                   int totalMem,
                                                   int totalRom,
                                                   String glVersion, String fingerprint,
                                                   String buildId,
                                                   int screenWidth, int screenHeight,
                                                   int densityDpi, int refreshRate,
                                                   String packageName, String appVersion,
                                                   String sdkVersion, String channel,
                                                   String deviceId, String androidId,
                                                   int isRoot, int isEmulator, int deviceClass,
                                                   float xdpi, float ydpi,
                                                   boolean isDebuggable,
                                                   int pid,
                                                   String processName, String openId,
                                                   long startTime, long installTime
    );

    public static native int checkEmulator(String version, String mId);
    public static native String getPlatformInfo();
    /**
     * The returned object is built on the native side. Renaming or moving
     * EngineMetaInfoHandler.GpuInfo, or changing its fields, can break this call at run time
     * without a compile error.
     */
    public static native EngineMetaInfoHandler.GpuInfo getGpuInfoByVulkan();
    public static native void postFunctionStatus(String key, String ssid, int status, int
            intVal, String apVersion, int event_type);

    public static native void initNativeCCService();
    /**
     * Hands a Java object to native code, so the same run-time coupling to APMCCStrategy's shape
     * applies here.
     */
    public static native void initNativeCCStrategy(APMCCStrategy strategy);

    /**
     * Each getter takes a service name plus a second argument whose type matches the getter's
     * result type.
     */
    public static native String getStringByCCService(String serviceName, String key);
    public static native double getDoubleByCCService(String serviceName, double key);
    public static native boolean getBoolByCCService(String serviceName, boolean key);
    public static native int getIntByCCService(String serviceName, int key);
    public static native long getLongByCCService(String serviceName, long key);

    /**
     * Takes fifteen positional arguments, several of them adjacent ints and Strings, so the same
     * care with order applies.
     */
    public static native void initNativeSession(String sessionUUID, int pid, String packageName, String version, int userGroup, int sdkVersion, int majorVersion, int minorVersion, String signature, String channel, String sdkVersionName, long startTime, long endTime, int crossProcess, boolean ignoreForeground);
    public static native void setLocalStrategy(int engineType,boolean attrInt);

    public static native void setDeviceClass(int deviceClass);

    public static native void startNativeMonitoring();

}
