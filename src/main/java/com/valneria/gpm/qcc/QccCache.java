/*
 * Reads and writes integer results in the private apm_qcc_cache_sp preferences, the same file
 * QccAgent clears when it rebuilds its fallback file. A cache version is stored in that file under
 * the key apm_qcc_cache_version, next to the quality entries.
 */
package com.valneria.gpm.qcc;

import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.gpm.utils.GPMLogger;

public class QccCache {
    private Context context;

    public QccCache(Context context) {
        this.context = context;
    }

    /**
     * Returns -111111 when the key is absent or when no context or preferences are available, so
     * callers cannot tell these cases apart.
     */
    public int getQualityCache(String key) {
        if (context == null) return -111111;

        SharedPreferences preferences = context.getSharedPreferences("apm_qcc_cache_sp", Context.MODE_PRIVATE);
        if (preferences == null) return -111111;

        int cache = preferences.getInt(key, -111111);
        return cache;
    }

    /**
     * Returns 0 both when no version is stored and when storage is unavailable.
     */
    public int getCacheVersion() {
        if (context == null) return 0;

        SharedPreferences preferences = context.getSharedPreferences("apm_qcc_cache_sp", Context.MODE_PRIVATE);
        if (preferences == null) return 0;

        return preferences.getInt("apm_qcc_cache_version", 0);
    }

    /**
     * A null key or context makes this a silent no-op. commit writes synchronously before the
     * method returns.
     */
    public void putQualityCache(String key, int value) {
        if (context == null) return;
        if (key == null) return;
        SharedPreferences preferences = context.getSharedPreferences("apm_qcc_cache_sp", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor == null) return;
            editor.putInt(key, value);
            editor.commit();
            GPMLogger.logDebugAndroid("writeQualityCache");
        } else {
            GPMLogger.logInfo("writeQualityCache error");
        }
    }

    public void setCacheVersion(int value) {
        if (context == null) return;
        SharedPreferences preferences = context.getSharedPreferences("apm_qcc_cache_sp", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor == null) return;
            editor.putInt("apm_qcc_cache_version", value);
            editor.commit();
            GPMLogger.logDebugAndroid("writeQualityCache");
        } else {
            GPMLogger.logInfo("writeQualityCache error");
        }
    }

}
