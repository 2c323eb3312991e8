/*
 * Runs GPMAgent under Robolectric and checks its work in two ways: the text lines of native calls
 * appended to the file named by GPM_NATIVE_LOG, and what reaches servers listening on loopback.
 * initAgent builds an agent and stores the log's length in mark before calling initContext.
 * calls() then returns only the lines written after that mark, polling for up to 5 s for an
 * expected one. Tests that change cloud switches through GPMNativeHelper.postRemoteValue, or the
 * upload URL, set them back in a finally block so later tests start from the same settings. A few
 * tests skip initAgent to see an agent before init or under another app id.
 */
package com.valneria.gpm.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;


import com.valneria.gpm.constants.APMConstant;
import com.valneria.gpm.gem.base.sys.Hardware;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.reporter.CosTokenManager;
import com.valneria.gpm.reporter.RequestCosImp;
import com.valneria.gpm.service.DaemonService;
import com.valneria.gpm.service.IMonitorService;
import com.valneria.gpm.service.ResidentService;
import com.valneria.gpm.standalonecc.CCFetcher;
import com.valneria.gpm.stepevent.StepEventProcessor;
import com.valneria.gpm.stepevent.StepInfo;
import com.valneria.gpm.stepevent.StepInfoQueue;
import com.valneria.gpm.stub.ReportServer;

import app.stub.LocalHttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

/**
 * The game-facing jobs of GPMAgent, each on a fresh agent, observed through the calls that reach
 * the native stand-in (its call log, GPM_NATIVE_LOG) and through the local report server.
 */
@RunWith(RobolectricTestRunner.class)
public class GPMAgentTest {
    /**
     * Disable mask handed to initContext by the tests that look only at APM's native calls; other
     * tests pass 0 or 1.
     */
    private static final int APM_ONLY = 2;
    /**
     * File(String) throws NullPointerException on null, so if GPM_NATIVE_LOG is unset the class
     * fails to initialise and no test runs.
     */
    private static final File LOG = new File(System.getenv("GPM_NATIVE_LOG"));

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Byte length of the log when the current agent was set up; calls() skips everything before
     * it, so lines left by earlier tests never match.
     */
    private long mark;

    private GPMAgent initAgent(int disableMask) {
        GPMAgent agent = new GPMAgent();
        // Taken before initContext so that the init's own native calls, such as
        // startNativeMonitoring, count as this test's calls.
        mark = LOG.length();
        // 0 means a first, successful init; initReturnsCodesAndReportsToTheServer shows that a
        // second init on the same agent gives 10001.
        assertEquals(0, agent.initContext(app, "app1", "u1", false, disableMask));
        return agent;
    }

    /** Native calls logged since the last mark, waiting up to 5 s for one containing want. */
    private List<String> calls(String want) throws Exception {
        // Up to 50 reads 100 ms apart, about 5 s. A null want returns at once. After the last try
        // the lines come back even without a match, so the caller's assertion fails with its own
        // message.
        for (int i = 0; ; i++) {
            String all = new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8);
            // Math.min keeps substring in range if the log is now shorter than mark, which would
            // otherwise throw.
            List<String> lines = all.substring((int) Math.min(mark, all.length())).lines().collect(Collectors.toList());
            if (want == null || i >= 50 || lines.stream().anyMatch(l -> l.contains(want))) {
                return lines;
            }
            Thread.sleep(100);
        }
    }

    /**
     * Matches anywhere in a line, not only at its start, and uses the call itself as the failure
     * message so a failure names the missing call.
     */
    private void assertCalled(String call) throws Exception {
        assertTrue(call, calls(call).stream().anyMatch(l -> l.contains(call)));
    }

    @Test
    public void initReturnsCodesAndReportsToTheServer() throws Exception {
        // Closing the server ends the test's listener; the finally clears the upload URL so agents
        // in later tests do not post to a closed port.
        try (ReportServer server = new ReportServer()) {
            GPMAgent.SetValneRiaUploadURL(server.url());
            GPMAgent agent = initAgent(0);
            // Same agent, second init: the code is 10001, not 0.
            assertEquals(10001, agent.initContext(app, "app1", "u1", false, 0));
            assertCalled("startNativeMonitoring()");
            assertCalled("initNativeCCStrategy(");
            // The report is posted asynchronously; wait up to 5 s for the first body. If none
            // arrives, get(0) below throws IndexOutOfBoundsException.
            for (int i = 0; i < 50 && server.bodies.isEmpty(); i++) {
                Thread.sleep(100);
            }
            // The first body must carry, as a JSON string, the same device id that the agent
            // returns.
            assertTrue(server.bodies.get(0).contains("\"device_id\":\"" + agent.getSDKDefinedDeviceID() + "\""));
            assertTrue(server.bodies.get(0).contains("\"launch\":true"));
        } finally {
            GPMAgent.SetValneRiaUploadURL(null);
        }
    }

    @Test
    public void levelMarksAndTagsReachNative() throws Exception {
        GPMAgent agent = initAgent(APM_ONLY);
        agent.markLevelLoad("forest");
        agent.beginTag("boss");
        agent.endTag();
        agent.beginExtTag("ext");
        agent.endExtTag("ext");
        agent.markLevelPause();
        agent.markLevelContinue();
        agent.markLevelLoadCompleted();
        agent.markLevelFin();
        // Waits for the markLevelFin call (action 3), the last one expected, so the earlier calls
        // are already in the log.
        List<String> log = calls("levelControl(30000,3,");
        // The order that the calls below must appear in: load 1, beginTag 11, endTag 13,
        // beginExtTag 15, endExtTag 16, pause and continue as postPause(1) and postPause(2),
        // loadCompleted 2, fin 3.
        String[] expected = {"levelControl(30000,1,0,forest,", "levelControl(30000,11,0,boss,)",
                "levelControl(30000,13,", "levelControl(30000,15,0,ext,)", "levelControl(30000,16,",
                "postPause(1)", "postPause(2)", "levelControl(30000,2,0,forest,)", "levelControl(30000,3,0,forest,)"};
        // Index of the last matched line. Each expected call is searched for only after it, and
        // unrelated lines between them are skipped. For a log [1, x, 11], the first call matches
        // at 0 and the second at 2.
        int at = -1;
        for (String call : expected) {
            int next = at + 1;
            while (next < log.size() && !log.get(next).startsWith(call)) {
                next++;
            }
            assertTrue(call + " in order", next < log.size());
            at = next;
        }
        // the game hears of the level through its log callback
        assertTrue(log.stream().anyMatch(l -> l.startsWith("GPMOnLog([GPM]0__markLevelLoad: forest")));
    }

    @Test
    public void aLevelWithoutANameIsRefused() throws Exception {
        GPMAgent agent = initAgent(APM_ONLY);
        // Only the later named call is asserted: a null name must not stop the agent from marking
        // the next level.
        agent.markLevelLoad(null);
        agent.markLevelLoad("forest");
        assertCalled("levelControl(30000,1,0,forest,");
    }

    @Test
    public void levelsAreMarkedWithTheSamplingOff() throws Exception {
        String[] intervals = {"mPssIntervals", "mBatteryIntervals", "mNetTrafficIntervals"};
        try {
            for (String interval : intervals) {
                // All three sampling intervals set to 0 before init, so the level is marked while
                // that sampling is off.
                GPMNativeHelper.postRemoteValue(interval, 0);
            }
            GPMAgent agent = initAgent(APM_ONLY);
            agent.markLevelLoad("cave");
            agent.markLevelPause();
            agent.markLevelContinue();
            assertCalled("postPause(2)");
        } finally {
            // the defaults
            int[] values = {8, 2, 1};
            for (int i = 0; i < intervals.length; i++) {
                // Restores 8, 2 and 1 in the order of intervals, even when the test fails.
                GPMNativeHelper.postRemoteValue(intervals[i], values[i]);
            }
        }
    }

    @Test
    public void eventsCoordinatesAndStepEvents() throws Exception {
        GPMAgent agent = initAgent(0);
        agent.postEvent(7, "shop");
        agent.postCoordinates(1, 2, 3, 4, 5, 6);
        Map<String, String> params = new HashMap<>();
        params.put("item", "sword");
        // Both postEvent forms, a map and a JSON string, must reach native as report(name …) with
        // the parameter as key=value; the map form's line must also hold an xg= field.
        agent.postEvent("buy", params);
        agent.postEvent("sell", "{\"item\":\"shield\"}");
        // Called before postStepEvent; switchesGateTheJobs shows that without it no
        // packetAndSendByTDM call is made.
        agent.enableApmStepEvent();
        agent.linkStepEventSession("login");
        agent.postStepEvent("login", 1, 0, 0, "auth", "s1", false, false);
        assertCalled("postEvent(7,shop)");
        assertCalled("postCoordinates(1,2,3,4,5,6)");
        assertTrue(calls("report(buy").stream().anyMatch(l -> l.startsWith("report(buy") && l.contains("item=sword") && l.contains("xg=")));
        assertTrue(calls("report(sell").stream().anyMatch(l -> l.startsWith("report(sell") && l.contains("item=shield")));
        assertCalled("packetAndSendByTDM(login,1,0,0,auth,");
    }

    @Test
    public void settingsAreHandedToNative() throws Exception {
        GPMAgent agent = initAgent(APM_ONLY);
        agent.setOpenId("u2");
        agent.setQulaity(1280, 720);
        agent.setTargetFramerate(60);
        agent.setVersionIden("1.2.3");
        agent.setDefinedDeviceClass(3);
        agent.syncServerTime(1700000000L);
        agent.enableDebugMode();
        String kept = GPMNativeHelper.getPlatformInfo();
        // getPlatformInfo must list the settings in this order, separated by semicolons, with
        // quality as width x height.
        assertTrue(kept, kept.contains("openId=u2;quality=1280x720;targetFps=60;version=1.2.3;deviceClass=3;serverTime=1700000000"));
        assertTrue(kept, kept.contains("debug=1"));
        // setOpenId is also persisted under apm_user_name in the apm_cfg preferences.
        assertEquals("u2", app.getSharedPreferences("apm_cfg", 0).getString("apm_user_name", null));
        GPMAgent.startUpFinish();
        assertCalled("postStartUpTime(");
    }

    @Test
    public void queriesAnswerFromTheDeviceAndSession() throws Exception {
        GPMAgent agent = new GPMAgent();
        // Before initContext: -1 for a valid query, an empty device id and the generic error text.
        assertEquals(-1, agent.getApmInfo(1, true));
        assertEquals("", agent.getSDKDefinedDeviceID());
        assertEquals("unknow error: 10001", agent.getErrorMsg(10001));
        agent = initAgent(0);
        // An info id that is not known gives -2 once the agent is initialised.
        assertEquals(-2, agent.getApmInfo(99, true));
        // Robolectric's StatFs uses 4096-byte blocks: 262144 available blocks × 4096 = 1 GiB =
        // 1048576 KiB = 1 << 20.
        ShadowStatFs.registerStats(app.getFilesDir(), 300000, 262144, 262144);
        assertEquals(1 << 20, agent.getDiskStorageAvailableSizeInKiB());
        assertEquals(app.getSharedPreferences("apm_cfg", 0).getString("apm_device_id", null), agent.getSDKDefinedDeviceID());
        assertEquals("8.3.6.2.3.1", agent.getSDKVersion());
        // After init, 10001 maps to a specific message instead of the generic one.
        assertNotEquals("unknow error: 10001", agent.getErrorMsg(10001));
    }

    @Test
    public void fpsAndGpuAreSavedInTheLevelReport() throws Exception {
        GPMAgent agent = initAgent(0);
        agent.markLevelLoad("arena");
        // Waits for the level-load report before saving FPS, so the data lands in the report sent
        // at markLevelFin; the lines returned are not used.
        calls("report(gsdk_report_0");
        agent.saveGpuInfo("Mali-G78");
        agent.saveFps(55.5f, 3000, 1, 2, 3, 4, 5, 6, 7, 8, "55,56");
        agent.markLevelFin();
        // The average, 55.5, from saveFps's first argument must appear as favg in the level-end
        // report.
        assertTrue(calls("report(gsdk_report_1").stream().anyMatch(l -> l.startsWith("report(gsdk_report_1") && l.contains("favg=55.5")));
    }

    @Test
    public void watchdogServicesAreBoundAndStartTheNativeWatch() throws Exception {
        initAgent(APM_ONLY);
        // ServiceAgent binds the watchdog pair, both declared in the manifest
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        for (Class<?> service : new Class<?>[]{DaemonService.class, ResidentService.class}) {
            // getServiceInfo throws NameNotFoundException for a service missing from the manifest,
            // so the loop also checks that both are declared.
            assertEquals(service.getName(), app.getPackageManager().getServiceInfo(new ComponentName(app, service), 0).name);
        }
        // The services are created and bound directly here; the daemon's binder must implement
        // IMonitorService.
        IBinder daemon = Robolectric.buildService(DaemonService.class).create().get().onBind(new Intent());
        assertTrue(daemon instanceof IMonitorService.Stub);
        // Each service starts the native watch with its own indicator file under the app's
        // "indicators" directory: indicator_d for the daemon, indicator_p for the resident
        // service.
        assertCalled("nativeDaemonInit(" + app.getDir("indicators", 0) + "/indicator_d,");
        Robolectric.buildService(ResidentService.class).create().get().onBind(new Intent());
        assertCalled("nativeDaemonInit(" + app.getDir("indicators", 0) + "/indicator_p,");
    }

    @Test
    public void switchesGateTheJobs() throws Exception {
        try {
            // the agent switch
            GPMNativeHelper.postRemoteValue("GPM_INIT", 0);
            // With GPM_INIT at 0, init gives 10003 and mark stays where it was.
            assertEquals(10003, new GPMAgent().initContext(app, "app1", "u1", false, 0));
            GPMNativeHelper.postRemoteValue("GPM_INIT", 1);
            // the module's switch: APM's tags off
            GPMNativeHelper.postRemoteValue("mEnabledTagFunc", 0);
            GPMAgent agent = initAgent(APM_ONLY);
            agent.markLevelLoad("cave");
            agent.beginTag("trap");
            // step events need the cloud switch and the game's enableApmStepEvent
            agent.postStepEvent("pay", 1, 0, 0, "start", "s1", false, false);
            agent.markLevelFin();
            // Waits for the fin call, so the absence checks below run against a log that has
            // caught up.
            List<String> log = calls("levelControl(30000,3,");
            assertFalse(log.stream().anyMatch(l -> l.startsWith("levelControl(30000,11,")));
            assertFalse(log.stream().anyMatch(l -> l.startsWith("packetAndSendByTDM(pay")));
            // the module as a whole
            GPMNativeHelper.postRemoteValue("mEnabledModule", 0);
            // mEnabledModule at 0 also makes an APM_ONLY init give 10003.
            assertEquals(10003, new GPMAgent().initContext(app, "app1", "u1", false, APM_ONLY));
        } finally {
            // Puts all three switches back to 1, even when an assertion failed.
            GPMNativeHelper.postRemoteValue("GPM_INIT", 1);
            GPMNativeHelper.postRemoteValue("mEnabledTagFunc", 1);
            GPMNativeHelper.postRemoteValue("mEnabledModule", 1);
        }
    }

    /** A wifi connection whose host scan sweeps 127.0.0.5's /24: 127.0.0.0/8, this machine only. */
    private WifiManager connectLoopbackWifi(String bssid) throws Exception {
        // Robolectric is told that Wi-Fi is the connected network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.netmask = 0x00ffffff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        return wifi;
    }

    @Test
    public void wifiScanPostsInterferenceAndHostsOnLoopback() throws Exception {
        WifiManager wifi = connectLoopbackWifi("aa:aa:aa:aa:aa:01");
        // The connected BSSID on 2412 MHz and one other network on 2417 MHz.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("home", "aa:aa:aa:aa:aa:01", "", -50, 2412),
                ShadowScanResult.newInstance("near", "aa:aa:aa:aa:aa:02", "", -60, 2417)));
        GPMAgent agent = initAgent(APM_ONLY);
        agent.scanWifiInfo();
        // Fakes the end of a scan. Idling the main looper runs the receiver before the log is
        // read.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        shadowOf(Looper.getMainLooper()).idle();
        // The posted wifi info must end with 1 for this scan list.
        assertTrue(calls("postWifiInfo(").stream().anyMatch(l -> l.startsWith("postWifiInfo(") && l.endsWith(",1)")));
        assertCalled("postWifiHosts(");
    }

    @Test
    public void wifiScanStillRunsAfterAnActivityIsDestroyed() throws Exception {
        connectLoopbackWifi(null);
        GPMAgent agent = initAgent(APM_ONLY);
        // any activity's destroy reaches the scanner, which the game goes on using
        Robolectric.buildActivity(Activity.class).setup().destroy();
        agent.scanWifiInfo();
        assertCalled("postWifiHosts(");
    }

    @Test
    public void netLatencyReachesNative() throws Exception {
        initAgent(APM_ONLY).postNetLatency(42);
        assertCalled("postNTL(42)");
    }

    @Test
    public void stepEventsKeepOtherTunnelsAndTheirOrder() throws Exception {
        // Mask 1 with three steps: the two pay steps must appear as s1 and s2 in one
        // gsdk_report_pay line, although a login step came between them.
        GPMAgent agent = initAgent(1);
        agent.postStepEvent("pay", 1, 0, 0, "open", "s", false, false);
        agent.postStepEvent("login", 1, 0, 0, "auth", "s", false, true);
        agent.postStepEvent("pay", 2, 0, 0, "paid", "s", false, true);
        assertTrue(calls("report(gsdk_report_pay").stream().anyMatch(l -> l.startsWith("report(gsdk_report_pay") && l.contains("s1=true_open") && l.contains("s2=true_paid")));
        // queued APM steps leave in the order they came
        StepInfoQueue queue = new StepInfoQueue();
        StepInfo first = new StepInfo();
        queue.enqueue(first);
        queue.enqueue(new StepInfo());
        // Identity check: pollLast gives back the first step enqueued, so steps leave first in,
        // first out.
        assertTrue(first == queue.pollLast());
    }

    @Test
    public void aLinkMarkerLinksOnlyTheStepsQueuedAfterIt() throws Exception {
        initAgent(APM_ONLY);
        StepInfoQueue queue = new StepInfoQueue();
        Semaphore permits = new Semaphore(3);
        // A null name makes a link marker (linked true, no step name) between two named steps.
        for (String name : new String[] {"early", null, "late"}) {
            StepInfo step = new StepInfo();
            step.eventCategory = "queue";
            step.linked = name == null;
            step.stepName = name;
            queue.enqueue(step);
        }
        // Processes the queue on its own thread, and the log is polled for the results.
        new StepEventProcessor(queue, permits, app, SessionState.getInstance()).start();
        String scene = SessionState.getInstance().getSceneId();
        // Example with scene S: the step before the marker must end "S,,)", with an empty link
        // field, and the one after it "S,S,)".
        assertTrue(calls(",early,").stream().anyMatch(l -> l.contains(",early,") && l.endsWith(scene + ",,)")));
        assertTrue(calls(",late,").stream().anyMatch(l -> l.contains(",late,") && l.endsWith(scene + "," + scene + ",)")));
    }

    @Test
    public void deviceClassComesFromTheShippedRules() throws Exception {
        GPMAgent agent = new GPMAgent();
        // The app's package name is used as the app id here, unlike the other tests' "app1".
        assertEquals(0, agent.initContext(app, app.getPackageName(), "u1", false, APM_ONLY));
        assertEquals(1, agent.checkDCLSByQcc("render", "any", "any"));
        assertEquals(1, agent.checkDCLSByQccSync("render", "any", "any"));
        // A module with no rule gives -1004.
        assertEquals(-1004, agent.checkDCLSByQcc("audio", "any", "any"));
        // The rules passed as JSON take the model's own entry, 3, over the default 1.
        assertEquals(3, agent.checkDCLSByString("render", "Pixel 7", "soc", "{\"render\": {\"Pixel 7\": 3, \"default\": 1}}"));
    }

    @Test
    public void netProbeRunsAgainstTheConfiguredLocalPort() throws Exception {
        // The probe's report must name this address and port; while something listens there, the
        // delay must not be -1.
        try (ServerSocket target = new ServerSocket(47311, 50, InetAddress.getByName("127.0.0.1"))) {
            initAgent(1).detectInTimeout();
            assertTrue(calls("report(gsdk_detect_timeout").stream().anyMatch(l -> l.startsWith("report(gsdk_detect_timeout")
                    && l.contains("target=127.0.0.1:47311") && !l.contains("delay=-1")));
        }
    }

    @Test
    public void netProbeToAClosedPortReportsNoDelay() throws Exception {
        // Nothing is listening on the probe's port here, so the report must carry delay=-1.
        initAgent(1).detectInTimeout();
        assertTrue(calls("report(gsdk_detect_timeout").stream().anyMatch(l -> l.startsWith("report(gsdk_detect_timeout") && l.contains("delay=-1")));
    }

    @Test
    public void gemReportTakesFieldsFromTheirSources() throws Exception {
        // 5 GiB free on the data partition
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2621440, 1310720, 1310720);
        GPMAgent agent = initAgent(1);
        agent.markLevelLoad("arena");
        calls("report(gsdk_report_0");
        agent.saveFps(50f, 3000, 1, 2, 3, 4, 5, 6, 7, 8, "50");
        agent.markLevelFin();
        String report = calls("report(gsdk_report_1").stream().filter(l -> l.startsWith("report(gsdk_report_1")).findFirst().get();
        // The spaces on both sides make the match whole-field, so 51200 or 15120 would not pass.
        assertTrue(report, report.contains(" free_storage=5120 "));
        assertTrue(report, report.contains(" cpu_core=" + Hardware.cpuInfo + " "));
        assertTrue(report, report.contains(" cpu_freq=" + Hardware.cpuFrequency + " "));
    }

    @Test
    public void perfFilesAreUploadedToTheObjectStoreWithTheCoresToken() throws Exception {
        try (LocalHttpsServer store = new LocalHttpsServer()) {
            initAgent(APM_ONLY);
            // as the native core does: the report file, then the token, then the upload
            // (into the files of the context that the uploader kept from its first init)
            Field kept = RequestCosImp.class.getDeclaredField("instance");
            kept.setAccessible(true);
            Field context = RequestCosImp.class.getDeclaredField("mContext");
            context.setAccessible(true);
            Context files = (Context) context.get(kept.get(null));
            Files.write(files.getFileStreamPath("valneria_report").toPath(), "perf".getBytes(StandardCharsets.UTF_8));
            Map<String, String> token = new HashMap<>();
            token.put("bucket", "b");
            token.put("region", "r");
            // The domain is the store's host and port without the scheme.
            token.put("domain", store.url().substring("https://".length()));
            token.put("tmpSecretId", "id");
            token.put("tmpSecretKey", "key");
            token.put("sessionToken", "st");
            CosTokenManager.getInstance().updateToken(token);
            // The report type is passed as its enum ordinal.
            assertTrue(RequestCosImp.report2Cos(APMConstant.ReportType.kSceneDataCos.ordinal()));
            String key = CosTokenManager.getInstance().getToken().objectKey;
            assertTrue(key, key.startsWith("/Perf_"));
            assertEquals("perf", new String(store.objects.get(key), StandardCharsets.UTF_8));
            // Native must be told the full URL of the uploaded object: the store's URL followed by
            // the object key.
            assertCalled("setCosFilePath(" + store.url() + key + ")");
            // no file, no upload
            assertFalse(RequestCosImp.report2Cos(APMConstant.ReportType.kBinDataCos.ordinal()));
        }
    }

    @Test
    public void theAppGoingToTheBackgroundAndBackIsReported() throws Exception {
        initAgent(APM_ONLY);
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        // the device's ActivityThread marks its records paused; Robolectric's leaves them as they were
        Object thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
        // Every activity record currently held is marked paused; this must happen before pause()
        // below.
        Field records = thread.getClass().getDeclaredField("mActivities");
        records.setAccessible(true);
        for (Object record : ((Map<?, ?>) records.get(thread)).values()) {
            Field paused = record.getClass().getDeclaredField("paused");
            paused.setAccessible(true);
            paused.setBoolean(record, true);
        }
        game.pause().stop();
        // Stopping the only activity must be reported as status 4, and starting it again as status
        // 3.
        assertCalled("postFbStatus(4,paused,APP)");
        game.start();
        assertCalled("postFbStatus(3,resumed,APP)");
    }

    @Test
    public void standaloneCcIsFetchedAndABrokenDownloadKeepsTheCachedCopy() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // A one-element array, so the server thread reads whichever answer the test sets
            // later.
            String[] answer = {"Content-Length: 4\r\n\r\ncc=1"};
            // Answers each connection with one read of the request and the current answer, then
            // closes it. The loop ends when accept throws after the try closes the server.
            new Thread(() -> {
                while (true) {
                    try (Socket client = server.accept()) {
                        client.getInputStream().read(new byte[4096]);
                        client.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n" + answer[0]).getBytes(StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        return;
                    }
                }
            }).start();
            Bundle meta = new Bundle();
            // The address the fetcher reads from the application's meta-data.
            meta.putString("VALNERIA.CC_URL", "http://127.0.0.1:" + server.getLocalPort());
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
            new CCFetcher(app, "game").run();
            assertEquals("cc=1", new String(Files.readAllBytes(app.getFileStreamPath("apm_standalone_cc").toPath()), StandardCharsets.UTF_8));
            // The first chunk is valid, but "broken" is not a hex chunk size, so the download
            // fails after 4 bytes and the file from the first fetch must stay as it was.
            answer[0] = "Transfer-Encoding: chunked\r\n\r\n4\r\ncc=2\r\nbroken\r\n";
            new CCFetcher(app, "game").run();
            assertEquals("cc=1", new String(Files.readAllBytes(app.getFileStreamPath("apm_standalone_cc").toPath()), StandardCharsets.UTF_8));
        }
    }
}
