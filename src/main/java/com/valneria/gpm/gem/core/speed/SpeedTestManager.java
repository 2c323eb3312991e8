/*
 * Holds static state set by init: the report helper and the TCP and UDP targets. createTask
 * returns the shared EMPTY task for a missing ip or a non-positive port. Otherwise it returns a
 * task using a TCP-connect probe with a 2000 ms timeout. detectInTimeout parses the TCP target,
 * runs one measurement on the calling thread, and reports the average delay with the current
 * protocol label. It reports nothing until init has supplied a helper and a target.
 */
package com.valneria.gpm.gem.core.speed;

import android.content.Context;

import com.valneria.gpm.gem.base.report.GemReportHelper;
import com.valneria.gpm.gem.base.utils.CollectionCompat;
import com.valneria.gpm.utils.GPMLogger;

import java.util.Map;

/**
 * Delay tests for the game: periodic tasks against a game server, and an on-demand probe of the
 * cloud-configured TCP target ("host:port") reported as "gsdk_detect_timeout".
 */
public class SpeedTestManager {
    private static final int TIMEOUT_MILLIS = 2000;

    private static Context context;
    private static GemReportHelper reportHelper;
    private static String tcpTarget = "";
    private static String udpTarget = "";
    /**
     * volatile, so a label set on another thread appears in the next report. It is "down" until
     * set.
     */
    private static volatile String upProtocol = "down";

    public static void init(Context ctx, GemReportHelper helper, String tcp, String udp) {
        context = ctx;
        reportHelper = helper;
        // Null targets become "" so that lastIndexOf below never sees null.
        tcpTarget = tcp == null ? "" : tcp;
        udpTarget = udp == null ? "" : udp;
    }

    public static void setUpProtocol(String protocol) {
        upProtocol = protocol;
    }

    public static SpeedTestStatTask createTask(String ip, int port) {
        if (ip == null || ip.length() == 0 || port <= 0) {
            return SpeedTestStatTask.EMPTY;
        }
        return new SpeedTestStatTask(ip, port, new TcpConnectProbe(), TIMEOUT_MILLIS);
    }

    public static void detectInTimeout() {
        int colon = tcpTarget.lastIndexOf(':');
        if (colon <= 0 || reportHelper == null) {
            GPMLogger.logInfo("[SpeedTestManager] detectInTimeout: no tcp target");
            return;
        }
        int port;
        try {
            port = Integer.parseInt(tcpTarget.substring(colon + 1));
        } catch (NumberFormatException e) {
            GPMLogger.logInfo("[SpeedTestManager] detectInTimeout: bad target " + tcpTarget);
            return;
        }
        SpeedTestStatTask task = createTask(tcpTarget.substring(0, colon), port);
        // run() blocks this thread for one probe of up to 2000 ms. stop() then releases the probe,
        // so each task here is used exactly once.
        task.run();
        task.stop();
        Map<String, String> params = CollectionCompat.newHashMap(3);
        params.put("target", tcpTarget);
        // getAverage gives -1 when no valid sample was recorded. For example, a target "host:0"
        // yields EMPTY, which measures nothing, so -1 is reported.
        params.put("delay", String.valueOf(task.getAverage()));
        params.put("protocol", upProtocol);
        reportHelper.reportEvent("gsdk_detect_timeout", params);
    }
}
