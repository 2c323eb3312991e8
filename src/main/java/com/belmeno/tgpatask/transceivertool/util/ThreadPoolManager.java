/*
 * Holds one process-wide cached thread pool. Tasks reuse idle threads or get new ones with no
 * upper bound, and every thread is a daemon named "enq_cached", so the pool does not hold the JVM
 * open.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The SDK's shared threads for background work. */
public final class ThreadPoolManager {
    private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
    private final ExecutorService cached = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "enq_cached");
        thread.setDaemon(true);
        return thread;
    });

    private ThreadPoolManager() {
    }

    public static ThreadPoolManager getInstance() {
        return INSTANCE;
    }

    public void executeTaskByCachedExecutor(Runnable task) {
        cached.execute(task);
    }
}
