package com.valneria.gpm.reporter;

/**
 * The one status holder that the agent hands to each module.
 */
public class TDMReportExecStatusHelper {
    private static final TDMReportExecStatusHelper INSTANCE = new TDMReportExecStatusHelper();

    public static TDMReportExecStatusHelper getInstance() {
        return INSTANCE;
    }
}
