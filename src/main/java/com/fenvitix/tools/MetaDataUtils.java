package com.fenvitix.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fenvitix.foundation.INTLLog;

/**
 * Reads &lt;meta-data&gt; of the manifest as text; an absent key gives the default.
 */
public class MetaDataUtils {
    public static String readFromActivity(Activity activity, String key, String defaultValue) {
        try {
            ActivityInfo info = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            return read(info.metaData, key, defaultValue);
        } catch (PackageManager.NameNotFoundException e) {
            INTLLog.e("read activity meta-data " + key + " failed : " + e.getMessage());
            return defaultValue;
        }
    }

    public static String readFromApplication(Context context, String key, String defaultValue) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return read(info.metaData, key, defaultValue);
        } catch (PackageManager.NameNotFoundException e) {
            INTLLog.e("read application meta-data " + key + " failed : " + e.getMessage());
            return defaultValue;
        }
    }

    private static String read(Bundle metaData, String key, String defaultValue) {
        if (metaData == null || !metaData.containsKey(key)) {
            return defaultValue;
        }
        Object value = metaData.get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }
}
