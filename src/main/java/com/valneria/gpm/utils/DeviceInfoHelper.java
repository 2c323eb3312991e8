package com.valneria.gpm.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;

/**
 * The app's and the device's description, read once when made.
 */
public class DeviceInfoHelper {
    public String appId;
    public String packageName;
    public String versionName = "NA";
    public long versionCode = 0;
    public String deviceBrand = Build.BRAND;
    public String deviceModel = Build.MODEL;
    public String systemVersion = Build.VERSION.RELEASE;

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
        return new StorageInfo(statFs.getAvailableBytes() >> 20);
    }

    public static boolean isX86() {
        String[] abis = Build.SUPPORTED_ABIS;
        String abi = abis != null && abis.length > 0 ? abis[0] : Build.CPU_ABI;
        return abi != null && abi.startsWith("x86");
    }

    public static boolean isWifi5GEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.is5GHzBandSupported();
    }
}
