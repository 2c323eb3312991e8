/*
 * Logs each request and forwards it to the NetworkPolicyManager singleton, and works out a
 * capability level by comparing the capability the service reports with the SDK's. Creating the
 * shared instance runs getAPKCapability, which fetches the SDK capability, queries the service
 * capability, stores the comparison code in the static calculatedCapability and stores the chosen
 * version string in apkCapability. Callers then read the results through getAPKCapability, these
 * fields or calculateAPKCapability.
 */
package com.mediatek.networkpolicymanager.sdk;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class NOSManager {
    /**
     * Static, so the last calculation from any instance wins. -20 means no usable service
     * capability, -10 means a service second level above the SDK's, 10 means the service is below
     * the SDK, and 20 means it is at or above it. It must stay declared before instance, because
     * static initializers run in order and the -20 would otherwise overwrite the constructor's
     * result.
     */
    public static int calculatedCapability = -20;
    /**
     * Built when the class is initialized, so the first use of NOSManager already reaches
     * NetworkPolicyManager through the constructor.
     */
    private static NOSManager instance = new NOSManager();
    /**
     * Set only in the 10 and 20 cases. Every other outcome keeps the previous value, which is null
     * on a new instance.
     */
    public String apkCapability = null;

    public static NOSManager getInstance() {
        return instance;
    }

    /**
     * Each new NOSManager queries again and overwrites the shared static code.
     */
    public NOSManager() {
        getAPKCapability();
    }

    private static String getLogPrefix(boolean full) {
        return null;
    }

    private static void logDebug(String msg) {
        Log.i("NOSManager", "JXNPSSDK: " + getLogPrefix(false) + ":" + msg);
    }

    public void addINOSListener(INOSListener listener, String filters, Bundle bundle) {
        logDebug("Call addINOSListener capability:" + filters);
        NetworkPolicyManager.getInstance().addINOSListener(listener, filters, bundle);
    }

    public int getLocalLinkQuality(int networkType, Bundle props) {
        logDebug("Call getLocalLinkQuality networkType:" + networkType);
        return NetworkPolicyManager.getInstance().getLocalLinkQuality(networkType, props);
    }

    public String queryCapability(Bundle props) {
        return NetworkPolicyManager.getInstance().queryCapability(props);
    }

    public int versionSupported(String version) {
        logDebug("Call versionSupported:" + version);
        return NetworkPolicyManager.getInstance().versionSupported(version);
    }

    public void startMonitor(int networkType, Bundle props) {
        // When props is null or lacks the key, "default" is logged; props itself is forwarded
        // unchanged.
        logDebug("Call startMonitor networkType:" + networkType + ", Interface name:" + (props != null ? props.getString("interfacename", "default") : "default"));
        NetworkPolicyManager.getInstance().startMonitor(networkType, props);
    }

    public int getMonitorState(int networkType, Bundle props) {
        logDebug("Call getMonitorState networkType:" + networkType);
        return NetworkPolicyManager.getInstance().getMonitorState(networkType, props);
    }

    /**
     * Example: service "1.5" with SDK "2.0" gives code 10 and apkCapability "1.5". Service "3.0"
     * with SDK "2.0" gives code 20 and apkCapability "2.0", unless a second level after a comma
     * ("3.0,2.5") is above the SDK's: code -10.
     */
    public String calculateAPKCapability(String sdkCapability) {
        logDebug("Call calculateAPKCapability sdkCapability:" + sdkCapability);
        // The service reply is a comma-separated list. Its first item is the main level, and the
        // second item, if present, is compared with the SDK's level further down.
        String querycap = queryCapability(null);
        String cap = TextUtils.isEmpty(querycap) ? null : querycap.split(",")[0];
        float floatcap;
        // An empty or null reply becomes -1, so it lands in the -20 branch.
        if (cap == null) {
            floatcap = -1.0f;
        } else {
            try {
                floatcap = Float.valueOf(cap);
            } catch (NumberFormatException e) {
                logDebug("calculateAPKCapability (cap == null) ? (float) -1.0 : Float.valueOf(cap) NumberFormatException" + e);
                // An unparsable first item returns null and leaves both calculatedCapability and
                // apkCapability untouched.
                return null;
            } catch (NullPointerException e) {
                logDebug("calculateAPKCapability (cap == null) ? (float) -1.0 : Float.valueOf(cap) NullPointerException" + e);
                return null;
            }
        }
        // Example: a reply of "0" or "" gives -20 and returns whatever apkCapability already held.
        if (floatcap <= 0.0f) {
            calculatedCapability = -20;
        } else if (floatcap >= Float.valueOf(sdkCapability).floatValue()) {
            if (querycap.split(",").length > 1) {
                try {
                    // Example: "3.0,2.0" with SDK "2.0" gives code 20 and apkCapability "2.0",
                    // because 2.0 is not above 2.0. If the second item fails to parse, the method
                    // returns null and leaves the state unchanged.
                    if (Float.valueOf(querycap.split(",")[1]).floatValue() > Float.valueOf(sdkCapability).floatValue()) {
                        calculatedCapability = -10;
                    } else {
                        calculatedCapability = 20;
                        this.apkCapability = sdkCapability;
                    }
                } catch (NumberFormatException e) {
                    logDebug("calculateAPKCapability Float.valueOf(cap.split(\",\")[1]) NumberFormatException" + e);
                    return null;
                } catch (NullPointerException e) {
                    logDebug("calculateAPKCapability Float.valueOf(cap.split(\",\")[1]) NullPointerException" + e);
                    return null;
                }
            } else {
                calculatedCapability = 20;
                this.apkCapability = sdkCapability;
            }
        } else {
            calculatedCapability = 10;
            // The float is turned back into a string, so service "1" with SDK "2.0" stores "1.0",
            // not "1".
            this.apkCapability = String.valueOf(floatcap);
        }
        return this.apkCapability;
    }

    public int getAPKCapability() {
        // The string result is discarded; only the static code set along the way is returned.
        calculateFastSwitchCapability();
        logDebug("Call getAPKCapability iCalculateAPKCapability:" + calculatedCapability);
        return calculatedCapability;
    }

    public String querySdkCapability() {
        return NetworkPolicyManager.getInstance().querySdkCapability();
    }

    public String calculateFastSwitchCapability() {
        // The SDK capability is fetched first because calculateAPKCapability compares the service
        // level against it.
        String sdkcapability = querySdkCapability();
        String result = calculateAPKCapability(sdkcapability);
        logDebug("[FastSwitch]: calculateAPKCapability, SDK Capability = " + sdkcapability + ", APK Capability = " + result);
        return result;
    }
}
