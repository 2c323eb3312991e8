/*
 * Drives WebViewMsgUtils.handleMsg with one message type at a time and checks the newest
 * observer/method/ret entry it leaves in PluginResults. The send helper notes the size of
 * PluginResults before each call and returns the last entry only if the list grew, so a type that
 * reports nothing shows up as "none". A GameActivity is set up before each test. Pages under OWN
 * get their normal answers, while pages under FOREIGN get ret 19 on the same observer and method.
 */
package com.fenvitix.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.fenvitix.PluginResults;
import com.fenvitix.auth.GoogleKeepAliveService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.GameActivity;

/** Each JS message type that handleMsg dispatches, as observer/method/ret to the core. */
@RunWith(RobolectricTestRunner.class)
public class WebViewMsgUtilsTest {
    private static final String OWN = "https://web.game.example/jssdk/page.html";
    /**
     * This host contains the same domain text as OWN, but only as a label under another domain.
     * The refusal test therefore passes only if the page check looks at the host and not just at
     * the text of the URL.
     */
    private static final String FOREIGN = "https://game.example.evil.test/page.html";
    /**
     * Observer 301 is the one most replies come back on. Types that answer on a fixed observer
     * ignore it, as the expected list shows (for example 903, 906, 103, 902).
     */
    private static final String EXTRA = "{\"INTL_KEY_OBSERVER_ID\":301,\"INTL_KEY_SEQ_ID\":\"w1\"}";

    @Before
    public void startGame() {
        Robolectric.buildActivity(GameActivity.class).setup();
    }

    /**
     * Returns the newest result only if this call added one. Comparing against the earlier size
     * keeps stale entries from earlier calls from being read as this call's answer.
     */
    private static String send(int type, String data, String url, String extra) {
        int before = PluginResults.all().size();
        WebViewMsgUtils.handleMsg(type, data, url, extra);
        List<String> all = PluginResults.all();
        return all.size() > before ? all.get(all.size() - 1) : "none";
    }

    @Test
    public void eachMessageTypeFromAWhitelistedPage() {
        List<String> got = new ArrayList<>();
        got.add(send(121, "{}", OWN, EXTRA));
        got.add(send(116, "{\"name\":\"a\"}", OWN, EXTRA));
        got.add(send(117, "{}", OWN, EXTRA));
        got.add(send(101, "{}", OWN, EXTRA));
        // With flag 0 the answer is 103/0/0. With flag 5 and a description, the same type answers
        // 103/0/20.
        got.add(send(106, "{\"flag\":0}", OWN, EXTRA));
        got.add(send(106, "{\"flag\":5,\"desc\":\"underage\"}", OWN, EXTRA));
        // Type 111 takes both its observer (111) and its method (102) from the extra, not from
        // EXTRA's 301.
        got.add(send(111, "{}", OWN, "{\"INTL_KEY_OBSERVER_ID\":111,\"INTL_KEY_METHOD_ID\":102}"));
        // Status true gives ret 0 and Status false gives ret -1, both on 902/909.
        got.add(send(108, "{\"Status\":true}", OWN, EXTRA));
        got.add(send(108, "{\"Status\":false}", OWN, EXTRA));
        got.add(send(114, "com.tencent.mm", OWN, EXTRA));
        got.add(send(113, "{}", OWN, EXTRA));
        got.add(send(24, "page failed", OWN, EXTRA));
        // An unknown type adds no result, so send returns "none".
        got.add(send(999, "{}", OWN, EXTRA));
        assertEquals(List.of("301/303/0", "903/916/0", "906/925/0", "301/303/0", "103/0/0", "103/0/20",
                "111/102/0", "902/909/0", "902/909/-1", "301/306/0", "301/303/0", "301/301/1501", "none"), got);
    }

    @Test
    public void pagesOutsideTheWhitelistAreRefused() {
        List<String> got = new ArrayList<>();
        // Every checked type keeps its usual observer and method but gets ret 19. The same data
        // string serves all six types, because it carries both the flag and Status fields.
        for (int type : new int[]{116, 117, 106, 111, 108, 113}) {
            got.add(send(type, "{\"flag\":0,\"Status\":true}", FOREIGN, EXTRA));
        }
        assertEquals(List.of("903/916/19", "906/925/19", "103/0/19", "301/303/19", "902/909/19", "301/303/19"), got);
    }

    @Test
    public void shareWithoutThePluginAndClose() {
        String share = "{\"channel\":\"Apple\",\"type\":10001,\"link\":\"https://game.example\"}";
        // Sharing through a channel whose plugin is absent answers 301/304 with ret 15.
        assertEquals("301/304/15", send(103, share, OWN, EXTRA));

        String toast = "{\"channel\":\"Apple\",\"isToastShow\":true}";
        // With isToastShow the failure is shown as a toast instead of being posted as a result.
        // The toast is posted to the main looper, so it has to be run before it can be read.
        assertEquals("none", send(102, toast, OWN, EXTRA));
        ShadowLooper.idleMainLooper();
        assertEquals("Share failed: NEED_PLUGIN", ShadowToast.getTextOfLatestToast());

        // Closing answers on whatever observer the extra names. With 906 the reply is 906/0/2;
        // with EXTRA it is 301/301/0.
        assertEquals("906/0/2", send(21, "", OWN, "{\"INTL_KEY_OBSERVER_ID\":906}"));
        assertEquals("301/301/0", send(21, "", OWN, EXTRA));
        Application app = RuntimeEnvironment.getApplication();
        // The close also stops the keep-alive service and logs the close message.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(GoogleKeepAliveService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(PluginResults.logged("ret_msg_='close webview'"));
    }
}
