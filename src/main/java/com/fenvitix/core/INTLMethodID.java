/*
 * Numeric method IDs that name each SDK operation, grouped into blocks by module: auth in the
 * 100s, friend in the 200s, webview in the 300s, push in the 400s, notice in the 500s, tools and
 * cutout in the 600s, analytics, device and adjust in the 700s, compliance in the 900s, update in
 * the 1000s, customer in the 1100s, lbs in the 1200s, extend in the 1300s and dns in the 1400s.
 * Each value is unique within this class, but many also appear in INTLObserverID with another
 * meaning; for example, 101 is auto-login here and the auth result there.
 */
package com.fenvitix.core;

public class INTLMethodID {
    // auth
    public static final int INTL_METHOD_ID_AUTH_AUTOLOGIN = 101;
    /**
     * Every field is a static final int set from a literal, so the compiler copies the value into
     * each caller. Changing a number means recompiling every user of it, because an already-built
     * caller keeps the old value.
     */
    public static final int INTL_METHOD_ID_AUTH_LOGIN = 102;
    public static final int INTL_METHOD_ID_AUTH_BIND = 103;
    public static final int INTL_METHOD_ID_AUTH_GET_AUTH_RESULT = 104;
    public static final int INTL_METHOD_ID_AUTH_SWITCH_USER = 105;
    public static final int INTL_METHOD_ID_AUTH_QUERY_USER_INFO = 106;
    public static final int INTL_METHOD_ID_AUTH_LOGOUT = 107;
    public static final int INTL_METHOD_ID_AUTH_LOGIN_WITH_CONFIRM_CODE = 108;
    public static final int INTL_METHOD_ID_AUTH_WAKEUP = 109;
    public static final int INTL_METHOD_ID_AUTH_SCHEME = 110;
    public static final int INTL_METHOD_ID_AUTH_RESET_GUEST = 111;
    /**
     * Auth numbers leave gaps (126-129, 131, 142-152, 155, 157, 164, 166-178, 180-187). Check a
     * new auth ID against the whole block rather than taking the next number in sequence.
     */
    public static final int INTL_METHOD_ID_AUTH_QUERY_CAN_BIND = 112;
    public static final int INTL_METHOD_ID_AUTH_QUERY_ACTIVE_USER = 113;
    public static final int INTL_METHOD_ID_AUTH_SHOW_ACCOUNT_PICKER = 114;
    public static final int INTL_METHOD_ID_AUTH_CHECK_ACTIVE_USER = 115;
    public static final int INTL_METHOD_ID_AUTH_NEED_REFRESH_USER = 116;
    public static final int INTL_METHOD_ID_AUTH_REQUEST_VERIFY_CODE = 117;
    public static final int INTL_METHOD_ID_AUTH_RESET_PASSWORD = 118;
    public static final int INTL_METHOD_ID_AUTH_MODIFY_ACCOUNT = 119;
    public static final int INTL_METHOD_ID_AUTH_LOGIN_WITH_CODE = 120;
    public static final int INTL_METHOD_ID_AUTH_QUERY_REGISTER_STATUS = 121;
    public static final int INTL_METHOD_ID_AUTH_QUERY_VERIFY_CODE_STATUS = 122;
    public static final int INTL_METHOD_ID_AUTH_QUERY_IS_RECEIVE_EMAIL = 123;
    public static final int INTL_METHOD_ID_AUTH_REGISTER = 124;
    public static final int INTL_METHOD_ID_AUTH_MODIFY_PROFILE = 125;
    /**
     * Takes slot 130 inside the auth block, even though its name has no AUTH part.
     */
    public static final int INTL_METHOD_ID_QUERY_ID_TOKEN = 130;
    public static final int INTL_METHOD_ID_AUTH_UNBIND = 132;
    public static final int INTL_METHOD_ID_AUTH_QUERY_USERNAME_STATUS = 133;
    public static final int INTL_METHOD_ID_AUTH_QUERY_DATA_PROTECTION_ACCEPTANCE = 134;
    public static final int INTL_METHOD_ID_AUTH_MODIFY_DATA_PROTECTION_ACCEPTANCE = 135;
    public static final int INTL_METHOD_ID_AUTH_QUERY_ACCOUNT_PROFILE = 136;
    public static final int INTL_METHOD_ID_AUTH_LAUNCH_ACCOUNT_UI = 137;
    public static final int INTL_METHOD_ID_AUTH_QUERY_LEGAL_DOCUMENTS = 138;
    public static final int INTL_METHOD_ID_AUTH_MODIFY_LEGAL_DOCUMENTS = 139;
    public static final int INTL_METHOD_ID_AUTH_QUERY_BIND_INFO = 140;
    public static final int INTL_METHOD_ID_AUTH_CANCEL_ACCOUNT_DELETION = 141;
    public static final int INTL_METHOD_ID_AUTH_QUERY_ACCOUNT_REGISTRATION_INFO = 153;
    public static final int INTL_METHOD_ID_AUTH_AUTHORIZE_USING_PLUGIN_CACHE = 154;
    public static final int INTL_METHOD_ID_AUTH_UPGRADE_SACC_TO_LI = 158;
    public static final int INTL_METHOD_ID_AUTH_GET_LI_UID_TOKEN_FOR_CERT = 159;
    public static final int INTL_METHOD_ID_AUTH_LOGIN_WITH_VERIFY_CODE = 160;
    public static final int INTL_METHOD_ID_AUTH_BIND_WITH_VERIFY_CODE = 161;
    public static final int INTL_METHOD_ID_AUTH_BIND_USING_PLUGIN_CACHE = 162;
    public static final int INTL_METHOD_ID_AUTH_AUTO_LOGIN_FOR_LI = 163;
    /**
     * Declared after 163, but its value sits between 154 and 158. Source order here does not
     * follow numeric order.
     */
    public static final int INTL_METHOD_ID_AUTH_CANCEL_LI_DELETION = 156;
    public static final int INTL_METHOD_ID_AUTH_QUERY_NEED_UPGRADE = 165;
    public static final int INTL_METHOD_ID_AUTH_UPDATE_PGS_BIND_INFO = 179;
    public static final int INTL_METHOD_ID_AUTH_UNBIND_GARENA_SUBCHANNEL = 188;

    // customer
    public static final int INTL_METHOD_ID_CUSTOMER_INIT = 1101;

    /**
     * The FAQ display IDs continue the customer block at 1102-1104, although their names lack the
     * CUSTOMER prefix.
     */
    public static final int INTL_METHOD_ID_SHOW_ALLFAQSECTIONS = 1102;
    public static final int INTL_METHOD_ID_SHOW_FAQSECTION = 1103;
    public static final int INTL_METHOD_ID_SHOW_SINGLEFAQ = 1104;

    //compliance
    public static final int INTL_METHOD_ID_COMPLIANCE_SET_USERPROFILE = 901;
    public static final int INTL_METHOD_ID_COMPLIANCE_QUERY_USERStATUS = 902;
    public static final int INTL_METHOD_ID_COMPLIANCE_SET_ADULTHOOD = 903;//设置已成年状态
    public static final int INTL_METHOD_ID_COMPLIANCE_SET_EUAGREESTATUS = 904;
    public static final int INTL_METHOD_ID_COMPLIANCE_SEND_EMAIL = 905;
    public static final int INTL_METHOD_ID_COMPLIANCE_COMMMIT_BIRTHDAY = 906;
    public static final int INTL_METHOD_ID_COMPLIANCE_SET_PARENT_CERTIFICATE_STATUS = 907;//儿童认证状态更新
    public static final int INTL_METHOD_ID_COMPLIANCE_QUERY_ISEEA = 908;
    public static final int INTL_METHOD_ID_COMPLIANCE_VERIFY_CREDIT_CARD = 909;
    public static final int INTL_METHOD_ID_COMPLIANCE_INIT = 910;
    public static final int INTL_METHOD_ID_COMPLIANCE_INIT_WITH_PARAMS = 911;
    public static final int INTL_METHOD_ID_COMPLIANCE_SET_USER_INFO_WITH_AGE_STATUS = 912;
    public static final int INTL_METHOD_ID_COMPLIANCE_SET_USER_INFO_WITH_BIRTHDAY = 913;
    public static final int INTL_METHOD_ID_COMPLIANCE_QUERY_USER_INFO = 914;

    public static final int INTL_METHOD_ID_COMPLIANCE_QUERY_STRATEGY = 915;

    public static final int INTL_METHOD_ID_COMPLIANCE_VERIFY_REAL_NAME = 916; // 实名制验证

    /**
     * Compliance runs without gaps from 901 to 916, then this entry jumps to 925, leaving 917-924
     * unassigned here.
     */
    public static final int INTL_METHOD_ID_COMPLIANCE_VERIFY_ADULT = 925;

    // friend
    public static final int INTL_METHOD_ID_FRIEND_SHARE = 201;
    public static final int INTL_METHOD_ID_FRIEND_SEND_MESSAGE = 202;
    public static final int INTL_METHOD_ID_FRIEND_QUERY_FRIENDS = 203;

    // webview
    public static final int INTL_METHOD_ID_WEBVIEW_CLOSE_URL = 301;
    /**
     * Webview IDs run without gaps from 301 to 307. The matching observer numbers differ: toolbar
     * share is 307 here but 304 in INTLObserverID.
     */
    public static final int INTL_METHOD_ID_WEBVIEW_GET_ENCRYPT_URL = 302;
    public static final int INTL_METHOD_ID_WEBVIEW_JS_CALL = 303;
    public static final int INTL_METHOD_ID_WEBVIEW_JS_SHARE = 304;
    public static final int INTL_METHOD_ID_WEBVIEW_JS_SEND_MESSAGE = 305;
    public static final int INTL_METHOD_ID_WEBVIEW_JS_IS_APP_INSTALLED = 306;
    public static final int INTL_METHOD_ID_WEBVIEW_TOOLBAR_SHARE = 307;

    // notice
    public static final int INTL_METHOD_ID_NOTICE_REQUEST_DATA = 501;

    // push
    public static final int INTL_METHOD_ID_PUSH_REGISTER = 401;
    /**
     * Push IDs run from 401 to 411 with no gaps, so the next free push number is 412.
     */
    public static final int INTL_METHOD_ID_PUSH_UNREGISTER = 402;
    public static final int INTL_METHOD_ID_PUSH_SET_TAG = 403;
    public static final int INTL_METHOD_ID_PUSH_DELETE_TAG = 404;
    public static final int INTL_METHOD_ID_PUSH_ADD_LOCAL_NOTIFICATION = 405;
    public static final int INTL_METHOD_ID_PUSH_CLEAR_LOCAL_NOTIFICATIONS = 406;
    public static final int INTL_METHOD_ID_PUSH_NOTIFICATION_CALLBACK = 407;
    // 通知展示事件上报
    public static final int INTL_METHOD_ID_PUSH_NOTIFICATION_SHOW = 408;
    // 通知点击事件上报
    public static final int INTL_METHOD_ID_PUSH_NOTIFICATION_CLICK = 409;
    //设置账号映射关系
    public static final int INTL_METHOD_ID_PUSH_SET_ACCOUNT = 410;
    // 删除账号映射关系
    public static final int INTL_METHOD_ID_PUSH_DELETE_ACCOUNT = 411;

    // tools
    public static final int INTL_METHOD_ID_TOOLS_OPEN_DEEP_LINK = 601;
    /**
     * Tools uses 601 and 602, and display cutout takes 603 in the same hundreds range even though
     * it is declared under its own heading.
     */
    public static final int INTL_METHOD_ID_TOOLS_CONVERT_SHORT_URL = 602;

    // display cutout
    public static final int INTL_METHOD_ID_DISPLAY_CUTOUT = 603;

    // analytics
    public static final int INTL_METHOD_ID_ANALYTICS_CRASH_EXTRA_MESSAGE = 701;

    // device
    public static final int INTL_METHOD_ID_DEVICE_LEVEL = 703;

    // adjust
    public static final int INTL_METHOD_ID_ANALYTICS_ADJUST_ATTRS_CHANGED = 742;

    // lbs
    public static final int INTL_METHOD_ID_LBS_REQUEST_IPINFO = 1201;

    // dns
    public static final int INTL_METHOD_ID_DNS_QUERY_IP_BY_HOST = 1401;

    // extend
    public static final int INTL_METHOD_ID_EXTEND_INVOKE = 1301;


    // udpate
    public static final int INTL_METHOD_ID_UDPATE_START_REPO_NEW_VERSION_INFO = 1001;
    /**
     * Update IDs 1001-1004 keep the UDPATE spelling in their names, and any code that refers to
     * them must use that exact spelling.
     */
    public static final int INTL_METHOD_ID_UDPATE_PROGRESS = 1002;
    public static final int INTL_METHOD_ID_UDPATE_RESULT = 1003;
    public static final int INTL_METHOD_ID_UDPATE_OPTIONAL_REPO_INIT_RESULT = 1004;
}
