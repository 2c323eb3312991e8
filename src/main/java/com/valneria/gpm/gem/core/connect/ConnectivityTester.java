/*
 * Runs on its own thread, named "gem-connect", once started. It reads the cloud "connect" string
 * and splits it on ';'. For each "host:port" entry it opens a TCP connection with a 3000 ms
 * timeout. It then reports "gsdk_connect" with the target, 1 or 0 for success, and the elapsed
 * milliseconds. Entries are tried one after another, so a slow target delays every later one.
 */
package com.valneria.gpm.gem.core.connect;

import com.valneria.gpm.gem.base.report.GemReportHelper;
import com.valneria.gpm.gem.base.utils.CollectionCompat;
import com.valneria.gpm.template.CCStrategyTemplate;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

/**
 * Once per start, tries a TCP connection to each cloud-configured target ("connect":
 * "host:port;host:port") on its own thread and reports "gsdk_connect" with the result and delay.
 */
public class ConnectivityTester extends Thread {
    private final CCStrategyTemplate strategy;
    private final GemReportHelper reportHelper;

    public ConnectivityTester(CCStrategyTemplate strategy, GemReportHelper reportHelper) {
        super("gem-connect");
        this.strategy = strategy;
        this.reportHelper = reportHelper;
    }

    @Override
    public void run() {
        String targets = strategy.getString("connect", "", "");
        // Nothing is tried without targets or without a report helper.
        if (targets == null || targets.length() == 0 || reportHelper == null) {
            return;
        }
        for (String target : targets.split(";")) {
            // The split is at the last colon. Entries with no colon, or whose only colon comes
            // first (such as ":80"), are skipped.
            int colon = target.lastIndexOf(':');
            if (colon <= 0) {
                continue;
            }
            long start = System.currentTimeMillis();
            boolean ok;
            try (Socket socket = new Socket()) {
                // A non-numeric port or an unresolvable host throws here and is reported as a
                // failure, the same as a refused connection.
                socket.connect(new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1))), 3000);
                ok = true;
            } catch (Exception e) {
                ok = false;
            }
            Map<String, String> params = CollectionCompat.newHashMap(3);
            params.put("target", target);
            params.put("result", ok ? "1" : "0");
            // The delay covers the whole attempt, including a failed one, so a timed-out target
            // shows roughly 3000.
            params.put("delay", String.valueOf(System.currentTimeMillis() - start));
            reportHelper.reportEvent("gsdk_connect", params);
        }
    }
}
