/*
 * Runs one background ping loop at a time. startMonitor first stops any earlier loop, then starts
 * a daemon thread that calls the native single-echo ping, passes each answer to the callback and
 * joins the answers with ';'. The loop ends when the time runs out, when stopMonitor clears the
 * flag, or when its sleep is interrupted; it then reports ip, tag, round count and rounds through
 * ReportBase. Both methods are synchronized so a start and a stop can't interleave on the thread
 * field.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;

/**
 * Pings one IP every freqMs for durationS seconds (or until stopped) through the native ping,
 * hands each answer to the callback if one is given, and reports the rounds when it ends.
 */
public class PingMonitor {
    private volatile boolean running;
    private Thread thread;

    public synchronized void startMonitor(String ip, int durationS, int freqMs, String tag, VmpCallback callback) {
        stopMonitor();
        running = true;
        thread = new Thread(() -> {
            // The long multiply keeps a large durationS from overflowing: 3,000,000 s times 1000
            // is 3e9, beyond the int range.
            long end = System.currentTimeMillis() + durationS * 1000L;
            StringBuilder rounds = new StringBuilder();
            int count = 0;
            while (running && System.currentTimeMillis() < end) {
                // freqMs is both the spacing and the timeout of the single echo, and the sleep
                // below adds another freqMs, so one round lasts at least freqMs.
                String answer = NativeManager.getInstance().ping(ip, "123456789012345678".getBytes(), 1, freqMs, freqMs);
                rounds.append(answer).append(';');
                count++;
                if (callback != null) {
                    callback.notifySystemInfo(answer);
                }
                try {
                    Thread.sleep(freqMs);
                } catch (InterruptedException e) {
                    break;
                }
            }
            HashMap<String, String> report = new HashMap<>();
            report.put("ip", ip);
            report.put("tag", tag);
            report.put("count", String.valueOf(count));
            report.put("rounds", rounds.toString());
            ReportBase.report("pingMonitor", report);
            LogUtil.i(ConfigConsts.LOG_TAG, "ping monitor of " + ip + " ended after " + count + " rounds");
        }, "enq_ping_monitor");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stopMonitor() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }
}
