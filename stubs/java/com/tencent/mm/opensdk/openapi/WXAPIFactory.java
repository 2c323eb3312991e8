/*
 * Stand-in for the WeChat open SDK's factory (openapi.WXAPIFactory) and its API. Requests go to the
 * WeChat app (com.tencent.mm) as an intent whose extras hold the request, the app id and the
 * activity WeChat answers to (<package>.wxapi.WXEntryActivity); handleIntent reads WeChat's answer
 * or request from the extras of the intent that starts that activity. The supported API level is
 * the installed WeChat's version code.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;

public final class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String ACTION_REQUEST = "com.tencent.mm.OPENSDK_REQUEST";
    public static final String EXTRA_APP_ID = "_wxapi_appid";
    public static final String EXTRA_CALLBACK = "_wxapi_callback";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(context, appId);
    }

    private static final class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            if (appId == null || appId.isEmpty()) {
                return false;
            }
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return getWXAppSupportAPI() > 0;
        }

        @Override
        public int getWXAppSupportAPI() {
            try {
                // The supported API level here is the installed WeChat's version code cast to int,
                // and any installed WeChat counts as supporting the API. The real SDK reads the
                // open SDK level that WeChat declares, so a check of this value against the SDK's
                // level constants gives other results than on a real device.
                return (int) context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0).getLongVersionCode();
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (req == null || !isWXAppInstalled()) {
                return false;
            }
            Bundle extras = new Bundle();
            req.toBundle(extras);
            Intent intent = new Intent(ACTION_REQUEST).setPackage(WECHAT_PACKAGE).putExtras(extras)
                    .putExtra(EXTRA_APP_ID, appId)
                    .putExtra(EXTRA_CALLBACK, context.getPackageName() + ".wxapi.WXEntryActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || handler == null) {
                return false;
            }
            BaseResp resp = null;
            BaseReq req = null;
            switch (extras.getInt(BaseReq.KEY_COMMAND_TYPE, 0)) {
                case SendAuth.TYPE:
                    resp = new SendAuth.Resp();
                    break;
                case SendMessageToWX.TYPE:
                    resp = new SendMessageToWX.Resp();
                    break;
                case ShowMessageFromWX.TYPE:
                    req = new ShowMessageFromWX.Req();
                    break;
                case LaunchFromWX.TYPE:
                    req = new LaunchFromWX.Req();
                    break;
                default:
                    return false;
            }
            if (resp != null) {
                resp.fromBundle(extras);
                handler.onResp(resp);
            } else {
                req.fromBundle(extras);
                handler.onReq(req);
            }
            return true;
        }
    }

    private WXAPIFactory() {
    }
}
