/*
 * Builds one sampling configuration from the module's cloud strategy. If the module is disabled,
 * it returns at once with errCode -1. Otherwise it reads each field under its own name, with a
 * built-in default when the key is absent. toString gives a one-line summary for logs.
 */
package com.valneria.gpm.gem.core.game;

import android.content.Context;

import com.valneria.gpm.template.CCStrategyTemplate;

/**
 * What one game collection samples and how often (intervals in ms), read from the module's cloud
 * control under the field's name. errCode is negative when the module is switched off.
 */
public class ControllerInfo {
    /**
     * 0 when the settings were read; -1, with detail "disabled by cc", when the module is off.
     */
    public int errCode = 0;
    public String detail = "";
    /**
     * Nothing in create sets this, so it stays 0 here.
     */
    public int isCache = 0;

    public int fpsLevel, memLevel, cpuLevel, batteryLevel, netflowLevel, wifiLevel, pingLevel, pingThreshold;
    public int fpsInterval, sampleInterval, netSampleInterval, batteryInterval, speedInterval;
    public int fpsLowThreshold, fpsLightThreshold, fpsHeavyThreshold, fpsDefinedThreshold;
    public float lowFpsThreshold, normalFpsThreshold, highFpsThreshold, unstableThreshold;
    public String speedIp;
    public int speedPort;
    public String speedList;

    public static ControllerInfo create(Context context, CCStrategyTemplate strategy) {
        ControllerInfo c = new ControllerInfo();
        // The early return leaves every level, interval and threshold at 0 and the strings null.
        // Callers must check errCode before using any setting.
        if (!strategy.checkModuleEnabled()) {
            c.errCode = -1;
            c.detail = "disabled by cc";
            return c;
        }
        c.fpsLevel = strategy.getInt("fpsLevel", 1);
        c.memLevel = strategy.getInt("memLevel", 1);
        c.cpuLevel = strategy.getInt("cpuLevel", 1);
        c.batteryLevel = strategy.getInt("batteryLevel", 1);
        c.netflowLevel = strategy.getInt("netflowLevel", 1);
        c.wifiLevel = strategy.getInt("wifiLevel", 1);
        // Ping sampling is the one level that defaults to 0; the other levels default to 1.
        c.pingLevel = strategy.getInt("pingLevel", 0);
        c.pingThreshold = strategy.getInt("pingThreshold", 200);
        c.fpsInterval = strategy.getInt("fpsInterval", 1000);
        c.sampleInterval = strategy.getInt("sampleInterval", 5000);
        c.netSampleInterval = strategy.getInt("netSampleInterval", 5000);
        // By default the battery is sampled every 30000 ms, while the general and network samples
        // run every 5000 ms.
        c.batteryInterval = strategy.getInt("batteryInterval", 30000);
        c.speedInterval = strategy.getInt("speedInterval", 5000);
        c.fpsLowThreshold = strategy.getInt("fpsLowThreshold", 20);
        c.fpsLightThreshold = strategy.getInt("fpsLightThreshold", 25);
        c.fpsHeavyThreshold = strategy.getInt("fpsHeavyThreshold", 15);
        c.fpsDefinedThreshold = strategy.getInt("fpsDefinedThreshold", 30);
        // The float thresholds are read as doubles and narrowed. Their defaults are 20, 45, 1000
        // and -10.
        c.lowFpsThreshold = (float) strategy.getDouble("lowFpsThreshold", 20);
        c.normalFpsThreshold = (float) strategy.getDouble("normalFpsThreshold", 45);
        c.highFpsThreshold = (float) strategy.getDouble("highFpsThreshold", 1000);
        c.unstableThreshold = (float) strategy.getDouble("unstableThreshold", -10);
        c.speedIp = strategy.getString("speedIp", "", "");
        c.speedPort = strategy.getInt("speedPort", 0);
        c.speedList = strategy.getString("speedList", "", "useDefaultValue");
        return c;
    }

    @Override
    public String toString() {
        // The summary leaves out the fps thresholds and speedList. The ping level is paired with
        // speedInterval, so the defaults print "ping=0/5000".
        return "errCode=" + errCode + ",detail=" + detail + ",fps=" + fpsLevel + "/" + fpsInterval + ",mem=" + memLevel
                + ",cpu=" + cpuLevel + ",battery=" + batteryLevel + "/" + batteryInterval + ",netflow=" + netflowLevel
                + ",wifi=" + wifiLevel + ",ping=" + pingLevel + "/" + speedInterval + ",sample=" + sampleInterval
                + ",netSample=" + netSampleInterval + ",speed=" + speedIp + ":" + speedPort;
    }
}
