package com.valneria.gpm.qcc;

import android.content.Context;

import com.valneria.gpm.utils.DeviceInfoHelper;

/**
 * Judges from rules the game hands in as text, in the same JSON form as the rule file.
 */
public class QccHandlerString {
    private Context context;
    private DeviceInfoHelper deviceInfoHelper;

    public QccHandlerString(Context context, DeviceInfoHelper deviceInfoHelper) {
        this.context = context;
        this.deviceInfoHelper = deviceInfoHelper;
    }

    public int judgeDeviceClass(String configName, String deviceStr, String chipsetStr, String summaryString) {
        return QccHandler.judge(QccHandler.parse(summaryString), configName, deviceStr, chipsetStr);
    }
}
