/*
 * Lightweight summary of a crash record, holding its id, stack hash, and upload and merge state.
 * It carries a per-instance lock for callers that coordinate updates, and it orders by
 * exceptionTime.
 */
package com.dravovik.crashsight.crashreport.crash;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CrashBean implements Comparable<CrashBean> {

    public Lock lock = new ReentrantLock();
    public long id = -1;
    public long exceptionTime = -1;
    public String stackHash = "";
    public boolean isUploaded = false;
    public boolean isMerged = false;
    public int uploadCount = 0;
    public String stack = "";
    public int mergedCount = 0;
    public String mergedTimes = "";
    public long lastFlushTime = 0;
    public boolean needFlush = false;

    public CrashBean() {

    }

    @Override
    public int compareTo(CrashBean o) {
        if (o != null) {
            long cost = this.exceptionTime - o.exceptionTime;
            if (cost > 0) {
                return 1;
            } else if (cost < 0) {
                return -1;
            }
        } else {
            return 1;
        }
        return 0;
    }
}
