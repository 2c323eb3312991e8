/*
 * Collects details of the Wi-Fi access point the device is connected to, so they can be checked
 * for channel interference. The constructor reads the BSSID, the link speed and an assumed gateway
 * from the WifiInfo. update() then copies the frequency, signal level and channel width from the
 * matching ScanResult, and appends the frequencies that channel occupies to this object's range
 * list. toChannelRanges() builds the same kind of list for any other ScanResult, so a caller can
 * compare the two lists. Band, width and ranges keep their unknown or empty defaults until
 * update() is called.
 */
package com.valneria.gpm.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.util.Pair;

import com.valneria.gpm.apm.WifiHelper;
import com.valneria.gpm.utils.GPMLogger;

import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取网关地址
 * 获取wifi linealSpeed，rssi<br>
 * 获取wifi网络band, 频宽<br>
 * 结合scan得到的wifi信息，计算干扰
 */
public class WifiDetail {

    private String bssid;
    private String gateway;
    private int linkSpeed;

    private int frequency = 0;
    private int centerFreq0 = 0;
    private int centerFreq1 = 0;

    private int rssi = 0;

    /**
     * These defaults remain if no scan result matched; getWidth().getMhz() then returns -1.
     */
    private WiFiBand band = WiFiBand.GHZ_UNKNOWN;
    private WiFiWidth width = WiFiWidth.MHZ_UNKNOWN;
    /**
     * Holds Pairs of Integer (low, high) in MHz. addChannelRanges() appends to it, so each
     * update() call adds entries.
     */
    private List ranges;

    public enum WiFiBand {
        GHZ_UNKNOWN, // Unknown band
        GHZ2_4, // 2.4GHz band
        GHZ5 // 5GHz band
    }

    public enum WiFiWidth {
        MHZ_20(20),
        MHZ_40(40),
        MHZ_80(80),
        MHZ_160(160),
        MHZ_80_PLUS(80),
        MHZ_320(320),
        MHZ_UNKNOWN(-1)
        ;
        private final int mhz;
        /**
         * Rounded down by integer division, so MHZ_UNKNOWN gets 0; it is the distance from a
         * centre frequency to each channel edge.
         */
        private final int halfMhz;
        WiFiWidth(int size) {
            mhz = size;
            halfMhz = size/2;
        }

        public int getMhz() {
            return mhz;
        }
        public int getHalfMhz() {return halfMhz;}

    }

    WifiDetail(WifiInfo currentWifi) {
        try {
            // Read through WifiHelper by reflection; any failure, including a missing method,
            // leaves "NA".
            bssid = (String) WifiHelper.class.getMethod("getBSSIDByJar", new Class[]{WifiInfo.class}).invoke(null, currentWifi);
        } catch (Exception e) {
            bssid = "NA";
            GPMLogger.logWarning(e.getMessage());
        }

        linkSpeed = currentWifi.getLinkSpeed();
        String rawGatewayIp = toHostAddress(currentWifi.getIpAddress());
        gateway = rawGatewayIp.substring(0, rawGatewayIp.lastIndexOf(".") + 1) + "1";
        ranges = new ArrayList();
    }

    public static List toChannelRanges(ScanResult network) {
        List ranges = new ArrayList();
        // A 20 MHz channel is centred on the primary frequency, and wider channels on centerFreq0;
        // an 80+80 channel becomes two 80 MHz ranges.
        WiFiWidth width = toWidth(network.channelWidth);
        switch (width) {
            case MHZ_20:
                ranges.add(channelRange(network.frequency, width));
                break;
            case MHZ_40:
            case MHZ_80:
            case MHZ_160:
            case MHZ_320:
                ranges.add(channelRange(network.centerFreq0, width));
                break;
            case MHZ_80_PLUS:
                ranges.add(channelRange(network.centerFreq0, WiFiWidth.MHZ_80));
                ranges.add(channelRange(network.centerFreq1, WiFiWidth.MHZ_80));
                break;
            case MHZ_UNKNOWN:
                break;
        }
        return ranges;
    }

    /**
     * Maps the ScanResult.channelWidth constants, 0 for 20 MHz through 5 for 320 MHz with 4
     * meaning 80+80. Any other value gives MHZ_UNKNOWN, which produces no ranges.
     */
    private static WiFiWidth toWidth(int width) {
        switch (width) {
            case 0:
                return WiFiWidth.MHZ_20;
            case 1:
                return WiFiWidth.MHZ_40;
            case 2:
                return WiFiWidth.MHZ_80;
            case 3:
                return WiFiWidth.MHZ_160;
            case 4:
                return WiFiWidth.MHZ_80_PLUS;
            case 5:
                return WiFiWidth.MHZ_320;
        }
        return WiFiWidth.MHZ_UNKNOWN;
    }

    private static String toHostAddress(int ip) {
        String hostAddress = "ERROR";
        try {
            // WifiInfo keeps the first octet in the lowest byte, so on a little-endian device the
            // bytes are reversed before conversion; any exception leaves "ERROR".
            hostAddress = InetAddress.getByAddress(BigInteger.valueOf(ByteOrder.LITTLE_ENDIAN.equals(ByteOrder.nativeOrder()) ? Integer.reverseBytes(ip) : ip).toByteArray()).getHostAddress();
        } catch (Exception e) {
        }
        return hostAddress;
    }

    /**
     * Centre 5210 with MHZ_80 gives (5170, 5250); centre 2437 with MHZ_20 gives (2427, 2447).
     */
    private static Pair channelRange(int center, WiFiWidth width) {
        Integer halfMHz = width.getHalfMhz();
        Integer from = center - halfMHz;
        Integer to = center + halfMHz;
        return new Pair(from, to);
    }

    private void addChannelRanges() {
        switch (width) {
            case MHZ_20:
                ranges.add(channelRange(this.frequency, width));
                break;
            case MHZ_40:
            case MHZ_80:
            case MHZ_160:
            case MHZ_320:
                ranges.add(channelRange(centerFreq0, this.width));
                break;
            case MHZ_80_PLUS:
                ranges.add(channelRange(centerFreq0, WiFiWidth.MHZ_80));
                ranges.add(channelRange(centerFreq1, WiFiWidth.MHZ_80));
                break;
            case MHZ_UNKNOWN:
                break;
        }
    }

    public void update(ScanResult network) {
        this.frequency = network.frequency;
        // Anything above 5000 MHz counts as GHZ5, so a 5955 MHz channel is also GHZ5.
        this.band = (this.frequency > 5000) ? WiFiBand.GHZ5 : WiFiBand.GHZ2_4;

        this.rssi = network.level;
        this.centerFreq0 = network.centerFreq0;
        this.centerFreq1 = network.centerFreq1;
        this.width = toWidth(network.channelWidth);
        // Must run after width and the centre frequencies are assigned, because the ranges are
        // computed from them.
        addChannelRanges();

        GPMLogger.logDebugAndroid(String.format("wifi ino %d %d %d %d MHZ %d dBm %d Mbps  %s %s",
                frequency, centerFreq0, centerFreq1, width.getMhz(),
                rssi, linkSpeed, bssid, gateway));
    }

    public String getBssid() {
        return bssid;
    }

    public String getGateway() {
        return gateway;
    }

    public int getRssi() {
        return rssi;
    }

    public List getRanges() {return ranges;}

    public int getLinkSpeed() {
        return linkSpeed;
    }

    public WiFiBand getBand() {
        return band;
    }

    public WiFiWidth getWidth() {
        return width;
    }

}
