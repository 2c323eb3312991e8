/*
 * Classifies the active connection and reads Wi-Fi and mobile signal figures. Every network
 * reading starts from the connected active network of the passed context. The Wi-Fi readings only
 * ask WifiManager when that network is classed as Wi-Fi, and the signal level alone uses the
 * context saved by init.
 */
package com.valneria.gpm.gem.base.sys;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Network facts for the game reports. Network types: 0 none, 1 2G, 2 3G, 3 4G, 4 Wi-Fi, 5 5G,
 * 6 other.
 */
public class DevicesInfo {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    private static NetworkInfo activeNetwork(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected counts as none (0).
        return info != null && info.isConnected() ? info : null;
    }

    public static int getNetworkType(Context ctx) {
        NetworkInfo info = activeNetwork(ctx);
        if (info == null) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 4;
        }
        // Any transport that is neither Wi-Fi nor mobile, such as Ethernet, is other (6).
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 6;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 1;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 3;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
            // Every other mobile subtype, including unknown ones, counts as 3G (2).
            default:
                return 2;
        }
    }

    /**
     * The type as report text: "none", "2g", "3g", "4g", "wifi", "5g" or "other".
     */
    public static String getNetworkGeneration(Context ctx) {
        // The array index equals the type number, e.g. type 3 gives "4g", so this order must stay
        // in step with getNetworkType.
        String[] names = {"none", "2g", "3g", "4g", "wifi", "5g", "other"};
        return names[getNetworkType(ctx)];
    }

    public static boolean isMobileConnected(Context ctx) {
        NetworkInfo info = activeNetwork(ctx);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static WifiInfo wifiInfo(Context ctx) {
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    /**
     * dBm of the Wi-Fi link; -1 without one.
     */
    public static int getWifiRssi(Context ctx) {
        // The type check means connection info is only read while the active network is Wi-Fi; on
        // mobile or offline the answer is -1.
        WifiInfo info = getNetworkType(ctx) == 4 ? wifiInfo(ctx) : null;
        return info == null ? -1 : info.getRssi();
    }

    /**
     * Mbps of the Wi-Fi link; -1 without one.
     */
    public static int getWifiSpeed(Context ctx) {
        WifiInfo info = getNetworkType(ctx) == 4 ? wifiInfo(ctx) : null;
        return info == null ? -1 : info.getLinkSpeed();
    }

    /**
     * Only the Wi-Fi link speed is known here, so a mobile link also gives -1.
     */
    public static int getLinkSpeed(Context ctx) {
        return getWifiSpeed(ctx);
    }

    /**
     * Mobile signal level 0..4; -1 unknown.
     */
    public static int getSignalLevel() {
        // Before init there is no saved context, so the level is -1.
        if (context == null) {
            return -1;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            SignalStrength strength = tm == null ? null : tm.getSignalStrength();
            return strength == null ? -1 : strength.getLevel();
        } catch (Exception e) {
            return -1;
        }
    }
}
