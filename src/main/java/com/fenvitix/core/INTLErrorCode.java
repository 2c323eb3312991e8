/*
 * Defines the return codes as int constants, and get maps each code to a readable name through a
 * switch; INTLDisplayCutout uses it to fill an empty ret_msg_.
 */
package com.fenvitix.core;

/**
 * Names of the return codes (ret_code_) that the plug-ins report. A code outside the table is
 * named by its number.
 */
public class INTLErrorCode {
    public static final int SUCCESS = 0;
    /**
     * UNKNOWN is the only negative code; the numbering has gaps (1, 4 to 6, and others), and those
     * values fall to the default name.
     */
    public static final int UNKNOWN = -1;
    public static final int CANCEL = 2;
    public static final int SYSTEM_ERROR = 3;
    public static final int NOT_SUPPORT = 7;
    public static final int NO_DATA = 8;
    public static final int INVALID_ARGUMENT = 11;
    public static final int PERMISSION_DENIED = 12;
    public static final int PERMISSION_IN_SETTINGS = 13;
    public static final int NEED_PLUGIN = 15;
    public static final int SERVICE_UNAVAILABLE = 16;
    public static final int NEED_CONFIG = 17;
    public static final int NOT_PERMITTED = 19;
    public static final int WEB_AUTH_FAILED = 20;
    public static final int AUTH_DENIED = 26;
    public static final int THIRD_PARTY_ERROR = 9999;

    /**
     * Each listed constant returns its own name; any other value gets the "ERROR_" prefix, e.g.
     * get(5) gives "ERROR_5" and get(-2) gives "ERROR_-2".
     */
    public static String get(int code) {
        switch (code) {
            case SUCCESS: return "SUCCESS";
            case UNKNOWN: return "UNKNOWN";
            case CANCEL: return "CANCEL";
            case SYSTEM_ERROR: return "SYSTEM_ERROR";
            case NOT_SUPPORT: return "NOT_SUPPORT";
            case NO_DATA: return "NO_DATA";
            case INVALID_ARGUMENT: return "INVALID_ARGUMENT";
            case PERMISSION_DENIED: return "PERMISSION_DENIED";
            case PERMISSION_IN_SETTINGS: return "PERMISSION_IN_SETTINGS";
            case NEED_PLUGIN: return "NEED_PLUGIN";
            case SERVICE_UNAVAILABLE: return "SERVICE_UNAVAILABLE";
            case NEED_CONFIG: return "NEED_CONFIG";
            case NOT_PERMITTED: return "NOT_PERMITTED";
            case WEB_AUTH_FAILED: return "WEB_AUTH_FAILED";
            case AUTH_DENIED: return "AUTH_DENIED";
            case THIRD_PARTY_ERROR: return "THIRD_PARTY_ERROR";
            default: return "ERROR_" + code;
        }
    }
}
