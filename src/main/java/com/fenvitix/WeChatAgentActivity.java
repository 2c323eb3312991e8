/*
 * Entry activity that receives callbacks from the WeChat app through the WeChat open SDK and then
 * hands control back. onCreate and onNewIntent first try handleGameStickIntent. Otherwise they
 * make sure the shared IWXAPI exists, register the app id and let the SDK parse the intent, which
 * calls onReq or onResp on this activity. Requests go to the registered handlers and are then
 * turned into a wakeup intent for the main activity. Responses go to the handlers, and a login
 * response that arrives with no handlers registered is forwarded as wakeup login data. The API
 * object and the handler map are static and shared across the process.
 */
package com.fenvitix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.foundation.NDKHelper;
import com.fenvitix.tools.IT;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatAgentActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Static handler map shared with other classes. Both loops walk it in ascending key order and
     * skip null values.
     */
    public static SparseArray<IWXAPIEventHandler> mWeChatMessagesQueue = new SparseArray<IWXAPIEventHandler>();

    /**
     * Created once by initialWXEnv and reused afterwards. It stays null while the app id is
     * missing. onNewIntent uses it on the assumption that an earlier onCreate set it.
     */
    public static IWXAPI mWXApi;
    public static final String WECHAT_APP_ID = "WECHAT_APP_ID";
    public static final int WECHAT_GROUP_CALLBACK = 1;
    public static final int WECHAT_FRIEND_CALLBACK = 2;
    public static final int WECHAT_LOGIN_CALLBACK = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        INTLLog.i("onCreate start");
        super.onCreate(savedInstanceState);
        // Makes this the current SDK activity. onDestroy and onResp set it back to null.
        INTLSDK.setActivityCur(this);

        try {
            // A failed native library load is only logged, and the activity carries on.
            NDKHelper.loadSO();
        } catch (Exception exception) {
            INTLLog.e("INTLOneSo.so loading failed.");
        }

        // A handled intent has already finished the activity, so the WeChat path is skipped.
        if (handleGameStickIntent(getIntent())) {
            return;
        }

        initialWXEnv(this);
        // With no app id there is no API object, so the activity closes without parsing the
        // intent.
        if (mWXApi == null) {
            finish();
            return;
        }

        String appId = INTLConfig.getConfig(WECHAT_APP_ID, "");
        boolean isReg = mWXApi.registerApp(appId);
        // Failed registration stops the work only when the activity is not already finishing;
        // otherwise the intent is still passed to handleIntent.
        if (!isReg && !isFinishing()) {
            INTLLog.e("register WeChat error , current app id is " + appId);
            finish();
            return;
        }

        // When the SDK does not take the intent, the original intent is sent back toward the main
        // activity.
        if (!mWXApi.handleIntent(getIntent(), this)) {
            IT.goBackToMainActivity(this, this.getIntent());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        INTLLog.i("onConfigurationChanged");
    }

    @Override
    protected void onDestroy() {
        INTLLog.i("onDestroy start");
        super.onDestroy();
        INTLSDK.setActivityCur(null);
    }

    @Override
    protected void onNewIntent(Intent data) {
        INTLLog.i("onNewIntent start");
        super.onNewIntent(data);
        // setIntent makes later getIntent calls, in getWakeupIntent and onResp, return this new
        // intent.
        setIntent(data);

        if (handleGameStickIntent((getIntent()))) {
            return;
        }

        if (!mWXApi.handleIntent(data, this)) {
            IT.goBackToMainActivity(this, data);
        }
    }

    @Override
    public void onReq(BaseReq req) {
        INTLLog.i("onReq mWeChatMessagesQueue.size : " + mWeChatMessagesQueue.size());
        for (int i = 0; i < mWeChatMessagesQueue.size(); ++i) {
            IWXAPIEventHandler worker = mWeChatMessagesQueue.valueAt(i);
            if (worker != null) {
                worker.onReq(req);
            }
        }

        // The wakeup intent is this activity's own intent with extras added, sent back after the
        // handlers have run.
        Intent intent = getWakeupIntent(req);
        IT.goBackToMainActivity(this, intent);
    }

    @Override
    public void onResp(BaseResp resp) {
        INTLLog.i("onResp mWeChatMessagesQueue.size : " + mWeChatMessagesQueue.size());

        // Only when no handler is registered does the activity build the login wakeup itself: the
        // platform, a pluginData JSON holding the auth code, and the openid, which defaults to
        // empty.
        if (mWeChatMessagesQueue.size() == 0 && resp instanceof SendAuth.Resp) {
            INTLLog.i("launch from WeChat, wake up with login info");
            Intent wakeupIntent = getIntent();
            wakeupIntent.putExtra("platform", "WeChat");
            JSONObject extData = new JSONObject();
            try {
                extData.put("code", ((SendAuth.Resp) resp).code);
            } catch (JSONException e) {
                INTLLog.e(e.getMessage());
            }
            wakeupIntent.putExtra("pluginData", extData.toString());
            String openid = resp.openId;
            wakeupIntent.putExtra("openid", openid == null ? "" : openid);
            IT.goBackToMainActivity(this, wakeupIntent);
        }

        // Cleared before the handlers run, whichever response type arrived.
        INTLSDK.setActivityCur(null);
        for (int i = 0; i < mWeChatMessagesQueue.size(); ++i) {
            IWXAPIEventHandler worker = mWeChatMessagesQueue.valueAt(i);
            if (worker != null) {
                worker.onResp(resp);
            }
        }

        // The activity ends after every response, so each WeChat callback opens a new instance.
        if (!isFinishing()) {
            finish();
        }
    }

    private Intent getWakeupIntent(BaseReq req) {
        INTLLog.i("getWakeupIntent start");

        Intent mainIntent = getIntent();
        // retCode becomes 0 only for these two request types with a non-empty openid. Otherwise
        // THIRD_REQ_RESULT is -1 and no openid or platform extra is added.
        String uid = "";
        int retCode = -1;
        if (req instanceof ShowMessageFromWX.Req) {
            uid = ((ShowMessageFromWX.Req) req).openId;
        } else if (req instanceof LaunchFromWX.Req) {
            uid = ((LaunchFromWX.Req) req).openId;
        }

        if (EmptyUtils.isNonEmpty(uid)) {
            mainIntent.putExtra("openid", req.openId);
            mainIntent.putExtra("platform", "WeChat");
            retCode = 0;
        }

        mainIntent.putExtra("THIRD_REQ_RESULT", retCode);

        return mainIntent;
    }

    private boolean handleGameStickIntent(Intent data) {
        INTLLog.i("handleGameStickIntent start");
        boolean handled = false;

        try {
            Intent intent = data;
            // A null intent, or one with no extras, gives false and the normal WeChat path goes
            // on.
            if (intent == null || intent.getExtras() == null) {
                INTLLog.i("intent is null");
            } else {
                String transaction = intent.getStringExtra("_wxapi_baseresp_transaction");
                INTLLog.i("WXEntryActivity _wxapi_baseresp_transaction:" + transaction);
                // Only transactions starting with gamestick_launch go on to the signature check.
                if (transaction != null && transaction.startsWith("gamestick_launch")) {
                    // If the package is not installed this throws NameNotFoundException. The catch
                    // below logs it and the method returns false.
                    PackageInfo info = this.getPackageManager().getPackageInfo("com.tencent.gamestick",
                        PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES);

                    // Digests the first signing certificate with MD5 and compares it, ignoring
                    // case, with two fixed hex strings.
                    if (info != null && info.signatures.length > 0) {
                        StringBuilder hexString = new StringBuilder();
                        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                        messageDigest.reset();
                        messageDigest.update(info.signatures[0].toByteArray());
                        byte[] signBytes = messageDigest.digest();
                        for (int index = 0; index < signBytes.length; index++) {
                            // Each byte is masked to 0-255 and written as two hex digits, e.g.
                            // 0x0a becomes 0a, so the 16-byte digest always gives 32 characters.
                            int signByte = 0xff & signBytes[index];
                            if (Integer.toHexString(signByte).length() == 1) {
                                hexString.append("0").append(Integer.toHexString(signByte));
                            } else {
                                hexString.append(Integer.toHexString(signByte));
                            }
                        }
                        String certMd5 = hexString.toString();
                        INTLLog.i("certMd5 : " + certMd5);
                        if ("7CC749CFC0FB5677E6ABA342EDBDBA5A".equalsIgnoreCase(certMd5)
                            || "00B1208638DE0FCD3E920886D658DAF6".equalsIgnoreCase(certMd5)) {
                            INTLLog.i("certMd5 is match");
                            Intent authIntent = new Intent();
                            authIntent.setComponent(null);
                            // Sends a request to that package with this app's package name, then
                            // finishes and returns true so the callers stop.
                            authIntent.setAction("com.tencent.gamestick.wxtransactionac");
                            authIntent.putExtra("AuthPackageName", this.getPackageName());
                            authIntent.setPackage("com.tencent.gamestick");
                            this.startActivityForResult(authIntent, 1);
                            handled = true;
                            finish();
                        }
                    }
                } else {
                    INTLLog.i("transaction error");
                }
            }
        } catch (Exception exception) {
            // Any exception is logged, and the handled value reached so far is returned.
            INTLLog.e(exception.getMessage());
        }
        return handled;

    }

    public static void initialWXEnv(Activity activity) {
        INTLLog.i("initialWXEnv start");
        if (activity == null) {
            // A null argument falls back to the SDK's current activity.
            activity = INTLSDK.getActivity();
        }

        if (activity != null) {
            // The API object is created only while it is null, so later calls skip both the
            // creation and the plugin report.
            if (mWXApi == null) {
                Context appContext = activity.getApplicationContext();
                String appId = INTLConfig.getConfig(WECHAT_APP_ID, "");
                if (EmptyUtils.isNonEmpty(appId)) {
                    mWXApi = WXAPIFactory.createWXAPI(appContext, appId);
                    INTLLog.i("WeChat initialize success with sdk version : android 6.8.28");
                } else {
                    INTLLog.e("make sure 'WECHAT_APP_ID' have included in assets/INTLConfig.ini");
                }

                // Reported whenever the API object was still null, even when the app id is
                // missing, so a missing id leads to a report on every call.
                IT.reportPlugin("INTLWeChat", "1.30.00.354", "WeChat", "android 6.8.28", "");
            }
        } else {
            INTLLog.e("Must execute INTLSDK.getActivity() first !!!");
        }

    }


}
