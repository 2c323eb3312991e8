/*
 * Hands diagnosis tasks to TransceiverManager as a one-task server list, then reads their results
 * from the taskResult reports collected by the local EnqServer. Uploaded zips are read from that
 * server's object store. Each test starts GameActivity, points the manager at the server with
 * "localhost" as the only whitelisted host, and releases tracert, syslog and log. Tests then
 * narrow the release list or break a parameter and check the status and event code of the report.
 * Each task gets a new numeric id, and that id is how its reports are told apart.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.GameActivity;

import com.belmeno.tgpatask.TransceiverManager.BaseConfig;
import com.belmeno.tgpatask.TransceiverManager.ControlConfig;
import com.belmeno.tgpatask.stub.EnqServer;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The server-command tasks, handed to TransceiverManager (set up by the game's start) as its
 * server's task list, against the local enq server and upload store; results are read from the
 * reports that reach the server.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandTasksTest {
    /**
     * Reports carry status as a string, so the enum keys are compared in their string form.
     */
    private static final String DONE = String.valueOf(TaskStatus.DONE.getKey());
    private static final String FAILED = String.valueOf(TaskStatus.FAILED.getKey());
    /**
     * Ids count up from 100, so each task handed over gets an id no earlier task has used.
     */
    private static long nextId = 100;

    private EnqServer server;
    private String exDir;

    @Before
    public void startGame() throws Exception {
        server = new EnqServer();
        // Files for the log tasks are written under the started game's external files directory.
        exDir = FileUtil.getExFileDir(Robolectric.buildActivity(GameActivity.class).setup().get());
        TransceiverManager.getInstance().setBaseConfig(new BaseConfig(server.host(), List.of("localhost")));
        release("tracert", "syslog", "log");
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void release(String... types) {
        // The list names the released task types; false and null leave the QoS switch off and give
        // no QoS settings.
        TransceiverManager.getInstance().setControlConfig(new ControlConfig(Arrays.asList(types), false, null));
    }

    /** Hands one task to the manager as the server does; answers its id. */
    private long task(String... keyValues) throws Exception {
        // Arguments alternate key and value, all as strings; an odd count throws on the missing
        // value.
        JSONObject data = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        long id = nextId++;
        JSONObject entry = new JSONObject().put("taskid", id).put("name", "diag").put("taskScene", "cloud").put("data", data);
        // The list holds exactly one task, so the manager's answer must be 1.
        assertEquals(1, TransceiverManager.getInstance().onServerTasks(new JSONObject().put("tasks", new JSONArray().put(entry)).toString()));
        return id;
    }

    /** The task's reports once n have come (waiting up to 10 s), then 300 ms more for strays. */
    private List<JSONObject> reports(long id, int n) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Polls every 100 ms for up to 100 rounds (about 10 s), stopping early once n reports are
        // in.
        for (int i = 0; i < 100 && found.size() < n; i++) {
            Thread.sleep(100);
            found = forTask(id);
        }
        // The extra 300 ms lets a surplus report arrive, so that more than n fails the assertion
        // below, which prints the list.
        Thread.sleep(300);
        found = forTask(id);
        assertEquals(found.toString(), n, found.size());
        return found;
    }

    private List<JSONObject> forTask(long id) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject report : server.reports("taskResult")) {
            // optString gives the same text whether the report sends taskid as a number or a
            // string.
            if (String.valueOf(id).equals(report.optString("taskid"))) {
                found.add(report);
            }
        }
        return found;
    }

    private File logFile(String path, String text) {
        File file = new File(exDir, path);
        FileUtil.saveFile(file.getPath(), text);
        return file;
    }

    private List<String> zipEntries(String path) throws Exception {
        List<String> names = new ArrayList<>();
        // The object's bytes are taken from the store under its URL path and read as a zip,
        // keeping only the entry names.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(server.store.objects.get(path)))) {
            for (java.util.zip.ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    @Test
    public void tracertToLocalhostByPing() throws Exception {
        JSONObject report = reports(task("type", "tracert", "host", "localhost", "v4v6", "v4", "count", "2", "maxHops", "5"), 1).get(0);
        assertEquals(DONE, report.getString("status"));
        assertEquals("127.0.0.1", report.getString("server_addr"));
        // Exactly one hop, ending in ';': the hop number, the address and two numeric fields.
        assertTrue(report.getString("trace_info"), report.getString("trace_info").matches("1 127\\.0\\.0\\.1 [0-9.]+ [0-9.]+;"));
    }

    @Test
    public void tracertByTheNativePathAnswersItsError() throws Exception {
        // Method "6" takes the native route; the task still ends DONE, carrying the NO_LIBRARY
        // text as its trace_info.
        JSONObject report = reports(task("type", "tracert", "host", "localhost", "v4v6", "v4", "method", "6"), 1).get(0);
        assertEquals(DONE, report.getString("status"));
        assertEquals(NativeManager.NO_LIBRARY, report.getString("trace_info"));
    }

    @Test
    public void syslogWithoutLogcatIsReportedOnce() throws Exception {
        JSONObject report = reports(task("type", "syslog", "authCode", "a1", "url", server.store.url() + "/syslog",
                "destName", "sys.zip", "duration", "1", "type_filter", "base:;main:ActivityManager"), 1).get(0);
        assertEquals(DONE, report.getString("status"));
        assertEquals("sys.zip", report.getString("filename"));
        assertTrue(report.getString("threads_result").contains("base:failed;"));
        assertTrue(report.getString("threads_result").contains("main:failed;"));
        // Both filter threads report failed, yet one log entry per thread is still zipped and
        // uploaded under the task's URL path.
        assertEquals(Arrays.asList("logcat_base.log", "logcat_main.log"), zipEntries("/syslog/sys.zip").stream().sorted().toList());
        // refused: reported once by the task list, as failed
        release("tracert");
        // With syslog no longer released, exactly one report arrives, FAILED with the
        // function-closed code.
        report = reports(task("type", "syslog", "authCode", "a1", "url", server.store.url(), "destName", "s.zip"), 1).get(0);
        assertEquals(FAILED, report.getString("status"));
        assertEquals(ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKeyStr(), report.getString("event_code"));
    }

    @Test
    public void transferOneFileUploadsItsZip() throws Exception {
        logFile("logs/one/a.log", "alpha");
        // The zip entry holds the bare file name, without the logs/one directory.
        JSONObject report = reports(task("type", "log", "logPath", "logs/one/a.log", "authCode", "t0", "authCodes", ";;t1",
                "url", server.store.url() + "/v1", "destName", "a.zip"), 1).get(0);
        assertEquals(DONE, report.getString("status"));
        assertEquals(List.of("a.log"), zipEntries("/v1/a.zip"));
    }

    @Test
    public void transferSeveralFilesQueuesOneChildEach() throws Exception {
        for (String name : new String[]{"a.log", "b.log", "c.log"}) {
            logFile("logs/many/" + name, name);
        }
        // maxFileNum 3 with three files gives four reports in all, and each file goes into its own
        // numbered piece, m.zip_1 to m.zip_3.
        List<JSONObject> reports = reports(task("type", "log", "logPath", "logs/many", "authCode", "t0", "authCodes", ";;t1;;t2;;t3",
                "maxFileNum", "3", "url", server.store.url() + "/many", "destName", "m.zip"), 4);
        assertTrue(reports.stream().allMatch(r -> DONE.equals(r.optString("status"))));
        List<String> uploaded = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            uploaded.addAll(zipEntries("/many/m.zip_" + i));
        }
        // Sorting the names makes the check independent of which piece got which file.
        assertEquals(List.of("a.log", "b.log", "c.log"), uploaded.stream().sorted().toList());
    }

    @Test
    public void transferByPatternTakesTheNewestFiles() throws Exception {
        for (String name : new String[]{"a.log", "b.log", "c.log"}) {
            logFile("logs/pat/" + name, name);
        }
        // oldest first in the order the directory lists them
        File[] listed = new File(exDir, "logs/pat").listFiles();
        for (int i = 0; i < listed.length; i++) {
            // Index i is set (3 - i) minutes in the past: listed[0] 3 min, listed[1] 2 min,
            // listed[2] 1 min, so listed[2] is the newest.
            assertTrue(listed[i].setLastModified(System.currentTimeMillis() - (3 - i) * 60000L));
        }
        // The path's last segment is a regular expression; with maxFileNum 2, three reports are
        // expected.
        reports(task("type", "log", "logPath", "logs/pat/.*\\.log", "authCode", "t0", "authCodes", ";;t1;;t2",
                "maxFileNum", "2", "url", server.store.url() + "/pat", "destName", "p.zip"), 3);
        // The newest file fills piece 1 and the next newest fills piece 2, so the oldest file,
        // listed[0], is left out.
        assertEquals(List.of(listed[2].getName()), zipEntries("/pat/p.zip_1"));
        assertEquals(List.of(listed[1].getName()), zipEntries("/pat/p.zip_2"));
    }

    @Test
    public void transferV2TakesThisWeeksFilesInOnePiece() throws Exception {
        logFile("logs/v2/a.log", "a");
        logFile("logs/v2/b.log", "b");
        File old = logFile("logs/v2/old.log", "old");
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms, eight days back.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L));
        List<JSONObject> reports = reports(task("type", "log", "version", "2", "logPath", "logs/v2", "authCodes", ";;t1;;t2",
                "url", server.store.url() + "/v2", "destName", "w"), 2);
        assertTrue(reports.stream().allMatch(r -> DONE.equals(r.optString("status"))));
        // Version 2 puts the two recent files into the single piece w_1 and leaves the
        // eight-day-old file out.
        assertEquals(List.of("a.log", "b.log"), zipEntries("/v2/w_1").stream().sorted().toList());
    }

    @Test
    public void tracertNeedsItsReleaseAndTheWhitelist() throws Exception {
        JSONObject report = reports(task("type", "tracert", "host", "127.0.0.2", "v4v6", "v4"), 1).get(0);
        assertEquals(FAILED, report.getString("status"));
        assertEquals(ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKeyStr(), report.getString("event_code"));
        release("log");
        // Once tracert is no longer released, even the whitelisted host is refused with the
        // function-closed code.
        report = reports(task("type", "tracert", "host", "localhost"), 1).get(0);
        assertEquals(FAILED, report.getString("status"));
        assertEquals(ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKeyStr(), report.getString("event_code"));
    }

    @Test
    public void transferPathChecks() throws Exception {
        // Each row gives logPath, destName and version: a ".." escape, an absolute path, a
        // destination escape, and an absolute path under version 2.
        String[][] cases = {{"../other/a.log", "a.zip", "1"}, {"/tmp/a.log", "a.zip", "1"}, {"logs/one/a.log", "../../x.zip", "1"},
                {"/tmp/a.log", "a", "2"}};
        logFile("logs/one/a.log", "alpha");
        for (String[] c : cases) {
            JSONObject report = reports(task("type", "log", "version", c[2], "logPath", c[0], "authCode", "t0", "authCodes", ";;t1",
                    "url", server.store.url() + "/p", "destName", c[1]), 1).get(0);
            assertEquals(FAILED, report.getString("status"));
            // A destination beginning with ".." is a bad parameter; every other row is a file
            // outside the allowed directory.
            String expected = c[1].startsWith("..") ? ErrorCode.ERROR_PARAM_TASK_INVALID.getKeyStr() : ErrorCode.ERROR_PRIVATE_FILE.getKeyStr();
            assertEquals(c[0] + " " + c[1], expected, report.getString("event_code"));
        }
        // No case may have uploaded anything.
        assertTrue(server.store.objects.isEmpty());
    }

    @Test
    public void transferRefusesAZipOver20Mb() throws Exception {
        // 21 × 1024 × 1024 = 22,020,096 seeded random bytes, which do not compress, so the zip
        // also stays above 20 MiB.
        byte[] noise = new byte[21 * 1024 * 1024];
        new Random(1).nextBytes(noise);
        File big = new File(exDir, "logs/big/big.bin");
        big.getParentFile().mkdirs();
        Files.write(big.toPath(), noise);
        JSONObject report = reports(task("type", "log", "logPath", "logs/big/big.bin", "authCode", "t0", "authCodes", ";;t1",
                "url", server.store.url() + "/big", "destName", "big.zip"), 1).get(0);
        assertEquals(FAILED, report.getString("status"));
        // The size refusal must come before any upload, so the store stays empty.
        assertEquals(ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKeyStr(), report.getString("event_code"));
        assertTrue(server.store.objects.isEmpty());
    }
}
