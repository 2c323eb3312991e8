/*
 * Reports the active network as a Pair of an integer type code and a VPN flag for the native
 * layer. getNetworkStatus checks for an available active network and then for a connected or
 * connecting VPN. Wi-Fi maps to 1, mobile networks are classified by subtype in getNetworkType,
 * and everything else maps to 0.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valneria.gpm.utils.GPMLogger;
import com.valneria.gpm.utils.Pair;

public class NetworkUtil {
    private static int getNetworkType(NetworkInfo info) {
        String type_name = info.getSubtypeName();
        // A missing subtype name returns 0 before the subtype number is examined.
        if (type_name == null) {
            GPMLogger.logDebugAndroid("NTT strSubTypeName is null");
            return 0;
        }
        GPMLogger.logDebugAndroid("NTT NetworkType: " + info.getSubtype() + "   " + type_name);
        // Subtype numbers are grouped into codes 2, 3, 4 and 6. For example subtype 13 gives 4 and
        // subtype 20 gives 6.
        switch (info.getSubtype()) {
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
            case 16:
                return 2;
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
            case 17:
                return 3;
            case 13:
            case 18:
            case 19:
                return 4;
            case 20:
                return 6;
            default:
                // Unlisted subtypes are named by string: these three names give 3 and any other
                // name gives 5.
                if ("TD-SCDMA".equalsIgnoreCase(type_name)
                        || "WCDMA".equalsIgnoreCase(type_name)
                        || "CDMA2000".equalsIgnoreCase(type_name)) {
                    return 3;
                } else {
                    GPMLogger.logDebugAndroid("NTT Mobile");
                    return 5;
                }
        }
    }

    public static Pair getNetworkStatus(Context context) {
        boolean isVPN = false;
        int network_type = 0;
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null) {
            GPMLogger.logInfo("NTT conn is null");
            return new Pair(0, false);
        }
        NetworkInfo netInfo = conn.getActiveNetworkInfo();
        // With no active network, or one that is unavailable, the result is (0, false) and the VPN
        // is not checked at all.
        if (netInfo != null && netInfo.isAvailable()) {
            // 17 is Android's TYPE_VPN, and the VPN counts when it is connected or connecting.
            NetworkInfo vpnInfo = conn.getNetworkInfo(17);
            if (vpnInfo != null) {
                NetworkInfo.State state = vpnInfo.getState();
                if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                    GPMLogger.logDebugAndroid("NTT Using Vpn");
                    isVPN = true;
                }
            }
            if (netInfo.isConnectedOrConnecting()) {
                // Type 1 is Wi-Fi and type 0 is mobile. Any other type, or a network that is not
                // connected or connecting, keeps code 0 but still carries the VPN flag.
                if (netInfo.getType() == 1) {
                    GPMLogger.logDebugAndroid("NTT network type is wifi");
                    return new Pair(1, isVPN);
                } else if (netInfo.getType() == 0) {
                    return new Pair(getNetworkType(netInfo), isVPN);
                } else {
                    return new Pair(network_type, isVPN);
                }
            }
            return new Pair(network_type, isVPN);
        }
        GPMLogger.logInfo("NTT activeNetInfo is null");
        return new Pair(0, false);
    }
}
