/*
 * Reads facts the app has about itself from a Context: package and process names, label,
 * PackageInfo, manifest meta-data and the system's low-memory flag. Each reader catches any
 * Throwable, logs it through ELog (which writes only in debug mode) and returns a fallback
 * ("unknown", null or false) instead of throwing. getDisableCrashSightChannels works on the map
 * that getManifestMetaDatas returns, so that call comes first. Nothing is cached: every call asks
 * the system again.
 */
package com.dravovik.crashsight.crashreport.common.info;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dravovik.crashsight.crashreport.common.utils.ELog;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the app says of itself: package, process, label, manifest meta-data.
 */
public final class AppInfo {

    /**
     * Meta-data key of the channels (separated by ',') for which the SDK stays off.
     */
    public static final String CS_DISABLE_CHANNELS = "CS_DISABLE_CHANNELS";

    /**
     * No instances; every member is static.
     */
    private AppInfo() {
    }

    public static String getPackageName(Context context) {
        try {
            return context.getPackageName();
        } catch (Throwable e) {
            ELog.error(e);
            // Unlike the other readers, the fallback here is a fixed text rather than null.
            return "unknown";
        }
    }

    /**
     * From the running processes, else from /proc/pid/cmdline; null when neither tells.
     */
    public static String getProcessName(Context context, int pid) {
        // The running-process list may be null, or may not hold this pid; in both cases the search
        // falls through to the cmdline file below.
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid && info.processName != null) {
                        return info.processName;
                    }
                }
            }
        } catch (Throwable e) {
            ELog.error(e);
        }
        // The cmdline file holds the process name, ended by a NUL byte and followed by any
        // arguments.
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/" + pid + "/cmdline");
            // A name longer than 512 bytes is cut to the first 512.
            byte[] buffer = new byte[512];
            // On an empty file read returns -1, so the loop below stops at once and end stays 0.
            int length = in.read(buffer);
            int end = 0;
            // Stops at the first NUL, so "com.app:remote\0arg" gives "com.app:remote".
            while (end < length && buffer[end] != 0) {
                end++;
            }
            // No bytes before the first NUL means no name, so the result is null rather than "".
            return end > 0 ? new String(buffer, 0, end, StandardCharsets.UTF_8) : null;
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        } finally {
            // A failure on close is ignored, so it can't replace the name already found.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public static String getAppName(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // loadLabel gives a CharSequence, which String.valueOf turns into text.
            return String.valueOf(info.loadLabel(context.getPackageManager()));
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    /**
     * The application's meta-data, each value as text; null when it has none.
     */
    public static Map<String, String> getManifestMetaDatas(Context context) {
        try {
            // Without GET_META_DATA, metaData would come back null even when the manifest has
            // entries.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return null;
            }
            Map<String, String> map = new HashMap<String, String>();
            for (String key : metaData.keySet()) {
                // Bundle values can be of any type; String.valueOf turns an int 5 into "5" and a
                // boolean true into "true". Null values are dropped.
                Object value = metaData.get(key);
                if (value != null) {
                    map.put(key, String.valueOf(value));
                }
            }
            return map;
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    /**
     * Null when there is no map or no CS_DISABLE_CHANNELS key; a value that is blank gives an
     * empty list. Example: " a, ,b," gives [a, b].
     */
    public static List<String> getDisableCrashSightChannels(Map<String, String> metaDatas) {
        String channels = metaDatas == null ? null : metaDatas.get(CS_DISABLE_CHANNELS);
        if (channels == null) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        // split drops trailing empty pieces, and the trim test drops blank ones in between.
        for (String channel : channels.split(",")) {
            if (channel.trim().length() > 0) {
                list.add(channel.trim());
            }
        }
        return list;
    }

    public static boolean isLowMemory(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            // getMemoryInfo fills the object passed in; lowMemory is the system's own judgement.
            manager.getMemoryInfo(memoryInfo);
            return memoryInfo.lowMemory;
        } catch (Throwable e) {
            ELog.error(e);
            return false;
        }
    }
}
