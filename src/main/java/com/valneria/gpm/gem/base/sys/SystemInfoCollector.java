/*
 * Gathers one-shot readings of the device and this process from Android services, Build, StatFs,
 * TrafficStats and /proc or /sys files. Each method reads afresh with nothing cached. The file
 * readers turn failures into null, an empty string or -1, and the battery level is whatever
 * BatteryListener last stored.
 */
package com.valneria.gpm.gem.base.sys;

import android.app.ActivityManager;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Readings of the device and this process for SystemInfo. Sizes are in MB unless named KB;
 * -1 when a reading fails.
 */
public class SystemInfoCollector {

    /**
     * Null when the file is missing or unreadable; callers map that to their own failure value.
     */
    private static String readFirstLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Without the service the info stays at its Java defaults, so the memory sizes read as 0.
     */
    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        if (am != null) {
            am.getMemoryInfo(info);
        }
        return info;
    }

    /**
     * PSS of this process in KB.
     */
    public static long getProcessMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return -1;
        }
        Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[]{Process.myPid()});
        // getTotalPss is already in KB, so no shift is applied here.
        return infos == null || infos.length == 0 ? -1 : infos[0].getTotalPss();
    }

    /**
     * This process's share of one CPU since it started, in percent.
     */
    public static float getCpuRate(Context context) {
        long wall = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        // Both clocks are in ms: 3000 ms of CPU over a 60000 ms lifetime gives 5.0.
        return wall <= 0 ? 0 : Process.getElapsedCpuTime() * 100f / wall;
    }

    public static long getTotalStorage() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // Shifting by 20 turns bytes into MB, e.g. 68719476736 bytes gives 65536.
        return statFs.getTotalBytes() >> 20;
    }

    public static long getFreeStorage(Context context) {
        // Measures the data partition the same way as getTotalStorage; the context is not used.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return statFs.getAvailableBytes() >> 20;
    }

    public static long getTotalMemory(Context context) {
        return memoryInfo(context).totalMem >> 20;
    }

    public static long getAvailableMemory(Context context) {
        return memoryInfo(context).availMem >> 20;
    }

    /**
     * The "key: value" lines of /proc/cpuinfo.
     */
    public static Map getSystemInfoMap() {
        Map<String, String> map = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // colon > 0 skips blank lines and lines starting with a colon; a repeated key, as
                // in the per-core blocks, keeps its last value.
                if (colon > 0) {
                    map.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        } catch (Exception e) {
            // empty map
        }
        return map;
    }

    /**
     * Bytes this app sent and received.
     */
    public static long getNetworkTraffic(Context context) {
        int uid = Process.myUid();
        // Received plus sent bytes for this app's uid since boot.
        return TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
    }

    /**
     * Seconds since boot.
     */
    public static long getUptime() {
        return SystemClock.elapsedRealtime() / 1000;
    }

    public static long getThreadCount() {
        String[] tasks = new File("/proc/self/task").list();
        // Counts the kernel threads of this process; if the task directory cannot be listed, it
        // falls back to the live Java threads of the current thread's group.
        return tasks != null ? tasks.length : Thread.activeCount();
    }

    /**
     * The all-CPU line of /proc/stat.
     */
    public static String getStat() {
        String line = readFirstLine("/proc/stat");
        return line == null ? "" : line;
    }

    /**
     * Idle time of all CPUs in clock ticks, from /proc/stat.
     */
    public static long getIdleTime() {
        // Fields are "cpu user nice system idle ...", so "cpu 100 5 50 900" gives 900; an empty
        // stat splits to one field and gives -1.
        String[] f = getStat().trim().split("\\s+");
        try {
            return f.length > 4 ? Long.parseLong(f[4]) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Number of processors.
     */
    public static int getProcessCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static float getBatteryLevel() {
        // -1 until BatteryListener has read the battery; the int percent is widened to float.
        return BatteryListener.getLevel();
    }

    /**
     * Highest CPU clock in MHz.
     */
    public static float getCpuFrequency() {
        String khz = readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        try {
            // The file holds kHz, so 2000000 gives 2000.0 MHz.
            return khz == null ? -1 : Long.parseLong(khz.trim()) / 1000f;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static StringBuilder getDetail(Context context) {
        // Pipe-joined: manufacturer|model|hardware|SDK level|processors|total memory MB.
        return new StringBuilder().append(Build.MANUFACTURER).append('|').append(Build.MODEL).append('|')
                .append(Build.HARDWARE).append('|').append(Build.VERSION.SDK_INT).append('|')
                .append(getProcessCount()).append('|').append(getTotalMemory(context));
    }
}
