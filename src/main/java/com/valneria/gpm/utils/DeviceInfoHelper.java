/*
 * Reads the app's and the device's description once, in the constructor, into public fields; any
 * field whose read fails keeps its default of "NA" or 0. Package info, sysfs, system services and
 * the GPU renderer are each read separately, so one failure leaves the other fields filled in. The
 * static helpers read fresh values on every call: free storage, the primary ABI and 5 GHz Wi-Fi
 * support. Memory and storage sizes are bytes shifted right by 20, which gives whole MiB.
 */
package com.valneria.gpm.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.valneria.gpm.apm.EngineMetaInfoHandler;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The app's and the device's description, read once when made.
 */
public class DeviceInfoHelper {
    public String appId;
    public String packageName;
    /**
     * Stays "NA" (and versionCode stays 0) when getPackageInfo throws, because the catch below
     * only logs.
     */
    public String versionName = "NA";
    public long versionCode = 0;
    public String deviceBrand = Build.BRAND;
    public String deviceModel = Build.MODEL;
    public String systemVersion = Build.VERSION.RELEASE;
    public String hardwareName = Build.HARDWARE;
    public String cpuInfo;
    public String cpuFrequency = "NA";
    public String memoryInfo = "NA";
    public String storageInfo = "NA";
    public String gpuInfo;
    public String displayInfo;
    public String batteryInfo = "NA";

    public DeviceInfoHelper(Context context, String appId) {
        this.appId = appId;
        this.packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
            versionCode = info.getLongVersionCode();
        } catch (Exception e) {
            GPMLogger.logInfo("get package info failed: " + e.getMessage());
        }
        // The first supported ABI and the core count, e.g. "arm64-v8a x8".
        cpuInfo = Build.SUPPORTED_ABIS[0] + " x" + Runtime.getRuntime().availableProcessors();
        // Max frequency of cpu0 from sysfs; any failure, including an empty file whose readLine
        // gives null and so throws on trim, leaves cpuFrequency at "NA".
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            cpuFrequency = reader.readLine().trim();
        } catch (Exception e) {
            // stays NA
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Bytes to MiB by shifting: 4,294,967,296 >> 20 = 4096.
            memoryInfo = String.valueOf(mi.totalMem >> 20);
        }
        // Total size of the partition that holds the files directory, in MiB; getStorageInfo
        // reports the free part of the same partition.
        storageInfo = String.valueOf(new StatFs(context.getFilesDir().getAbsolutePath()).getTotalBytes() >> 20);
        gpuInfo = EngineMetaInfoHandler.getGpuInfo(context, true).getRender();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width by height at density, e.g. "1080x2400@440".
        displayInfo = dm.widthPixels + "x" + dm.heightPixels + "@" + dm.densityDpi;
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (bm != null) {
            // Charge level as a percent, written as text.
            batteryInfo = String.valueOf(bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
        }
    }

    public static class StorageInfo {
        private final long availableSize;

        StorageInfo(long availableSize) {
            this.availableSize = availableSize;
        }

        /**
         * Free space of the data partition in MiB.
         */
        public Long getAvailableSize() {
            return availableSize;
        }
    }

    public static StorageInfo getStorageInfo(Context context) {
        StatFs statFs = new StatFs(context.getFilesDir().getAbsolutePath());
        // Read anew on each call, so the value tracks the current free space; e.g. 536,870,912
        // free bytes >> 20 = 512.
        return new StorageInfo(statFs.getAvailableBytes() >> 20);
    }

    public static boolean isX86() {
        String[] abis = Build.SUPPORTED_ABIS;
        // Uses the first supported ABI, falling back to CPU_ABI when the array is null or empty;
        // the prefix test is true for both "x86" and "x86_64".
        String abi = abis != null && abis.length > 0 ? abis[0] : Build.CPU_ABI;
        return abi != null && abi.startsWith("x86");
    }

    public static boolean isWifi5GEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // False when the Wi-Fi service is missing, as well as when the band is unsupported.
        return wifiManager != null && wifiManager.is5GHzBandSupported();
    }
}
