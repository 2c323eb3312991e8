package com.valneria.gpm.qcc;

import android.content.Context;

import com.valneria.gpm.utils.DeviceInfoHelper;
import com.valneria.gpm.utils.FileUtil;
import com.valneria.gpm.utils.GPMLogger;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Judges the device class from the rule file that QccAgent copies from the asset QCC_<appId>.
 * The rules are JSON: one object per config name, mapping a device string, else a chipset
 * string, else "default" to the class, e.g. {"render": {"Pixel 7": 3, "default": 1}}. Results
 * are cached in QccCache. Errors: -1003 no readable rules, -1004 no class for the config.
 */
public class QccHandler {
    static final int ERROR_NO_RULES = -1003;
    static final int ERROR_NO_CLASS = -1004;

    protected Context context;
    protected String appId;
    protected DeviceInfoHelper deviceInfoHelper;
    private QccCache cache;

    public QccHandler(Context context, String appId, DeviceInfoHelper deviceInfoHelper) {
        this.context = context;
        this.appId = appId;
        this.deviceInfoHelper = deviceInfoHelper;
        this.cache = new QccCache(context);
    }

    public int judgeDeviceClass(String configName, String deviceStr, String chipsetStr) {
        String key = configName + "|" + deviceStr + "|" + chipsetStr;
        int cached = cache.getQualityCache(key);
        if (cached != -111111) {
            return cached;
        }
        int value = judge(readRules("apm_qcc_preonce"), configName, deviceStr, chipsetStr);
        if (value >= 0) {
            cache.putQualityCache(key, value);
        }
        return value;
    }

    protected JSONObject readRules(String fileName) {
        if (!FileUtil.isFileExist(context, fileName)) {
            return null;
        }
        byte[] bytes = FileUtil.readFileToBytes(context.getFileStreamPath(fileName));
        return parse(bytes == null ? null : new String(bytes, StandardCharsets.UTF_8));
    }

    static JSONObject parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            GPMLogger.logInfo("qcc rules unreadable: " + e.getMessage());
            return null;
        }
    }

    static int judge(JSONObject rules, String configName, String deviceStr, String chipsetStr) {
        if (rules == null) {
            EventDispatcher.reportEvent(1002, "rules");
            return ERROR_NO_RULES;
        }
        JSONObject section = rules.optJSONObject(configName);
        if (section == null) {
            return ERROR_NO_CLASS;
        }
        if (deviceStr != null && section.has(deviceStr)) {
            return section.optInt(deviceStr, ERROR_NO_CLASS);
        }
        if (chipsetStr != null && section.has(chipsetStr)) {
            return section.optInt(chipsetStr, ERROR_NO_CLASS);
        }
        return section.optInt("default", ERROR_NO_CLASS);
    }
}
