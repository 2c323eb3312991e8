package com.valneria.gpm.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.service.DaemonService;
import com.valneria.gpm.service.IMonitorService;
import com.valneria.gpm.service.ResidentService;
import com.valneria.gpm.stub.ReportServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The game-facing jobs of GPMAgent, each on a fresh agent, observed through the calls that reach
 * the native stand-in (its call log, GPM_NATIVE_LOG) and through the local report server.
 */
@RunWith(RobolectricTestRunner.class)
public class GPMAgentTest {
    private static final int APM_ONLY = 2;
    private static final File LOG = new File(System.getenv("GPM_NATIVE_LOG"));

    private final Application app = RuntimeEnvironment.getApplication();
    private long mark;

    private GPMAgent initAgent(int disableMask) {
        GPMAgent agent = new GPMAgent();
        mark = LOG.length();
        assertEquals(0, agent.initContext(app, "app1", "u1", false, disableMask));
        return agent;
    }

    /** Native calls logged since the last mark, waiting up to 5 s for one containing want. */
    private List<String> calls(String want) throws Exception {
        for (int i = 0; ; i++) {
            String all = new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8);
            List<String> lines = all.substring((int) Math.min(mark, all.length())).lines().collect(Collectors.toList());
            if (want == null || i >= 50 || lines.stream().anyMatch(l -> l.contains(want))) {
                return lines;
            }
            Thread.sleep(100);
        }
    }

    private void assertCalled(String call) throws Exception {
        assertTrue(call, calls(call).stream().anyMatch(l -> l.contains(call)));
    }

    @Test
    public void initReturnsCodesAndReportsToTheServer() throws Exception {
        try (ReportServer server = new ReportServer()) {
            GPMAgent.SetValneRiaUploadURL(server.url());
            GPMAgent agent = initAgent(0);
            assertEquals(10001, agent.initContext(app, "app1", "u1", false, 0));
            assertCalled("startNativeMonitoring()");
            assertCalled("initNativeCCStrategy(");
            for (int i = 0; i < 50 && server.bodies.isEmpty(); i++) {
                Thread.sleep(100);
            }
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
        List<String> log = calls("levelControl(30000,3,");
        String[] expected = {"levelControl(30000,1,0,forest,", "levelControl(30000,11,0,boss,)",
                "levelControl(30000,13,", "levelControl(30000,15,0,ext,)", "levelControl(30000,16,",
                "postPause(1)", "postPause(2)", "levelControl(30000,2,0,forest,)", "levelControl(30000,3,0,forest,)"};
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
    public void eventsCoordinatesAndStepEvents() throws Exception {
        GPMAgent agent = initAgent(0);
        agent.postEvent(7, "shop");
        agent.postCoordinates(1, 2, 3, 4, 5, 6);
        Map<String, String> params = new HashMap<>();
        params.put("item", "sword");
        agent.postEvent("buy", params);
        agent.postEvent("sell", "{\"item\":\"shield\"}");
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
        assertTrue(kept, kept.contains("openId=u2;quality=1280x720;targetFps=60;version=1.2.3;deviceClass=3;serverTime=1700000000"));
        assertTrue(kept, kept.contains("debug=1"));
        assertEquals("u2", app.getSharedPreferences("apm_cfg", 0).getString("apm_user_name", null));
        GPMAgent.startUpFinish();
        assertCalled("postStartUpTime(");
    }

    @Test
    public void queriesAnswerFromTheDeviceAndSession() throws Exception {
        GPMAgent agent = new GPMAgent();
        assertEquals(-1, agent.getApmInfo(1, true));
        assertEquals("", agent.getSDKDefinedDeviceID());
        assertEquals("unknow error: 10001", agent.getErrorMsg(10001));
        agent = initAgent(0);
        assertEquals(-2, agent.getApmInfo(99, true));
        ShadowStatFs.registerStats(app.getFilesDir(), 300000, 262144, 262144);
        assertEquals(1 << 20, agent.getDiskStorageAvailableSizeInKiB());
        assertEquals(app.getSharedPreferences("apm_cfg", 0).getString("apm_device_id", null), agent.getSDKDefinedDeviceID());
        assertEquals("8.3.6.2.3.1", agent.getSDKVersion());
        assertNotEquals("unknow error: 10001", agent.getErrorMsg(10001));
    }

    @Test
    public void fpsAndGpuAreSavedInTheLevelReport() throws Exception {
        GPMAgent agent = initAgent(0);
        agent.markLevelLoad("arena");
        calls("report(gsdk_report_0");
        agent.saveGpuInfo("Mali-G78");
        agent.saveFps(55.5f, 3000, 1, 2, 3, 4, 5, 6, 7, 8, "55,56");
        agent.markLevelFin();
        assertTrue(calls("report(gsdk_report_1").stream().anyMatch(l -> l.startsWith("report(gsdk_report_1") && l.contains("favg=55.5")));
    }

    @Test
    public void watchdogServicesAreBoundAndStartTheNativeWatch() throws Exception {
        initAgent(APM_ONLY);
        // ServiceAgent binds the watchdog pair, both declared in the manifest
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        for (Class<?> service : new Class<?>[]{DaemonService.class, ResidentService.class}) {
            assertEquals(service.getName(), app.getPackageManager().getServiceInfo(new ComponentName(app, service), 0).name);
        }
        IBinder daemon = Robolectric.buildService(DaemonService.class).create().get().onBind(new Intent());
        assertTrue(daemon instanceof IMonitorService.Stub);
        assertCalled("nativeDaemonInit(" + app.getDir("indicators", 0) + "/indicator_d,");
        Robolectric.buildService(ResidentService.class).create().get().onBind(new Intent());
        assertCalled("nativeDaemonInit(" + app.getDir("indicators", 0) + "/indicator_p,");
    }

    @Test
    public void switchesGateTheJobs() throws Exception {
        try {
            // the agent switch
            GPMNativeHelper.postRemoteValue("GPM_INIT", 0);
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
            List<String> log = calls("levelControl(30000,3,");
            assertFalse(log.stream().anyMatch(l -> l.startsWith("levelControl(30000,11,")));
            assertFalse(log.stream().anyMatch(l -> l.startsWith("packetAndSendByTDM(pay")));
            // the module as a whole
            GPMNativeHelper.postRemoteValue("mEnabledModule", 0);
            assertEquals(10003, new GPMAgent().initContext(app, "app1", "u1", false, APM_ONLY));
        } finally {
            GPMNativeHelper.postRemoteValue("GPM_INIT", 1);
            GPMNativeHelper.postRemoteValue("mEnabledTagFunc", 1);
            GPMNativeHelper.postRemoteValue("mEnabledModule", 1);
        }
    }
}
