/*
 * Reads and writes configuration values through native lookups keyed by string and grouped by
 * project name. The two-argument helpers pin the project to PROJECT_INTL and then call the native
 * getConfig, getBool, getString or setConfig. The boolean, int and long getConfig overloads turn
 * the default into text, look it up through the String getConfig, and parse the text that comes
 * back.
 */
package com.fenvitix.api.config;

import com.fenvitix.foundation.INTLLog;

import java.util.HashMap;

public class INTLConfig {

    /**
     * Project names for the third argument of the native lookups; the helpers in this class pass
     * only PROJECT_INTL.
     */
    public static final String PROJECT_INTL = "INTL";
    public static final String PROJECT_APAS = "APAS";

    public static final int DEFAULT_AUTH_OVERTIME = 45;
    public static final int WATHSAPP_AUTH_OVERTIME = 300;
    public static final int WECHAT_AUTH_OVERTIME = 360;
    public static final int QQ_AUTH_OVERTIME = 90;
    /**
     * Config keys whose text equals the constant's own name, used as lookup keys.
     */
    public static final String ANALYTICS_AUTH_REPORT_ENABLE = "ANALYTICS_AUTH_REPORT_ENABLE";
    public static final String ADJUST_CHANNEL_START_EVENT_TOKEN_ANDROID = "ADJUST_CHANNEL_START_EVENT_TOKEN_ANDROID";
    public static final String ADJUST_LOGIN_EVENT_TOKEN_ANDROID = "ADJUST_LOGIN_EVENT_TOKEN_ANDROID";
    public static final String ADJUST_REGISTER_EVENT_TOKEN_ANDROID = "ADJUST_REGISTER_EVENT_TOKEN_ANDROID";
    public static final String AIHELP_ALWAYS_SHOW_HUMAN_SUPPORT = "AIHELP_ALWAYS_SHOW_HUMAN_SUPPORT";


    /**
     * Get Boolean Config.
     * 
     * @param key          - config file plist config key.
     * @param defaultValue - default value if key not found.
     * 
     * @return boolean
     */
    public static boolean getBool(final String key, boolean defaultValue) {
        return getBool(key, defaultValue, PROJECT_INTL);
    }

    /**
     * Unlike getBool, this goes through the string lookup: the default becomes "1" or "0", and
     * only an exact "1" counts as true, so a stored "true" or "yes" returns false, and if the
     * lookup hands the default text back, the default is what results.
     */
    public static boolean getConfig(final String key, boolean defaultValue) {
        String value = getConfig(key, defaultValue ? "1" : "0");
        return "1".equals(value);
    }

    /**
     * Get String Config.
     * 
     * @param key          - config file plist config key.
     * @param defaultValue - default value if key not found.
     * 
     * @return String
     */
    public static String getString(final String key, final String defaultValue) {
        return getString(key, defaultValue, PROJECT_INTL);
    }

    public static boolean setConfig(final HashMap<String, String> info) {
        return setConfig(info, PROJECT_INTL);
    }

    /**
     * The default is passed as text, e.g. 45 becomes "45" and parses back to 45; any text that is
     * not a plain decimal int, including null, ends in the catch and yields -1 rather than
     * defaultValue.
     */
    public static int getConfig(final String key, final int defaultValue) {
        String value = String.valueOf(defaultValue);
        int ret = -1;
        try {
            String retVal = getConfig(key, value);
            ret = Integer.parseInt(retVal);
        } catch (NumberFormatException e) {
            INTLLog.d("catch exception : " + e.getMessage());
        }
        return ret;
    }

    /**
     * Same pattern as the int overload with Long.parseLong, so values beyond int range parse here,
     * and unparseable text likewise yields -1.
     */
    public static long getConfig(final String key, final long defaultValue) {
        String value = String.valueOf(defaultValue);
        long ret = -1;
        try {
            String retVal = getConfig(key, value);
            ret = Long.parseLong(retVal);
        } catch (NumberFormatException e) {
            INTLLog.d("catch exception : " + e.getMessage());
        }
        return ret;
    }

    /**
     * Get String Config.
     * 
     * @param key          - config file plist config key.
     * @param defaultValue - default value if key not found.
     * 
     * @return String
     */
    public static String getConfig(final String key, final String defaultValue) {
        return getConfig(key, defaultValue, PROJECT_INTL);
    }

    /**
     * Native lookup that every String, int, long and boolean getConfig overload above ends in.
     */
    public static native String getConfig(final String key, final String defaultValue, final String project);

    public static native boolean getBool(final String key, boolean defaultValue, final String project);

    public static native boolean setConfig(final HashMap<String, String> info, final String project);

    public static native String getString(final String key, final String defaultValue, final String project);

    public static native boolean isINTLProductionEnvironment();


    /**
     * set Project ID.
     * 
     * @param newProjectID - ID.
     */
    public static native void setProjectID(final String newProjectID);

    /**
     * Get Twitter Config.
     * 
     * @return String
     */
    public static native String getTwitterUrl();

    public static native String getJSSDKCommonWebDomainUrl(final String path);
}
