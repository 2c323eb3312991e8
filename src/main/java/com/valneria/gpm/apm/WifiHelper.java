/*
 * Static wrappers that pass each call straight to WifiManager or WifiInfo and return the platform
 * result unchanged.
 */
package com.valneria.gpm.apm;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The Wi-Fi calls that WifiScanner and WifiDetail look up by reflection.
 */
public class WifiHelper {

    public static List<ScanResult> getScanResultsByJar(WifiManager wifiManager) {
        return wifiManager.getScanResults();
    }

    /**
     * True means the platform accepted the scan request; results come later from
     * getScanResultsByJar.
     */
    public static boolean startScanByJar(WifiManager wifiManager) {
        return wifiManager.startScan();
    }

    public static String getBSSIDByJar(WifiInfo wifiInfo) {
        return wifiInfo.getBSSID();
    }
}
