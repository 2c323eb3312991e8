package com.dravovik.crashsight;

/**
 * Name-space prefix of every storage name of the SDK (database, preferences): the process
 * prefix that init2 works out, so that each process of the app keeps its own files.
 */
public final class StoragePrefix {

    private StoragePrefix() {
    }

    /**
     * "" in the main process and before init2, "name_" in a process "package:name".
     */
    public static String processPrefix() {
        return CrashSightSdk.getProcessPrefix();
    }
}
