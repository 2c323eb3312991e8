/*
 * Callback for reporting warm-up events, where each event kind comes with a variable list of
 * untyped values.
 */
package com.valneria.gpm.matrix.backtrace;

public interface WarmUpReporter {
    enum ReportEvent {
        WarmedUp,
        CleanedUp,
        WarmUpThreadBlocked,
        WarmUpFailed,
        WarmUpDuration,
        ConsumeRequestDuration,
        DiskUsage,
    }

    void reportEvent(ReportEvent event, Object... values);
}
