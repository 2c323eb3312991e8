package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.belmeno.tgpatask.TransceiverManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The device facts a task may report on the server's request (its sensitiveInfo keys). They are
 * personal data: each is reported only after the player agreed (setUserAgreed), else as "".
 */
public final class SensitiveInfoMaganer {
    private static volatile boolean userAgreed = false;

    private SensitiveInfoMaganer() {
    }

    public static void setUserAgreed(boolean agreed) {
        userAgreed = agreed;
    }

    /** Known keys: model, brand, os_version, android_id; others are left out. */
    public static Map<String, String> getGdprInfo(String[] keys) {
        Map<String, String> info = new HashMap<>();
        for (String raw : keys) {
            String key = raw.trim();
            String value = value(key);
            if (value != null) {
                info.put(key, userAgreed ? value : "");
            }
        }
        return info;
    }

    private static String value(String key) {
        switch (key) {
            case "model":
                return Build.MODEL;
            case "brand":
                return Build.BRAND;
            case "os_version":
                return Build.VERSION.RELEASE;
            case "android_id":
                Context context = TransceiverManager.getInstance().getAppContext();
                return context == null ? "" : String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            default:
                return null;
        }
    }
}
