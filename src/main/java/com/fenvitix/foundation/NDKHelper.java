package com.fenvitix.foundation;

/**
 * Loads the SDK's native core, which implements the natives of INTLConfig, INTLAuth, INTLTools
 * and IT. Loading is tried once; later calls only answer whether it succeeded.
 */
public class NDKHelper {
    public static final String CORE_LIBRARY = "INTLSDK";

    private static boolean sTried = false;
    private static boolean sLoaded = false;

    public static synchronized void loadSO() {
        if (sTried) {
            return;
        }
        sTried = true;
        try {
            System.loadLibrary(CORE_LIBRARY);
            sLoaded = true;
            INTLLog.i("lib" + CORE_LIBRARY + ".so loaded");
        } catch (UnsatisfiedLinkError e) {
            INTLLog.e("load lib" + CORE_LIBRARY + ".so failed : " + e.getMessage());
        }
    }

    public static synchronized boolean checkSOLoaded() {
        return sLoaded;
    }
}
