/*
 * Sends named analytics events through TDMReportHelper, filling in the openid from the GemModule
 * when the caller's map lacks it. reportInitEvent builds the init event's two fields and hands
 * them to reportEvent.
 */
package com.valneria.gpm.gem.base.report;

import com.valneria.gpm.gem.GemModule;
import com.valneria.gpm.gem.base.utils.CollectionCompat;
import com.valneria.gpm.reporter.TDMReportHelper;
import com.valneria.gpm.utils.GPMLogger;

import java.util.Map;

public final class GemReportHelper {
    private final boolean enabled;
    private final GemModule gemModule;

    public GemReportHelper(boolean enabled, GemModule gemModule) {
        this.enabled = enabled;
        this.gemModule = gemModule;
    }

    public void reportEvent(String eventName, Map eventInfos) {
        try {
            // A null name or map logs code -2 and sends nothing.
            if (null == eventName || null == eventInfos) {
                GPMLogger.logWarning("[GemReportHelper] reportEvent: null == eventName || null == eventInfos");
                GPMLogger.logWithCode(-2, "ReportEvent");
                return;
            }

            final TDMReportHelper tdmReportHelper = new TDMReportHelper(eventName);
            GPMLogger.logVerbose("[GemReportHelper] reportEvent: " + eventName);

            // The caller's map is changed in place. Code 1 marks an openid added here, and code 0
            // one the caller supplied. With no module the event still goes out without an openid.
            if (!eventInfos.containsKey("openid")) {
                if (null == gemModule) {
                    GPMLogger.logWarning("[GemReportHelper] reportEvent: null == mGemModule");
                } else {
                    GPMLogger.logWithCode(1, "ReportEvent");
                    eventInfos.put("openid", gemModule.getOpenId());
                }
            } else {
                GPMLogger.logWithCode(0, "ReportEvent");
            }

            // Keys and values are cast to String. Any other type throws ClassCastException, which
            // the catch below logs, so complete and report are skipped.
            for (Object obj : eventInfos.entrySet()) {
                Map.Entry each = (Map.Entry)obj ;
                String key = (String)each.getKey() ;
                String val = (String)each.getValue();
                tdmReportHelper.addInfo(key, val);
                GPMLogger.logVerbose("[GemReportHelper] " + key + ": " + val);
            }
            tdmReportHelper.complete();
            tdmReportHelper.report();
        } catch (Exception e) {
            GPMLogger.logInfo("[GemReportHelper] exception:" + e);
        }
    }

    public void reportInitEvent(int createTime, boolean debug) {
        // For example, createTime 120 and debug false give create_time "120" and debug "false".
        Map params = CollectionCompat.newMap(2);
        params.put("create_time", String.valueOf(createTime));
        params.put("debug", String.valueOf(debug));
        reportEvent("gsdk_init", params);
    }
}
