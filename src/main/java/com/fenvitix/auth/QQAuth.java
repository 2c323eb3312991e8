/*
 * Wraps the Tencent QQ SDK for the auth plugin interface. The constructor creates a Tencent
 * instance only when an activity exists, with a file-provider authority derived from the app name.
 * login clears any stored openid and token, registers a handler under key 1 of
 * QQLifeCycleObserver's queue, creates a fresh QQLoginListener and starts QQ login, in QR mode
 * when extra_json asks for it. The handler forwards results with request code 11101 to Tencent,
 * which delivers the data to the listener; doReceiveData then stores the token and reports success
 * (106) or an error via the listener's observer ID.
 */
package com.fenvitix.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenvitix.QQAgent;
import com.fenvitix.QQLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QQAuth implements AuthInterface {
    private final String INTL_QQ_AUTH_REPORT_TYPE = "QQAuth";
    /**
     * Application context captured at construction and later passed to Tencent logout; stays null
     * when no activity existed.
     */
    private Context mCurCtx = null;
    /**
     * Null when construction ran without an activity; login then reports a configuration error.
     */
    private Tencent mTencent = null;
    private List<String> mQQPermissionList = new ArrayList<>();
    /**
     * Replaced on every login; the result handler reads this field when the result arrives, so it
     * always uses the latest listener.
     */
    private QQLoginListener mQQLoginListener = null;

    /**
     * create QQ Login Instance
     */
    public QQAuth(final String seqID) {
        INTLLog.d("[ " + seqID + " ]  QQ Login initialize start ");
        if (null != INTLSDK.getActivity()) {
            mCurCtx = INTLSDK.getActivity().getApplicationContext();
            if (mTencent == null) {
                // For example, an app name "Demo" gives the authority "Demo.QQFileProvider".
                String qqSdkProviderAuthorities = IT.getAppName(mCurCtx) + ".QQFileProvider";
                INTLLog.d("qqSdkProviderAuthorities = " + qqSdkProviderAuthorities);
                mTencent = Tencent.createInstance(QQAgent.getQQAppId(), mCurCtx, qqSdkProviderAuthorities);
                Tencent.setIsPermissionGranted(true);
            }
        } else {
            INTLLog.e("[ " + seqID + "] must execute INTLSDK.initialize() first !!!");
        }

        // Runs whether or not the Tencent instance was created.
        IT.reportPlugin("INTLQQ", "1.30.00.354", "QQ", "3.5.11.lite", seqID);
    }

    /**
     * Builds and sends the 106 success result. If the JSON write throws, plugin_data_ stays
     * unassigned, but the result is still reported.
     */
    private void fillParamsWithAccessToken(final int methodID, final String seqID, String accessToken, String channel_openid_, String payToken) {
        INTLAuthPluginResult pluginResult = new INTLAuthPluginResult(methodID);
        pluginResult.channel_ = "QQ";
        pluginResult.channelid_ = 2;
        pluginResult.channel_openid_ = channel_openid_;
        pluginResult.ret_code_ = 0;
        pluginResult.ret_msg_ = IT.getRetMsg(pluginResult.ret_code_);

        JSONObject pluginDataJsonObject = new JSONObject();
        try {
            pluginDataJsonObject.put("openid", channel_openid_);
            pluginDataJsonObject.put("access_token", accessToken);
            pluginDataJsonObject.put("pay_token", payToken);
            pluginResult.plugin_data_ = pluginDataJsonObject.toString();
        } catch (JSONException e) {
            INTLLog.e("[ " + seqID + " ] QQ login json op error : " + e.getMessage());
        }

        INTLLog.d("[ " + seqID + " ] QQ login, methodID : " + methodID + ", pluginResult : " + pluginResult.toString());
        IT.onPluginRetCallback(106, pluginResult, seqID);
    }

    private void setQQLoginCallback(final String seqID) {
        INTLLog.d("[ " + seqID + " ] setQQLoginCallback is start");
        QQLifeCycleObserver.mQQMessageQueue.put(1, new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                INTLLog.d("[ " + seqID + " ] setQQLoginCallback onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);
                // Only request code 11101 is handled; the handler is removed before delegating, so
                // it runs once per login.
                if (requestCode == 11101) {
                    QQLifeCycleObserver.mQQMessageQueue.delete(1);
                    Tencent.onActivityResultData(requestCode, resultCode, data, mQQLoginListener);
                }
            }

            @Override
            public void onDestroy() {
                INTLLog.d("[ " + seqID + " ] setQQLoginCallback onDestroy");
                if (mTencent != null) {
                    QQLifeCycleObserver.mQQMessageQueue.get(1);
                }
            }
        });
    }

    @Override
    public int getAuthOverTime() {
        INTLLog.i("getAuthOverTime from channel QQ");
        // Asks INTLAuth for the timeout, passing the QQ app package name and 90.
        return INTLAuth.getPluginAuthOverTime("com.tencent.mobileqq", 90);
    }

    @Override
    public void login(INTLBaseParams params, String qqLoginPermissions) {
        INTLLog.d("[ " + params.seq_id_ + " ] methodID : " + params.method_id_ + ", login with permissions : " + qqLoginPermissions + ", extra : " + params.extra_json_);

        if (mTencent == null) {
            INTLLog.e("[ " + params.seq_id_ + " ] mTencent is null, initialize failed");
            // Ret code 17 with code 13 is the same configuration error the LINE plugin uses.
            IT.onPluginRetCallback(101, new INTLAuthResult(params.method_id_, 17, 13, "make sure QQ_APP_ID in 'assets/INTLConfig.ini'"), params.seq_id_);
            return;
        }

        Activity activity = INTLSDK.getActivity();
        if (activity == null) {
            INTLLog.e("[ " + params.seq_id_ + "] must execute INTLSDK.initialize() first !!!");
            // Code 17/17 marks a missing activity, unlike the 17/13 configuration case above.
            IT.onPluginRetCallback(101, new INTLAuthResult(params.method_id_, 17, 17, "current activity is null"), params.seq_id_);
            return;
        }

        if (EmptyUtils.isEmpty(qqLoginPermissions)) {
            // The default scope is used when no permissions are given.
            qqLoginPermissions = "get_simple_userinfo";
        }

        INTLLog.d("[ " + params.seq_id_ + " ] QQAuth with QQ permissions : " + qqLoginPermissions);
        setQQLoginCallback(params.seq_id_);
        // Observer ID 101 is where the listener sends its error results.
        mQQLoginListener = new QQLoginListener(1, params.seq_id_, params.method_id_, 101);
        mTencent.setOpenId("");
        // Stored credentials are cleared before a new login; doReceiveData sets the new ones.
        mTencent.setAccessToken("", "0");
        INTLLog.d("[ " + params.seq_id_ + " ] Tencent qq login is start ");

        boolean show_qrcode = false;
        try {
            // Malformed extra JSON is only logged, and QR mode stays off.
            show_qrcode = new JSONObject(params.extra_json_).optBoolean("show_qrcode", false);
        } catch (JSONException e) {
            INTLLog.e("[ " + params.seq_id_ + " ] qq login json op error : " + e.getMessage());
        }

        if (show_qrcode) {
            // The four-argument overload is called with true to request QR-code login.
            mTencent.login(activity, qqLoginPermissions, mQQLoginListener, true);
        } else {
            mTencent.login(activity, qqLoginPermissions, mQQLoginListener);
        }
    }

    @Override
    public void logout(INTLBaseParams params) {
        if (mTencent != null) {
            mTencent.logout(mCurCtx);
        }
        INTLLog.d("[ " + params.seq_id_ + " ] logout success");
        // Success is reported whether or not a Tencent instance existed to log out.
        IT.onPluginRetCallback(105, new INTLResult(107, 0), params.seq_id_);
    }


    /**
     * The constructor arguments go to QQAgent.QQListener; seqID, methodID and observerID read
     * below come from that superclass.
     */
    private class QQLoginListener extends QQAgent.QQListener {
        private QQLoginListener(int labelType, String seqID, int methodID, int observerID) {
            super(labelType, seqID, methodID, observerID);
        }

        @Override
        protected void doReceiveData(JSONObject jsonData) {
            INTLLog.d("[ " + seqID + " ] doReceiveData, jsonData : " + jsonData.toString());
            try {
                // getString throws when any of the four keys is missing, pay_token included, so
                // the catch reports a 9999 error to observerID instead of success.
                String expires = jsonData.getString("expires_in");
                String accessToken = jsonData.getString("access_token");
                String channel_openid = jsonData.getString("openid");
                String payToken = jsonData.getString("pay_token");
                // Tencent's session is updated only when the token, expiry and openid are all
                // non-empty, but the success result is sent either way.
                if (EmptyUtils.isNonEmpty(accessToken) && EmptyUtils.isNonEmpty(expires) && EmptyUtils.isNonEmpty(channel_openid)) {
                    mTencent.setAccessToken(accessToken, expires);
                    mTencent.setOpenId(channel_openid);
                }

                INTLLog.d("[ " + seqID + " ] expires : " + expires + ", openid : " + channel_openid);
                fillParamsWithAccessToken(methodID, seqID, accessToken, channel_openid, payToken);
            } catch (Exception e) {
                INTLLog.e("[ " + seqID + " ] get key from json error, message : " + e.getMessage());
                IT.onPluginRetCallback(observerID, new INTLAuthResult(methodID, 9999, "QQ login error when get key from doReceiveData jsonData", 11, e.getMessage()), seqID);
            }
        }

        @Override
        public void onWarning(int result) {
            // Warnings are only logged; no callback is sent.
            INTLLog.w("QQLoginListener onWarning result:" + result);
        }
    }

}
