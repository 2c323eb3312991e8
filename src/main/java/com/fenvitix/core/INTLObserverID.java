/*
 * Numeric IDs that tell which result callback a module delivers, grouped in hundreds by module
 * like INTLMethodID, whose values they partly reuse. As static final int literals they are copied
 * into callers at compile time, so changing one requires rebuilding every user of it.
 */
package com.fenvitix.core;

public class INTLObserverID {
    public static final int INTL_OBSERVER_ID_AUTH_RESULT = 101;
    public static final int INTL_OBSERVER_ID_AUTH_BASE_RESULT = 102;
    public static final int INTL_OBSERVER_ID_AUTH_REALNAME = 103;
    public static final int INTL_OBSERVER_ID_AUTH_WAKE_UP = 104;
    public static final int INTL_OBSERVER_ID_AUTH_LOGOUT_PLUGIN = 105;
    public static final int INTL_OBSERVER_ID_AUTH_LOGIN_PLUGIN = 106;
    public static final int INTL_OBSERVER_ID_AUTH_ACCOUNT_RESULT = 107;
    public static final int INTL_OBSERVER_ID_AUTH_ID_TOKEN_RESULT = 108;
    /**
     * Jumps from 108 to 111; there is no auth observer for 109 or 110.
     */
    public static final int INTL_OBSERVER_ID_AUTH_PLUGIN_WEBVIEW_RESULT = 111;

    public static final int INTL_OBSERVER_ID_CUSTOMER_RESULT = 1101;

    public static final int INTL_OBSERVER_ID_COMPLIANCE_RESULT = 901;
    public static final int INTL_OBSERVER_ID_COMPLIANCE_CREDITCARD_CHECKOUT = 902;
    public static final int INTL_OBSERVER_ID_COMPLIANCE_REAL_NAME_RESULT = 903;
    public static final int INTL_OBSERVER_ID_COMPLIANCE_VERIFY_PARENT_RESULT = 904;
    /**
     * Compliance observers skip 905 and go straight to 906.
     */
    public static final int INTL_OBSERVER_ID_COMPLIANCE_ADULT_VERIFICATION_RESULT = 906;

    // friend
    public static final int INTL_OBSERVER_ID_FRIEND_BASE_RESULT = 201;
    public static final int INTL_OBSERVER_ID_FRIEND_QUERY_FRIEND_RESULT = 202;

    // webview
    public static final int INTL_OBSERVER_ID_WEBVIEW_RESULT = 301;
    public static final int INTL_OBSERVER_ID_WEBVIEW_JS_SHARE = 302;
    /**
     * Observer numbers do not mirror method numbers. Toolbar share is 304 here but 307 in
     * INTLMethodID, and JS share is 302 here but 304 there; 303 is unused in this block.
     */
    public static final int INTL_OBSERVER_ID_WEBVIEW_TOOLBAR_SHARE = 304;
    public static final int INTL_OBSERVER_ID_WEBVIEW_SHARE = 305;

    // notice
    public static final int INTL_OBSERVER_ID_NOTICE_RESULT = 501;

    // push
    public static final int INTL_OBSERVER_ID_PUSH_BASE_RESULT = 401;
    /**
     * Push has only two observer IDs, 401 and 402, compared with eleven push method IDs.
     */
    public static final int INTL_OBSERVER_ID_PUSH_RECEIVE_NOTIFICATION_RESULT = 402;

    // tools
    public static final int INTL_OBSERVER_ID_TOOLS_RESULT = 601;

    // analytics
    public static final int INTL_OBSERVER_ID_ANALYTICS_CRASH_EXTRA_MESSAGE = 701;

    // performance
    public static final int INTL_OBSERVER_ID_DEVICE_LEVEL = 703;

    // adjust
    public static final int INTL_OBSERVER_ID_ADJUST_ATTRS_CHANGED = 704;
    // lbs
    public static final int INTL_OBSERVER_ID_LBS_RESULT = 1201;
    // dns
    public static final int INTL_OBSERVER_ID_DNS_RESULT = 1401;

    // extend
    public static final int INTL_OBSERVER_ID_EXTEND_RESULT = 1301;

    // guild
    public static final int INTL_OBSERVER_ID_GUILD_RESULT = 1901;

    //display cutout
    public static final int INTL_OBSERVER_ID_CUTOUT_RESULT = 1501;

    // permission
    public static final int INTL_OBSERVER_ID_PERMISSION_RESULT = 2001;
}
