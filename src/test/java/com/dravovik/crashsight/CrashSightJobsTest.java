/*
 * Drives the crash reporter through a game start and checks what each job leaves behind: the
 * managers and database prefs after init2, user info across restarts, device and app info with the
 * last exit record, attachment zipping with its upload and timing records, received cloud
 * strategy, H5 extra info and the performance monitor bridge. Most tests call GameStart.launch()
 * first and then read state back through the singletons ComInfoManager, DbManager and
 * CrashAttachmentManager, so each assertion depends on that start having run. RecordingModule,
 * token and APP_ID are shared with CrashSightRulesTest.
 */
package com.dravovik.crashsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import app.GameActivity;

import com.dravovik.crashsight.crashreport.common.db.DbManager;
import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;
import com.dravovik.crashsight.crashreport.common.info.CrashAttachBean;
import com.dravovik.crashsight.crashreport.common.info.CrashAttachUpRecord;
import com.dravovik.crashsight.crashreport.common.info.CrashAttachmentManager;
import com.dravovik.crashsight.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.crash.CrashManager;
import com.dravovik.crashsight.crashreport.crash.cc.CcStrategy;
import com.dravovik.crashsight.crashreport.crash.h5.H5Bean;
import com.valneria.gpm.utils.WeSightConnection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import SightPkg.AttachUpTime;

/** The crash reporter's jobs, each from the start (GameActivity calls init2). */
@RunWith(RobolectricTestRunner.class)
public class CrashSightJobsTest {

    /**
     * Read from the activity so the tests and the activity's init2 call use the same app id.
     */
    static final String APP_ID = GameActivity.CRASH_APP_ID;

    /** Records that init2 started it. */
    static class RecordingModule extends CrashModule {
        /**
         * Stays null unless init ran, so callers treat a null context as "the module was not
         * started".
         */
        Context context;
        CrashSightStrategy strategy;

        /**
         * Sets the id field inherited from CrashModule.
         */
        RecordingModule(int id) {
            this.id = id;
        }

        /**
         * Only records its arguments, so a test can check which context and strategy init2 handed
         * to modules.
         */
        @Override
        public void init(Context context, boolean isDebug, CrashSightStrategy strategy) {
            this.context = context;
            this.strategy = strategy;
        }
    }

    @Test
    public void initSetsUpManagersStrategyOverridesLocalStrategyAndModules() {
        GameActivity game = GameStart.launch();
        ComInfoManager info = ComInfoManager.getInstance();
        assertTrue(CrashSightSdk.isInitialized());
        // The main process gets an empty prefix; a ":proc" sub-process gets "proc_" in
        // CrashSightRulesTest.
        assertEquals("", CrashSightSdk.getProcessPrefix());
        assertEquals(APP_ID, info.getAppId());
        // the strategy's channel wins over the manifest's and is kept in the database
        assertEquals("game-store", info.appChannel);
        // The pref row keeps raw bytes, so the channel is turned back into a String before
        // comparing.
        assertEquals("game-store", new String(DbManager.getInstance()
                .loadPrefs(ComInfoManager.DB_PREF_APP_INFO_ID, null, true).get("app_channel")));
        assertTrue(game.getDatabasePath("crashSight_db").exists());
        // The attachment test later writes its log into this game.log path.
        assertTrue(CrashAttachmentManager.getInstance().getAttachmentPath().endsWith("/game.log"));

        // a strategy kept from an earlier launch, and a module, apply on the next start
        DbManager.getInstance().savePref(StrategyManager.MODULE_ID, StrategyManager.KEY_STRATEGY,
                "{\"AOS_KEY_LOGCAT_BUFFER_SIZE\":\"64\"}".getBytes(StandardCharsets.UTF_8), null, true);
        // A fresh process followed by building the activity again models the next launch.
        GameStart.newProcess();
        RecordingModule module = new RecordingModule(7);
        CrashSightSdk.registerModule(module);
        // Registering the same module twice must still leave one entry in modules.
        CrashSightSdk.registerModule(module);
        game = org.robolectric.Robolectric.buildActivity(GameActivity.class).setup().get();
        // The buffer size "64" is scaled by 1024, so the limit becomes 65536.
        assertEquals(64 << 10, CrashManager.MAX_CRASH_LOG_LENGTH);
        assertTrue(ComInfoManager.getInstance().strategyStr.contains("AOS_KEY_LOGCAT_BUFFER_SIZE"));
        assertEquals(1, CrashSightSdk.modules.size());
        assertSame(game.getApplicationContext(), module.context);
        assertEquals("game-store", module.strategy.getAppChannel());
        // The second start on the same database is no longer a first installation.
        assertFalse(ComInfoManager.getInstance().isFirstInstallation);
    }

    @Test
    public void userInfoAndInstallIdAreKeptAcrossARestart() {
        GameStart.launch();
        ComInfoManager info = ComInfoManager.getInstance();
        // A fresh database marks the first launch as a first installation.
        assertTrue(info.isFirstInstallation);
        String installId = info.getRedisKeyUuid();
        // With no device id set, the install uuid also serves as the backend device id.
        assertEquals(installId, info.getBackendDeviceId());
        ComInfoManager.setUserId("player-1");
        info.putUserKeyValue("level", "12");
        info.setUserSceneTagStr("boss");
        info.setServerSceneTag(3);
        assertEquals("12", info.getUserDataValue("level"));
        assertEquals("12", info.removeUserKey("level"));
        // Removing the only key leaves a null copy rather than an empty map.
        assertNull(info.getCopyOfUserKeyValue());
        assertEquals("boss", info.getUserSceneTagStr());
        info.setCustomizedSessionId("my-session");
        assertEquals("my-session", info.getCustomizedSessionId());

        // Launching again must restore the user id and install uuid saved by the first launch.
        GameStart.launch();
        info = ComInfoManager.getInstance();
        assertEquals("player-1", info.getUserId());
        assertEquals("player-1", ComInfoManager.getLastSessionUserId());
        assertEquals(installId, info.getCachedUuid());
        assertEquals(installId, info.getBackendDeviceId());
        assertEquals("", info.getCurrentVersionUuid());
    }

    @Test
    public void deviceAndAppInfoWithManifestKeysAndLastExit() throws Exception {
        GameActivity game = GameStart.launch();
        ComInfoManager info = ComInfoManager.getInstance();
        assertEquals("1.0.0", info.appVersion);
        assertEquals(7, info.buildNo);
        assertEquals("local", info.crashSightArea);
        assertFalse(info.isDebug);
        // The manifest's disabled channel list; CrashSightRulesTest uses "blocked-store" to keep
        // modules off.
        assertEquals(Collections.singletonList("blocked-store"), info.disableCrashSightChannels);
        assertEquals("app.game", info.processName);
        assertEquals(Build.BRAND, info.brand);
        // The format has no space after the comma, for example "Android <release>,level <sdk>".
        assertEquals("Android " + Build.VERSION.RELEASE + ",level " + Build.VERSION.SDK_INT, info.osVersion);
        assertTrue(info.getTotalRam() > 0);
        assertTrue(info.isMainProcess());
        assertFalse(info.isUsingVpn());
        // the start's activity is the page in front
        assertEquals(GameActivity.class.getName(), info.currentPageName);
        assertTrue(info.isAppForeground());

        // With no recorded exit the method returns the empty JSON object "{}", not null.
        assertEquals("{}", info.getLastApplicationExitInfo());
        ActivityManager am = (ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow ActivityManager supplies one low-memory exit for the app's process, with pss,
        // pid, state summary and a trace.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName("app.game").setReason(ApplicationExitInfo.REASON_LOW_MEMORY)
                .setPss(2048).setPid(42).setProcessStateSummary("level 3".getBytes())
                .setTraceInputStream(new ByteArrayInputStream("main\n  at Game.run\n".getBytes())).build());
        JSONObject exit = new JSONObject(info.getLastApplicationExitInfo());
        assertEquals(ApplicationExitInfo.REASON_LOW_MEMORY, exit.getInt("M20"));
        assertEquals("level 3", exit.getString("M41"));
        assertEquals("main\n  at Game.run\n", exit.getString("M32"));
        // The pss of 2048 is expected back multiplied by 1024, that is 2097152.
        assertEquals(2048L << 10, exit.getLong("M21"));
        assertEquals(42, exit.getInt("M37"));
        // no native side here: the last user key/values and log are simply absent
        assertNull(info.getLastUserKeyValue());
        assertNull(info.getLastUserLog());
    }

    /**
     * Builds the map that updateToken reads, with expiredTime and serverTime in seconds; callers
     * pass an hour ahead for a valid token or one second ago for an expired one. The map is a
     * mutable HashMap, so CrashSightRulesTest can remove sessionToken and change expiredTime.
     */
    static Map<String, String> token(long expiredTime) {
        Map<String, String> token = new HashMap<>();
        token.put("bucket", "crash-bucket");
        token.put("region", "local");
        token.put("domain", "127.0.0.1:9000");
        token.put("tmpSecretId", "id");
        token.put("tmpSecretKey", "key");
        token.put("sessionToken", "session");
        token.put("expiredTime", Long.toString(expiredTime));
        token.put("serverTime", Long.toString(System.currentTimeMillis() / 1000));
        return token;
    }

    @Test
    public void attachmentIsZippedAndItsUploadAndTimingRecordsKept() throws Exception {
        GameStart.launch();
        CrashAttachmentManager attach = CrashAttachmentManager.getInstance();
        // A token valid for another 3600 seconds, so the beans below can build upload URLs.
        attach.updateToken(token(System.currentTimeMillis() / 1000 + 3600));
        assertTrue(attach.getTokenBean().isValid());
        File log = new File(attach.getAttachmentPath());
        // "game log line\n" is 13 characters plus the newline, 14 bytes, the size checked in the
        // zip below.
        Files.write(log.toPath(), "game log line\n".getBytes(StandardCharsets.UTF_8));

        CrashAttachBean bean = new CrashAttachBean("123E4567-E89B-12D3-A456-426614174000",
                attach.getAttachmentPath());
        assertTrue(bean.isValid);
        // The URL uses the uid lowercased, without dashes and cut to 16 characters
        // ("123e4567e89b12d3"), then the app id and the bean's short version.
        assertEquals("https://127.0.0.1:9000/123e4567e89b12d3/" + APP_ID + "/"
                + bean.shortVersion + ".zip", bean.uploadUrl);
        // the cached copy, as the uploader makes it
        File copy = new File(bean.csFilePaths[0]);
        // The test makes the cached copy itself, so it must create the cache folder first.
        copy.getParentFile().mkdirs();
        Files.copy(log.toPath(), copy.toPath());
        // Zipping the copy at index 0 deletes that copy afterwards, as the next check expects.
        File zip = attach.zipCsFile(bean, 0);
        assertEquals(bean.csZipFilePath, zip.getPath());
        assertFalse(new File(bean.csFilePaths[0]).exists());
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertEquals(14, zipFile.getEntry("game.log").getSize());
        }
        // attachSize is the uncompressed 14 bytes, while zipAttachSize is the zip file's length on
        // disk.
        assertEquals(14, bean.upRecord.attachSize);
        assertEquals(zip.length(), bean.upRecord.zipAttachSize);

        // the cached zip gives the same upload target
        CrashAttachBean cached = new CrashAttachBean(zip.getName());
        assertTrue(cached.isValid);
        assertEquals(bean.uploadUrl, cached.uploadUrl);

        bean.upRecord.nextOperation = CrashAttachUpRecord.TO_UPLOAD;
        bean.upRecord.save();
        // Each load counts a try, so the saved record comes back with retryTimes 1.
        List<CrashAttachUpRecord> records = attach.loadAttachUpRecords(5);
        assertEquals(1, records.size());
        assertEquals(1, records.get(0).retryTimes);
        assertEquals(CrashAttachUpRecord.TO_UPLOAD, records.get(0).nextOperation);

        // one timing record a crash: the cached bean's replaced the first one's
        List<AttachUpTime> times = attach.loadAttachUpTimes();
        assertEquals(1, times.size());
        // The timing record keeps the uid lowercased but with its dashes.
        assertEquals("123e4567-e89b-12d3-a456-426614174000", times.get(0).getExpUid());
        assertEquals(CrashAttachBean.CACHED, times.get(0).getType());
        assertEquals(zip.length(), times.get(0).getZipAttachSize());
        // The step is stored as the string form of TO_COPY.
        assertEquals("" + CrashAttachUpRecord.TO_COPY, times.get(0).getValueMapOrThrow("step"));
        // A second load returns nothing: loading the timing records takes them out of the store.
        assertTrue(attach.loadAttachUpTimes().isEmpty());
    }

    @Test
    public void anAttachmentWithoutExtensionInADottedFolderIsCopiedIntoTheCache() {
        GameStart.launch();
        String cache = new File(CrashAttachmentManager.getInstance().getCachedDir()).getPath();
        String log = "/data/data/app.game/files/log";
        CrashAttachBean bean = new CrashAttachBean("123E4567-E89B-12D3-A456-426614174000", log);
        assertEquals(cache, new File(bean.csFilePaths[0]).getParent());
        String copy = CrashAttachmentManager.getInstance().createCsFilePath("uid", log);
        assertEquals(cache, new File(copy).getParent());
    }

    @Test
    public void receivedStrategyIsApplied() {
        GameStart.launch();
        Map<String, String> map = new HashMap<>();
        // The value "2" for these two keys is expected to give "enable" for NOT_USE_TCP and
        // "disable" for ERROR_STACK_ADD_UUID, both stored under the app id.
        map.put("AOS_KEY_USE_TCP", "2");
        map.put("AOS_KEY_ENABLE_ERROR_UPLOAD_UUID", "2");
        map.put("AOS_KEY_FORCE_DEBUG", "1");
        map.put("AOS_KEY_LOGCAT_BUFFER_SIZE", "8");
        // the JVM's own library stands for the game's
        map.put("AOS_KEY_BUFFER_MAPS_SO_NAMES", "libgame.so;libjvm.so");
        map.put("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_SIZE", "5");
        map.put("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_ORIGINE_SIZE", "30");
        map.put("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_BLOCK_SIZE", "2");
        map.put("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_NETWORK_TYPE", "1");
        CcStrategy.getInstance().onHandleStrategyReceived(map);
        Map<String, byte[]> prefs = DbManager.getInstance()
                .loadPrefs(CrashAttachmentManager.MODULE_ID, null, true);
        assertEquals("enable", new String(prefs.get("NOT_USE_TCP_" + APP_ID)));
        assertEquals("disable", new String(prefs.get("ERROR_STACK_ADD_UUID_" + APP_ID)));
        assertTrue(ELog.isEnable);
        assertTrue(CrashSightSdk.isDebugMode);
        // "8" kilobytes gives 8 << 10, that is 8192.
        assertEquals(8 << 10, CrashManager.MAX_CRASH_LOG_LENGTH);
        assertEquals(2, CcStrategy.BUFFER_MAPS_SO_NAMES.getValue().length);
        assertTrue(ComInfoManager.getInstance().strategyStr.contains("libgame.so;libjvm.so"));
        CrashAttachmentManager attach = CrashAttachmentManager.getInstance();
        // Attachment sizes arrive in megabytes: 5 << 20 is 5242880, 30 << 20 is 31457280 and 2 <<
        // 20 is 2097152.
        assertEquals(5 << 20, attach.getCloudControlZipAttachSize());
        assertEquals(30 << 20, attach.getCloudControlAttachSize());
        assertEquals(2 << 20, attach.getCloudControlBlockSize());
        assertEquals(1, attach.getCloudControlNetworkType());
        // Both names are kept in BUFFER_MAPS_SO_NAMES, but only libjvm.so is expected in
        // bufferedMaps.
        assertTrue(ComInfoManager.bufferedMaps.contains("libjvm.so"));
        assertFalse(ComInfoManager.bufferedMaps.contains("libgame.so"));
    }

    @Test
    public void receivedStrategyIsKeptForTheNextStart() {
        GameStart.launch();
        CcStrategy.getInstance().onHandleStrategyReceived(
                Collections.singletonMap("AOS_KEY_LOGCAT_BUFFER_SIZE", "16"));
        // Launching again must apply the kept strategy: 16 << 10, that is 16384.
        GameStart.launch();
        assertEquals(16 << 10, CrashManager.MAX_CRASH_LOG_LENGTH);
        assertTrue(ComInfoManager.getInstance().strategyStr.contains("AOS_KEY_LOGCAT_BUFFER_SIZE"));
    }

    @Test
    public void h5CrashInfoListsTheSetFields() {
        H5Bean bean = new H5Bean();
        bean.url = "https://game.example/index.html";
        bean.file = "main.js";
        bean.lineNumber = 12;
        Map<String, String> infos = bean.getH5ExtraInfos();
        // Three fields are set, so three entries are expected; fields left unset add none.
        assertEquals(3, infos.size());
        assertEquals("main.js", infos.get("[JS] file"));
        assertEquals("12", infos.get("[JS] lineNumber"));
    }

    @Test
    public void performanceMonitorReachesCrashReportByReflection() {
        GameStart.launch();
        ComInfoManager info = ComInfoManager.getInstance();
        // Taken before setUuids so the check below can show the SDK's session id is unchanged.
        String sessionId = info.getSessionId();
        // the performance monitor's own bridge, which finds CrashReport by name
        assertEquals(info.getBackendDeviceId(), WeSightConnection.fetchDeviceId());
        // The three ids go to traceUuid, sessionUuid and matchUuid, in that order.
        WeSightConnection.setUuids("trace-id", "session-id", "match-id");
        assertEquals("trace-id", info.traceUuid);
        assertEquals("session-id", info.sessionUuid);
        assertEquals("match-id", info.matchUuid);
        // the SDK's own session id is not the performance monitor's
        assertEquals(sessionId, info.getSessionId());
    }
}
