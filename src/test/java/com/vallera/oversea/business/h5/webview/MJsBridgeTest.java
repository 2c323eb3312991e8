/*
 * Feeds JSON messages to MJsBridge.postMessage and checks which ones start an activity, and checks
 * which URLs make checkBridgeConnect inject its script. Only an openURLInAndroidBrower action with
 * an http(s) link opens a browsable VIEW intent. Intent-scheme links, empty links, other actions
 * and text that is not JSON start nothing.
 */
package com.vallera.oversea.business.h5.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The web page's bridge: links it asks for open in the browser; the bridge script is injected. */
@RunWith(RobolectricTestRunner.class)
public class MJsBridgeTest {

    @Test
    public void pageOpensOnlyWebLinksInTheBrowser() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        MJsBridge bridge = new MJsBridge(activity, webView);

        bridge.postMessage("{\"action\":\"openURLInAndroidBrower\",\"content\":\"https://game.example/news\"}");
        // getNextStartedActivity removes the intent it returns, so the null check below covers
        // only the four later messages.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://game.example/news", opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));

        bridge.postMessage("{\"action\":\"openURLInAndroidBrower\",\"content\":\"intent://x#Intent;end\"}");
        bridge.postMessage("{\"action\":\"openURLInAndroidBrower\",\"content\":\"\"}");
        bridge.postMessage("{\"action\":\"close\",\"content\":\"https://game.example\"}");
        bridge.postMessage("not json");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bridgeScriptIsInjectedOnlyForTheBridgeUrl() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        MJsBridge bridge = new MJsBridge(activity, webView);

        bridge.checkBridgeConnect("https://game.example/");
        // An ordinary page URL evaluates no script.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        bridge.checkBridgeConnect("https://__bridge_loaded__/");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.AndroidBridge.postMessage"));
    }
}
