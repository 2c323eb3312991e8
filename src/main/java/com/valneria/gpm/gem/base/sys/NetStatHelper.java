/*
 * Sums per-interface counters from /proc/net/dev into Wi-Fi and mobile totals, and subtracts two
 * snapshots. getDevNetStat takes one snapshot; a caller keeps an earlier one and passes both to
 * diff to get the change over an interval.
 */
package com.valneria.gpm.gem.base.sys;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Packet, drop and error counters of the Wi-Fi (wlan*) and mobile (rmnet*, ccmni*) interfaces,
 * from /proc/net/dev.
 */
public class NetStatHelper {
    /**
     * Plain totals, zero on creation; each field sums all matching interfaces.
     */
    public static class DevNetStat {
        public long wifiSendPackets, wifiRecvPackets, wifiSendDrop, wifiRecvDrop, wifiSendErr, wifiRecvErr;
        public long mobileSendPackets, mobileRecvPackets, mobileSendDrop, mobileRecvDrop, mobileSendErr, mobileRecvErr;
    }

    public static DevNetStat getDevNetStat() {
        DevNetStat stat = new DevNetStat();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/dev"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only interface lines have a colon, so the header lines are skipped here.
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                // The name is padded with spaces before the colon, hence the trim.
                String name = line.substring(0, colon).trim();
                String[] f = line.substring(colon + 1).trim().split("\\s+");
                // Index 11 (transmit drops) is the last field read, so shorter lines are ignored.
                if (f.length < 12) {
                    continue;
                }
                // receive: bytes packets errs drop ...; transmit from field 8: bytes packets errs drop
                long rp = Long.parseLong(f[1]), re = Long.parseLong(f[2]), rd = Long.parseLong(f[3]);
                long sp = Long.parseLong(f[9]), se = Long.parseLong(f[10]), sd = Long.parseLong(f[11]);
                // E.g. "wlan0: 1000 20 1 2 0 0 0 0 500 15 0 3" adds 20 received packets, 1 error
                // and 2 drops, plus 15 sent packets, 0 errors and 3 drops, to the Wi-Fi totals; lo
                // and other names add nothing.
                if (name.startsWith("wlan")) {
                    stat.wifiRecvPackets += rp; stat.wifiRecvErr += re; stat.wifiRecvDrop += rd;
                    stat.wifiSendPackets += sp; stat.wifiSendErr += se; stat.wifiSendDrop += sd;
                } else if (name.startsWith("rmnet") || name.startsWith("ccmni")) {
                    stat.mobileRecvPackets += rp; stat.mobileRecvErr += re; stat.mobileRecvDrop += rd;
                    stat.mobileSendPackets += sp; stat.mobileSendErr += se; stat.mobileSendDrop += sd;
                }
            }
        } catch (Exception e) {
            // counters stay 0
        }
        // A read or number error ends the scan, and whatever was summed before it is returned.
        return stat;
    }

    /**
     * now minus base, field by field; a null base counts as zeros.
     */
    public static DevNetStat diff(DevNetStat now, DevNetStat base) {
        // A counter lower than in base, as after an interface goes away, gives a negative
        // difference.
        DevNetStat d = new DevNetStat();
        DevNetStat b = base == null ? new DevNetStat() : base;
        d.wifiSendPackets = now.wifiSendPackets - b.wifiSendPackets;
        d.wifiRecvPackets = now.wifiRecvPackets - b.wifiRecvPackets;
        d.wifiSendDrop = now.wifiSendDrop - b.wifiSendDrop;
        d.wifiRecvDrop = now.wifiRecvDrop - b.wifiRecvDrop;
        d.wifiSendErr = now.wifiSendErr - b.wifiSendErr;
        d.wifiRecvErr = now.wifiRecvErr - b.wifiRecvErr;
        d.mobileSendPackets = now.mobileSendPackets - b.mobileSendPackets;
        d.mobileRecvPackets = now.mobileRecvPackets - b.mobileRecvPackets;
        d.mobileSendDrop = now.mobileSendDrop - b.mobileSendDrop;
        d.mobileRecvDrop = now.mobileRecvDrop - b.mobileRecvDrop;
        d.mobileSendErr = now.mobileSendErr - b.mobileSendErr;
        d.mobileRecvErr = now.mobileRecvErr - b.mobileRecvErr;
        return d;
    }
}
