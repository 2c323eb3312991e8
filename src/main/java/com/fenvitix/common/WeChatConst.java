/*
 * Fixed identifiers for one login channel: its names, numeric id, the config key for its app id,
 * and scope strings. The default scope is the user-info scope plus a second, comma-separated
 * entry.
 */
package com.fenvitix.common;

public class WeChatConst {
    public static final String WECHAT_PACKAGE_NAME = "com.tencent.mm";
    public static final String INTL_WECHAT_CHANNEL = "WeChat";
    public static final int INTL_WECHAT_CHANNEL_ID = 1;
    public static final String INTL_WECHAT_PLUGIN = "INTLWeChat";
    public static final String WECHAT_APP_ID = "WECHAT_APP_ID";
    public static final String WECHAT_USER_INFO_SCOPE = "snsapi_userinfo";
    public static final String WECHAT_DEFAULT_SCOPE = "snsapi_userinfo,snsapi_friend";
    public static final String INTL_WECHAT_LOGIN = "WeChatLogin";
}
