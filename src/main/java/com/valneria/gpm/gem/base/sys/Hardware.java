/*
 * Holds device details in public static strings that start as placeholders ("0x0" for platformId,
 * "-1" for the rest) until refresh fills them. It also answers once per process whether the Build
 * properties look like an emulator. refresh prefers values from a DeviceInfoHelper and falls back
 * to SystemInfo queries when none is given. isEmulator caches its verdict in emulatorCheckResult.
 */
package com.valneria.gpm.gem.base.sys;

import android.content.Context;
import android.os.Build;

import com.valneria.gpm.utils.DeviceInfoHelper;
import com.valneria.gpm.utils.GPMLogger;

public final class Hardware {
    public static String platformId = "0x0";
    public static String cpuInfo = "-1";
    public static String hardwareName = "-1";
    public static String cpuFrequency = "-1";
    public static String socName = "-1";
    public static String memoryInfo = "-1";
    public static String storageInfo = "-1";
    public static String gpuInfo = "-1";
    public static String displayInfo = "-1";
    public static String batteryInfo = "-1";

    // Cached emulator check: -1 not yet checked, 0 real device, 1 emulator.
    private static int emulatorCheckResult = -1;
    /**
     * These Build values are read once, when the class loads, and feed the emulator test.
     */
    public static final String manufacturer = Build.MANUFACTURER;
    public static final String fingerprint = Build.FINGERPRINT;
    public static final String brand = Build.BRAND;
    public static final String model = Build.MODEL;
    public static final String device = Build.DEVICE;
    public static final String product = Build.PRODUCT;

    public static void refresh(Context context, DeviceInfoHelper deviceInfoHelper) {
        // A null context leaves every field as it was.
        if (null == context) {
            return;
        }
        context = context.getApplicationContext();

        Hardware.platformId = SystemInfo.getDetailText(context);
        if (null != deviceInfoHelper) {
            Hardware.cpuInfo = String.valueOf(deviceInfoHelper.cpuInfo);
            Hardware.hardwareName = deviceInfoHelper.hardwareName;
            Hardware.cpuFrequency = String.valueOf(deviceInfoHelper.cpuFrequency);
            Hardware.memoryInfo = String.valueOf(deviceInfoHelper.memoryInfo);
            Hardware.storageInfo = String.valueOf(deviceInfoHelper.storageInfo);
            Hardware.gpuInfo = deviceInfoHelper.gpuInfo;
            Hardware.displayInfo = deviceInfoHelper.displayInfo;
            Hardware.batteryInfo = deviceInfoHelper.batteryInfo;
        } else {
            Hardware.cpuInfo = SystemInfo.getStatText();
            // Takes the "Hardware" entry of SystemInfo's map; a missing entry stores null.
            Hardware.hardwareName = (String) SystemInfo.getSystemInfoMap().get("Hardware");
            Hardware.cpuFrequency = String.valueOf(SystemInfo.getProcessCount());
            Hardware.memoryInfo = String.valueOf(SystemInfo.getAvailableMemory(context));
            Hardware.storageInfo = String.valueOf(SystemInfo.getFreeStorage(context));
        }
    }

    public static boolean isEmulator() {
        // After the first completed check the answer comes from the cache.
        if (-1 != emulatorCheckResult) {
            return emulatorCheckResult == 1;
        }
        try {
            // The result is 0 only when every test passes, and any single match gives 1. For
            // example, a fingerprint starting with "generic" yields 1, as do brand and device both
            // starting with "generic". Brand "generic" with device "flame" still passes that pair.
            emulatorCheckResult =
                        !fingerprint.startsWith("generic")
                                && !fingerprint.toLowerCase().contains("vbox")
                                && !fingerprint.toLowerCase().contains("test-keys")
                                && !model.contains("google_sdk")
                                && !model.contains("Emulator")
                                && !model.contains("Android SDK built for x86")
                                && !manufacturer.contains("Genymotion")
                            && (!brand.startsWith("generic") || !device.startsWith("generic"))
                                && !"x86_64".equals(device) && !"google_sdk".equals(product)
                                && !"sdk_gphone_x86".equals(product)? 0 : 1;
            GPMLogger.logDebugAndroid(new StringBuilder().append("res:")
                    .append(emulatorCheckResult != 0).append(", FINGERPRINT:")
                    .append(fingerprint).append(", MODEL:")
                    .append(model ).append(", MANUFACTURER:")
                    .append(manufacturer).append(", BRAND:")
                    .append(brand).append(", DEVICE:")
                    .append(device).append(", PRODUCT:")
                    .append(product).toString());

        } catch (Exception e) {
            // A failure, such as a null Build field reaching startsWith or contains, returns
            // false. If it struck before the assignment, the cache stays -1 and the next call
            // checks again.
            return false;
        }
        return emulatorCheckResult != 0;
    }
}
