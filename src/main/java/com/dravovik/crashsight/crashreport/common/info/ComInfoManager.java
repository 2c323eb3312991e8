/*
 * Gathers app, device, process and user information into one lazily created singleton that crash
 * reporting reads from. getCommonInfo builds the instance once. The constructor reads package info
 * and then manifest meta-data, so CS_APP_VERSION can override the version taken from the package;
 * it then checks for a first installation and sets up the root directory, after which prepareUuid
 * derives the install and version ids from shared preferences. Device facts such as CPU, RAM or
 * ROM come from DeviceInfo on first request and are cached in fields. The user, server and
 * extra-request maps each have their own lock and are handed out as copies, while the native
 * interface, when set, supplies state left by the previous run.
 */
package com.dravovik.crashsight.crashreport.common.info;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.dravovik.crashsight.StoragePrefix;
import com.dravovik.crashsight.crashreport.NativeInterface;
import com.dravovik.crashsight.crashreport.common.db.DbManager;
import com.dravovik.crashsight.crashreport.common.db.LocalRecordBean;
import com.dravovik.crashsight.crashreport.common.utils.CLog;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.common.utils.Utils;
import com.dravovik.crashsight.crashreport.crash.jni.NativeBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * <p>
 * 汇总能够获取的公共信息
 * 单例
 */
public class ComInfoManager {

    public static final int DB_PREF_APP_INFO_ID = 556;
    public static final String DB_PREF_APP_CHANNEL = "app_channel";
    /**
     * Guards reads and writes of the static userId, which the static setUserId changes even before
     * the singleton exists.
     */
    private static final Object USER_ID_LOCK = new Object();
    public static final String CS_SHARED_PREFERENCES = "CS_COMMON_VALUES";
    public static final String CS_CACHED_UUID = "cs_cached_uuid_key";
    public static final String CS_LAST_APP_VERSION_CODE = "cs_last_app_version_code";
    /**
     * Created only by getCommonInfo; getInstance returns it as-is, so it yields null before that
     * first call.
     */
    private static ComInfoManager sComInfo;
    public final String sdkId = "com.dravovik.crashsight";
    /**
     * Wall-clock milliseconds taken at the start of the constructor; getAppLaunchTime returns this
     * value.
     */
    public final long launchTime;
    public final byte platformId;

    public final String processName;

    public final String brand;
    // 全局上下文对象
    private final Context context;
    /**
     * Static and shared; "unknown" is the sentinel that saveUserId refuses to persist and that
     * loadLastUserId replaces with the stored id.
     */
    public static String userId = "unknown";
    /**
     * When true, loadLastUserId adopts the previously saved id if no id has been set in this run.
     */
    public static boolean useSavedUserId = true;
    public NativeInterface nativeInterface;
    // Full version
    public String sdkVersion = "4.3.6.1046";
    public String appName;
    public boolean isUploadProcess = true;

    // 设备型号
    public String deviceModel = null;

    /**
     * Empty until setDeviceId runs; while it is empty, getBackendDeviceId falls back to
     * redisKeyUuid.
     */
    private String deviceId = "";

    /**
     * Created lazily by getSessionId and replaced by recreateSessionId, both under sessionIdLock.
     */
    private String sessionId;
    // sessionId锁
    private final Object sessionIdLock = new Object();
    // cached uuid, which is not unique, but a fixed id for a new installation
    private String cachedUuid = "";
    /**
     * Set by prepareUuid: it gets the install id on first install and a fresh random id after a
     * version-code change, and stays empty when the version is unchanged.
     */
    private String currentVersionUuid = "";
    /**
     * After prepareUuid this always holds the stored install id; it stays empty if prepareUuid
     * threw before reaching that point.
     */
    private String redisKeyUuid = "";
    public int buildNo;
    public long serverTimeGap = 0;
    public long localTimeGap = 0;
    /**
     * A value of -1 means "not yet read". The ROM, RAM and SD card getters query DeviceInfo again
     * whenever the cached value is zero or below, while pss and vss stay -1 until their setters
     * run.
     */
    private long totalRom = -1;
    private long totalRam = -1;
    private long pss = -1;
    private long vss = -1;
    private long totalSdcard = -1;
    // cpu type. e.g. arm
    private String cpuType = null;
    // cpu name. e.g. Qualcomm Snapdragon 801 ...
    private String cpuName = null;
    // plugins keyValue
    private Map<String, PlugInBean> plugins = null;
    private String countryName = null;
    public String appVersion = null;
    private String appId = null;
    /**
     * Boolean wrapper where null means not checked yet, so getIsRooted queries DeviceInfo once and
     * setIsRooted can preset the answer.
     */
    private Boolean isRooted = null;
    private String romId = null;
    private String psRom = null;
    private String psRomFingerPrint = null;
    public String nativeSoVersion = null;
    public String applicationBits = null;
    // so及其版本记录: <soName, PluginBean>
    private Map<String, PlugInBean> nativeSoFiles = null;
    /**
     * When non-null, getNativeSoFiles merges this into nativeSoFiles.
     */
    private Map<String, PlugInBean> extraNativeSoFiles = null;
    // 需要明确禁止crashSight开关的渠道
    public List<String> disableCrashSightChannels = null;
    private String userSceneTagStr = "";
    /**
     * Stays -1 until setServerSceneTag stores a different value.
     */
    private int serverSceneTag = -1;
    // key/value
    private final Map<String, String> userKeyValue = new HashMap<String, String>();
    /**
     * Guarded by uploadKeyValueLock; setDeviceId also writes the device id here under the key E8.
     */
    private final Map<String, String> extraRequestData = new HashMap<String, String>();
    /**
     * Guarded by serverKeyValueLock; APP_ID and CS_SDK_INFO arrive here through putServerKeyValue.
     */
    private final Map<String, String> serverKeyValue = new HashMap<String, String>();
    private boolean isAppForeground = true;
    public String currentPageName = "unknown";
    public long resumeTime = 0;
    public long pauseTime = 0;
    public long lastSessionTime = 0;
    public long intervalOfColdLaunch = 0;
    // 标记debug模式
    public boolean isDebug = false;
    public String  manifestVersionName = null;
    public String manifestVersionCode = null;
    public String crashSightArea = "";

    /**
     * Both are null until isVmDevice or hasHookFrame first runs its DeviceInfo check; the stored
     * result is reused after that.
     */
    public Boolean isVmDevice = null;
    public Boolean hasHookFrame = null;
    /**
     * Version strings keyed by SDK name. setCsSdkInfo writes them under csSdkInfoLock, and
     * processSdkVersions joins them into one server value.
     */
    public HashMap<String, String> csSdkInfos = new HashMap<>();

    private final Object csSdkInfoLock = new Object();

    private String debugInfo = null;
    // 记录页面流
    public List<String> pageTracingList = new ArrayList<String>();
    public boolean isRqd = false;

    // uuid
    public String sessionUuid = "";
    public String traceUuid = "";
    public String matchUuid = "";
    /**
     * Only the synchronized isFirstUpload and setFirstUpload touch this; while it is true,
     * getBase64DeviceModel reports the real model.
     */
    private boolean firstUpload = true;
    /**
     * 上报时是否上传额外信息;默认不上传
     */
    private boolean isNetworkUploadExtInfo = false;
    /**
     * Set once in the constructor by initRootBaseDir.
     */
    public String mRootBaseDir = "";
    public String strategyStr = "";
    public static String lastUserId = "";
    /**
     * Static cache of the filtered /proc/self/maps lines; once it is non-empty, setBufferedMaps
     * returns at once.
     */
    public static String bufferedMaps = "";
    public String appChannel;
    public boolean isFirstInstallation = false;
    public boolean isDevelopmentDevice = false;
    /**
     * Preferences file named with the process prefix, opened at the end of the constructor.
     */
    public SharedPreferences prefs;
    public static String engineVersion = "";
    public static String engineLocale = "";
    public static String engineLanguage = "";
    public static String engineBuildConfig = "";
    public static String gpuRenderer = "";
    public static String gpuVendor = "";
    public static String gpuVersion = "";
    public static String serverEnv = "";
    // 是否获取包信息
    public static boolean enableGetPackageInfo = true;

    /**
     * Runs only from getCommonInfo, and the order of its steps matters. parsePackageInfo fills
     * manifestVersionCode and a default appVersion before parseManifestMetaDatas may replace
     * appVersion. mPackageName is also assigned before initRootBaseDir, whose fallback path is
     * built from it.
     */
    private ComInfoManager(Context context) {
        this.launchTime = System.currentTimeMillis();
        this.context = Utils.getApplicationContext(context);
        this.platformId = 1;
        parsePackageInfo(context);
        this.mPackageName = AppInfo.getPackageName(context);
        this.processName = AppInfo.getProcessName(context, android.os.Process.myPid());
        this.brand = DeviceInfo.getBrand();
        this.appName = AppInfo.getAppName(context);
        // 格式为：Android PlatformVersion,levelAPILevel
        // 例如：Android 4.1.1,level 16
        this.osVersion = "Android " + DeviceInfo.getVersion()
                + ",level " + DeviceInfo.getApiLevelInt();
        // CrashSight配置信息区
        // 解析Manifest文件
        parseManifestMetaDatas(context);

        // 是否第一次安装应用的一次标识
        try {
            // A missing process-prefixed database file marks a first installation, because nothing
            // has created that file yet in this installation's data.
            File db = context.getDatabasePath(StoragePrefix.processPrefix() + "crashSight_db");
            if (!db.exists()) {
                isFirstInstallation = true;
                ELog.debug("App is first time to be installed on the device.");
            }
        } catch (Throwable e) {
            ELog.error(e);
        }
        //获取sp信息
        prefs = Utils.getSharedPreferences(StoragePrefix.processPrefix() + CS_SHARED_PREFERENCES, context);
        mRootBaseDir = initRootBaseDir();
        ELog.debug("com info create end");
    }

    /**
     * Creates the singleton on the first call only; later calls ignore their context. prepareUuid
     * runs after construction because it reads manifestVersionCode. An exception there is logged
     * and the instance is kept anyway, possibly with its uuid fields unset.
     */
    public static synchronized ComInfoManager getCommonInfo(Context context) {
        if (sComInfo == null) {
            sComInfo = new ComInfoManager(context);
            try {
                sComInfo.prepareUuid();
            } catch (Exception e) {
                CLog.error("prepare uuid exception: " + e);
            }
        }
        return sComInfo;
    }

    public String osVersion;

    /**
     * 获取当前进程的名字
     *
     * @return 进程名
     */
    @SuppressLint("PrivateApi")
    private String getCurrentProcessName() {
        // Application.getProcessName is public from API 28 onward; older releases reach
        // ActivityThread.currentProcessName by reflection instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader());
            Method getCurProcessMethod = activityThread.getDeclaredMethod("currentProcessName");
            getCurProcessMethod.setAccessible(true);
            // The method is static, so it is invoked with a null receiver. A non-String result or
            // any reflective failure makes this method return null.
            Object result = getCurProcessMethod.invoke(null);
            if (result instanceof String) {
                return (String) result;
            }
        } catch (Throwable e) {
            ELog.warn(e.getMessage());
        }
        return null;
    }

    /**
     * @return 公共信息单例
     */
    public static synchronized ComInfoManager getInstance() {
        return sComInfo;
    }

    public static String getLastSessionUserId() {
        // Only logs when the SDK is not initialised and still returns the static lastUserId, which
        // is "" until loadLastUserId has run.
        if (sComInfo == null) {
            CLog.error("Please init CrashSight first!");
        }
        return lastUserId;
    }

    public static void setUserId(String id) {
        // A null id is stored as "10000". Persisting happens only once the singleton exists, and
        // saveUserId then skips the "unknown" sentinel.
        synchronized (USER_ID_LOCK) {
            userId = "" + (id == null ? "10000" : id);
        }
        ComInfoManager comInfo = sComInfo;
        if (comInfo != null) {
            comInfo.saveUserId();
        }
    }

    public void clearUserKeyValue() {
        synchronized (userKeyValueLock) {
            userKeyValue.clear();
        }
    }

    public Set<String> getAllUserKey() {
        synchronized (userKeyValueLock) {
            // Returns the map's own key view rather than a copy, so it reflects later puts and
            // removes.
            return userKeyValue.keySet();
        }
    }

    public int getApiLevelInt() {
        return DeviceInfo.getApiLevelInt();
    }

    public String getAppId() {
        return appId;
    }

    /**
     * 应用启动时间
     *
     * @return 毫秒数
     */
    public long getAppLaunchTime() {
        return launchTime;
    }

    /**
     * Gets the backend device id.
     *
     * @return the backend device id
     */
    public String getBackendDeviceId() {
        // Prefers the id given to setDeviceId; when that is null or empty, it returns the
        // install-level redisKeyUuid from prepareUuid instead.
        if (deviceId != null && deviceId.length() > 0) {
            return deviceId;
        } else {
            return redisKeyUuid;
        }
    }

    /**
     * 获取设备型号，仅首次上传时返回真实型号
     *
     * @return 设备型号
     */
    public String getBase64DeviceModel() {
        ELog.debug("getBase64DeviceModel " + isFirstUpload());
        // Only the first upload carries the real model; after setFirstUpload(false), every call
        // returns "unknown".
        if (isFirstUpload()) {
            return getDeviceModel();
        } else {
            return "unknown";
        }
    }

    public String getCachedUuid() {
        return cachedUuid;
    }

    public Map<String, String> getCopyOfExtraRequestKeyValue() {
        synchronized (uploadKeyValueLock) {
            // Returns null rather than an empty map when there is nothing to send. Otherwise it
            // returns a copy taken under the lock, so callers can iterate while other threads keep
            // writing.
            if (extraRequestData.size() <= 0) {
                return null;
            }
            return new HashMap<String, String>(extraRequestData);
        }
    }

    /**
     * @return 复制的server key value
     */
    public Map<String, String> getCopyOfServerKeyValue() {
        synchronized (serverKeyValueLock) {
            // Same contract as the extra-request copy: null when empty, otherwise a snapshot taken
            // under serverKeyValueLock.
            if (serverKeyValue.size() <= 0) {
                return null;
            }
            return new HashMap<String, String>(serverKeyValue);
        }
    }

    /**
     * @return 复制的user key value
     */
    public Map<String, String> getCopyOfUserKeyValue() {
        synchronized (userKeyValueLock) {
            // Same contract as the other copies: null when empty, otherwise a snapshot taken under
            // userKeyValueLock.
            if (userKeyValue.size() <= 0) {
                return null;
            }
            return new HashMap<String, String>(userKeyValue);
        }
    }

    /**
     * 获取国家
     *
     * @return 国家名字
     */
    public String getCountryName() {
        // DeviceInfo is asked only while the field is null; a value from setCountryName is
        // returned instead of querying.
        if (countryName == null)
            countryName = DeviceInfo.getCountry();
        return countryName;
    }

    public String getCpuName() {
        if (cpuName == null
        )
            cpuName = DeviceInfo.getCpuName();
        return cpuName;
    }

    /**
     * 获取cpu的abi类型
     *
     * @return cpu类型参数
     */
    public String getCpuType() {
        // The true flag is passed straight to DeviceInfo.getCpuAbiNew, and its first answer is
        // cached for all later calls.
        if (cpuType == null)
            cpuType = DeviceInfo.getCpuAbiNew(context, true);
        return cpuType;
    }

    /**
     * 获取当前应用版本对应的uuid
     *
     * @return 当前uuid
     */
    public String getCurrentVersionUuid() {
        return currentVersionUuid;
    }

    /**
     * 自定义SessionId
     *
     * @return 对应的id
     */
    public String getCustomizedSessionId() {
        synchronized (sessionIdLock) {
            // Never returns null: an unset customized id reads as an empty string.
            if (customizedSessionId == null) {
                return "";
            }
            return customizedSessionId;
        }
    }

    /**
     * 获取调试信息
     *
     * @return 对应的字段
     */
    public String getDebugInfo() {
        if (debugInfo == null)
            debugInfo = DeviceInfo.getDebugInfo();
        return debugInfo;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceModel() {
        // Cached after the first query; setDeviceModel can preset or replace the value.
        if (deviceModel == null) {
            deviceModel = DeviceInfo.getDeviceModel();
        }
        return deviceModel;
    }

    public void getGcloudSdkVersionByReflect(String className, String methodName, String sdkInfoKey) {
        // Reads a version string from an optional SDK by reflection. The class needs a no-argument
        // constructor, and the named method must return a String. A missing class or method, or a
        // non-String result, throws inside the try and is only logged; setCsSdkInfo ignores a null
        // result.
        if (className == null || methodName == null || sdkInfoKey == null) {
            return;
        }
        try {
            Class<?> sdkInfoClazz = Class.forName(className);
            Object sdkInfoObject = sdkInfoClazz.newInstance();
            Method getSdkVersionMethod = sdkInfoClazz.getDeclaredMethod(methodName);
            getSdkVersionMethod.setAccessible(true);
            setCsSdkInfo(sdkInfoKey, (String) getSdkVersionMethod.invoke(sdkInfoObject));
        } catch (Throwable e) {
            ELog.warn(e.getMessage());
        }
    }

    public Boolean getIsRooted() {
        // DeviceInfo runs at most once, unless setIsRooted has already stored a value.
        if (isRooted == null) {
            isRooted = DeviceInfo.isDeviceRooted();
        }
        return isRooted;
    }

    /**
     * 获取上次进程退出的信息
     *
     * @return json格式的退出信息，失败时返回null
     */
    public String getLastApplicationExitInfo() {
        // Builds a JSON string describing how this process last ended. On API 30 and later, it
        // asks ActivityManager for up to 10 recent exit records of the package and uses the first
        // whose process name matches. Without a match, only the native adb flag may be added, so
        // the result can be "{}". Any uncaught failure returns null.
        try {
            JSONObject exitInfo = new JSONObject();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ELog.debug("[OOM] packageName:" + mPackageName);
                List<ApplicationExitInfo> exitReasons =
                        activityManager.getHistoricalProcessExitReasons(mPackageName, 0, 10);
                // The platform returns these records newest first, so the first match is the
                // latest exit of this process.
                if (exitReasons != null && exitReasons.size() > 0) {
                    // 找到当前进程最近一次的退出记录
                    ApplicationExitInfo lastInfo = null;
                    Iterator<ApplicationExitInfo> iterator = exitReasons.iterator();
                    while (iterator.hasNext()) {
                        ApplicationExitInfo info = iterator.next();
                        if (info != null && info.getProcessName().equals(processName)) {
                            lastInfo = info;
                            break;
                        }
                    }
                    if (lastInfo != null) {
                        exitInfo.put("M20", lastInfo.getReason());
                        exitInfo.put("M18", lastInfo.getStatus());
                        // Android reports PSS and RSS in kilobytes, and shifting left by 10
                        // multiplies by 1024; for example, 2048 kB becomes 2,097,152 bytes.
                        exitInfo.put("M21", lastInfo.getPss() << 10);
                        exitInfo.put("M22", lastInfo.getRss() << 10);
                        exitInfo.put("M23", lastInfo.getTimestamp());
                        exitInfo.put("M37", lastInfo.getPid());
                        exitInfo.put("M38", lastInfo.getProcessName());
                        exitInfo.put("M39", lastInfo.getDescription());
                        exitInfo.put("M40", lastInfo.getImportance());
                        byte[] summary = lastInfo.getProcessStateSummary();
                        // The state summary is optional; when it is present, its bytes are decoded
                        // with the platform default charset.
                        exitInfo.put("M41", summary == null ? null : new String(summary));
                        InputStream traceInputStream = lastInfo.getTraceInputStream();
                        // Trace data exists only for some exit reasons, so a null stream is
                        // expected and simply skipped.
                        if (traceInputStream != null) {
                            try {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(traceInputStream));
                                StringBuilder builder = new StringBuilder();
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    // readLine strips the line terminators: put them back
                                    builder.append(line).append('\n');
                                }
                                exitInfo.put("M32", builder.toString());
                            } catch (Throwable e) {
                                ELog.error(e);
                            } finally {
                                try {
                                    // Closing in finally releases the stream even when reading it
                                    // fails part way.
                                    traceInputStream.close();
                                } catch (Throwable e) {
                                    ELog.error(e);
                                }
                            }
                        }
                        // 读取本地记录的上次ANR信息，读取后删除
                        String lastAnr = "";
                        try {
                            // Only the records from loadLocalRecord(4) that belong to this process
                            // count. When several match, the last one in list order supplies M33,
                            // and every matched record is removed so the same data is not reported
                            // again.
                            List<LocalRecordBean> records = DbManager.getInstance().loadLocalRecord(4);
                            List<LocalRecordBean> matchedRecords = new ArrayList<>();
                            if (records != null && !records.isEmpty()) {
                                for (LocalRecordBean bean : records) {
                                    if (processName.equals(bean.recordProcess)) {
                                        lastAnr = new String(bean.datas);
                                        matchedRecords.add(bean);
                                    }
                                }
                                if (!matchedRecords.isEmpty()) {
                                    DbManager.getInstance().removeLocalRecord(matchedRecords);
                                    exitInfo.put("M33", lastAnr);
                                }
                            }
                        } catch (Exception e) {
                            // A failure here drops only M33; fields already put into exitInfo
                            // remain.
                            ELog.error("find last ANR failed");
                        }
                    }
                }
            }
            NativeInterface nativeInterface = this.nativeInterface;
            if (nativeInterface != null) {
                // The native side keeps the previous run's app state as JSON, and only its
                // isAdbConnected boolean is copied. A missing key throws JSONException, which the
                // outer catch turns into a null return for the whole method.
                String appState = nativeInterface.readAppState();
                if (appState != null && appState.length() > 0) {
                    exitInfo.put("M31", new JSONObject(appState).getBoolean("isAdbConnected"));
                }
            }
            return exitInfo.toString();
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    public Map<String, String> getLastUserKeyValue() {
        // Parses the user key/values the native side kept from the last run, one key=value per
        // line. Only lines that split into exactly two parts are kept: "level=3" yields level→3,
        // while "a=b=c" and "a=" are discarded (split drops the trailing empty part). Returns null
        // when there is no native interface or nothing is stored.
        NativeInterface nativeInterface = this.nativeInterface;
        String kv = nativeInterface == null ? null : nativeInterface.readUserKv();
        if (Utils.isEmpty(kv)) {
            return null;
        }
        Map<String, String> keyValue = new HashMap<String, String>();
        String[] kvs = kv.split("\n");
        for (String s : kvs) {
            String[] r = s.split("=");
            if (r.length == 2) {
                keyValue.put(r[0], r[1]);
            }
        }
        return keyValue;
    }

    public String getLastUserLog() {
        NativeInterface nativeInterface = this.nativeInterface;
        // Returns null instead of empty text when there is no native interface or no stored log.
        String log = nativeInterface == null ? null : nativeInterface.readUserLog();
        if (Utils.isEmpty(log)) {
            return null;
        }
        return log;
    }

    public synchronized Map<String, PlugInBean> getNativeSoFiles() {
        // Returns the nativeSoFiles map itself after merging extraNativeSoFiles into it. Extra
        // entries replace equal names, and the merge stays in the field across calls.
        Map<String, PlugInBean> soFiles = nativeSoFiles;
        if (extraNativeSoFiles != null) {
            soFiles.putAll(extraNativeSoFiles);
        }
        return soFiles;
    }

    public synchronized Map<String, PlugInBean> getPluginsCopy() {
        // Returns null when there are no plugins; otherwise it returns a new map holding the same
        // PlugInBean references.
        if (plugins == null || plugins.size() <= 0) {
            return null;
        }
        Map<String, PlugInBean> plugins = new HashMap<String, PlugInBean>(this.plugins.size());
        plugins.putAll(this.plugins);
        return plugins;
    }

    /**
     * 获取像PerfSight这样的ROM名称
     *
     * @return ROM名称
     */
    public String getPsRom() {
        if (psRom == null) {
            // The "" + turns a null result into the text "null", so the field is never null again
            // and the lookup is not repeated.
            psRom = "" + DeviceInfo.getRomLikeValneRia();
        }
        return psRom;
    }

    /**
     * 获取Rom指纹像PerfSight
     *
     * @return 像PerfSight这样的ROM指纹
     */
    public String getPsRomFingerPrint() {
        if (psRomFingerPrint == null) {
            // Same caching as getPsRom: a null answer is stored as "null" and never queried again.
            psRomFingerPrint = "" + DeviceInfo.getRomFingerPrintLikeValneRia();
        }
        return psRomFingerPrint;
    }

    /**
     * 获取应用当前的pss
     *
     * @return pss
     */
    public long getPss() {
        return pss;
    }

    //获取唯一RedisId

    public String getRedisKeyUuid() {
        return redisKeyUuid;
    }

    /**
     * 获取rom指纹
     *
     * @return rom指纹
     */
    public String getRomId() {
        if (romId == null) {
            // A null fingerprint is stored as "null", which also stops later calls from querying
            // again.
            romId = "" + DeviceInfo.getRomFingerPrint();
            ELog.info("ROM ID: %s", romId);
        }
        return romId;
    }

    public String getRootBaseDir() {
        return mRootBaseDir;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void getSdkVersions() {
        // 业务sdk信息获取
        try {
            // Copies every entry of the process-prefixed CrashSightSdkInfos preferences into
            // csSdkInfos as text, then adds one version read by reflection. A failing entry is
            // logged and skipped without stopping the others. These values reach the server map
            // only when processSdkVersions runs afterwards.
            Map<String, ?> infoMap = context
                    .getSharedPreferences(StoragePrefix.processPrefix() + "CrashSightSdkInfos", Context.MODE_PRIVATE)
                    .getAll();
            if (!infoMap.isEmpty()) {
                for (Map.Entry<String, ?> entry : infoMap.entrySet()) {
                    try {
                        setCsSdkInfo(entry.getKey(), entry.getValue().toString());
                    } catch (Throwable e) {
                        ELog.warn(e);
                    }
                }
            }
        } catch (Throwable throwable) {
            ELog.warn(throwable);
        }
        getGcloudSdkVersionByReflect("com.fenvitix.api.tool.INTLTools", "getSDKVersion", "INTLSDK");
    }

    public int getServerSceneTag() {
        return serverSceneTag;
    }

    public String getSessionId() {
        // Creates the id on first use; this getter and recreateSessionId share sessionIdLock, so
        // callers never receive null.
        synchronized (sessionIdLock) {
            if (sessionId == null) {
                recreateSessionId();
            }
            return sessionId;
        }
    }

    public long getTotalRam() {
        // A zero or negative reading is not kept as final: the next call queries DeviceInfo again.
        // getTotalRom and getTotalSdcard follow the same rule.
        if (totalRam <= 0) {
            totalRam = DeviceInfo.getRamTotalSize();
        }
        return totalRam;
    }

    /**
     * @return rom大小
     */
    public long getTotalRom() {
        if (totalRom <= 0) {
            totalRom = DeviceInfo.getRomTotalSize();
        }
        return totalRom;
    }

    /**
     * return SDcard有多大
     *
     * @return SDcard有多大
     */
    public long getTotalSdcard() {
        if (totalSdcard <= 0) {
            totalSdcard = DeviceInfo.getTotalSdCard();
        }
        return totalSdcard;
    }

    public String getUserDataValue(String key) {
        // An empty or null key is rejected with a warning and reads as null rather than a lookup.
        if (Utils.isEmpty(key)) {
            ELog.warn("key should not be empty %s", "" + key);
            return null;
        }
        synchronized (userKeyValueLock) {
            return userKeyValue.get(key);
        }
    }

    public String getUserId() {
        synchronized (USER_ID_LOCK) {
            return userId;
        }
    }

    public int getUserKeyValueSize() {
        synchronized (userKeyValueLock) {
            return userKeyValue.size();
        }
    }

    public String getUserSceneTagStr() {
        synchronized (userTagLock) {
            return userSceneTagStr;
        }
    }

    public long getVss() {
        return vss;
    }

    /**
     * 是否存在hook框架
     *
     * @return true 存在
     */
    public boolean hasHookFrame() {
        // The hook-framework check runs once, and its Boolean result is reused afterwards.
        if (hasHookFrame == null) {
            hasHookFrame = DeviceInfo.hasHookFrame(context);
            ELog.info("Does it has hook frame? " + hasHookFrame);
        }
        return hasHookFrame;
    }

    public boolean isAppForeground() {
        return isAppForeground;
    }

    /**
     * 是否首次上传
     */
    public synchronized boolean isFirstUpload() {
        return firstUpload;
    }

    /**
     * 是否低内存
     *
     * @return true 低内存
     */

    public boolean isLowMemory() {
        return AppInfo.isLowMemory(context);
    }

    /**
     * 判断当前是否在主进程中
     *
     * @return true 主进程
     */
    public boolean isMainProcess() {
        // The main process carries the package name, while other processes add a suffix such as
        // ":remote". A null process name therefore counts as not main.
        return TextUtils.equals(context.getPackageName(), getCurrentProcessName());
    }

    /**
     * @return 上报时是否需要上传额外的数据
     */
    public boolean isNetworkUploadExtInfo() {
        return isNetworkUploadExtInfo;
    }

    /**
     * 判断当前设备是否是Vpn
     *
     * @return true 是Vpn
     */
    public Boolean isUsingVpn() {
        // Not cached: each call repeats the VPN check and logs its outcome.
        boolean isUsingVPN = DeviceInfo.isUsingVpn(context);
        if (isUsingVPN) {
            ELog.info("VPN");
        } else {
            ELog.info("not VPN");
        }
        return isUsingVPN;
    }

    /**
     * @return 判断当前是否是虚拟设备
     */
    public boolean isVmDevice() {
        if (isVmDevice == null) {
            isVmDevice = DeviceInfo.isVmDevice(context);
            ELog.info("Is it a virtual machine? " + isVmDevice);
        }
        return isVmDevice;
    }

    public void loadLastUserId() {
        // Reads the id that saveUserId stored under appId. If saved ids are allowed and no id was
        // set in this run, the stored id is adopted, which is "" when nothing was stored.
        // Otherwise the current id is written back. Both directions use appId as the preference
        // key.
        SharedPreferences sp = context.getSharedPreferences(StoragePrefix.processPrefix() + "lastUserId", Context.MODE_PRIVATE);
        lastUserId = sp.getString(appId, "");
        if (useSavedUserId && getUserId().equals("unknown")) {
            setUserId(lastUserId);
        } else {
            saveUserId();
        }
    }

    /**
     * 1. 处理upgrade
     * 2. 处理redisKeyUuid
     */
    public void prepareUuid() {
        // The stored uuid identifies the installation, and the stored version code detects
        // upgrades. Trace: the first launch of version 5 stores a new uuid U and "5", with
        // currentVersionUuid = U. A later launch of 5 sets cachedUuid = U and leaves
        // currentVersionUuid empty. A launch of 6 stores "6" and draws a new currentVersionUuid.
        // In every case redisKeyUuid ends as U.
        String savedUuid = Utils.getString(CS_CACHED_UUID, null);
        if (savedUuid == null) {
            savedUuid = UUID.randomUUID().toString();
            Utils.putString(CS_CACHED_UUID, savedUuid);
            Utils.putString(CS_LAST_APP_VERSION_CODE, manifestVersionCode);
            currentVersionUuid = savedUuid;
            CLog.info("sdk uuid first install lastAppVersionCode: "
                            + ", currentAppVersionCode: " + manifestVersionCode);
        } else {
            cachedUuid = savedUuid;
            // A missing stored code reads as "-1", and a null manifestVersionCode never matches,
            // so both cases take the upgrade branch.
            String lastAppVersionCode = Utils.getString(CS_LAST_APP_VERSION_CODE, "-1");
            if (lastAppVersionCode != null && lastAppVersionCode.equalsIgnoreCase(manifestVersionCode)) {
                ELog.info("sdk uuid same version lastAppVersionCode: "
                        + lastAppVersionCode + ", currentAppVersionCode: " + manifestVersionCode);
            } else {
                ELog.info("sdk uuid upgrade version lastAppVersionCode: "
                        + lastAppVersionCode + ", currentAppVersionCode: " + manifestVersionCode);
                Utils.putString(CS_LAST_APP_VERSION_CODE, manifestVersionCode);
                currentVersionUuid = UUID.randomUUID().toString();
            }
        }
        redisKeyUuid = savedUuid;
        CLog.info("sdk uuid deviceId: " + deviceId
                + "\ncachedUuid: " + cachedUuid
                + "\ncurrentVersionUuid: " + currentVersionUuid
                + "\nredisKeyUuid: " + redisKeyUuid);
    }

    public void processSdkVersions() {
        // Publishes csSdkInfos as one server value, CS_SDK_INFO, written as "[key,value] " per
        // entry. For example, {A=1.0, B=2.1} gives "[A,1.0] [B,2.1] " in HashMap order, with the
        // trailing space kept. Entries added later appear only after another call.
        if (!csSdkInfos.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> entry : csSdkInfos.entrySet()) {
                builder.append("[");
                builder.append(entry.getKey());
                builder.append(",");
                builder.append(entry.getValue());
                builder.append("] ");
            }
            ELog.debug("CS_SDK_INFO = %s", builder.toString());
            putServerKeyValue("CS_SDK_INFO", builder.toString());
        } else {
            ELog.debug("CS_SDK_INFO is empty");
        }
    }

    public void putExtraRequestData(String name, String value) {
        // Both name and value must be non-empty; otherwise the pair is dropped with a warning and
        // the map is left unchanged.
        if (Utils.isEmpty(name) || Utils.isEmpty(value)) {
            ELog.warn("key&value should not be empty %s %s", "" + name, "" + value);
            return;
        }
        synchronized (uploadKeyValueLock) {
            extraRequestData.put(name, value);
        }
    }

    public void putServerKeyValue(String key, String value) {
        // The same non-empty rule applies to server pairs; a rejected pair leaves any earlier
        // value for that key in place.
        if (Utils.isEmpty(key) || Utils.isEmpty(value)) {
            ELog.warn("server key&value should not be empty %s %s", "" + key, "" + value);
            return;
        }
        synchronized (serverKeyValueLock) {
            serverKeyValue.put(key, value);
        }
    }

    public void putUserKeyValue(String key, String value) {
        // User pairs follow the same rule, and a repeated key replaces the previous value.
        if (Utils.isEmpty(key) || Utils.isEmpty(value)) {
            ELog.warn("key&value should not be empty %s %s", "" + key, "" + value);
            return;
        }
        synchronized (userKeyValueLock) {
            userKeyValue.put(key, value);
        }
    }

    public void recreateSessionId() {
        synchronized (sessionIdLock) {
            // Each call draws a new random id, so any id handed out earlier no longer matches
            // getSessionId.
            sessionId = UUID.randomUUID().toString();
        }
    }

    public String removeUserKey(String key) {
        if (Utils.isEmpty(key)) {
            ELog.warn("key should not be empty %s", "" + key);
            return null;
        }
        synchronized (userKeyValueLock) {
            return userKeyValue.remove(key);
        }
    }

    public void saveUserId() {
        // The "unknown" sentinel is never persisted. apply writes the preference asynchronously,
        // keyed by appId.
        if (!userId.equals("unknown")) {
            SharedPreferences.Editor editor =
                    context.getSharedPreferences(StoragePrefix.processPrefix() + "lastUserId", Context.MODE_PRIVATE).edit();
            editor.putString(appId, userId);
            editor.apply();
        }
    }

    public void setAppForeground(boolean isAppForeground) {
        // Passes the foreground flag to the native layer and to OomInfoManager, each only when
        // present, so the Java field, native state and OOM tracking agree after the call.
        this.isAppForeground = isAppForeground;
        NativeInterface nativeInterface = this.nativeInterface;
        if (nativeInterface != null) {
            nativeInterface.setNativeIsAppForeground(isAppForeground);
        }
        OomInfoManager manager = OomInfoManager.getInstance();
        if (manager != null) {
            manager.setAppForegroundLast(this.isAppForeground);
        }
    }

    public void setAppId(String appId) {
        // Also mirrored into the server map; putServerKeyValue rejects a null or empty appId with
        // a warning, while this field still changes.
        this.appId = appId;
        putServerKeyValue("APP_ID", appId);
    }

    public String mPackageName;

    public void setBufferedMaps(String[] filters) {
        // Scans /proc/self/maps once and keeps executable mappings whose line contains any filter,
        // each indented by two spaces. Every match's path is also handed to NativeBridge. The
        // result is cached and saved under appId, so later calls return at once unless the result
        // was empty. Null or empty filters clear the cache without reading.
        if (!bufferedMaps.isEmpty()) {
            return;
        }
        if (filters == null || filters.length == 0) {
            bufferedMaps = "";
            return;
        }
        StringBuilder builder = new StringBuilder();
        File file = new File("/proc/self/maps");
        if (file.exists() && file.canRead()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String line;
                int index = 0;
                while (true) {
                    line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Lines containing "(" are skipped before the counter moves, so they do not
                    // use up the 2000-line budget.
                    if (line.contains("(")) {
                        continue;
                    }
                    // The permission column decides: a line such as "7f00-7f10 r-xp 00000000 fd:01
                    // 12 /system/lib64/libc.so" qualifies, and the path passed on is
                    // /system/lib64/libc.so.
                    if (line.contains("rwx") || line.contains("r-x") || line.contains("--x")) {
                        for (String filter : filters) {
                            // A line matching two filters is appended, and handed to NativeBridge,
                            // once per matching filter.
                            if (line.contains(filter)) {
                                builder.append("  ").append(line).append("\n");
                                NativeBridge bridge = NativeBridge.getInstance();
                                if (bridge != null) {
                                    // 映射的路径是该行最后一个空格之后的部分
                                    bridge.bufferElfInfo(line.substring(line.lastIndexOf(" ") + 1));
                                }
                            }
                        }
                    }
                    index++;
                    // Parsing stops after 2001 counted lines; whatever was gathered so far is
                    // still cached and saved.
                    if (index > 2000) {
                        ELog.error("[setBufferedMaps]Error! More than 2000 lines, stop parsing!");
                        break;
                    }
                }
            } catch (Throwable e) {
                ELog.error(e.getMessage());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Throwable e) {
                        ELog.error(e.getMessage());
                    }
                }
            }
            // Saved even when empty, which replaces any maps stored by an earlier run.
            bufferedMaps = builder.toString();
            // 存入本地
            SharedPreferences.Editor editor =
                    context.getSharedPreferences(StoragePrefix.processPrefix() + "lastBufferedMaps", Context.MODE_PRIVATE).edit();
            editor.putString(appId, bufferedMaps);
            editor.apply();
        } else {
            // When the maps file is missing or unreadable, the cache stays empty, so a later call
            // tries again.
            bufferedMaps = "";
        }
    }


    public void setCountryName(String countryName) {
        // The "" + stores a null argument as "null", after which getCountryName never queries
        // DeviceInfo.
        this.countryName = "" + countryName;
    }

    public void setCsSdkInfo(String cSdkInfoKey, String cSdkInfoValue) {
        // A null key or value is ignored, while an empty string is stored like any other value.
        if (cSdkInfoKey == null || cSdkInfoValue == null) {
            return;
        }
        synchronized (csSdkInfoLock) {
            csSdkInfos.put(cSdkInfoKey, cSdkInfoValue);
        }
    }

    private String customizedSessionId;

    public void setCustomizedSessionId(String customizedSessionId) {
        this.customizedSessionId = customizedSessionId;
    }

    public void setDeviceId(String deviceId) {
        // The id is also written to extraRequestData under E8 directly, without
        // putExtraRequestData's empty check, so an empty id is still included.
        this.deviceId = deviceId;
        synchronized (uploadKeyValueLock) {
            extraRequestData.put("E8", deviceId);
        }
        CLog.info("sdk uuid setDeviceId: " + deviceId
                + ", cachedUuid: " + cachedUuid
                + ", currentVersionUuid: " + currentVersionUuid
                + ", redisKeyUuid: " + redisKeyUuid);
    }

    public void setDeviceModel(String model) {
        this.deviceModel = model;
    }

    public synchronized void setFirstUpload(boolean first) {
        // Synchronized together with isFirstUpload, so a thread that reads the flag sees the
        // latest value written by another thread.
        firstUpload = first;
    }

    public void setIsRooted(Boolean isRoot) {
        this.isRooted = isRoot;
    }

    public void setMatchUuid(String matchUuid) {
        this.matchUuid = matchUuid;
    }

    public void setNetworkUploadExtInfo(boolean isNetworkUploadExtInfo) {
        this.isNetworkUploadExtInfo = isNetworkUploadExtInfo;
    }

    public void setPss(long pss) {
        this.pss = pss;
    }

    public void setServerSceneTag(int serverSceneTag) {
        // Logs and stores only when the tag actually changes.
        int oldValue = this.serverSceneTag;
        if (oldValue != serverSceneTag) {
            this.serverSceneTag = serverSceneTag;
            ELog.info("server scene tag %d changed to tag %d", oldValue, this.serverSceneTag);
        }
    }

    public void setSessionUuid(String id) {
        this.sessionUuid = id;
    }

    public void setTraceUuid(String traceUuid) {
        this.traceUuid = traceUuid;
    }

    public void setUserSceneTagStr(String tagStr) {
        synchronized (userTagLock) {
            String oldValue = userSceneTagStr;
            // A null previous tag always counts as a change; an equal tag is neither stored again
            // nor logged.
            if (oldValue == null || !oldValue.equals(tagStr)) {
                userSceneTagStr = tagStr;
                ELog.info("user scene tag %s changed to tag %s", oldValue, tagStr);
            }
        }
    }

    public void setVss(long vss) {
        this.vss = vss;
    }

    /**
     * Reads the SDK's settings from manifest meta-data, and absent keys keep their defaults. The
     * keys are handled in order inside one try, so a non-numeric CS_APP_BUILD_NO throws from
     * parseInt, is logged, and leaves CS_AREA unread.
     */
    private void parseManifestMetaDatas(Context context) {
        Map<String, String> metaDatas = AppInfo.getManifestMetaDatas(context);
        if (metaDatas == null) {
            return;
        }
        try {
            disableCrashSightChannels = AppInfo.getDisableCrashSightChannels(metaDatas);
            String appIdStr = metaDatas.get("CS_APPID");
            if (appIdStr != null) {
                appId = appIdStr;
                putServerKeyValue("APP_ID", appId);
            }

            String appVersionStr = metaDatas.get("CS_APP_VERSION");
            if (appVersionStr != null) {
                appVersion = appVersionStr;
            }
            String appChannelStr = metaDatas.get("CS_APP_CHANNEL");
            if (appChannelStr != null) {
                appChannel = appChannelStr;
            }
            String debugModeStr = metaDatas.get("CS_ENABLE_DEBUG");
            if (debugModeStr != null) {
                // Any value other than "true", in any letter case, turns debug mode off.
                isDebug = debugModeStr.equalsIgnoreCase("true");
            }
            String buildVersionStr = metaDatas.get("CS_APP_BUILD_NO");
            if (!TextUtils.isEmpty(buildVersionStr)) {
                buildNo = Integer.parseInt(buildVersionStr);
            }
            String crashSightAreaStr = metaDatas.get("CS_AREA");
            if (crashSightAreaStr != null) {
                crashSightArea = crashSightAreaStr;
            }
        } catch (Throwable e) {
            ELog.error(e);
        }
    }

    private void parsePackageInfo(Context context) {
        PackageInfo packageInfo = AppInfo.getPackageInfo(context);
        if (packageInfo == null) {
            appVersion = "unknown";
        } else {
            try {
                manifestVersionName = packageInfo.versionName;
                manifestVersionCode = Integer.toString(packageInfo.versionCode);
                appVersion = manifestVersionName + "." + manifestVersionCode;
            } catch (Throwable e) {
                ELog.error(e);
            }
        }
    }

    private String initRootBaseDir() {
        String rootDir = "";
        try {
            // getDir with mode 0 (private) creates or returns app_crashSight under the app data
            // directory. If that throws, the same path is built by hand from mPackageName.
            rootDir = context.getDir("crashSight", 0).getAbsolutePath();
        } catch (Throwable t) {
            rootDir = "/data/data/" + mPackageName + "/app_crashSight";
        }
        return rootDir;
    }
    /**
     * Separate locks let the user, server, tag and upload data be used concurrently without
     * blocking one another; userTagLock guards userSceneTagStr.
     */
    private final Object userKeyValueLock = new Object();
    private final Object serverKeyValueLock = new Object();
    private final Object userTagLock = new Object();
    private final Object uploadKeyValueLock = new Object();
}
