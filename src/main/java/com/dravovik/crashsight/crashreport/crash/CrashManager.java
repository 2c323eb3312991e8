package com.dravovik.crashsight.crashreport.crash;

/**
 * Limits of the crash handling.
 */
public class CrashManager {

    /**
     * Most characters of log kept with one crash; the strategy's logcat buffer size (KiB) may
     * raise it.
     */
    public static int MAX_CRASH_LOG_LENGTH = 30000;
}
