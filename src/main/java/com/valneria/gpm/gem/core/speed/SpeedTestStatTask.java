/*
 * Each run resolves the host and hands it to the measurer, which delivers delays to this task's
 * SpeedStats as its listener; a failed resolve or measure records -1 instead. The getters copy or
 * average the samples under the stats read lock, so readers get a consistent view while
 * measurements arrive. stop() marks the task stopped and releases the measurer, after which run
 * does nothing.
 */
package com.valneria.gpm.gem.core.speed;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Measures the delay to one address each time it runs and keeps the samples; EMPTY stands for no
 * task and measures nothing.
 */
public class SpeedTestStatTask implements Runnable {
    /**
     * The null measurer makes run and stop no-ops and the delay getters return empty lists.
     */
    public static final SpeedTestStatTask EMPTY = new SpeedTestStatTask(null, 0, null, 0);

    private final String ip;
    private final int port;
    private final SpeedMeasurer measurer;
    private final SpeedStats stats;
    private final int timeoutMillis;
    private volatile boolean stopped = false;

    SpeedTestStatTask(String ip, int port, SpeedMeasurer measurer, int timeoutMillis) {
        this.ip = ip;
        this.port = port;
        this.measurer = measurer;
        this.timeoutMillis = timeoutMillis;
        this.stats = new SpeedStats(timeoutMillis);
        if (measurer != null) {
            // Registering stats as the listener is what lets measure() results reach the sample
            // lists.
            measurer.setListener(stats);
        }
    }

    public static boolean isValid(SpeedTestStatTask task) {
        // Also rejects a task built with a null measurer even when it is not EMPTY itself.
        return task != null && task != EMPTY && task.measurer != null;
    }

    @Override
    public void run() {
        if (stopped || measurer == null) {
            return;
        }
        try {
            measurer.measure(InetAddress.getByName(ip), port, timeoutMillis);
        } catch (Exception e) {
            // Any exception, including an unknown host, is recorded as a -1 delay sample.
            stats.onDelay((short) -1);
        }
    }

    public void stop() {
        stopped = true;
        if (measurer != null) {
            measurer.release();
        }
    }

    private List<Short> copy(boolean valid) {
        stats.readLock.lock();
        try {
            // A new list is returned, so callers can iterate it after the lock is released.
            return new ArrayList<>(valid ? stats.validSamples : stats.samples);
        } finally {
            stats.readLock.unlock();
        }
    }

    public List<Short> getAllDelays() {
        return measurer == null ? Collections.<Short>emptyList() : copy(false);
    }

    public List<Short> getValidDelays() {
        return measurer == null ? Collections.<Short>emptyList() : copy(true);
    }

    /**
     * Mean of the valid delays in ms; -1 without any.
     */
    public long getAverage() {
        stats.readLock.lock();
        try {
            // The total is divided by the count with integer division, e.g. a total of 61 over 2
            // valid samples gives 30.
            return stats.validSamples.isEmpty() ? -1 : stats.validDelay / stats.validSamples.size();
        } finally {
            stats.readLock.unlock();
        }
    }
}
