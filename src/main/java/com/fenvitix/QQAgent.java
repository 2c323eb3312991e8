/*
 * Static helpers for the QQ plugin: they read the app id from configuration, ask the Tencent SDK
 * object whether the client apps are installed, and build result objects. QQListener adapts the
 * SDK's IUiListener callbacks. A cancel or an error becomes a result sent through
 * IT.onPluginRetCallback with the stored observer and sequence ids, and a JSON response on
 * completion goes to the subclass's doReceiveData. All createResult overloads end in one method
 * that builds an auth result only for the login or friend label.
 */
package com.fenvitix;

import android.app.Activity;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.core.INTLErrorCode;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QQAgent {
    public static final String INTL_QQSDK_PROVIDER_NAME = ".QQFileProvider";
    public static final String INTL_QQ_APP_ID = "QQ_APP_ID";
    public static final int INTL_QQ_CHANNEL_ID = 2;
    public static final String INTL_QQ_CHANNEL = "QQ";
    public static final String INTL_QQ_PLUGIN = "INTLQQ";

    public static final int LABEL_QQ_LOGIN = 1;
    public static final int LABEL_QQ_FRIEND = 2;

    public static String getQQAppId() {
        // The empty default means a missing key gives an empty string, not null. That empty id is
        // still returned; only a debug log warns.
        String appId = INTLConfig.getConfig(INTL_QQ_APP_ID, "");
        INTLLog.d("QQ appId = " + appId);

        if (EmptyUtils.isEmpty(appId)) {
            INTLLog.d("make sure 'QQ_APP_ID' have included in assets/INTLConfig.ini");
        }
        return appId;
    }

    public static boolean isQQInstalled(Activity activity, Tencent tencentAPI) {
        return tencentAPI.isQQInstalled(activity);
    }

    public static boolean isQQorTimInstalled(Activity activity, Tencent tencentAPI) {
        return tencentAPI.isSupportSSOLogin(activity);
    }

    private static INTLResult createResult(int observerId, int labelType, int errorCode, String errorName,
        int retCode, String msg) {
        // Any other label gets a plain INTLResult with fixed codes 11 and -1, and the caller's
        // error details are dropped. For example, label 3 gives that result whatever the
        // errorCode.
        if (labelType != LABEL_QQ_LOGIN && labelType != LABEL_QQ_FRIEND) {
            return new INTLResult(observerId, 11, -1,
                "action is error, neither login nor friend");
        }
        // The first argument becomes the result's id. QQListener passes its methodID here, not its
        // observerID.
        return new INTLAuthResult(observerId, errorCode, errorName, retCode, msg);
    }

    private static INTLResult createResult(int observerId, int labelType, int errorCode, int retCode) {
        // Shortest overload: it supplies an empty message and then goes through the name lookup
        // below.
        return createResult(observerId, labelType, errorCode, retCode, "");
    }

    private static INTLResult createResult(int observerId, int labelType, int errorCode, int retCode,
        String msg) {
        // Looks up the error name from the numeric code with INTLErrorCode.get, so callers pass
        // only the code.
        return createResult(observerId, labelType, errorCode, INTLErrorCode.get(errorCode), retCode, msg);
    }

    public static abstract class QQListener implements IUiListener {
        /**
         * methodID goes into every result, observerID picks the callback target, and seqID tags
         * both the logs and the callback.
         */
        protected int methodID, observerID;
        protected String seqID;
        /**
         * Package-private label. It decides whether createResult builds an auth result or the
         * fixed error result.
         */
        int labelType;

        public QQListener(int labelType, String seqID, int methodID, int observerID) {
            this.labelType = labelType;
            this.seqID = seqID;
            this.methodID = methodID;
            this.observerID = observerID;
        }

        /**
         * Called only with a non-null JSONObject. The subclass must send its own result callback
         * for a successful response.
         */
        protected abstract void doReceiveData(JSONObject response);

        @Override
        public void onCancel() {
            INTLLog.d("[ " + seqID + " ] onCancel");
            // A cancel is reported as error code 2 named Cancelled, with return code 2 and message
            // Cancelled.
            IT.onPluginRetCallback(observerID,
                createResult(methodID, labelType, 2, "Cancelled", 2, "Cancelled"), seqID);
        }

        @Override
        public void onComplete(Object response) {
            INTLLog.d(
                "[ " + seqID + " ] QQListener onComplete, response : " + response.toString()
                    + ", observerId :" + observerID);
            JSONObject object = null;
            if (response instanceof JSONObject) {
                object = (JSONObject) response;
            }

            // A response that is not JSON becomes error 9999 with return code 11, so doReceiveData
            // never sees another type.
            if (object != null) {
                doReceiveData(object);
            } else {
                INTLLog.e("[ " + seqID + " ] QQ return response is not JSONObject type in onComplete");
                IT.onPluginRetCallback(observerID, createResult(methodID, labelType, 9999, 11,
                    "QQ return response is not JSONObject type in onComplete"), seqID
                );
            }
        }

        @Override
        public void onError(UiError e) {
            INTLLog.e(
                "[ " + seqID + " ] onError, code : " + e.errorCode + ", msg : " + e.errorMessage
                    + ", detail : " + e.errorDetail);
            // The SDK's error code and detail are only logged. The result always carries 9999 and
            // -1, with the SDK message added to the text.
            IT.onPluginRetCallback(observerID,
                createResult(methodID, labelType, 9999, "QQ error occur", -1,
                    "onError msg : " + e.errorMessage), seqID
            );
        }

    }
}
