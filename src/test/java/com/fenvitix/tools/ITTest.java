/*
 * Checks the shared rules in IT and INTLConfig after loading the native core: which web view URLs
 * the whitelist admits, the defaults returned by the JSON helpers, how error codes map to names,
 * and how typed config reads treat stored text. The whitelist test saves the configured list and
 * restores it afterwards.
 */
package com.fenvitix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.core.INTLErrorCode;
import com.fenvitix.foundation.NDKHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The rules the jobs rest on: URL whitelist, JSON defaults, error codes, config reads. */
@RunWith(RobolectricTestRunner.class)
public class ITTest {

    @Before
    public void loadCore() {
        // The native library is loaded before every test, since the checks below go through the
        // core.
        NDKHelper.loadSO();
    }

    private static void set(String key, String value) {
        HashMap<String, String> config = new HashMap<>();
        config.put(key, value);
        INTLConfig.setConfig(config);
    }

    @Test
    public void whitelistAdmitsOnlyHttpsPagesOfTheConfiguredDomains() {
        String saved = INTLConfig.getConfig(IT.WEBVIEW_WHITELIST_CONFIG_KEY, "");
        set(IT.WEBVIEW_WHITELIST_CONFIG_KEY, " Game.Example , *.cdn.test");
        try {
            assertTrue(IT.isWhitelistedUrl("https://game.example/real-name"));
            // A subdomain of a listed domain is admitted even when neither entry uses a wildcard.
            assertTrue(IT.isWhitelistedUrl("https://a.b.GAME.example/x?y=1"));
            assertTrue(IT.isWhitelistedUrl("https://img.cdn.test/pay"));
            // Plain http is refused even for a listed host.
            assertFalse(IT.isWhitelistedUrl("http://game.example/real-name"));
            // A host that merely ends with the listed text, without a dot boundary, is refused, as
            // is a listed name used only as the first labels of another host.
            assertFalse(IT.isWhitelistedUrl("https://badgame.example/"));
            assertFalse(IT.isWhitelistedUrl("https://game.example.evil.test/"));
            // The host is the part after "@", so userinfo that looks like a listed domain does not
            // count.
            assertFalse(IT.isWhitelistedUrl("https://game.example@evil.test/"));
            assertFalse(IT.isWhitelistedUrl("javascript:alert(1)"));
            assertFalse(IT.isWhitelistedUrl(""));
            assertFalse(IT.isWhitelistedUrl(null));
        } finally {
            set(IT.WEBVIEW_WHITELIST_CONFIG_KEY, saved);
        }
    }

    @Test
    public void jsonHelpersFallBackToTheirDefaults() {
        // getJsonInt gives -1 for null, text that is not JSON, a missing key or a value that is
        // not a number, but reads the numeric string "7" as 7.
        assertEquals(-1, IT.getJsonInt(null, "k"));
        assertEquals(-1, IT.getJsonInt("not json", "k"));
        assertEquals(-1, IT.getJsonInt("{}", "k"));
        assertEquals(-1, IT.getJsonInt("{\"k\":\"x\"}", "k"));
        assertEquals(7, IT.getJsonInt("{\"k\":\"7\"}", "k"));
        // getJsonString gives "" for a JSON array or a missing key; getJsonBoolean gives false for
        // a missing key and reads the string "true" as true.
        assertEquals("", IT.getJsonString("[1]", "k"));
        assertEquals("", IT.getJsonString("{}", "k"));
        assertFalse(IT.getJsonBoolean("{}", "k"));
        assertTrue(IT.getJsonBoolean("{\"k\":\"true\"}", "k"));
    }

    @Test
    public void errorCodesAreNamedAndUnknownOnesByNumber() {
        assertEquals("NOT_PERMITTED", IT.getRetMsg(19));
        assertEquals(INTLErrorCode.get(15), IT.getRetMsg(INTLErrorCode.NEED_PLUGIN));
        // Codes that have no name are reported as ERROR_ followed by the number.
        assertEquals("ERROR_1501", IT.getRetMsg(1501));
    }

    @Test
    public void configReadsKeepTheirOwnRules() {
        set("TEST_NUMBER", "12");
        set("TEST_TEXT", "abc");
        set("TEST_FLAG", "true");
        // Each set call passes a map with one key, yet all three keys read back, so setConfig
        // keeps the keys it already holds.
        assertEquals(12, INTLConfig.getConfig("TEST_NUMBER", 0));
        assertEquals(5, INTLConfig.getConfig("TEST_MISSING", 5));
        // Text that does not parse as a number reads as -1, not as the default.
        assertEquals(-1, INTLConfig.getConfig("TEST_TEXT", 5));
        // A stored "true" still reads as false, while a missing key gives the default true.
        assertFalse(INTLConfig.getConfig("TEST_FLAG", false));
        assertTrue(INTLConfig.getConfig("TEST_MISSING", true));
    }
}
