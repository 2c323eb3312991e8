/*
 * Measures the link quality and interference of the connected Wi-Fi network and reports them
 * through GPMNativeHelper. scan() limits how often scans are requested, marks a scan as pending
 * and asks for a system Wi-Fi scan, then queues a local host count on one background thread. When
 * a scan-results broadcast arrives while the scanner is active and a scan is pending, the receiver
 * finds the connected BSSID in the results and counts the other networks whose channel ranges
 * overlap it. It then posts the gateway, band, speed, signal, width and that count. The
 * constructor registers the receiver, and onDestroy() unregisters it.
 */
package com.valneria.gpm.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.valneria.gpm.apm.ActivityStatusChangedInterface;
import com.valneria.gpm.apm.WifiHelper;
import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class WifiScanner implements ActivityStatusChangedInterface {
    /**
     * onForeground() sets this and onBackground() clears it. Only the receiver reads it, so scan()
     * itself still runs while it is false.
     */
    private volatile boolean active = true;
    /**
     * scan() sets this before requesting a scan and the receiver clears it, so scan broadcasts the
     * scanner did not ask for are ignored.
     */
    private volatile boolean scanPending = false;
    Context context = null;
    private final WifiManager wifiManager;
    private long lastScanTime = 0;
    /**
     * Minimum number of seconds between accepted scans; 0 turns scan() off completely.
     */
    private int scanInterval;
    /**
     * Has a single thread, so host scans run one after another and a new one waits while an
     * earlier one is still probing.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "APM-Scanner");
        }
    });

    BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (!WifiScanner.this.active) {
                return;
            }

            if (wifiManager == null) {
                return;
            }

            String action = intent.getAction();
            if (!action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                return;
            }
            if (!scanPending) {
                return;
            }
            // Cleared before the EXTRA_RESULTS_UPDATED check, so a failed scan also ends the
            // pending state.
            scanPending = false;

            boolean updated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
            if (!updated) {
                return;
            }

            try {
                WifiInfo currentWifi = wifiManager.getConnectionInfo();
                if (currentWifi == null) {
                    return;
                }
                WifiDetail connected = new WifiDetail(currentWifi);
                List<ScanResult> networks = (List<ScanResult>) WifiHelper.class.getMethod("getScanResultsByJar", new Class[]{WifiManager.class}).invoke(null, wifiManager);
                if (networks == null) {
                    return;
                }

                // With no matching BSSID, the detail keeps an unknown band, a width of -1 and no
                // ranges, so the loop below counts no network.
                for (ScanResult network : networks) {
                    if (!network.BSSID.equals(connected.getBssid())) {
                        continue;
                    }

                    connected.update(network);
                }

                int wifiInterfered = 0;
                // Each other BSSID counts once if any of its ranges overlaps any range of the
                // connected network.
                for (ScanResult network : networks) {
                    if (network.BSSID.equals(connected.getBssid())) {
                        continue;
                    }

                    if (overlaps(connected.getRanges(), WifiDetail.toChannelRanges(network))) {
                        wifiInterfered++;
                    }
                }

                GPMLogger.logDebugAndroid("wifi interference " + wifiInterfered);
                // The band is sent as its ordinal: 0 for unknown, 1 for 2.4 GHz, 2 for 5 GHz.
                GPMNativeHelper.postWifiInfo(connected.getGateway(),
                        connected.getBand().ordinal(),
                        connected.getLinkSpeed(),
                        connected.getRssi(),
                        connected.getWidth().getMhz(),
                        wifiInterfered);
            } catch (Exception e) {
                GPMLogger.logWarning("wifi interference " + e.getMessage());
            }
        }
    };

    public WifiScanner(Context context, APMCCStrategy config) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        scanInterval = config.getWifiScanInterval();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(scanReceiver, filter);
    }

    private boolean isWifiConnected() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager == null) {
                return false;
            }

            NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo == null) {
                return false;
            } else {
                return networkInfo.isConnectedOrConnecting();
            }

        } catch (Exception e) {
            GPMLogger.logVerbose(e.getMessage());
            return false;
        }
    }

    private Object convertAddress(int address, Class type) throws UnknownHostException {
        byte[] bytes = BigInteger.valueOf(
                ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer
                        .reverseBytes(address) : address).toByteArray();
        if (type.isInstance("")) {
            return type.cast(InetAddress.getByAddress(bytes).getHostAddress());
        }
        return type.cast(new BigInteger(InetAddress.getByAddress(bytes).getAddress())
                .intValue());
    }

    private int getPrefixLength(String localIpAddress) {
        final DhcpInfo dhcpInfo = this.wifiManager.getDhcpInfo();
        if (dhcpInfo == null) {
            return 0;
        }
        // Fall back to the interface's prefix length when the netmask is not usable
        int prefixLength = Integer.bitCount(dhcpInfo.netmask);
        if (prefixLength < 4 || prefixLength > 32) {
            try {
                InetAddress ip = InetAddress.getByName(localIpAddress);
                NetworkInterface networkInterface = NetworkInterface.getByInetAddress(ip);
                if (networkInterface == null) {
                    // Returns 0 when no interface owns the address, whereas an exception keeps the
                    // bitCount value.
                    return 0;
                }
                for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                    if (ip != null && ip.equals(address.getAddress())) {
                        prefixLength = address.getNetworkPrefixLength();
                        break;
                    }
                }
            } catch (SocketException e) {
            } catch (UnknownHostException e) {
            }
        }
        return prefixLength;
    }

    /**
     * check Wifi channel interference
     */
    private boolean overlaps(List first, List second) {
        for (Object o : first) {
            Pair p1 = (Pair)o;
            int first_l = (Integer)p1.first;
            int first_h = (Integer)p1.second;
            for (Object obj : second) {
                Pair p2 = (Pair)obj;

                int second_l = (Integer)p2.first;
                int second_h = (Integer)p2.second;
                if (first_l <= second_l) {
                    if (first_h > second_l) {
                        return true;
                    }
                } else {
                    if (first_l < second_h) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onBackground() {
        active = false;
    }

    @Override
    public void onForeground() {
        active = true;
    }

    public void scan() {
        if (wifiManager == null) {
            return;
        }

        if (0 == scanInterval) {
            return;
        }

        if (!isWifiConnected()) {
            GPMLogger.logVerbose("Can not scan wifi info, no connect");
            return;
        }

        long now = System.currentTimeMillis() / 1000;
        // With scanInterval 60 and lastScanTime 1000, requests are rejected until second 1060.
        if (now < (lastScanTime + scanInterval)) {
            GPMLogger.logVerbose("Failed to scan wifi info, too often");
            return;
        }

        WifiInfo currentWifi = null;
        try {
            currentWifi = wifiManager.getConnectionInfo();
        } catch (Exception e) {
            GPMLogger.logDebugAndroid(e.getMessage());
        }
        if (currentWifi == null) {
            return;
        }

        // Both are set before the scan request, so an early broadcast is not dropped; the time is
        // recorded even if the request then fails.
        scanPending = true;
        lastScanTime = now;

        GPMLogger.logDebugAndroid("scan wifi");
        try {
            // A false result is only logged and the host scan is still queued; a reflection
            // failure returns before queuing it.
            boolean result = (Boolean) WifiHelper.class.getMethod("startScanByJar", new Class[]{WifiManager.class}).invoke(null, wifiManager);
            if (!result) {
                try {
                    GPMLogger.logVerbose("failed to scan wifi");
                } catch (Exception e) {
                    GPMLogger.logWarning("scan wifi " + e.getMessage());
                }
            }
        } catch (Exception e) {
            return;
        }

        WifiInfo info = currentWifi;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The int form becomes WifiHostTask's base for the subnet mask, and the dotted
                    // form finds the interface for the prefix fallback; a prefix of 0 is passed on
                    // unchanged.
                    String hostAddress = ((String) convertAddress(info.getIpAddress(), String.class));
                    int startAddress = ((Integer) convertAddress(info.getIpAddress(), Integer.class));
                    int prefixLength = getPrefixLength(hostAddress);

                    WifiHostTask task = new WifiHostTask(startAddress,prefixLength);
                    task.scanHosts();
                } catch (Exception e) {
                    GPMLogger.logWarning("scan hosts " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (context == null) {
            return;
        }
        if (this.scanReceiver == null) {
            return;
        }

        try {
            // Unregistering a receiver that is not registered throws; here that is only logged.
            context.unregisterReceiver(this.scanReceiver);
        } catch (Exception e) {
            GPMLogger.logInfo("unregister error: " + e.getMessage());
        }
    }
}
