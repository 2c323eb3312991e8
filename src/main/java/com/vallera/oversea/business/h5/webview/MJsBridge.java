/*
 * Connects JavaScript running in a WebView to the Android side. Page scripts send a JSON string
 * with "action" and "content" to postMessage, and the only recognised action opens an http or
 * https URL in an external browser. When checkBridgeConnect is given the sentinel URL, it injects
 * a script defining window.WebViewJavascriptBridge, which forwards calls to
 * window.AndroidBridge.postMessage. That forwarding only reaches postMessage if this object is
 * exposed to the page under that name.
 */
package com.vallera.oversea.business.h5.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.vallera.comm.CTILog;

import org.json.JSONException;
import org.json.JSONObject;

public class MJsBridge{

    public static final String TAG = "MJsBridge";
    private Context mContext;
    private WebView mWebView;

    public MJsBridge(Context context, WebView webView) {
        mContext = context;
        mWebView = webView;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        CTILog.i(TAG, "Received message from JS: " + message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            // optString returns "" rather than null for a missing key, so the switch below never
            // throws and an absent action simply matches no case.
            String action = jsonObject.optString("action");
            String content = jsonObject.optString("content");
            CTILog.i(TAG, "action: " + action);
            CTILog.i(TAG, "url: " + content);

            switch (action) {
                case "openURLInAndroidBrower":
                    handleOpenURLInAndroidBrower(content);
                    break;
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged; nothing is reported back to the page.
            CTILog.e(TAG, "Failed to parse message: " + message, e);
        }
    }

    // 处理在 Android 浏览器中打开 URL
    private void handleOpenURLInAndroidBrower(String url) {
        CTILog.i(TAG, url + " open in browser");
        if (url != null && !url.isEmpty()) {
            try {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // A relative URL such as "page.html" has a null scheme, and equalsIgnoreCase(null)
                // is false, so it is rejected here along with schemes like "intent" or "file".
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                    CTILog.w(TAG, "Failed to open url in browser, unsupported scheme, URL: " + url);
                    return;
                }
                intent.setData(uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Needed when the WebView's context is not an Activity, because starting an
                // activity from a non-Activity context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mWebView.getContext().startActivity(intent);
            } catch (Exception e) {
                CTILog.w(TAG, "Failed to open url in browser, URL: " + url + ", error: " + e.getMessage());
            }
        } else {
            CTILog.w(TAG, "Failed to open url in browser, URL is empty");
        }
    }

    // 检查JS桥是否加载成功
    public void checkBridgeConnect(String url) {
        String urlForBridgeLoad = "https://__bridge_loaded__/";
        // Only an exact match triggers injection; a missing trailing slash or an http scheme does
        // nothing.
        if (urlForBridgeLoad.equals(url)) {
            // The outer guard makes repeated injection harmless. Any queued WVJBCallbacks run once
            // and are then cleared. Callbacks passed to callHandler are never invoked.
            String finishLoadedString = "if (!window.WebViewJavascriptBridge) {"
                    +"  window.WebViewJavascriptBridge = {"
                    +"    callHandler: function(action, data, callback) {"
                    +"      window.AndroidBridge.postMessage(JSON.stringify({action: action, content: data}));"
                    +"      if (callback) { console.log('Callback provided but not supported in this Android bridge implementation.'); }"
                    +"    },"
                    +"    registerHandler: function(handlerName, handler) { console.log('registerHandler not implemented'); } "
                    +"  };"
                    +"  if (window.WVJBCallbacks) {"
                    +"    for (var i = 0; i < window.WVJBCallbacks.length; i++) {"
                    +"      window.WVJBCallbacks[i](window.WebViewJavascriptBridge);"
                    +"    }"
                    +"    window.WVJBCallbacks = null;"
                    +"  }"
                    +"}";
            // The script's result is discarded because no result callback is given.
            mWebView.evaluateJavascript(finishLoadedString, null);
            CTILog.i(TAG, "Bridge initialized successfully");
        }
    }
}
