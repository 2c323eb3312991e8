package com.dravovik.crashsight.crashreport.common.strategy;

import android.content.Context;

import com.dravovik.crashsight.CrashModule;
import com.dravovik.crashsight.crashreport.common.db.DbManager;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.crash.cc.CcStrategy;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The cloud-control strategy of this device. CcStrategy keeps the last one received in the
 * database (prefs module MODULE_ID, key KEY_STRATEGY) as the JSON text it also keeps in
 * ComInfoManager.strategyStr; loadLocalStrategy applies it at start.
 */
public class StrategyManager {

    public static final int MODULE_ID = 1002;
    public static final String KEY_STRATEGY = "cc_strategy";

    private static StrategyManager sInstance;

    private StrategyManager() {
    }

    public static synchronized StrategyManager init(Context context, List<CrashModule> modules) {
        sInstance = new StrategyManager();
        return sInstance;
    }

    /**
     * Applies the kept strategy; with none kept, CcStrategy stays at its defaults. A kept strategy
     * that can't be read (e.g. text that isn't JSON) is logged and applied no further.
     */
    public void loadLocalStrategy() {
        DbManager dbManager = DbManager.getInstance();
        Map<String, byte[]> prefs = dbManager == null ? null : dbManager.loadPrefs(MODULE_ID, null, true);
        byte[] data = prefs == null ? null : prefs.get(KEY_STRATEGY);
        if (data == null) {
            ELog.info("[strategy] no local strategy, using defaults");
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            Map<String, String> map = new HashMap<String, String>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
            CcStrategy.getInstance().onHandleStrategyReceived(map);
            ELog.info("[strategy] local strategy applied, %d keys", map.size());
        } catch (Throwable e) {
            ELog.error("[strategy] local strategy refused");
            ELog.error(e);
        }
    }
}
