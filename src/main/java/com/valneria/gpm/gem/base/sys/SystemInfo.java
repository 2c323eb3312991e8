/*
 * Thin static front over SystemInfoCollector. Each method except getAppHeapKb forwards its
 * arguments and passes the collector's result back, converting only its type where needed. No
 * state is kept, so the methods can be called in any order.
 */
package com.valneria.gpm.gem.base.sys;

import android.content.Context;

import com.valneria.gpm.apm.ApmInfoMgr;

import java.util.Map;

public class SystemInfo {

    public static long getProcessMemory(Context activity) {
        return SystemInfoCollector.getProcessMemory(activity);
    }

    public static float getCpuRate(Context context) {
        return SystemInfoCollector.getCpuRate(context);
    }

    public static long getTotalStorage() {
        return SystemInfoCollector.getTotalStorage();
    }

    public static Map getSystemInfoMap() {
        return SystemInfoCollector.getSystemInfoMap();
    }

    public static long getNetworkTraffic(Context context) {
        return SystemInfoCollector.getNetworkTraffic(context);
    }

    public static long getUptime() {
        return SystemInfoCollector.getUptime();
    }

    /**
     * Narrows the collector's count to int with a plain cast.
     */
    public static int getThreadCount() {
        return (int) SystemInfoCollector.getThreadCount();
    }

    /**
     * Converts whatever the collector returns into text with String.valueOf.
     */
    public static String getStatText() {
        return String.valueOf(SystemInfoCollector.getStat());
    }

    public static int getProcessCount() {
        return SystemInfoCollector.getProcessCount();
    }

    public static float getBatteryLevel() {
        return SystemInfoCollector.getBatteryLevel();
    }

    /**
     * Ignores its Context and reads the PSS value from ApmInfoMgr. Shifting right by 10 divides by
     * 1024 and rounds down, so 5000 becomes 4.
     */
    public static long getAppHeapKb(Context con) {
       return ApmInfoMgr.getInstance().getPss() >> 10;
    }

    /**
     * Calls toString on the object the collector builds for this context.
     */
    public static String getDetailText(Context context) {
        return SystemInfoCollector.getDetail(context).toString();
    }

    public static float getCpuFrequency() {
        return SystemInfoCollector.getCpuFrequency();
    }

    public static long getAvailableMemory(Context context) {
        return SystemInfoCollector.getAvailableMemory(context);
    }

    public static long getFreeStorage(Context context) {
        return SystemInfoCollector.getFreeStorage(context);
    }

    public static long getTotalMemory(Context context) {
        return SystemInfoCollector.getTotalMemory(context);
    }

    public static long getIdleTime(){
        return SystemInfoCollector.getIdleTime();
    }
}
