/*
 * Starts local tasks through TransceiverManager.localTask and checks two things: the code it
 * returns at once, and the reply the game logs afterwards. Replies are read from GameActivity's
 * log lines that begin "network diagnosis: {". The tasks run against the local EnqServer, its
 * object store and a UdpReflector. Each test releases the five local functions with QoS on and the
 * qCloud type, then narrows that release, changes the active network or passes bad paths.
 * Server-side effects are checked too: reports, fetched tokens, QoS instances and the local QoS
 * record file.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import app.GameActivity;

import com.belmeno.tgpatask.TransceiverManager.BaseConfig;
import com.belmeno.tgpatask.TransceiverManager.ControlConfig;
import com.belmeno.tgpatask.TransceiverManager.QosConfig;
import com.belmeno.tgpatask.stub.EnqServer;
import com.belmeno.tgpatask.stub.UdpReflector;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The local tasks the game starts through TransceiverManager (set up by the game's start),
 * against the local enq server and UDP reflector; replies are read from the game's log.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalTasksTest {
    private EnqServer server;
    private UdpReflector reflector;
    private TransceiverManager manager;
    private Context app;

    @Before
    public void startGame() throws Exception {
        server = new EnqServer();
        reflector = new UdpReflector();
        // The game's start sets up TransceiverManager, which the tests then configure.
        app = Robolectric.buildActivity(GameActivity.class).setup().get().getApplicationContext();
        manager = TransceiverManager.getInstance();
        manager.setBaseConfig(new BaseConfig(server.host(), List.of("localhost")));
        release(true, "qCloud", "udpDetect", "udpMonitorStart", "uploadFile", "startQos");
    }

    @After
    public void stopServers() {
        server.close();
        reflector.close();
    }

    private void release(boolean qos, String qosType, String... funcs) {
        // The QoS type and switch come from the caller; the token URL points at the local store's
        // "/qos/token" path.
        manager.setControlConfig(new ControlConfig(Arrays.asList(funcs), qos,
                new QosConfig(qosType, server.store.url() + "/qos/token", false, 0, 0, 0)));
    }

    static int start(String cmd, String... keyValues) throws Exception {
        JSONObject param = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            param.put(keyValues[i], keyValues[i + 1]);
        }
        // Returns localTask's synchronous code: 0 when the task is accepted, otherwise the
        // ErrorCode key of the refusal.
        return TransceiverManager.getInstance().localTask(new JSONObject().put("cmd", cmd)
                .put("type", "local").put("name", cmd).put("param", param).toString());
    }

    /** The game's n-th logged reply to cmd (from 1), waiting up to 10 s. */
    static JSONObject reply(String cmd, int n) throws Exception {
        // Polls the log every 100 ms for up to 100 rounds, about 10 s, and rescans the whole log
        // each time.
        for (int i = 0; i < 100; i++) {
            List<JSONObject> found = new java.util.ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GameActivity.TAG)) {
                if (item.msg.startsWith("network diagnosis: {")) {
                    // "network diagnosis: " is 19 characters long, so substring(19) starts at the
                    // '{' of the JSON.
                    JSONObject api = new JSONObject(item.msg.substring(19)).getJSONObject("localTaskApi");
                    if (cmd.equals(api.getString("cmd"))) {
                        found.add(api);
                    }
                }
            }
            // n counts from 1, so the n-th reply is at index n - 1.
            if (found.size() >= n) {
                return found.get(n - 1);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no reply " + n + " to " + cmd);
    }

    private void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the given type and subtype the active, connected network that the QoS checks read.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    private File qosRecord() {
        return new File(FileUtil.getExFileDir(app), ConfigConsts.QOSLOCALFILE);
    }

    @Test
    public void udpDetectMeasuresTheReflector() throws Exception {
        // Sends three probes to the reflector on loopback.
        assertEquals(0, start("udpDetect", "host", "127.0.0.1", "port", String.valueOf(reflector.port()), "count", "3", "content", "probe"));
        JSONObject reply = reply("udpDetect", 1);
        assertEquals(0, reply.getInt("code"));
        JSONObject data = reply.getJSONObject("data");
        assertEquals("3", data.getString("rece_pkg"));
        assertEquals("0", data.getString("pkg_loss_rate"));
        assertTrue(data.getString("raw_response").startsWith("127.0.0.1:"));
        // The reflector must have seen exactly the three probes, with no retries.
        assertEquals(3, reflector.received.get());
    }

    @Test
    public void udpDetectTakesNoLateReplyForTheNextProbe() throws Exception {
        reflector.delayMs = 300;
        // A 300 ms reflector delay against a 200 ms timeout: the first probe's reply arrives while
        // the second probe is waiting and must not count for it, so 0 is received.
        assertEquals(0, start("udpDetect", "host", "127.0.0.1", "port", String.valueOf(reflector.port()), "count", "2",
                "timeout", "200", "content", "probe"));
        assertEquals("0", reply("udpDetect", 1).getJSONObject("data").getString("rece_pkg"));
    }

    @Test
    public void udpMonitorReportsRoundsUntilStopped() throws Exception {
        reflector.delayMs = 5;
        assertEquals(0, start("udpMonitorStart", "host", "127.0.0.1", "port", String.valueOf(reflector.port()),
                "count", "2", "freq", "100", "timeout", "500", "content", "*#9527#0a0b"));
        // Waits for the second logged round, which shows the monitor repeats and reports its local
        // socket.
        JSONObject data = reply("udpMonitorStart", 2).getJSONObject("data");
        assertEquals("127.0.0.1", data.getString("local_ip"));
        assertTrue(Integer.parseInt(data.getString("local_port")) > 0);
        assertEquals("2", data.getString("rece_pkg"));
        assertEquals(0, start("udpMonitorStop"));
        // Waits up to 5 s (50 × 100 ms) for the server to get the monitor's report after the stop.
        for (int i = 0; i < 50 && server.reports("localTaskApi").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("localMonitor", server.reports("localTaskApi").get(0).getString("type"));
        int sent = reflector.received.get();
        // No new probes at the reflector over 400 ms shows the rounds have ended.
        Thread.sleep(400);
        assertEquals(sent, reflector.received.get());
    }

    @Test
    public void uploadFileGetsATokenAndPutsTheZip() throws Exception {
        File file = new File(FileUtil.getExFileDir(app), "logs/game.log");
        FileUtil.saveFile(file.getPath(), "level 1 loaded");
        assertEquals(0, start("uploadFile", "filename", file.getPath()));
        JSONObject reply = reply("uploadFile", 1);
        assertEquals(reply.toString(), 0, reply.getInt("code"));
        // The zip is stored under the source file's MD5 plus ".zip" in /upload, and holds a single
        // entry with the file's bare name and contents.
        byte[] zip = server.store.objects.get("/upload/" + CosSigUtil.getFileMD5(file.getPath()) + ".zip");
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            assertEquals("game.log", in.getNextEntry().getName());
            assertEquals("level 1 loaded", new String(in.readAllBytes()));
        }
    }

    @Test
    public void qosStartsAndStopsOnA4gNetwork() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // On an LTE mobile network, with QoS released as qCloud.
        assertEquals(0, start("startQos", "ip", "127.0.0.1", "duration", "60"));
        JSONObject reply = reply("startQos", 1);
        assertEquals(reply.toString(), "0", reply.getString("code"));
        assertTrue(reply.getJSONObject("data").getBoolean("qosState"));
        // The QoS instance id created on the server must also appear in the local QoS record file.
        String id = server.qosInstances.keySet().iterator().next();
        assertTrue(Files.readString(qosRecord().toPath()).contains(id));
        // the security token fetched before the start went with the request
        assertTrue(server.tokens.contains(server.requests.stream().filter(r -> r.optString("path").equals("/enq/startQos"))
                .findFirst().get().getJSONObject("body").getString("securityToken")));

        // Stopping must clear both the server's instance and the id in the record file.
        assertEquals(0, start("stopQos", "ip", "127.0.0.1"));
        assertFalse(reply("stopQos", 1).getJSONObject("data").getBoolean("qosState"));
        assertTrue(server.qosInstances.isEmpty());
        assertFalse(Files.readString(qosRecord().toPath()).contains(id));
    }

    @Test
    public void refusedByTheReleasedListOrABadParameter() throws Exception {
        // udpDetect is left out of the release list, so it is refused at once and nothing is sent.
        release(true, "qCloud", "uploadFile");
        assertEquals(ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey(), start("udpDetect", "host", "127.0.0.1",
                "port", String.valueOf(reflector.port()), "content", "probe"));
        release(true, "qCloud", "udpDetect");
        // Port 0 is refused as an invalid parameter before any probe is sent.
        assertEquals(ErrorCode.ERROR_PARAM_TASK_INVALID.getKey(), start("udpDetect", "host", "127.0.0.1",
                "port", "0", "content", "probe"));
        assertEquals(0, reflector.received.get());
    }

    @Test
    public void uploadRefusesFilesOutsideThePackageDir() throws Exception {
        File other = Files.createTempFile("other", ".log").toFile();
        assertEquals(ErrorCode.ERROR_PRIVATE_FILE.getKey(), start("uploadFile", "filename", other.getPath()));
        // A path that starts in the package directory but climbs out through ".." is also refused.
        String escape = FileUtil.getExFileDir(app) + "/../../../" + other.getName();
        assertEquals(ErrorCode.ERROR_PRIVATE_FILE.getKey(), start("uploadFile", "filename", escape));
        // Both refusals come before a token is fetched.
        assertTrue(server.tokens.isEmpty());
    }

    @Test
    public void qosNeedsItsSwitchAnd4gOr5g() throws Exception {
        release(false, "qCloud", "startQos");
        // With the QoS switch off, startQos is refused at once, before the network is looked at.
        assertEquals(ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey(), start("startQos", "ip", "127.0.0.1"));
        release(true, "qCloud", "startQos");
        network(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals(0, start("startQos", "ip", "127.0.0.1"));
        // On Wi-Fi the start is accepted but the reply carries the unsupported-network code, as a
        // string.
        assertEquals(ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr(), reply("startQos", 1).getString("code"));
        // The cmcc4G type on a 5G (NR) network succeeds; its reply is the second startQos reply in
        // this test's log.
        release(true, "cmcc4G", "startQos");
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR);
        assertEquals(0, start("startQos", "ip", "127.0.0.1"));
        assertEquals("0", reply("startQos", 2).getString("code"));
        // Only the qCloud start of the other test fetched a token; this cmcc4G start fetched none.
        assertTrue(server.tokens.isEmpty());
        assertEquals(0, start("stopQos", "ip", "127.0.0.1"));
        reply("stopQos", 1);
    }
}
