/*
 * Holds the process-wide SDK state and runs one-time startup. init2 checks its arguments, derives
 * a per-process prefix from the running process name, and turns on debug logging when asked. It
 * then brings up the info, attachment, log, storage, upload, strategy and crash-record managers in
 * a fixed order, and copies strategy values into ComInfoManager. Modules must be added through
 * registerModule before init2, because the same modules list is handed to DbManager and
 * StrategyManager and then walked to initialise each module. The initialized flag, processPrefix
 * and dbManager are static and shared by every caller in the process.
 */
package com.dravovik.crashsight;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dravovik.crashsight.crashreport.biz.LaunchBizManager;
import com.dravovik.crashsight.crashreport.common.crashrecord.CrashRecordManager;
import com.dravovik.crashsight.crashreport.common.db.DbManager;
import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;
import com.dravovik.crashsight.crashreport.common.info.CrashAttachmentManager;
import com.dravovik.crashsight.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashsight.crashreport.common.upload.UploadManager;
import com.dravovik.crashsight.crashreport.common.utils.AsyncTaskHandler;
import com.dravovik.crashsight.crashreport.common.utils.CLog;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.common.utils.LogUtil;
import com.dravovik.crashsight.crashreport.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 初始化、模块注册
 */
public final class CrashSightSdk {

    public static boolean enabled = true;

    /**
     * Set to true only by init2 when its isDebug argument is true; nothing here sets it back to
     * false.
     */
    public static boolean isDebugMode = false;

    /**
     * Filled by registerModule and passed to DbManager.init and StrategyManager.init; init2
     * initialises its entries in list order, so a module added after init2 has run is not
     * initialised by it.
     */
    public static List<CrashModule> modules = new ArrayList<CrashModule>();

    /**
     * Kept from init2 so the app channel can be saved or loaded while the strategy is applied.
     */
    private static DbManager dbManager;
    /**
     * Set before the heavy work starts, so a later failure inside init2 still blocks a second
     * call; it stays false when the context or app ID checks fail, which allows a retry.
     */
    private static boolean initialized = false;
    /**
     * Stays empty unless the current process name contains a colon.
     */
    private static String processPrefix = "";

    /**
     * Synchronized on the class, as registerModule is, so registering and initialising cannot
     * interleave. crashSightStrategy may be null; the strategy block is then skipped and each
     * manager keeps its own defaults.
     */
    public static synchronized void init2(Context context, String crashReportAppID, boolean isDebug, CrashSightStrategy crashSightStrategy) {
        CLog.warn("appContext: %s, appId: %s, isDebug: %b, crashSightStrategy: %s", context == null ? "is null" : "not null", crashReportAppID, isDebug,
                crashSightStrategy == null ? "is null" : "not null");
        // 防止反复初始化
        if (initialized) {
            ELog.warn("[init] initial Multi-times, ignore this.");
            return;
        }
        // A null context or app ID returns before initialized is set, so the call can be repeated
        // with valid arguments.
        if(context == null){
            Log.w(ELog.TAG,"[init] context is null, check it.");
            return;
        }
        if (crashReportAppID == null) {
            Log.e(ELog.TAG, "init arg 'crashReportAppID' should not be null!");
            return;
        }
        initialized = true;
        try {
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procList = manager.getRunningAppProcesses();
            String processName = "";
            if (procList != null && !procList.isEmpty()) {
                for (ActivityManager.RunningAppProcessInfo runningInfo : procList) {
                    // Scanning goes on after a match, so if several entries share this pid the
                    // last one wins; no match leaves processName empty.
                    if (runningInfo.pid == pid) {
                        processName = runningInfo.processName;
                    }
                }
            }
            if (processName.isEmpty()) {
                CLog.warn("Cannot get process name!");
                processPrefix = "";
            } else {
                // 取进程名中":"之后的部分作为前缀
                int index = processName.lastIndexOf(":");
                if (index == -1) {
                    processPrefix = "";
                } else {
                    processName = processName.substring(index + 1);
                    processPrefix = processName + "_";
                }
            }
        } catch (Throwable e) {
            // Any throwable from the process lookup falls back to an empty prefix, so startup
            // continues.
            ELog.error(e);
            processPrefix = "";
        }
        // isDebug参数作为总开关
        if (isDebug) {
            // 是否打开debug模式
            isDebugMode = true;
            // 打开ELog
            ELog.isEnable = true;
            ELog.warn("CrashSight debug模式开启，请在发布时把isDebug关闭。 -- Running in debug model for 'isDebug' is enabled. Please disable it when you release.");
            ELog.error("--------------------------------------------------------------------------------------------");
            ELog.warn("CrashSight debug模式将有以下行为特性 -- The following list shows the behaviour of debug model: ");
            ELog.warn("[1] 输出详细的CrashSight SDK的Log -- More detailed log of CrashSight SDK will be output to logcat;");
            ELog.warn("[2] 每一条Crash都会被立即上报 -- Every crash caught by CrashSight will be uploaded immediately.");
            ELog.warn("[3] 自定义日志将会在Logcat中输出 -- Custom log will be output to logcat.");
            ELog.error("--------------------------------------------------------------------------------------------");
            ELog.userInfo("[init] Open debug mode of CrashSight.");
        }

        ELog.info(" crash report start initializing...");
        ELog.userInfo("[init] CrashSight start initializing...");
        ELog.info("[init] CrashSight complete version: v%s", "4.3.6.1046");
        // From here on appContext, not the caller's context, is passed to every manager.
        Context appContext = Utils.getApplicationContext(context);

        // Only a positive count replaces AsyncTaskHandler.uploadThreadNum; zero or a negative
        // value keeps the existing one. It is set before UploadManager.init runs.
        if(crashSightStrategy != null && crashSightStrategy.getUploadThreadNum() > 0) {
            AsyncTaskHandler.uploadThreadNum = crashSightStrategy.getUploadThreadNum();
            ELog.info("[init] set uploadThreadNum to %d", crashSightStrategy.getUploadThreadNum());
        }

        // ComInfoManager is created first because CrashAttachmentManager is initialised with it,
        // and the log path override is applied only after that.
        final ComInfoManager comInfo = ComInfoManager.getCommonInfo(appContext);
        CrashAttachmentManager.initCrashAttachmentManager(comInfo);
        if(crashSightStrategy != null && crashSightStrategy.getLogPath() != null) {
            CrashAttachmentManager.getInstance().setAttachmentPath(crashSightStrategy.getLogPath());
        }
        comInfo.getSdkVersions();
        LogUtil.init(appContext);

        // 初始化存储
        dbManager = DbManager.init(appContext, modules);

        // 初始化上传管理
        UploadManager.init(appContext);

        // 初始化策略管理
        StrategyManager strategyManager = StrategyManager.init(appContext, modules);
        // Kept for the module loop, where canInit decides for each module id whether its init is
        // attempted.
        final CrashRecordManager crashRecordManager = CrashRecordManager.init(appContext);

        // The app ID and last user ID are set before the strategy values, which then overwrite the
        // defaults held by comInfo.
        comInfo.setAppId(crashReportAppID);
        ELog.info("[param] Set APP ID:%s", crashReportAppID);

        comInfo.loadLastUserId();

        if (null != crashSightStrategy) {
            // App版本
            if (!TextUtils.isEmpty(crashSightStrategy.getAppVersion())) {
                String tmpAppVersion = crashSightStrategy.getAppVersion();
                // 检查长度限制
                if (tmpAppVersion.length() > 100) {
                    String oldVersion = tmpAppVersion;
                    tmpAppVersion = tmpAppVersion.substring(0, 100);
                    ELog.warn("appVersion %s length is over limit %d substring to %s", oldVersion, 100, tmpAppVersion);
                }
                comInfo.appVersion = tmpAppVersion;
                ELog.info("[param] Set App version: %s", crashSightStrategy.getAppVersion());
            }
            // 更新渠道
            try {
                // With replacement on, a non-empty channel is saved under key app_channel and used
                // at once; an empty one changes nothing. Otherwise the bytes saved earlier, if
                // any, are restored, so a channel lasts across restarts until it is replaced. Both
                // getBytes and new String use the platform default charset.
                if (crashSightStrategy.isReplaceOldChannel()) {
                    String channel = crashSightStrategy.getAppChannel();
                    if (!TextUtils.isEmpty(channel)) {
                        // 检查长度限制
                        if (channel.length() > 100) {
                            String oldChannel = channel;
                            channel = channel.substring(0, 100);
                            ELog.warn("appChannel %s length is over limit %d substring to %s", oldChannel, 100, channel);
                        }
                        dbManager.savePref(0x22c, "app_channel", channel.getBytes(), null, false);
                        comInfo.appChannel = channel;
                    }
                } else {
                    Map<String, byte[]> prefs = dbManager.loadPrefs(0x22c, null, true);
                    if (prefs != null) {
                        byte[] channelBytes = prefs.get("app_channel");
                        if (channelBytes != null) {
                            comInfo.appChannel = new String(channelBytes);
                        }
                    }
                }

                ELog.info("[param] Set App channel: %s", comInfo.appChannel);
            } catch (Exception e) {
                ELog.error(e);
            }

            // 程序包名
            if (!TextUtils.isEmpty(crashSightStrategy.getAppPackageName())) {
                String tmpAppPackageName = crashSightStrategy.getAppPackageName();
                // 检查长度限制
                if (tmpAppPackageName.length() > 100) {
                    String oldPackageName = tmpAppPackageName;
                    tmpAppPackageName = tmpAppPackageName.substring(0, 100);
                    ELog.warn("appPackageName %s length is over limit %d substring to %s", oldPackageName, 100, tmpAppPackageName);
                }
                comInfo.mPackageName = tmpAppPackageName;
                ELog.info("[param] Set App package: %s", crashSightStrategy.getAppPackageName());
            }
            // 设备ID
            if (crashSightStrategy.getDeviceID() != null) {
                String tmpDeviceId = crashSightStrategy.getDeviceID();
                // 检查长度限制
                if (tmpDeviceId.length() > 100) {
                    String oldDeviceId = tmpDeviceId;
                    tmpDeviceId = tmpDeviceId.substring(0, 100);
                    ELog.warn("deviceId %s length is over limit %d substring to %s", oldDeviceId, 100, tmpDeviceId);
                }
                comInfo.setDeviceId(tmpDeviceId);

                ELog.info("[param] Set device ID: %s", tmpDeviceId);
            }
            // 设备型号
            if (crashSightStrategy.getDeviceModel() != null) {
                String tmpDeviceModel = crashSightStrategy.getDeviceModel();
                // 检查长度限制
                if (tmpDeviceModel.length() > 100) {
                    String oldDeviceModel = tmpDeviceModel;
                    tmpDeviceModel = tmpDeviceModel.substring(0, 100);
                    ELog.warn("deviceModel %s length is over limit %d substring to %s", oldDeviceModel, 100, tmpDeviceModel);
                }
                comInfo.setDeviceModel(tmpDeviceModel);

                ELog.info("[param] Set device model: %s", tmpDeviceModel);
            }
            // 开启进程信息获取
            comInfo.isUploadProcess = crashSightStrategy.isUploadProcess();
            // 开启CrashSight日志上报
            LogUtil.isEnable = crashSightStrategy.isCrashSightLogUpload();
        }

        // The local strategy is loaded after all parameters are set and before the modules are
        // initialised.
        strategyManager.loadLocalStrategy();
        // 初始化业务统计
        LaunchBizManager.init(appContext, crashSightStrategy);
        // 初始化模块成员
        for (int i = 0; i < modules.size(); i++) {
            // Each module is guarded on its own, so one module that throws does not stop the rest;
            // a module rejected by canInit is skipped without a log.
            try {
                if (crashRecordManager.canInit(modules.get(i).id)) {
                    modules.get(i).init(appContext, isDebug, crashSightStrategy);
                }
            } catch (Throwable e) {
                ELog.error(e);
            }
        }

        ELog.userInfo("[init] CrashSight initialization finished.");
    }

    public static String getProcessPrefix() {
        // Empty until init2 has run, and also when no process name or colon was found.
        return processPrefix;
    }

    /**
     * 插件注册
     */
    public synchronized static void registerModule(CrashModule module) {
        // A module already in the list, by equals, is not added again, so it is not initialised
        // twice.
        if (!modules.contains(module)) {
            modules.add(module);
        }
    }

    public static boolean isInitialized() {
        // True once init2 passes its argument checks, even if a later step failed.
        return initialized;
    }

}
