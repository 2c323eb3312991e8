/*
 * Measures network conditions for diagnostics. It reports the active network's DNS servers as
 * comma-separated text and times a round trip to a host or to the Wi-Fi gateway using the system
 * ping binary. pingGateway turns the DHCP gateway address into dotted text and hands it to
 * pingHost, which runs one ping and parses the latency from its last output line. Nothing is
 * stored between calls.
 */
package com.valneria.gpm.gem.base.sys;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.wifi.WifiManager;

import com.valneria.gpm.utils.GPMLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;

public class NetworkUtils {

    public static String getDnsServers(Context context){
        return collectDnsServers(context);
    }

    /**
     * Reads the link properties of the active network through the application context and appends
     * each DNS address with a trailing comma. It returns an empty string if the service or the
     * link is missing.
     */
    public static String collectDnsServers(Context context) {
        StringBuilder result = new StringBuilder();
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null){
            return result.toString();
        }
        LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
        if (lp == null){
            return result.toString();
        }
        for (InetAddress dns : lp.getDnsServers()) {
            result.append(dns.getHostAddress()).append(",");
        }

        if (result.length() > 0) {
            result.setLength(result.length() - 1);
        }
        return result.toString();
    }

    public static int pingHost(String host) {
        String[] command;

        // Returns -5 without starting a process, which callers can tell apart from the -1 of a
        // failed ping.
        if (Hardware.isEmulator()){
            GPMLogger.logDebugAndroid("Emulator not support ping");
            return -5;
        }

        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        Process process = null;
        try {
            // Sends one echo request (-c 1) with a one-second deadline (-w 1), which bounds how
            // long waitFor blocks.
            command = new String[]{"/system/bin/ping", "-c", "1", "-w", "1", host};
            process = Runtime.getRuntime().exec(command);
            int status = process.waitFor();

            // Output is parsed only when ping exits with status zero. Any other status falls
            // through to the -1 at the end.
            if (status == 0){
                inputStream = process.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "GBK"));

                String str, result = null;
                while ((str = bufferedReader.readLine()) != null) {
                    result = str;
                }

                GPMLogger.logDebugAndroid("ping gateway res: " + result);

                int ms = 1000;
                if (result != null){
                    // last line looks like "... = min/avg/max/mdev ms"; take the first value
                    int index = result.indexOf("=");
                    int index2 = result.indexOf("ms");
                    // A last line of "rtt min/avg/max/mdev = 12.7/12.7/12.7/0.000 ms" yields
                    // "12.7/12.7/12.7/0.000", whose first field truncates to 12. If ping printed
                    // nothing, 1000 is returned. If the line lacks "=", "ms" or "/", an exception
                    // is thrown, which is logged, and the method returns -1.
                    String times = result.substring(index + 1, index2).trim();
                    int index3 = times.indexOf("/");
                    ms = (int)Float.parseFloat(times.substring(0, index3).trim());
                }

                return ms;
            }
        } catch (Exception e) {
            GPMLogger.logWarning("getPingTime error:" + e.getMessage());
        } finally {
            if (inputStream != null){
                try {
                    inputStream.close();
                }catch (Exception e){
                    GPMLogger.logDebugAndroid("ping insteam,e:" + e.getMessage());
                }
            }
            if (bufferedReader != null){
                try {
                    bufferedReader.close();
                }catch (Exception e){
                    GPMLogger.logDebugAndroid("bufferReader,e:" + e.getMessage());
                }
            }
            if (process != null){
                process.destroy();
            }
        }

        return -1;
    }

    private static String intToIp(int i) {

        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * Returns -1 for a null context, a non-Wi-Fi network or missing DHCP info. Otherwise it
     * returns pingHost's result.
     */
    public static int pingGateway(Context context){
        if (context == null){
            return -1;
        }

        // network type 4 is Wi-Fi
        if (DevicesInfo.getNetworkType(context) != 4){
            GPMLogger.logDebugAndroid("ping gateway fail, not wifi");
            return -1;
        }

        WifiManager wifiManager =  (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        int delay = -1;
        if (dhcpInfo != null){
            String gatewayIp = NetworkUtils.intToIp(dhcpInfo.gateway);
            delay = NetworkUtils.pingHost(gatewayIp);
            GPMLogger.logDebugAndroid("ping gateway, ip: " + gatewayIp+", delay: "+delay);
        }

        return delay;
    }

}
