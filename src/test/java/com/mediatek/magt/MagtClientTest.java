/*
 * Drives MAGTService through the codes that CallIntMethod and CallObjectMethod dispatch, against
 * MagtSystemService.current, which records every call as a string. Each test first installs
 * MAGTInitProvider. Init (code 101) is then refused in several ways: no licence, a packed licence
 * with a bad MD5, a licence that needs the key, and a licence hub that refuses. Other tests check
 * that feature calls still reach the service as far as the refusal allows. They also cover the
 * record codecs of MAGTDataExchange and the binder proxy's agreement with MagtServiceStub.
 */
package com.mediatek.magt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;

import com.mediatek.magt.stub.MagtSystemService;
import com.mediatek.magtext.stub.LicenseHubStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The game-performance client as the native side drives it (MAGTService's method codes) against
 * the "magt" service stand-in, behind the licence check: no licence passes here.
 */
@RunWith(RobolectricTestRunner.class)
public class MagtClientTest {
    private final MagtSystemService device = MagtSystemService.current;
    private final MAGTService client = new MAGTService();

    /** Robolectric installs no manifest providers: the client starts as Android starts it. */
    @Before
    public void startProcess() {
        Robolectric.setupContentProvider(MAGTInitProvider.class, "app.game.magtinitprovider");
    }

    private int init(byte[] licence, int code) {
        // The ints are {1, code, 60, 0}, and the licence is the only object. The recorded
        // initWithCache line echoes the 1, the code and the 60.
        return client.CallObjectMethod(101, new int[]{1, code, 60, 0}, new Object[]{licence});
    }

    private boolean called(String prefix) {
        // Matches by prefix, because recorded calls carry more fields after the ones a test cares
        // about.
        return device.calls.stream().anyMatch(c -> c.startsWith(prefix));
    }

    private static byte[] pack(boolean rightDigest) throws Exception {
        // The pack is 40 bytes: a 4-byte header, zeros up to byte 24, then the MD5 of the first 24
        // bytes in bytes 24..39.
        byte[] pack = new byte[40];
        System.arraycopy(new byte[]{0x41, 0x4C, 0x40, 0x7B}, 0, pack, 0, 4);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Arrays.copyOf(pack, 24));
        // Adding one to the first digest byte is enough to make the check fail.
        if (!rightDigest) md5[0]++;
        System.arraycopy(md5, 0, pack, 24, 16);
        return pack;
    }

    @Test
    public void providerStartsTheClientAndTheServiceRefusesAnInitWithoutLicence() {
        // The provider caches the application's package name for later init calls.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), MAGTInitProvider.cache.packageName);
        assertNotNull(VsyncManager.instance);
        assertEquals(MagtSystemService.REFUSED, init(null, 0));
        assertTrue(called("initWithCache 1 0 60 app.game 20"));
        assertNull(MAGTInitProvider.service);
        // Option 102 reads -6 because no service is held after the refusal.
        assertEquals(-6, MAGTServiceAPI.getOption(102));
    }

    @Test
    public void licenceWithAWrongDigestIsRefusedBeforeTheService() throws Exception {
        // A bad digest returns -8 before any service call, so initWithCache is never recorded.
        assertEquals(-8, init(pack(false), 5));
        assertTrue(!called("initWithCache"));
    }

    @Test
    public void licenceThatNeedsTheKeyIsRefusedAndTheServiceDropped() throws Exception {
        // A well-formed pack without the key returns -6 and drops the service binder.
        assertEquals(-6, init(pack(true), 5));
        assertNull(client.serviceBinder);
        // a plain (not packed) licence needs the key as well
        assertEquals(-6, init(new byte[]{1, 2, 3}, 5));
        assertTrue(!called("initWithCache"));
    }

    @Test
    public void licenceHubIsAskedAndRefuses() {
        // The hub is given "7". It receives the request "7 app.game", and 7 becomes the code in
        // initWithCache.
        LicenseHubStandIn hub = LicenseHubStandIn.install(RuntimeEnvironment.getApplication(), "7");
        assertEquals(MagtSystemService.REFUSED, init(null, 0));
        assertEquals("[7 app.game]", hub.requests.toString());
        assertTrue(called("initWithCache 1 7 60"));
        assertNull(MAGTInitProvider.service);
    }

    @Test
    public void licenceBundleLookupFindsOnlyTheAppsEntry() {
        MAGTInitCache init = new MAGTInitCache();
        // The bundle is little-endian: header, count 2, 16, then entries of (id, length, bytes).
        // The entries are id 5 with {1,2} and id 9 with {7,8,9}. That totals 4+4+4+10+11 = 33
        // bytes, exactly the buffer size.
        init.appLicense = java.nio.ByteBuffer.allocate(33).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{0x41, 0x4C, 0x40, 0x7B}).putInt(2).putInt(16)
                .putInt(5).putInt(2).put(new byte[]{1, 2}).putInt(9).putInt(3).put(new byte[]{7, 8, 9}).array();
        com.mediatek.magt.bridge.LicenseResult found = new com.mediatek.magt.bridge.LicenseResult();
        // The key {9,0,0,0} reads as the little-endian int 9, so entry 9's bytes are returned and
        // loaded is set.
        assertArrayEquals(new byte[]{7, 8, 9}, com.mediatek.magt.bridge.LicenseUtil.findLicense(init, new byte[]{9, 0, 0, 0}, found));
        assertTrue(found.loaded);
        // With no entry for 4, the whole bundle comes back unchanged and loaded is false.
        assertEquals(init.appLicense, com.mediatek.magt.bridge.LicenseUtil.findLicense(init, new byte[]{4, 0, 0, 0}, found));
        assertTrue(!found.loaded);
    }

    @Test
    public void codecsTurnRecordsIntoArraysAndBack() {
        MAGTDataExchange x = MAGTDataExchange.Instance;
        int[] flat = new int[14];
        for (int i = 0; i < flat.length; i++) flat[i] = i + 1;
        for (int type : new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9}) {
            // Types 6 and above are allocated as arrays, which the last check in the loop
            // confirms.
            boolean array = type >= 6;
            Object rec = x.Alloc(type, 1);
            // SetupObject returns the index just past the ints it consumed. ExportData must write
            // back the same prefix and return the same index.
            int end = x.SetupObject(rec, type, flat, 0, 1);
            assertTrue("type " + type, end > 0);
            int[] back = new int[14];
            assertEquals(end, x.ExportData(rec, type, back, 0, 1));
            assertArrayEquals("type " + type, Arrays.copyOf(flat, end), Arrays.copyOf(back, end));
            assertEquals(array, rec.getClass().isArray());
        }
        long[] flat64 = {7, 1L << 40, -3, 8, 5, 6};
        SystemIndex64 one = (SystemIndex64) x.Alloc(10, 1);
        // Type 10 consumes three longs (id, value, extra), so its value is 1<<40.
        assertEquals(3, x.SetupObject64(one, 10, flat64, 0, 1));
        assertEquals(1L << 40, one.value);
        SystemIndex64[] two = (SystemIndex64[]) x.Alloc(11, 2);
        // Type 11 with two records consumes six longs, and these export back unchanged.
        assertEquals(6, x.SetupObject64(two, 11, flat64, 0, 2));
        long[] back64 = new long[6];
        assertEquals(6, x.ExportData64(two, 11, back64, 0, 2));
        assertArrayEquals(flat64, back64);
        // A 13-int output is refused for a type 4 report. Type 12 is refused outright.
        assertEquals(-1, x.ExportData(new PerfReport(), 4, new int[13], 0, 1));
        // Two GameConfig records written into two ints returns 2.
        assertEquals(2, x.ExportData(new GameConfig[]{new GameConfig(), new GameConfig()}, 7, new int[2], 0, 1));
        assertEquals(-1, x.ExportData(new PerfReport(), 12, flat, 0, 1));
    }

    @Test
    public void featureCallsReachTheServiceAsFarAsTheRefusedLicenceLets() {
        init(null, 0);
        device.setReading(402, 70, 90);
        device.setReading(403, 1, 2);
        device.setReading(1100, 5L << 33, 9);
        device.counts.put(7, 42);
        int[] none = new int[0];
        assertEquals(-8, client.CallObjectMethod(3, new int[]{1}, new Object[]{new int[]{700, 30}}));
        assertEquals(-8, client.CallObjectMethod(4, new int[]{1}, new Object[]{new int[]{700, 60}}));
        // The refused config calls still reach the service, as the recorded apply and set calls
        // show.
        assertTrue(called("applyGameConfigs 1 700 30") && called("setGameConfigs 1 700 60"));
        assertEquals(-8, client.CallObjectMethod(5, new int[]{1}, new Object[]{new int[]{11, 1, 2, 3}}));
        assertEquals(-8, client.CallObjectMethod(106, new int[]{1}, new Object[]{new int[]{11}}));
        int[] out = new int[6];
        // Group 400 returns ids 402 and 403 as (id, value, extra) triples.
        assertEquals(2, client.CallObjectMethod(6, new int[]{400, 0, 2}, new Object[]{out}));
        assertArrayEquals(new int[]{402, 70, 90, 403, 1, 2}, out);
        long[] out64 = new long[3];
        assertEquals(1, client.CallObjectMethod(7, new int[]{1100, 0, 1}, new Object[]{out64}));
        assertArrayEquals(new long[]{1100, 5L << 33, 9}, out64);
        SystemIndex idx = new SystemIndex();
        assertEquals(0, client.CallObjectMethod(107, new int[]{402, 0}, new Object[]{idx}));
        assertEquals(90, idx.extra);
        device.report.targetFps = 60;
        device.reportResult = 3;
        int[] report = new int[14];
        // The service's report result 3 passes through, and report[1] holds its target fps.
        assertEquals(3, client.CallObjectMethod(8, new int[]{0}, new Object[]{report, none}));
        assertEquals(60, report[1]);
        // Code 116 returns the service's count for key 7.
        assertEquals(42, client.CallIntMethod(116, new int[]{7}, null));
        assertEquals(-8, client.CallIntMethod(117, new int[]{1, 2, 3, 4, 5}, null));
        assertEquals(-8, client.CallObjectMethod(118, new int[]{1}, new Object[]{new BoostRequest()}));
        assertEquals(-8, client.CallIntMethod(111, new int[]{1, 2, 3}, null));
        // Option 115 succeeds despite the refusal and is forwarded as setServiceOption.
        assertEquals(0, client.CallIntMethod(115, new int[]{10, 1}, null));
        assertTrue(called("setServiceOption 10 1"));
        assertEquals(-8, client.CallIntMethod(120, new int[]{11, 30}, null));
        assertEquals(-8, client.CallObjectMethod(121, new int[]{1}, new Object[]{"cfg"}));
        assertEquals(-8, client.CallIntMethod(112, new int[]{0x40}, null));
        // A refused start leaves no poll timer.
        assertNull(client.pollTimer);
        assertEquals(-8, client.CallIntMethod(113, new int[]{0x40}, null));
        // An unknown code returns -2.
        assertEquals(-2, client.CallIntMethod(999, none, null));
    }

    @Test
    public void aRefusedInitIsNotInForceNorReplayedOnReconnect() {
        init(null, 0);
        // Code 2 reads -6 because the refused init is not in force.
        assertEquals(-6, client.CallIntMethod(2, new int[0], null));
        client.binderDied();
        // Losing the binder after a refused init is not treated as a lost service.
        assertTrue(!client.clientState.serviceLost);
        device.calls.clear();
        client.fetchService();
        assertEquals(-6, client.CallIntMethod(2, new int[0], null));
        // Reconnecting does not replay the refused init.
        assertTrue(!called("initWithCache"));
        assertEquals(0, client.CallIntMethod(102, new int[]{0}, null));
        // Code 102 with 0 notifies event 0 with -1 and then releases the binder.
        assertTrue(called("notifyEvent 0 -1"));
        assertNull(client.serviceBinder);
        assertEquals(-6, client.CallIntMethod(2, new int[0], null));
    }

    @Test
    public void proxyFollowsTheStubsWireLayout() throws Exception {
        // The proxy marshals each call and the stub unmarshals it. Every call succeeding shows
        // that both sides agree on the parcel layout.
        IMagtService proxy = new ServiceProxy(new MagtServiceStub());
        MAGTInitCache init = new MAGTInitCache();
        init.packageName = "p";
        init.appLicense = new byte[2];
        init.clientDeathListener = new Binder();
        assertEquals(0, proxy.initWithCache(1, 2, 3, init));
        assertEquals("p", init.packageName);
        SystemIndex[] out = {new SystemIndex(), new SystemIndex()};
        assertEquals(0, proxy.collectIndexes(1, 0, out, 2));
        assertNotNull(out[1]);
        assertEquals(0, proxy.reportPerformance(new PerfReport(), out[0], out[1], out[0], out[1], out[0]));
        assertEquals(0, proxy.requestBoost(1, 2, new BoostRequest()));
        assertEquals(-6, proxy.initialize("a", "b", init));
        assertEquals(0, proxy.getValue(1));
        proxy.setServiceOption(1, 2);
        // For a local binder, asInterface returns the stub itself through its local interface
        // instead of wrapping it in a proxy.
        assertTrue(IMagtService.Stub.asInterface(new MagtServiceStub()) instanceof MagtServiceStub);
    }
}
