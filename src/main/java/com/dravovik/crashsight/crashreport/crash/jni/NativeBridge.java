package com.dravovik.crashsight.crashreport.crash.jni;

import com.dravovik.crashsight.crashreport.common.utils.ELog;

/**
 * Java side of the native crash library. getInstance() is null while that library can't be
 * loaded, and callers then skip the native work.
 */
public class NativeBridge {

    public static final String LIB_NAME = "CrashSight";

    private static NativeBridge sInstance;
    private static boolean triedLoad = false;

    private NativeBridge() {
    }

    public static synchronized NativeBridge getInstance() {
        if (!triedLoad) {
            triedLoad = true;
            try {
                System.loadLibrary(LIB_NAME);
                sInstance = new NativeBridge();
            } catch (Throwable e) {
                ELog.warn("[native] lib%s not loaded: %s", LIB_NAME, e.getMessage());
            }
        }
        return sInstance;
    }

    /**
     * Hands the native side an ELF file whose build info it keeps for symbolizing.
     */
    public void bufferElfInfo(String path) {
        nativeBufferElfInfo(path);
    }

    private native void nativeBufferElfInfo(String path);
}
