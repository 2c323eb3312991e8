package com.fenvitix.api.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;

/**
 * The SDK's web view, in its plainest form: openUrl opens the page from the screen in front, with
 * the caller's extra JSON (seq, method and observer ids) handed on with it.
 */
public class INTLWebView {
    public static final String EXTRA_JSON = "extraJson";

    public static void openUrl(String url, int screenType, boolean isFullScreen, boolean isUseURLEncode,
                               boolean isBrowser, String extraJson) {
        Activity activity = INTLSDK.getActivityCur();
        if (activity == null || url == null || url.isEmpty()) {
            INTLLog.e("openUrl: no activity or no url");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra(EXTRA_JSON, extraJson);
        activity.startActivity(intent);
    }
}
