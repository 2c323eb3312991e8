/*
 * Stand-in for the QQ SDK's entry point (com.tencent.tauth.Tencent). Login and shares are requests
 * to the QQ app (com.tencent.mobileqq), started for a result from the game's activity; the app's
 * answer comes back through the game's onActivityResult to onActivityResultData:
 *  - RESULT_CANCELED: onCancel; an EXTRA_ERROR_CODE: onError with it;
 *  - login, RESULT_OK with the QQ user (EXTRA_USER): an account made from the request (openid and
 *    tokens derived from app id, user and scope);
 *  - shares, RESULT_OK: {"ret":0}. Local files of a share (image, video) go to QQ as content URIs
 *    of the provider named at createInstance, with read access granted to QQ.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.core.content.FileProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String TIM_PACKAGE = "com.tencent.tim";
    public static final String ACTION_LOGIN = "com.tencent.mobileqq.LOGIN";
    public static final String ACTION_SHARE = "com.tencent.mobileqq.SHARE";
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_SHARE_TO_QQ = 11103;
    public static final int REQUEST_SHARE_TO_QZONE = 11104;
    public static final int REQUEST_PUBLISH_TO_QZONE = 11105;
    public static final String EXTRA_APP_ID = "client_id";
    public static final String EXTRA_SCOPE = "scope";
    public static final String EXTRA_QRCODE = "qrcode";
    public static final String EXTRA_USER = "user";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";
    /**
     * Every login here gets this fixed lifetime as expires_in. With the real SDK, the lifetime
     * comes with the token that QQ issues.
     */
    public static final String EXPIRES_IN = "7776000";

    /** The request asked under each request code, until its answer. */
    private static final SparseArray<Intent> sPending = new SparseArray<>();
    private static boolean sPermissionGranted;

    private final String mAppId;
    private final Context mContext;
    private final String mAuthority;
    private String mOpenId = "";
    private String mAccessToken = "";
    private String mExpiresIn = "0";

    private Tencent(String appId, Context context, String authority) {
        mAppId = appId;
        mContext = context;
        mAuthority = authority;
    }

    /** Null without an app id. */
    public static Tencent createInstance(String appId, Context context, String authority) {
        return appId == null || appId.isEmpty() ? null : new Tencent(appId, context, authority);
    }

    /** The user agreed to the SDK's privacy terms; requests are refused before that. */
    public static void setIsPermissionGranted(boolean granted) {
        sPermissionGranted = granted;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        mAccessToken = accessToken;
        mExpiresIn = expiresIn;
    }

    public boolean isQQInstalled(Context context) {
        return installed(context, QQ_PACKAGE);
    }

    /** QQ or TIM can log in. */
    public boolean isSupportSSOLogin(Activity activity) {
        return installed(activity, QQ_PACKAGE) || installed(activity, TIM_PACKAGE);
    }

    private static boolean installed(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        return login(activity, scope, listener, false);
    }

    public int login(Activity activity, String scope, IUiListener listener, boolean qrcode) {
        Intent request = new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE)
                .putExtra(EXTRA_APP_ID, mAppId).putExtra(EXTRA_SCOPE, scope).putExtra(EXTRA_QRCODE, qrcode);
        return ask(activity, request, REQUEST_LOGIN, listener);
    }

    public void logout(Context context) {
        mOpenId = "";
        mAccessToken = "";
        mExpiresIn = "0";
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, REQUEST_SHARE_TO_QQ, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, REQUEST_SHARE_TO_QZONE, listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, REQUEST_PUBLISH_TO_QZONE, listener);
    }

    private void share(Activity activity, Bundle params, int requestCode, IUiListener listener) {
        Bundle sent = new Bundle(params);
        try {
            for (String key : new String[]{"imageLocalUrl", "videoPath", "imageUrl"}) {
                if (sent.getString(key) != null) {
                    sent.putString(key, granted(activity, sent.getString(key)));
                }
            }
            ArrayList<String> images = sent.getStringArrayList("imageUrl");
            if (images != null) {
                ArrayList<String> uris = new ArrayList<>();
                for (String image : images) {
                    uris.add(granted(activity, image));
                }
                sent.putStringArrayList("imageUrl", uris);
            }
        } catch (IllegalArgumentException e) {
            listener.onError(new UiError(-5, "file not shareable", e.getMessage()));
            return;
        }
        Intent request = new Intent(ACTION_SHARE).setPackage(QQ_PACKAGE).putExtra(EXTRA_APP_ID, mAppId)
                .putExtras(sent).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ask(activity, request, requestCode, listener);
    }

    /** A local file as a content URI that QQ may read; anything else (a URL) as it is. */
    private String granted(Activity activity, String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return path;
        }
        Uri uri = FileProvider.getUriForFile(mContext, mAuthority, file);
        activity.grantUriPermission(QQ_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri.toString();
    }

    private int ask(Activity activity, Intent request, int requestCode, IUiListener listener) {
        if (!sPermissionGranted) {
            listener.onError(new UiError(-1, "privacy permission not granted", null));
            return -1;
        }
        try {
            activity.startActivityForResult(request, requestCode);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-6, "QQ is not installed", e.getMessage()));
            return -1;
        }
        sPending.put(requestCode, request);
        return 0;
    }

    /** The QQ app's answer to a request of this SDK; false for any other request code. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        Intent request = sPending.get(requestCode);
        if (request == null || listener == null) {
            return false;
        }
        sPending.remove(requestCode);
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
            return true;
        }
        int error = data == null ? 0 : data.getIntExtra(EXTRA_ERROR_CODE, 0);
        String user = data == null ? null : data.getStringExtra(EXTRA_USER);
        if (error == 0 && requestCode == REQUEST_LOGIN && (user == null || user.isEmpty())) {
            error = -4;
        }
        if (error != 0) {
            listener.onError(new UiError(error, data == null ? null : data.getStringExtra(EXTRA_ERROR_MESSAGE), null));
            return true;
        }
        JSONObject answer = new JSONObject();
        try {
            answer.put("ret", 0);
            if (requestCode == REQUEST_LOGIN) {
                String appId = request.getStringExtra(EXTRA_APP_ID);
                answer.put("openid", derive(appId, user));
                answer.put("access_token", derive(appId, user, request.getStringExtra(EXTRA_SCOPE)));
                answer.put("pay_token", derive(appId, user, "pay"));
                answer.put("expires_in", EXPIRES_IN);
            }
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad answer", e.getMessage()));
            return true;
        }
        listener.onComplete(answer);
        return true;
    }

    /**
     * The openid, access token and pay token are computed locally. The parts are joined with "|",
     * hashed into a name-based (MD5) UUID and written as 32 upper-case hex digits, so the same app
     * id, user and scope always give the same values. The real SDK receives these values from QQ's
     * login instead.
     */
    private static String derive(String... parts) {
        byte[] bytes = String.join("|", parts).getBytes(StandardCharsets.UTF_8);
        return UUID.nameUUIDFromBytes(bytes).toString().replace("-", "").toUpperCase();
    }
}
