/*
 * Counts the hosts on the local IPv4 subnet. scanHosts() first checks that the neighbour table can
 * be read: through the "ip neighbor" command on Android 10 and later, or through /proc/net/arp
 * before that. It then splits the subnet into address ranges that ScanHostsRunnable tasks probe in
 * parallel, so the kernel resolves each address and records it, and it waits up to two minutes for
 * them. Finally readArpEntries() counts the resolved entries and posts only that count through
 * GPMNativeHelper.
 */
package com.valneria.gpm.wifi;

import android.os.Build;
import android.util.Pair;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class WifiHostTask {
    private int startAddress;
    private int prefixLength;

    public WifiHostTask(int startAddress, int prefixLength) {
        this.startAddress = startAddress;
        this.prefixLength = prefixLength;
    }

    /**
     * Reads the ARP entries and reports the number of hosts found
     */
    private void readArpEntries() {
        List list = new ArrayList<>();
        BufferedReader br = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Output lines look like "IP dev IFACE lladdr MAC STATE": index 4 is the MAC and
                // the last token is the state, so lines with fewer than five tokens are skipped.
                Process proc = Runtime.getRuntime().exec("ip neighbor");
                br = new BufferedReader(new InputStreamReader(proc.getInputStream(), "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    String[] temp = line.split("\\s+");
                    if (temp.length > 4) {
                        String ip = temp[0];
                        InetAddress inetAddress = InetAddress.getByName(ip);
                        if (inetAddress.isLinkLocalAddress() || inetAddress.isLoopbackAddress()) {
                            continue;
                        }

                        String mac = temp[4];
                        String status = temp[temp.length - 1];
                        // Entries in these states have no resolved MAC, so they are not counted as
                        // hosts.
                        if (!"FAILED".equals(status) && !"INCOMPLETE".equals(status)) {
                            list.add(new Pair(ip, mac));
                        }
                    }
                }
                proc.waitFor();
                // A non-zero exit posts nothing, even though some lines were already parsed.
                if (proc.exitValue() != 0) {
                    return;
                }
            } else {
                // The columns are IP address, HW type, Flags, HW address, Mask and Device; the
                // first line is a header.
                br = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/net/arp"), "UTF-8"));
                // Skip the head titles
                br.readLine();
                String line;
                while ((line = br.readLine()) != null) {
                    String[] temp = line.split("\\s+");
                    String ip = temp[0];
                    String flags = temp[2];
                    String mac = temp[3];

                    // Skip incomplete entries
                    if (!"0x0".equals(flags) && !"00:00:00:00:00:00".equals(mac)) {
                        list.add(new Pair(ip, mac));
                    }
                }
            }

            GPMLogger.logDebugAndroid("Wifi GetScanResult " + list.size());
            // Reached only if reading succeeded; after any exception nothing is posted.
            GPMNativeHelper.postWifiHosts(list.size());

        } catch (Exception e) {
            GPMLogger.logInfo(e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // The reader could not be closed. Do nothing
                }
            }
        }
    }

    public void scanHosts() {
        GPMLogger.logDebugAndroid("wifi info, begin scan host");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Process proc = null;
            try {
                // Only checks that the command runs and exits with 0, because the output is parsed
                // later. An IOException or an interrupt is only logged, and the scan still goes
                // ahead.
                proc = Runtime.getRuntime().exec("ip neighbor");
                // Read to the end first, so a table larger than the pipe buffer cannot block the command.
                while (proc.getInputStream().read() != -1) {
                }
                proc.waitFor();
                if (proc.exitValue() != 0) {
                    GPMLogger.logWarning("Unable to access ARP entries");
                    return;
                }
            } catch (IOException | InterruptedException e) {
                GPMLogger.logInfo(e.getMessage());
            } finally {
                if (proc != null) {
                    proc.destroy();
                }
            }
        } else {
            File arpTable = new File("/proc/net/arp");
            if (!arpTable.exists()) {
                GPMLogger.logWarning("Unable to find ARP table");
                return;
            }
            if (!arpTable.canRead()) {
                GPMLogger.logWarning("Unable to read ARP table");
                return;
            }
        }
        // For a /24 network this gives 254 hosts, 8 tasks (one per host bit) and, below, 32 hosts
        // per task.
        int numberOfHosts = (int) Math.pow(2, (32.0f - prefixLength)) - 2;
        int numberOfTasks = (int) (32.0f - prefixLength);
        int suffixLength = 32 - prefixLength;
        int netmaskInt = 0xFFFFFFFF;
        // >> is an arithmetic shift, so all ones stays all ones; shifting back left clears the
        // host bits, giving 0xFFFFFF00 for /24.
        netmaskInt = netmaskInt >> suffixLength;
        // Netmask is the opposite of (2^subnetLength - 1). Or -1 << 32 - SUBNET_LENGTH
        netmaskInt = netmaskInt << suffixLength;
        // Calculate first IP of this subnet
        int firstIpInt = startAddress & netmaskInt;
        // Add 1 to the address so we don't test the network
        firstIpInt = firstIpInt + 1;
        int hostsPerTask = (int) Math.ceil((double) numberOfHosts / numberOfTasks);
        int taskStartIP = firstIpInt;
        // The first task covers hostsPerTask - 1 addresses and each later task covers
        // hostsPerTask. For a /24 network the ranges are .1-.31, then .32-.63, and so on up to
        // .224-.255.
        int taskFinalIP = taskStartIP + (hostsPerTask - 2);

        // Init threads
        ExecutorService executor = Executors.newCachedThreadPool();
        // Execute threads to Scan IP Addresses
        for (int i = 0; i < numberOfTasks; i++) {
            // Each address gets a port 7 connect with a 300 ms timeout, so a 32-address range
            // spends at most about 9.6 s on timeouts.
            executor.execute(new ScanHostsRunnable(taskStartIP, taskFinalIP));
            // Calculate new range of IPs
            taskStartIP = taskFinalIP + 1;
            taskFinalIP = taskStartIP + (hostsPerTask - 1);
        }
        // Stop accepting new threads and wait finalization of already executing ones
        executor.shutdown();
        try {
            // Await 2 minutes for threads to finish
            executor.awaitTermination(2, TimeUnit.MINUTES);
            // After awaiting, try to kill the still alive threads
            executor.shutdownNow();
        } catch (InterruptedException ex) {
            // Ignore this exception
        }
        // Runs only after the probes finish or are interrupted, so the table already holds the
        // neighbours the probes resolved.
        readArpEntries();
    }
}
