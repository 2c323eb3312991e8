/*
 * Routes messages posted by a web page in a WebView to plugin result callbacks, choosing the reply
 * by message type code. handleMsg reads the observer id, method id and sequence id from the extra
 * JSON, builds an INTLWebViewRet or INTLResult for the type, and passes it to pluginRetCallback.
 * Several types first check the page URL with IT.isWhitelistedUrl and, if it fails, send code 19
 * with a refusal message in place of the page data. Share types look up a channel module and
 * either forward the request under observer 305 or report an error through onJniNotify.
 */
package com.fenvitix.webview;

import android.app.Activity;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.api.webview.INTLWebViewRet;
import com.fenvitix.common.WebViewUtil;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.INTLModules;
import com.fenvitix.tools.IT;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state; every member is static, so calls from any thread share only what the IT, INTLSDK
 * and INTLModules helpers hold.
 */
public class WebViewMsgUtils {

    /**
     * Any type not matched below falls to default, so it is only logged and no callback is sent.
     */
    public static void handleMsg(int msg_type_, String msg_json_data_, String url, String extra_json_) {
        INTLLog.i("msgType=" + msg_type_ + ", jsonMsg=" + msg_json_data_ + ", url=" + url + ", extraJson=" + extra_json_);

        // Most cases reply to this observerId, but cases 116, 117, 106 and 108 reply to fixed
        // observer ids and ignore it.
        int observerId = IT.getJsonInt(extra_json_, "INTL_KEY_OBSERVER_ID");
        int method_id = IT.getJsonInt(extra_json_, "INTL_KEY_METHOD_ID");
        String seqId = IT.getJsonString(extra_json_, "INTL_KEY_SEQ_ID");

        switch (msg_type_) {
            case 121: {
                INTLWebViewRet webViewRet = new INTLWebViewRet();
                webViewRet.msg_type_ = msg_type_;
                webViewRet.msg_json_data_ = msg_json_data_;
                webViewRet.ret_code_ = 0;
                webViewRet.ret_msg_ = "js call captcha result";
                // A method id of -1 is replaced by a per-type default, e.g. -1 gives 303 while 42
                // stays 42.
                webViewRet.method_id_ = method_id == -1 ? 303 : method_id;
                pluginRetCallback(observerId, webViewRet, seqId);
                break;
            }
            // 绑定真实姓名
            case 116: {
                INTLLog.i("real name verify notify:" + msg_json_data_);
                INTLResult intlResult;
                // A page that fails the whitelist gets code 19 and a fixed message, so its JSON is
                // not passed on to the observer.
                if (!IT.isWhitelistedUrl(url)) {
                    intlResult = new INTLResult(916, 19);
                    intlResult.ret_msg_ = "url not permitted to access INTL";
                } else {
                    intlResult = new INTLResult(916, 0);
                    intlResult.ret_msg_ = msg_json_data_;
                }
                // Replies to observer 903 with result id 916, whatever observer id the extra JSON
                // carried.
                pluginRetCallback(903, intlResult, seqId);
                break;
            }
            // 成年认证
            case 117: {
                INTLLog.i("adult verify notify:" + msg_json_data_);
                INTLResult intlResult;
                if (!IT.isWhitelistedUrl(url)) {
                    intlResult = new INTLResult(925, 19);
                    intlResult.ret_msg_ = "url not permitted to access INTL";
                } else {
                    intlResult = new INTLResult(925, 0);
                    intlResult.ret_msg_ = msg_json_data_;
                }
                pluginRetCallback(906, intlResult, seqId);
                break;
            }

            case 101: {
                INTLWebViewRet webViewRet = new INTLWebViewRet();
                webViewRet.msg_type_ = msg_type_;
                webViewRet.msg_json_data_ = msg_json_data_;
                webViewRet.ret_code_ = 0;
                webViewRet.ret_msg_ = "js call webview nativie";
                // Unlike 121 and 111, the method id here is fixed at 303 and the extra method id
                // is ignored.
                webViewRet.method_id_ = 303;
                pluginRetCallback(observerId, webViewRet, seqId);
                break;
            }
            case 102:
            case 103:
                processWebViewShare(seqId, msg_type_, msg_json_data_);
                break;
            case 106: {
                INTLLog.i("RealName notify:" + msg_json_data_);
                if (!IT.isWhitelistedUrl(url)) {
                    INTLResult intlResult = new INTLResult(19);
                    intlResult.ret_msg_ = "url not permitted to access INTL";
                    pluginRetCallback(103, intlResult, seqId);
                    break;
                }
                // fromH5AuthResult turns the page's "flag" and "desc" fields into the result; see
                // that method for the mapping.
                pluginRetCallback(103, fromH5AuthResult(msg_json_data_), seqId);
                break;
            }
            case 111: {
                INTLWebViewRet webViewRet = new INTLWebViewRet();
                webViewRet.msg_type_ = msg_type_;
                webViewRet.msg_json_data_ = msg_json_data_;
                webViewRet.method_id_ = method_id == -1 ? 303 : method_id;
                // Cases 111 and 113 also forward the extra JSON, which 101 and 121 do not.
                webViewRet.extra_json_ = extra_json_;

                if (!IT.isWhitelistedUrl(url)) {
                    webViewRet.ret_code_ = 19;
                    webViewRet.ret_msg_ = "url not permitted to access INTL";
                } else {
                    webViewRet.ret_code_ = 0;
                    webViewRet.ret_msg_ = "js send result";
                }

                pluginRetCallback(observerId, webViewRet, seqId);
                break;
            }
            case 21: {
                INTLLog.i("android closewebview seqId=" + seqId);
                // For observer 906, closing is reported as code 2 "cancel by the user"; any other
                // observer gets msg_type 100 with method id defaulting to 301.
                if (observerId == 906) {
                    INTLResult intlResult = new INTLResult(2);
                    intlResult.ret_msg_ = "cancel by the user";
                    pluginRetCallback(observerId, intlResult, seqId);
                } else {
                    INTLWebViewRet webViewRet = new INTLWebViewRet();
                    webViewRet.msg_type_ = 100;
                    webViewRet.ret_code_ = 0;
                    webViewRet.ret_msg_ = "close webview";
                    webViewRet.method_id_ = method_id == -1 ? 301 : method_id;
                    webViewRet.extra_json_ = extra_json_;
                    pluginRetCallback(observerId, webViewRet, seqId);
                }

                // Runs after either branch, so the keep-alive service stops once the close has
                // been reported.
                WebViewUtil.stopKeepAliveService();
                break;
            }

            case 108: {//信用卡支付
                INTLLog.i("CREDITCARD_CHECKOUT notify:" + msg_json_data_);
                if (!IT.isWhitelistedUrl(url)) {
                    INTLResult intlResult = new INTLResult(909, 19);
                    intlResult.ret_msg_ = "url not permitted to access INTL";
                    pluginRetCallback(902, intlResult, seqId);
                    break;
                }
                try {
                    int retCode = 0;
                    JSONObject jsonObject = new JSONObject(msg_json_data_);
                    // A false "Status" gives retCode -1. If the JSON does not parse or has no
                    // "Status", getBoolean throws, the catch only prints the trace, and no result
                    // is sent.
                    if (!jsonObject.getBoolean("Status")) {
                        retCode = -1;
                    }
                    pluginRetCallback(902, new INTLResult(909, retCode), seqId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 114:// 判断是否安装app
                // The page JSON is passed to IT.isAppInstalledNative, and the answer goes back as
                // the text "true" or "false" in ret_msg_.
                boolean isInstalled = IT.isAppInstalledNative(msg_json_data_);
                INTLWebViewRet webViewRet = new INTLWebViewRet();
                webViewRet.msg_type_ = msg_type_;
                webViewRet.msg_json_data_ = msg_json_data_;
                webViewRet.ret_code_ = 0;
                webViewRet.ret_msg_ = String.valueOf(isInstalled);
                webViewRet.method_id_ = 306;
                pluginRetCallback(observerId, webViewRet, seqId);
                WebViewUtil.stopKeepAliveService();
                break;
            case 113:
                // This reuses the webViewRet declared under case 114, since unbraced cases share
                // the switch's scope; each case assigns a new object before use.
                webViewRet = new INTLWebViewRet();
                webViewRet.msg_type_ = msg_type_;
                webViewRet.msg_json_data_ = msg_json_data_;
                webViewRet.method_id_ = method_id == -1 ? 303 : method_id;
                webViewRet.extra_json_ = extra_json_;

                if (!IT.isWhitelistedUrl(url)) {
                    webViewRet.ret_code_ = 19;
                    webViewRet.ret_msg_ = "url not permitted to access INTL";
                } else {
                    webViewRet.ret_code_ = 0;
                    webViewRet.ret_msg_ = "js send result";
                }

                pluginRetCallback(observerId, webViewRet, seqId);
                break;

            case 24:
                webViewRet = new INTLWebViewRet();
                // Case 24 is reported as msg_type 109 with code 1501 and the page data as the
                // message, under method id 301.
                webViewRet.msg_type_ = 109;
                webViewRet.ret_code_ = 1501;
                webViewRet.ret_msg_ = msg_json_data_;
                webViewRet.method_id_ = 301;
                pluginRetCallback(observerId, webViewRet, seqId);
                WebViewUtil.stopKeepAliveService();

                break;

            default:
                break;
        }


    }

    /**
     * A flag of 0 gives INTLResult(0). Any other flag gives code 20 with the flag and desc, e.g.
     * {"flag":3,"desc":"x"} gives INTLResult(20, 3, "x").
     */
    private static INTLResult fromH5AuthResult(String h5AuthResult) {
        int flag = IT.getJsonInt(h5AuthResult, "flag");
        if (flag == 0) {
            return new INTLResult(0);
        } else {
            return new INTLResult(20, flag, IT.getJsonString(h5AuthResult, "desc"));
        }
    }

    /**
     * Catches Throwable, so an error inside the observer callback is printed and never reaches
     * handleMsg or its caller.
     */
    private static void pluginRetCallback(int observerId, INTLResult intlResult, String seqId) {
        try {
            IT.onPluginRetCallback(observerId, intlResult, seqId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports share errors. The toast path only shows a message from the error code and sends no
     * callback; otherwise the result gets method id 304 and goes to observer 301.
     */
    private static void onJniNotify(String seqId, final boolean isToastShow, final INTLWebViewRet webViewRet) {
        if (isToastShow) {
            final Activity activity = INTLSDK.getActivity();
            if (activity != null) {
                // The toast is posted with runOnUiThread because Android UI work must run on the
                // main thread, and handleMsg may be called from another one. The activity and
                // result are final so the Runnable can capture them.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShareManager.showToast(activity.getApplicationContext(), webViewRet.ret_code_);
                    }
                });
            } else {
                INTLLog.e("INTLSDK.getActivity() return null");
            }
        } else {
            INTLLog.i("WebViewIPCActivity onJniResult:" + webViewRet.toString());
            webViewRet.method_id_ = 304;
            pluginRetCallback(301, webViewRet, seqId);
        }
    }

    private static void processWebViewShare(String seqId, int msgType, String msgDataJson) {
        //获取的插件id
        String channel = IT.getJsonString(msgDataJson, "channel");
        // For example, channel "Foo" gives "com.fenvitix.friend.FooFriend".
        String package_name = String.format("com.fenvitix.friend.%sFriend", channel);
        INTLLog.i("packageName:" + package_name);
        // These three fields are read before the module lookup, so they are available to both the
        // success and error paths.
        boolean isToastShow = IT.getJsonBoolean(msgDataJson, "isToastShow");
        int fromType = IT.getJsonInt(msgDataJson, "from_key");
        String description = IT.getJsonString(msgDataJson, "desc");
        // A null module means no class exists for the channel name, and that case is reported as
        // code 15.
        FriendInterface friendInterface = INTLModules.getInstance().getChannelInstance(FriendInterface.class, package_name, seqId, false);
        if (friendInterface != null) {
            INTLFriendReqInfo reqInfo;
            try {
                // Parsing can throw JSONException; that case is reported as code 11 through
                // onJniNotify, using the isToastShow read above.
                reqInfo = new INTLFriendReqInfo(msgDataJson);

                // Round-trips the request through its JSON form and adds four keys. For example,
                // channel "Foo", from_key 2 and type 102 give channel "Foo", fromType 2 and
                // shareType 102, plus description.
                JSONObject jsonObject_ = new JSONObject(reqInfo.toJSONString());
                jsonObject_.put("channel", channel);
                jsonObject_.put("fromType", fromType);
                jsonObject_.put("shareType", msgType);
                jsonObject_.put("description", description);
                INTLWebViewRet webViewRet = new INTLWebViewRet();
                webViewRet.extra_json_ = jsonObject_.toString();
                // Only extra_json_ is filled in; the receiver of observer 305 gets the whole share
                // request from that JSON.
                pluginRetCallback(305, webViewRet, seqId);
            } catch (JSONException e) {
                INTLLog.e("parse INTLFriendReqInfo with json(" + msgDataJson + ") error!");
                onJniNotify(seqId, isToastShow, new INTLWebViewRet(11));
            }
        } else {
            INTLLog.e("no plugin (" + package_name + ") include!");
            INTLWebViewRet webViewRet = new INTLWebViewRet(15);
            onJniNotify(seqId, isToastShow, webViewRet);
        }
    }
}
