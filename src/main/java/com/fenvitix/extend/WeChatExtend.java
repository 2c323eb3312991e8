/*
 * Starts a WeChat login through the WeChatAuth singleton for this seqId, asking for the
 * snsapi_userinfo and snsapi_friend scopes, and adds a custom-info JSON that sets show_qrcode when
 * the WeChat app is known to be missing.
 */
package com.fenvitix.extend;

import com.fenvitix.WeChatAgentActivity;
import com.fenvitix.auth.WeChatAuth;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.foundation.Singleton;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public final class WeChatExtend {
    public static final String kReauthorizeWeChatFriendMethodName = "reauthorizeWeChatFriend";

    public WeChatExtend(String seqId) {
        INTLLog.i("[ " + seqId + "] WeChatExtend initialize");
    }

    public String reauthorizeWeChatFriend(String params, String seqId) {
        INTLLog.i("[" + seqId + "] WeChatExtend reauthorizeWeChatFriend");
        WeChatAuth weChatAuth = Singleton.getSingleton(WeChatAuth.class, seqId);
        if (weChatAuth != null) {
            IWXAPI wxApi = WeChatAgentActivity.mWXApi;
            String permission = "snsapi_userinfo,snsapi_friend";
            String customInfo = "";
            // A null mWXApi leaves customInfo empty, so the QR flag is set only when an API object
            // exists and reports the app as not installed.
            if (wxApi != null && !wxApi.isWXAppInstalled()) {
                customInfo = "{\"show_qrcode\":true}";
            }

            weChatAuth.loginWeChatChannel(permission, 1301, 1301, seqId, customInfo);
        } else {
            INTLLog.e("[ " + seqId + "] WeChatExtend error, no WeChatAuth singleton");
        }

        return "";
    }
}
