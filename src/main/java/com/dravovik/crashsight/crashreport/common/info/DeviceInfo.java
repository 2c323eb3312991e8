/*
 * Reads facts about the device for reports from Build, the default Locale, /proc files, StatFs,
 * ConnectivityManager and class loading. Each call reads afresh and nothing is cached. Reads of
 * files and system services catch any Throwable, log it through ELog.warn and return -1 for sizes
 * or false for checks. The root, hook, VPN and emulator checks are heuristics: each compares fixed
 * lists of paths, class names or build-value substrings against this device.
 */
package com.dravovik.crashsight.crashreport.common.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;

import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.common.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

/**
 * What the device says of itself: build values, memory and storage sizes, root, VPN, emulator.
 * A value that can't be read is null, or -1 for sizes.
 */
public final class DeviceInfo {

    /**
     * Fixed places where an su binary is looked for; any one that exists counts as root.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/su/bin/su"};

    /**
     * Class names that hasHookFrame tries to load; one that loads is enough.
     */
    private static final String[] HOOK_CLASSES = {"de.robv.android.xposed.XposedBridge",
            "com.saurik.substrate.MS$2"};

    private DeviceInfo() {
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getApiLevelInt() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Locale.getCountry gives "" when the default locale has no country.
     */
    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * The "Hardware" line of /proc/cpuinfo, else its "model name", else Build.HARDWARE.
     */
    public static String getCpuName() {
        // The first "model name" is kept only as a fallback; the scan goes on looking for a
        // "Hardware" line.
        String modelName = null;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines without a colon, such as the blank lines between processors, are skipped.
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim();
                // A line "Hardware\t: XYZ" has key "Hardware" after the trim, and returns "XYZ".
                if (key.equals("Hardware")) {
                    return line.substring(colon + 1).trim();
                }
                if (modelName == null && key.equals("model name")) {
                    modelName = line.substring(colon + 1).trim();
                }
            }
        } catch (Throwable e) {
            ELog.warn(e);
        }
        // Also reached when the file can't be read, which then gives Build.HARDWARE.
        return modelName != null ? modelName : Build.HARDWARE;
    }

    /**
     * With forProcess, the first ABI of the word size this process runs in; else the device's
     * first ABI.
     */
    public static String getCpuAbiNew(Context context, boolean forProcess) {
        String[] abis = Build.SUPPORTED_ABIS;
        if (forProcess) {
            // A 64-bit process on a device listing arm64-v8a and armeabi-v7a gets arm64-v8a; a
            // 32-bit process on that device gets armeabi-v7a.
            abis = Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
        }
        // An empty list, such as no 32-bit ABIs on a 64-bit-only device, gives null.
        return abis != null && abis.length > 0 ? abis[0] : null;
    }

    public static String getDebugInfo() {
        // Example: "type=user, tags=release-keys, debugger=false".
        return "type=" + Build.TYPE + ", tags=" + Build.TAGS
                + ", debugger=" + Debug.isDebuggerConnected();
    }

    public static Boolean isDeviceRooted() {
        // A build signed with test keys counts as rooted before any file is checked.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The ROM's display id, read as a system property.
     */
    public static String getRomLikeValneRia() {
        String rom = Utils.getSystemProperty("ro.build.display.id");
        // A blank property falls back to Build.DISPLAY.
        return Utils.isEmpty(rom) ? Build.DISPLAY : rom;
    }

    public static String getRomFingerPrintLikeValneRia() {
        return Build.FINGERPRINT;
    }

    /**
     * The build fingerprint as a system property, else as the framework gives it.
     */
    public static String getRomFingerPrint() {
        String fingerprint = Utils.getSystemProperty("ro.build.fingerprint");
        return Utils.isEmpty(fingerprint) ? Build.FINGERPRINT : fingerprint;
    }

    /**
     * MemTotal of /proc/meminfo, in bytes.
     */
    public static long getRamTotalSize() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // "MemTotal:  3875084 kB" becomes "3875084"; shifting left by 10 multiplies it
                    // by 1024, giving 3968086016 bytes.
                    String kb = line.substring("MemTotal:".length()).replace("kB", "").trim();
                    return Long.parseLong(kb) << 10;
                }
            }
        } catch (Throwable e) {
            ELog.warn(e);
        }
        // Reached when no MemTotal line exists or the file can't be read; a value that won't parse
        // is caught and also ends here.
        return -1;
    }

    public static long getRomTotalSize() {
        return totalSize(Environment.getDataDirectory());
    }

    public static long getTotalSdCard() {
        // With external storage not mounted, StatFs is never asked.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return -1;
        }
        return totalSize(Environment.getExternalStorageDirectory());
    }

    private static long totalSize(File dir) {
        try {
            StatFs stat = new StatFs(dir.getPath());
            // Block count times block size in long arithmetic; 1000000 blocks of 4096 bytes give
            // 4096000000 bytes.
            return stat.getBlockCountLong() * stat.getBlockSizeLong();
        } catch (Throwable e) {
            ELog.warn(e);
            return -1;
        }
    }

    /**
     * A hook framework is there when one of its classes can be loaded.
     */
    public static boolean hasHookFrame(Context context) {
        for (String name : HOOK_CLASSES) {
            try {
                // With initialize false, the class is loaded without running its static
                // initializers; a failure to load means that name is absent, and the next one is
                // tried.
                Class.forName(name, false, context.getClassLoader());
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    public static boolean isUsingVpn(Context context) {
        try {
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only the active network is checked; with none active the result is false.
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities =
                    network == null ? null : manager.getNetworkCapabilities(network);
            return capabilities != null
                    && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Throwable e) {
            ELog.warn(e);
            return false;
        }
    }

    /**
     * An emulator tells itself by its build values.
     */
    public static boolean isVmDevice(Context context) {
        // String.valueOf turns a null build field into "null", so the substring tests below can't
        // throw.
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String hardware = String.valueOf(Build.HARDWARE);
        // Any single match among these build values is enough.
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || hardware.contains("goldfish") || hardware.contains("ranchu")
                || String.valueOf(Build.MODEL).contains("Android SDK built for")
                || String.valueOf(Build.PRODUCT).contains("sdk_gphone");
    }
}
