/*
 * Runs a WeChat sign-in on one of two paths, chosen from the call's extra JSON. On the app path, a
 * SendAuth request goes through the IWXAPI, and the answer comes back to a handler stored in
 * WeChatAgentActivity's message queue. On the QR path, a signature is requested first; a call
 * whose extra JSON already holds that signature starts a diff-device OAuth, whose listener
 * callbacks show and close WeChatQRCodeActivity. Every outcome goes out through
 * IT.onPluginRetCallback: success under 106 with the code in plugin data, failure under 101, or
 * under 1301 for friend reauthorization. loginWeChatChannel stores the method id, seq id and extra
 * JSON that all later callbacks read.
 */
package com.fenvitix.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.fenvitix.WeChatAgentActivity;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.extend.INTLExtendResult;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.auth.TokenRefreshInterface;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.fenvitix.tools.permission.StringUtils;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatAuth implements AuthInterface,OAuthListener, TokenRefreshInterface {

    /**
     * Result of checkShouldRunWXQRCodeWhichProgress: NotQRCode selects the app path, and the other
     * three are the stages of the QR path.
     */
    public enum WXCheckType {
        NotQRCode,
        GetSignature,
        GetSignatureSuccess,
        GetSignatureFailed,
    }
    /**
     * Key of the login handler in WeChatAgentActivity.mWeChatMessagesQueue; both onReq and onResp
     * remove the entry under this key.
     */
    public static final int WECHAT_LOGIN_CALLBACK              = 3;
    /**
     * Extra-JSON keys read by checkShouldRunWXQRCodeWhichProgress to pick the QR stage.
     */
    public static final String IS_GOT_WXSIG                    = "is_got_wxsig";
    public static final String WX_SIG                          = "wx_sig";
    /**
     * Keys read by getWXQRCode from the extra JSON; WX_SIG is read there too.
     */
    public static final String JSON_WX_RANDOM                  = "wx_random";
    public static final String JSON_WX_TIMESTAMP               = "wx_timestamp";
    public static final String JSON_APP_ID                     = "app_id";
    /**
     * Keys written by getWXSignature into the request it passes to INTLAuth.
     */
    public static final String JSON_SEQ_ID                     = "seq_id_";
    public static final String JSON_CHANNEL                    = "channel_";
    public static final String JSON_EXTRA_JSON                 = "extra_json_";
    public static final String JSON_METHOD_ID                  = "method_id_";
    public static final String NO_APP_SHOW_QRCODE              = "show_qrcode";
    public static final String QRCODE_LABEL_TEXT               = "qrcode_label";
    /**
     * Fallback label text, used when the extra JSON has no qrcode_label key.
     */
    public static final String QRCODE_LABEL_TEXT_STRING        = "Please use WeChat to scan the code";
    public static final String QRCODE_BACK_TEXT                = "qrcode_back_name";
    public static final String QRCODE_BACK_TEXT_STRING         = "Back";

    /**
     * Hands the QR image to WeChatQRCodeActivity, which is started by intent and has no reference
     * to this instance. onCreate copies the buffer and then sets it back to null.
     */
    public static byte[] qrBitmapBuffer                        = null;
    /**
     * Set on every checkShouldRunWXQRCodeWhichProgress call that parses its JSON, and passed to
     * the QR screen as the descString and backString extras.
     */
    public static String qrTextString                          = "";
    public static String qrBackString                          = "";
    /**
     * Default and config key read by isAutoRefreshTokenEnabled.
     */
    private static final boolean WECHAT_DEFAULT_TOKEN_REFRESH_ENABLE    = true;
    private static final String WECHAT_AUTO_REFRESH_ENABLE             = "WECHAT_AUTO_REFRESH_ENABLE";

    private IWXAPI   mIWXApi                                   = null;
    /**
     * Set by loginWeChatChannel; 1301 marks a friend reauthorization, which changes both result
     * builders.
     */
    private int      mMethodID                                 = -1;
    private int      mObserverID                               = -1;
    private String   mSeqID                                    = "";
    private String   mExtraJSON                                = "";

    private int      mWXCheckTypeGetSignature                  = 1;
    private int      mWXCheckTypeGetQRCode                     = 2;

    /**
     * The constructor registers nothing; the receiver built here is registered only in
     * onAuthGotQrcode.
     */
    public WeChatAuth(final String seqID)
    {
        INTLLog.i("[ " + seqID + " ] WeChatLogin Login initialize start ");
        if(mIWXApi == null){
            WeChatAgentActivity.initialWXEnv(INTLSDK.getActivity());
            // This can still be null; the app path in loginWeChatChannel checks it and reports
            // status 17, code 13.
            mIWXApi = WeChatAgentActivity.mWXApi;
            this.oauth = DiffDevOAuthFactory.getDiffDevOAuth();
        }

        // Turns the QR screen's broadcast (back, back text, bad image, or close without a scan)
        // into a cancel: the QR auth is stopped and status 2, code 2 is reported.
        mWeChatAuthReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                INTLLog.i("[ " + mSeqID + " ] WeChat login user cancel!");
                // The receiver unregisters itself first. The screen can broadcast twice, from
                // onBackPressed and again from onDestroy, so the second broadcast finds no
                // receiver and no second cancel is reported.
                INTLSDK.getActivity().getApplicationContext().unregisterReceiver(mWeChatAuthReceiver);
                oauth.stopAuth();
                notifyWeChatErrorResult(2, 2, "User Cancelled");
            }
        };
    }


    private boolean isReauthorizeWeChatFriend() {
        return mMethodID == 1301;
    }

    /**
     * For friend reauthorization, an INTLExtendResult carrying only the status is sent under 1301,
     * and code and message are dropped. Otherwise an INTLAuthResult with channel WeChat, id 1,
     * status, code and message is sent under 101. Example: a denied app login gives status 26 with
     * WeChat's errCode.
     */
    private void notifyWeChatErrorResult(final int status, final int code, final String message) {
        INTLResult result;
        int methodId;
        if (isReauthorizeWeChatFriend()) {
            result = new INTLExtendResult(mMethodID, status, "WeChat", "reauthorizeWeChatFriend");
            methodId = 1301;
        } else {
            INTLAuthResult authResult = new INTLAuthResult(mMethodID, status, code, message);
            authResult.channel_   = "WeChat";
            authResult.channelid_ = 1;
            result = authResult;
            methodId = 101;
        }
        // WeChat login fail.
        IT.onPluginRetCallback(methodId, result, mSeqID);
    }

    /**
     * Must run before sendReq so the response has a handler to reach; seqID is captured for
     * logging only.
     */
    private void setWXClientCallback(final String seqID) {
        INTLLog.i("[ " + seqID + " ] setWXClientCallback");
        WeChatAgentActivity.mWeChatMessagesQueue.put(WECHAT_LOGIN_CALLBACK, new IWXAPIEventHandler(){
            @Override
            public void onReq(BaseReq baseReq) {
                INTLLog.i("[ " + seqID + " ] IWXAPIEventHandler onReq");
                // A request instead of a response removes the handler without reporting anything.
                WeChatAgentActivity.mWeChatMessagesQueue.delete(WECHAT_LOGIN_CALLBACK);
            }

            @Override
            public void onResp(BaseResp baseResp) {
                wxCallbackOnResp(baseResp, seqID);
            }
        });
    }

    private void wxCallbackOnResp(final BaseResp baseResp, final String seqID) {
        INTLLog.i("[ " + seqID + " ] IWXAPIEventHandler onResp");
        if(baseResp == null){
            INTLLog.e("[ "+ seqID +"] baseResp is null");
            notifyWeChatErrorResult(9999, -1, "baseResp is null");
            return;
        }
        // The entry is removed only once a non-null response arrives.
        WeChatAgentActivity.mWeChatMessagesQueue.delete(WECHAT_LOGIN_CALLBACK);

        if(baseResp instanceof SendAuth.Resp)
        {
            SendAuth.Resp sendResp = (SendAuth.Resp)baseResp;
            HashMap<String, String> hashMap = new HashMap<String, String>();
            // ERR_OK passes code and openId on; user cancel maps to status 2; denied maps to 26;
            // any other errCode maps to 9999 with WeChat's errStr in the message. WeChat's errCode
            // is kept as the code in each case.
            switch (baseResp.errCode)
            {
                case BaseResp.ErrCode.ERR_OK:    // login success
                {
                    wxLoginSuccess(sendResp.code, sendResp.openId);
                    break;
                }

                case BaseResp.ErrCode.ERR_USER_CANCEL: {
                    INTLLog.i("[ " + seqID + " ] WeChat login cancel!");
                    notifyWeChatErrorResult(2, sendResp.errCode, "Cancelled");
                    break;
                }

                case BaseResp.ErrCode.ERR_AUTH_DENIED: {
                    INTLLog.i("[ " + seqID + " ] WeChat login denied!");
                    notifyWeChatErrorResult(26, sendResp.errCode, "Denied");
                    break;
                }

                default:
                    INTLLog.i("[ " + seqID + " ] WeChat login errorcode : " + baseResp.errCode);
                    notifyWeChatErrorResult(9999, sendResp.errCode, "wechat response error : " + sendResp.errStr);
                    break;
            }
        }
        else {
            INTLLog.e("[ "+ seqID +" ] baseResp is not instance of SendAuth.Resp");
            notifyWeChatErrorResult(9999, -1, "baseResp is not instance of SendAuth.Resp");
        }
    }

    /**
     * Builds the success result. The plugin data is a JSON string of the code and the configured
     * WECHAT_APP_ID, for example {"code":"abc","app_id":"wx1"}, plus reauthorizeWeChatFriend true
     * for 1301. A null openId becomes "".
     */
    private void wxLoginSuccess(final String code, final String channelOpenID) {
        INTLLog.i("[ " + mSeqID + " ] WeChat login success!");
        INTLAuthPluginResult result = new INTLAuthPluginResult(mMethodID);
        result.channel_        = "WeChat";
        result.channelid_      = 1;
        result.channel_openid_ = channelOpenID == null ? "" : channelOpenID;

        JSONObject data = new JSONObject();
        try {
            // JSONObject.put with a null value adds no key, so a null code leaves "code" out.
            data.put("code", code);
            data.put("app_id", INTLConfig.getConfig("WECHAT_APP_ID", ""));
            // 请求刷新或添加互联列表.
            // Request refresh or add interconnection list.
            if(isReauthorizeWeChatFriend()) {
                data.put("reauthorizeWeChatFriend", true);
            }
            result.plugin_data_ = data.toString();
        } catch (JSONException e) {
            // If building the JSON fails, plugin_data_ stays unset, but the success callback below
            // is still sent.
            INTLLog.e("[ " + mSeqID + " ] login build request error : " + e.getMessage());
        }
        // WeChat login success, return the code.
        IT.onPluginRetCallback(106, result, mSeqID);
    }

    /**
     * Decides the QR stage. If show_qrcode is false, the result is NotQRCode. If it is true and
     * is_got_wxsig is false, the result is GetSignature. If both are true, a non-empty wx_sig
     * gives GetSignatureSuccess and an empty one gives GetSignatureFailed. Empty or malformed
     * extra JSON leaves every flag false, which gives NotQRCode.
     */
    public WXCheckType checkShouldRunWXQRCodeWhichProgress() {
        JSONObject jsonParser;
        boolean showQrCode   = false;
        boolean isGotWxSig   = false;
        String wxSig         = "";

        try {
            String tempExtraJSON = mExtraJSON;
            if (StringUtils.checkIsEmpty(tempExtraJSON)) {
                // An empty extra becomes "{}" so that parsing succeeds and every opt call returns
                // its default.
                tempExtraJSON = "{}";
            }
            jsonParser = new JSONObject(tempExtraJSON);

            // has qrcode config are: show_qrcode = true,  is_got_wxsig = false, wx_sig = ""
            showQrCode   = jsonParser.optBoolean(NO_APP_SHOW_QRCODE, false);
            isGotWxSig   = jsonParser.optBoolean(IS_GOT_WXSIG, false);
            wxSig        = jsonParser.optString(WX_SIG, "");
            // A side effect: the static label strings for the QR screen are refreshed here.
            qrTextString = jsonParser.optString(QRCODE_LABEL_TEXT, QRCODE_LABEL_TEXT_STRING);
            qrBackString = jsonParser.optString(QRCODE_BACK_TEXT, QRCODE_BACK_TEXT_STRING);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If there is "no app" config, means the user is not installed weChat, need to show qr code
        if (showQrCode) {
            // need to getSignature first.
            if (isGotWxSig == false){
                return WXCheckType.GetSignature;
            }
            else if (wxSig.length() > 0){ // had getSignature and success
                return WXCheckType.GetSignatureSuccess;
            }
            else if (wxSig.length() == 0){ // had getSignature and failed
                return WXCheckType.GetSignatureFailed;
            }
        }
        return WXCheckType.NotQRCode;
    }


    @Override
    public int getAuthOverTime() {
        INTLLog.i("getAuthOverTime from channel wechat");
        // The timeout comes from INTLAuth's per-plugin setting for the WeChat package name.
        return INTLAuth.getPluginAuthOverTime("com.tencent.mm",360);
    }

    /* extra: {
        "show_qrcode": true,
        "is_got_wxsig": false|true,
        "wx_sig" : "xxxxxx"
     }
     */

    private IDiffDevOAuth oauth = null;             // WeChat QRCode auth api

    /**
     * Packs seq id, channel, the raw extra JSON and the method id into one JSON string and hands
     * it, with the scope, to INTLAuth.RequestWXSignature. Nothing is reported from here.
     */
    public void getWXSignature(String scope) {
        INTLLog.i("[ " + mSeqID + " ] getWXSignature ");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_SEQ_ID, mSeqID);
            jsonObject.put(JSON_CHANNEL, "WeChat");
            jsonObject.put(JSON_EXTRA_JSON, mExtraJSON);
            jsonObject.put(JSON_METHOD_ID, mMethodID);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        INTLAuth.RequestWXSignature(jsonObject.toString(), scope);
    }

    /**
     * Reached only through GetSignatureSuccess, so mExtraJSON has already parsed with show_qrcode
     * true. Missing app_id, wx_random or wx_timestamp become empty strings passed to the OAuth
     * call.
     */
    public void getWXQRCode(String scope) {
        INTLLog.i("[ " + mSeqID + " ] getWXQRCode ");
        JSONObject jsonObject;
        String      appId      = "";
        String      wxRandom   = "";
        String      wxTimestamp= "";
        String      wxSig      = "";
        try {
            jsonObject = new JSONObject(mExtraJSON);
            appId      = jsonObject.optString(JSON_APP_ID, "");
            wxRandom   = jsonObject.optString(JSON_WX_RANDOM, "");
            wxTimestamp= jsonObject.optString(JSON_WX_TIMESTAMP, "");
            wxSig      = jsonObject.optString(WX_SIG, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Start the QR code auth; the result arrives via OAuthListener.
        boolean authRet = this.oauth.auth(appId, scope, wxRandom, wxTimestamp, wxSig, this);
        // authRet is only logged; any outcome arrives later through onAuthGotQrcode and
        // onAuthFinish.
        INTLLog.i("[ " + mSeqID + " ] getWXQRCode authRet:" + authRet);
    }


    /**
     * Every callback path reads these fields, so they are stored before anything else runs. The
     * scope defaults to "snsapi_userinfo,snsapi_friend", and snsapi_userinfo is appended when
     * missing, for example "snsapi_friend" becomes "snsapi_friend,snsapi_userinfo". The contains
     * test is a substring check.
     */
    public void loginWeChatChannel(final String scope, final int methodId, final int observerId, final String seqId, final String extra) {
        mMethodID   = methodId;
        mObserverID = observerId;
        mSeqID      = seqId;
        mExtraJSON  = extra;

        String self_scope = scope;
        if (EmptyUtils.isEmpty(self_scope)) {
            self_scope = "snsapi_userinfo,snsapi_friend";
        }
        if(!self_scope.contains("snsapi_userinfo")){
            self_scope = self_scope + "," + "snsapi_userinfo";
        }

        // The QR stages return early; only NotQRCode goes on to the app path below.
        WXCheckType  checkType = checkShouldRunWXQRCodeWhichProgress();
        if (checkType == WXCheckType.GetSignature){
            INTLLog.i("[ " + mSeqID + " ] Into GetWXSignature");
            getWXSignature(self_scope);
            return;
        }
        else if (checkType == WXCheckType.GetSignatureSuccess){
            INTLLog.i("[ " + mSeqID + " ] Into getWXQRCode");
            getWXQRCode(self_scope);
            return;
        }
        else if (checkType == WXCheckType.GetSignatureFailed){
            INTLLog.i("[ " + mSeqID + " ] Into getWXQRCode");
            // A failed signature request is reported as status 17, code 4.
            notifyWeChatErrorResult(17, 4, "network error ");
            return;
        }

        INTLLog.i("[ " + mSeqID + " ] Into normal wxlogin");
        // App-path preconditions: a null API gives 17/13, and WeChat not installed gives 15/15
        // with an empty message.
        if (mIWXApi == null) {
            notifyWeChatErrorResult(17, 13, "make sure WECHAT_APP_ID in 'assets/INTLConfig.ini'");
            return;
        }

        if (!mIWXApi.isWXAppInstalled()) {
            notifyWeChatErrorResult(15, 15, "");
            return;
        }

        // Set the callback for WeChat login.
        setWXClientCallback(mSeqID);

        INTLLog.i("[ " + mSeqID + " ] login with permission : " + self_scope);
        if (mIWXApi != null) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = self_scope;
            // The state sent with the request is always the fixed string WeChatLogin.
            req.state = "WeChatLogin";
            mIWXApi.sendReq(req);
        } else {
            INTLLog.e("[ " + mSeqID + " ] mIWXApi is null, please init");
            notifyWeChatErrorResult(17, 17, "mIWXApi is null, please init");
        }
    }

    @Override
    public void login(final INTLBaseParams baseParams, final String scope) {
        INTLLog.i("[ " + baseParams.seq_id_ + " ] loginType : " + baseParams.method_id_ +
                " channel : " + baseParams.channel_ + " login with permissions : " + scope + ", extra : " + baseParams.extra_json_);
        // login always passes 101 as the observer id.
        loginWeChatChannel(scope, baseParams.method_id_, 101, baseParams.seq_id_, baseParams.extra_json_);
    }

    @Override
    public void logout(final INTLBaseParams baseParams) {
        INTLLog.i("[ "+ baseParams.seq_id_ +" ] logout success");
        // Logout makes no WeChat call; it reports INTLResult(107, 0) under 105 at once.
        IT.onPluginRetCallback(105,
                new INTLResult(107, 0), baseParams.seq_id_);
    }

    @Override
    public boolean isAutoRefreshTokenEnabled(final String seqID) {
        INTLLog.i("[ " + seqID + " ] isTokenAutoRefreshEnabled");
        // Auto refresh is on unless WECHAT_AUTO_REFRESH_ENABLE in config says otherwise.
        return INTLConfig.getConfig(WECHAT_AUTO_REFRESH_ENABLE, WECHAT_DEFAULT_TOKEN_REFRESH_ENABLE);
    }

    private final BroadcastReceiver mWeChatAuthReceiver;

    @Override
    public void onAuthGotQrcode(String qrCodeUrlString, byte[] imgByteBuffer) {
        INTLLog.i("onAuthGotQrcode get imgBuf size:" + imgByteBuffer.length);

        if (INTLSDK.getActivity() == null || imgByteBuffer.length == 0) {
            INTLLog.e("getActivity null, or imgBuf:" + imgByteBuffer.length);
            notifyWeChatErrorResult(16, 16, "Not Support");
            return;
        }

        Intent intent = new Intent(INTLSDK.getActivity(), WeChatQRCodeActivity.class);
        qrBitmapBuffer = imgByteBuffer.clone();
        intent.putExtra("descString", qrTextString);
        intent.putExtra("backString", qrBackString);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 (TIRAMISU) the receiver is registered as not exported, which fits the
            // activity's broadcasts limited to this package.
            INTLSDK.getActivity().getApplicationContext().registerReceiver(mWeChatAuthReceiver, new IntentFilter("com.fenvitix.auth.WeChatAuth"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            INTLSDK.getActivity().getApplicationContext().registerReceiver(mWeChatAuthReceiver, new IntentFilter("com.fenvitix.auth.WeChatAuth"));
        }

        try {
            INTLSDK.getActivity().startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            // A missing activity declaration is only logged, and the receiver stays registered.
            INTLLog.i("can't start WeChatQRCodeActivity，Make sure you have register \"WeChatQRCodeActivity\"");
        }
    }

    @Override
    public void onQrcodeScanned() {
        INTLLog.i(" onQrcodeScanned");
    }

    /**
     * Stops the QR auth and unregisters the cancel receiver, then records the scan status before
     * finishing the screen. The screen's onDestroy reads that status, and because the receiver is
     * already gone, no cancel follows this result. Status maps as follows: network error 4, cancel
     * 2, timeout 6, other failures -1, each used as both status and code.
     */
    @Override
    public void onAuthFinish(final OAuthErrCode status, String authCode) {
        INTLLog.i("[ " + mSeqID + " ] onAuthFinish. ErrorCode" + status);
        this.oauth.stopAuth();
        // The screen's cancel receiver goes too, so a closing screen adds no second answer.
        try {
            INTLSDK.getActivity().getApplicationContext().unregisterReceiver(mWeChatAuthReceiver);
        } catch (IllegalArgumentException e) {
            INTLLog.i("[ " + mSeqID + " ] no QR screen receiver to unregister");
        }

        Activity currActivity = INTLSDK.getActivityCur();
        String actClassName = currActivity.getClass().getSimpleName();
        // Record the scan result so the QR code activity doesn't report a cancel when it closes.
        if (OAuthErrCode.WechatAuth_Err_OK == status) {
            WeChatQRCodeActivity.UpdateQrCodeScanStatus(true);
        } else {
            WeChatQRCodeActivity.UpdateQrCodeScanStatus(false);
        }

        // Only the QR screen is finished; WeChatQRCodeActivity sets itself as the current activity
        // in onCreate.
        if ("WeChatQRCodeActivity".equals(actClassName)) {
            INTLLog.i("[ " + mSeqID + " ] onAuthFinish finish WeChatQRCodeActivity");
            currActivity.finish();
        }

        if (OAuthErrCode.WechatAuth_Err_OK == status) {
            wxLoginSuccess(authCode,""); // 此时的authCode 实际上需求是 code
        } else {
            int errorCode;
            switch (status) {
                case WechatAuth_Err_NetworkErr:
                    errorCode = 4;
                    break;
                case WechatAuth_Err_Cancel:
                    errorCode = 2;
                    break;
                case WechatAuth_Err_Timeout:
                    errorCode = 6;
                    break;
                default:
                    errorCode = -1;
                    break;
            }
            // WeChat login fail.
            notifyWeChatErrorResult(errorCode, errorCode, "");
        }
    }
}
