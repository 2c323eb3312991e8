/*
 * Routes device-class requests to one of three handlers and returns negative codes when the
 * context, app id or parameters are missing. Before judging, judgeDeviceClass makes sure the
 * fallback file apm_qcc_finally and its copy apm_qcc_preonce exist in app storage. Every public
 * method is synchronized, so calls on one agent run one at a time.
 */
package com.valneria.gpm.qcc;

import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.gpm.apm.VersionUpdateChecker;
import com.valneria.gpm.utils.DeviceInfoHelper;
import com.valneria.gpm.utils.FileUtil;
import com.valneria.gpm.utils.GPMLogger;

public class QccAgent {
    /**
     * Built by the first judgeDeviceClass call that has a context and app id, then reused by later
     * calls on this agent.
     */
    private QccHandler handler;
    private Context context;
    private String appId;
    private DeviceInfoHelper deviceInfoHelper;

    public QccAgent(Context context, String appId, DeviceInfoHelper deviceInfoHelper) {
        this.context = context;
        this.appId = appId;
        this.deviceInfoHelper = deviceInfoHelper;
    }

    /**
     * Handler creation and file setup run before the parameter check. A call with a null config
     * name therefore still refreshes the files, then returns -1002.
     */
    synchronized public int judgeDeviceClass(String configName, String deviceStr, String chipsetStr) {
        if (context == null || appId == null) {
            // context 或者 appid 是null 都直接返回错误
            GPMLogger.logInfo("QccHandler is null");
            EventDispatcher.reportEvent(1000, "handler");
            if (GPMLogger.isLogging()) {
                GPMLogger.logWithCode(-1, "QccHandler is null");
            }

            return -1001;
        }

        if (handler == null) {
            handler = new QccHandler(context, appId, deviceInfoHelper);
        }

        VersionUpdateChecker versionUpdateChecker = new VersionUpdateChecker(context, deviceInfoHelper);
        // On a version change, the fallback file is recopied from the asset named QCC_ plus the
        // app id. apm_qcc_preonce is deleted before it is copied from the fallback, so both files
        // end up holding the new asset.
        if (versionUpdateChecker.needsUpdate()) {
            if (appId != null) {
                GPMLogger.logError("Version changed, needs to flush cached info and cp files");
                FileUtil.copyAssetFile(context, "QCC_" + appId, "apm_qcc_finally");
                FileUtil.deleteFile(context, "apm_qcc_preonce");
                FileUtil.copyFile(context, "apm_qcc_finally", "apm_qcc_preonce");
            }
        }

        //判断一个 兜底的文件存不存在，如果不存在，assets里面cp出去
        if (!context.getFileStreamPath("apm_qcc_finally").exists() && appId != null) {
            // Runs only when the fallback file is missing: both files are rebuilt and the
            // apm_qcc_cache_sp preferences are wiped. The version-change path alone does not clear
            // them.
            GPMLogger.logError("can not find fallback file, cp qcc from asset");
            FileUtil.copyAssetFile(context, "QCC_" + appId, "apm_qcc_finally");
            FileUtil.copyFile(context, "apm_qcc_finally", "apm_qcc_preonce");
            GPMLogger.logDebugAndroid("end cp asset file");

            SharedPreferences preferences = context.getSharedPreferences("apm_qcc_cache_sp", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.clear();
                editor.commit();
            }
        }

        if (configName == null || deviceStr == null || chipsetStr == null) {
            GPMLogger.logInfo("Param is null");
            EventDispatcher.reportEvent(1001, "Qcc");
            if (GPMLogger.isLogging()) {
                GPMLogger.logWithCode(-1, "Param is null");
            }

            return -1002;
        }

        int value = 0;
        value = handler.judgeDeviceClass(configName, deviceStr, chipsetStr);
        if (GPMLogger.isLogging()) {
            GPMLogger.logWithCode(0, "judge device class: " + value);
        }
        return value;

    }

    /**
     * Builds a new QccHandlerSync on each call and skips the file setup. Only configName is
     * checked, so deviceStr and chipsetStr are passed on even when null.
     */
    synchronized public int judgeDeviceClassSync(String configName, String deviceStr, String chipsetStr) {
        if (context == null) {
            GPMLogger.logInfo("DCLS SYNC, context is null, return");
            return -1006;
        }
        if (appId == null) {
            GPMLogger.logInfo("DCLS SYNC, appid is null, return");
            return -1005;
        }
        if (configName == null) {
            GPMLogger.logInfo("DCLS SYNC, configName is null, return");
            return -7;
        }

        QccHandlerSync handlerSync = new QccHandlerSync(context, appId, deviceInfoHelper);
        return handlerSync.judgeDeviceClass(configName, deviceStr, chipsetStr);

    }

    /**
     * Checks the context and app id like judgeDeviceClass, but passes only the context and device
     * helper to a new QccHandlerString. The four string arguments go through unchecked.
     */
    synchronized public int judgeDeviceClassByString(String configName, String deviceStr, String chipsetStr, String summaryString) {
        if (context == null || appId == null) {
            // context 或者 appid 是null 都直接返回错误
            GPMLogger.logInfo("QccHandler is null");
            EventDispatcher.reportEvent(1000, "handler");
            if (GPMLogger.isLogging()) {
                GPMLogger.logWithCode(-1, "QccHandler is null");
            }
            return -1001;
        }
        QccHandlerString handlerString = new QccHandlerString(context, deviceInfoHelper);
        return handlerString.judgeDeviceClass(configName, deviceStr, chipsetStr, summaryString);
    }
}
