package com.valneria.gpm.qcc;

import android.content.Context;

import com.valneria.gpm.utils.DeviceInfoHelper;

/**
 * Judges right away from the fallback rules ("apm_qcc_finally"), without the cache.
 */
public class QccHandlerSync extends QccHandler {
    public QccHandlerSync(Context context, String appId, DeviceInfoHelper deviceInfoHelper) {
        super(context, appId, deviceInfoHelper);
    }

    @Override
    public int judgeDeviceClass(String configName, String deviceStr, String chipsetStr) {
        return judge(readRules("apm_qcc_finally"), configName, deviceStr, chipsetStr);
    }
}
