/*
 * Reads the "CHANNEL" value from the app manifest's meta-data as a string. It returns "" when the
 * bundle or key is missing or the package lookup throws.
 */
package com.valneria.gpm.gem.base.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The app's distribution channel: the manifest meta-data "CHANNEL", else "".
 */
public class AppInfoHelper {
    public static String getAppChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("CHANNEL") != null) {
                // String.valueOf also turns a non-string meta-data value, such as a number, into
                // its text.
                return String.valueOf(info.metaData.get("CHANNEL"));
            }
        } catch (Exception e) {
            // no channel
        }
        return "";
    }
}
