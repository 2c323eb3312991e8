package com.dravovik.crashsight.crashreport.common.utils;

/**
 * The handler of the SDK's background upload tasks: its thread count and the limit of tasks that
 * may wait for a thread.
 */
public final class AsyncTaskHandler {

    /**
     * Threads of the upload pool; init2 sets it from the strategy when that gives a positive value.
     */
    public static int uploadThreadNum = 3;

    private static AsyncTaskHandler sInstance;

    private int maxNumInWaitList = 1000;

    private AsyncTaskHandler() {
    }

    public static synchronized AsyncTaskHandler getInstance() {
        if (sInstance == null) {
            sInstance = new AsyncTaskHandler();
        }
        return sInstance;
    }

    public synchronized void setMaxNumInWaitList(int maxNum) {
        ELog.debug("[task] max tasks in wait list %d -> %d", maxNumInWaitList, maxNum);
        maxNumInWaitList = maxNum;
    }
}
