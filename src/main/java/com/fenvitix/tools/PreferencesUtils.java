package com.fenvitix.tools;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's own preferences file. */
public class PreferencesUtils {
    public static final String PREFERENCES_NAME = "intl_sdk_preferences";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static Boolean getBoolean(Context context, String key, Boolean defaultValue) {
        SharedPreferences sp = preferences(context);
        return sp.contains(key) ? Boolean.valueOf(sp.getBoolean(key, false)) : defaultValue;
    }

    public static void putBoolean(Context context, String key, Boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
