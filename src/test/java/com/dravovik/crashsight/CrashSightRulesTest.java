/*
 * Checks the edge cases the crash reporter's jobs rest on. These are: init2 refusing null
 * arguments, cutting long values and keeping the first app id and channel; strategy values in the
 * wrong form; modules kept off by a switch or a disabled channel; upload records pruned by tries,
 * age and size; timing records that can't be sent; refused tokens and cached names; the
 * sub-process prefix; the attachment switch; and the cap on single upload records. prefs() counts
 * the attachment module's pref rows to show what pruning left. RecordingModule, token and APP_ID
 * come from CrashSightJobsTest.
 */
package com.dravovik.crashsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;

import com.dravovik.crashsight.CrashSightJobsTest.RecordingModule;
import com.dravovik.crashsight.crashreport.common.db.DbManager;
import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;
import com.dravovik.crashsight.crashreport.common.info.CrashAttachBean;
import com.dravovik.crashsight.crashreport.common.info.CrashAttachUpRecord;
import com.dravovik.crashsight.crashreport.common.info.CrashAttachUpTime;
import com.dravovik.crashsight.crashreport.common.info.CrashAttachmentManager;
import com.dravovik.crashsight.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashsight.crashreport.crash.CrashManager;
import com.dravovik.crashsight.crashreport.crash.cc.CcStrategy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the crash reporter's jobs rest on: refused values, old or failed records. */
@RunWith(RobolectricTestRunner.class)
public class CrashSightRulesTest {

    private static final String APP_ID = CrashSightJobsTest.APP_ID;

    /**
     * Builds a string of n copies of c, used to go past the 100-character limit on strategy
     * values.
     */
    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    @Test
    public void initRefusesMissingArgumentsCutsLongValuesAndKeepsTheChannel() {
        Context context = RuntimeEnvironment.getApplication();
        GameStart.newProcess();
        // A null context or a null app id each leave the SDK uninitialized.
        CrashSightSdk.init2(null, APP_ID, false, null);
        CrashSightSdk.init2(context, null, false, null);
        assertFalse(CrashSightSdk.isInitialized());

        CrashSightStrategy strategy = new CrashSightStrategy();
        strategy.setAppVersion(repeat('v', 130));
        strategy.setDeviceID(repeat('d', 120));
        strategy.setDeviceModel("Phone X");
        strategy.setAppChannel("first-store");
        CrashSightSdk.init2(context, APP_ID, false, strategy);
        ComInfoManager info = ComInfoManager.getInstance();
        // A 130-character version and a 120-character device id are both cut to their first 100
        // characters.
        assertEquals(repeat('v', 100), info.appVersion);
        assertEquals(repeat('d', 100), info.getBackendDeviceId());
        // The device id also goes into the extra request key values under E8.
        assertEquals(repeat('d', 100), info.getCopyOfExtraRequestKeyValue().get("E8"));
        assertEquals("Phone X", info.getDeviceModel());
        // A second init2 with another app id must not replace the first one.
        CrashSightSdk.init2(context, "other-app", false, strategy);
        assertEquals(APP_ID, info.getAppId());

        // an empty channel replaces nothing; without replacing, the kept channel comes back
        GameStart.newProcess();
        strategy.setAppChannel("");
        // An empty channel replaces nothing, so the manifest's channel is used.
        CrashSightSdk.init2(context, APP_ID, false, strategy);
        assertEquals("manifest-channel", ComInfoManager.getInstance().appChannel);
        GameStart.newProcess();
        strategy.setAppChannel("second-store");
        // With replacing off, "first-store", kept from the first init in this test, wins over
        // "second-store".
        strategy.setReplaceOldChannel(false);
        CrashSightSdk.init2(context, APP_ID, false, strategy);
        assertEquals("first-store", ComInfoManager.getInstance().appChannel);
    }

    @Test
    public void strategyTakesOnlyItsOwnFormsAndABadNumberFallsBackToItsDefault() {
        GameStart.launch();
        CcStrategy cc = CcStrategy.getInstance();
        // "true" is not a form this key takes, so IS_OPEN_ANR stays false and the SIG_QUIT switch
        // keeps its true value.
        cc.onHandleStrategyReceived(Collections.singletonMap("AOS_KEY_ANR_ENABLE", "true"));
        assertFalse(CcStrategy.IS_OPEN_ANR.getValue());
        assertTrue(CcStrategy.IS_OPEN_HANDLE_ANR_SIG_QUIT.getValue());
        Map<String, String> map = new HashMap<>();
        // " 5" has a leading space, so the interval falls back to its default of 2, while "8" in
        // the same map still applies as 8192.
        map.put("AOS_KEY_ROUTINE_INTERVAL_IN_SEC", " 5");
        map.put("AOS_KEY_LOGCAT_BUFFER_SIZE", "8");
        cc.onHandleStrategyReceived(map);
        assertEquals(2, CcStrategy.ROUTINE_INTERVAL_IN_SEC.getValue().intValue());
        assertEquals(8 << 10, CrashManager.MAX_CRASH_LOG_LENGTH);
        assertTrue(ComInfoManager.getInstance().strategyStr.contains("AOS_KEY_LOGCAT_BUFFER_SIZE"));

        // a kept strategy with a bad number doesn't stop the start; modules still start
        DbManager.getInstance().savePref(StrategyManager.MODULE_ID, StrategyManager.KEY_STRATEGY,
                "{\"AOS_KEY_LOGCAT_BUFFER_SIZE\":\"64k\"}".getBytes(StandardCharsets.UTF_8), null, true);
        RecordingModule module = startWithModule();
        assertTrue(CrashSightSdk.isInitialized());
        assertNotNull(module.context);
    }

    /**
     * Registers a fresh module with id 1, then builds the activity for a new start; the caller
     * checks module.context to see whether init reached it.
     */
    private static RecordingModule startWithModule() {
        GameStart.newProcess();
        RecordingModule module = new RecordingModule(1);
        CrashSightSdk.registerModule(module);
        org.robolectric.Robolectric.buildActivity(app.GameActivity.class).setup();
        return module;
    }

    @Test
    public void modulesDontStartWhenSwitchedOffOrOnADisabledChannel() {
        GameStart.launch();
        // The switch "1" keeps modules from starting, so the module's context stays null.
        DbManager.getInstance().savePref(StrategyManager.MODULE_ID, StrategyManager.KEY_STRATEGY,
                "{\"KEY_CRASHSIGHT_DISABLE\":\"1\"}".getBytes(StandardCharsets.UTF_8), null, true);
        assertNull(startWithModule().context);

        // The switch is removed so the second part checks only the disabled channel.
        DbManager.getInstance().removePrefs(StrategyManager.MODULE_ID, StrategyManager.KEY_STRATEGY, null, true);
        GameStart.newProcess();
        RecordingModule module = new RecordingModule(1);
        CrashSightSdk.registerModule(module);
        CrashSightStrategy strategy = new CrashSightStrategy();
        // "blocked-store" is on the manifest's disabled channel list, so this module must not
        // start either.
        strategy.setAppChannel("blocked-store");
        CrashSightSdk.init2(RuntimeEnvironment.getApplication(), APP_ID, false, strategy);
        assertNull(module.context);
    }

    /**
     * Saves an upload record that was already tried retryTimes times, dated age milliseconds
     * before now, with the given size and empty path arrays.
     */
    private static CrashAttachUpRecord record(String expUid, int retryTimes, long age, long size) {
        CrashAttachUpRecord record = new CrashAttachUpRecord();
        record.expUid = expUid;
        record.csFilePaths = new String[0];
        record.fileNames = new String[0];
        record.retryTimes = retryTimes;
        record.timestamp = System.currentTimeMillis() - age;
        record.attachSize = size;
        record.save();
        return record;
    }

    @Test
    public void uploadRecordsOverTriedExpiredOrTooBigAreDropped() {
        GameStart.launch();
        // A day is 86400000 milliseconds. The records are: fresh-a with no tries, fresh-b with 4
        // tries and 6 days old, tried with 5 tries, expired at 8 days and too-big at 20971521
        // bytes, one over 20 MB.
        long day = 24 * 3600 * 1000L;
        record("fresh-a", 0, 0, 100);
        record("fresh-b", 4, 6 * day, 100);
        record("tried", 5, 0, 100);
        record("expired", 0, 8 * day, 100);
        record("too-big", 0, 0, (20 << 20) + 1);
        CrashAttachmentManager attach = CrashAttachmentManager.getInstance();
        // With a limit of 1 only fresh-a comes back, its retryTimes raised to 1.
        List<CrashAttachUpRecord> records = attach.loadAttachUpRecords(1);
        assertEquals(1, records.size());
        assertEquals("fresh-a", records.get(0).expUid);
        // only returned records spend a try: fresh-b, left out before, comes with its fifth
        records = attach.loadAttachUpRecords(5);
        assertEquals(2, records.size());
        // fresh-a, loaded twice, is at 2, and fresh-b went from 4 to 5 and is still returned.
        // "tried" already had 5 and was dropped, as were the 8-day and the over-size record.
        assertEquals(2, records.get(0).retryTimes);
        assertEquals(5, records.get(1).retryTimes);
        // Only the two returned records are left as pref rows.
        assertEquals(2, prefs().size());
    }

    @Test
    public void aTimingRecordThatCantBeSentDoesntHoldUpTheOthers() {
        GameStart.launch();
        CrashAttachUpTime bad = new CrashAttachUpTime();
        // A 5-character uid can't be sent, unlike the 32-character one below.
        bad.expUid = "short";
        bad.save();
        CrashAttachUpTime good = new CrashAttachUpTime();
        good.expUid = "0123456789abcdef0123456789abcdef";
        good.save();
        CrashAttachmentManager attach = CrashAttachmentManager.getInstance();
        // Only the good record is returned, and both rows are gone afterwards, so the bad one
        // doesn't block the load.
        assertEquals(1, attach.loadAttachUpTimes().size());
        assertTrue(prefs().isEmpty());
    }

    @Test
    public void refusedTokensAndCachedNamesGiveInvalidBeans() {
        GameStart.launch();
        CrashAttachmentManager attach = CrashAttachmentManager.getInstance();
        // The token expired one second ago, so a bean built with it is invalid.
        Map<String, String> token = CrashSightJobsTest.token(System.currentTimeMillis() / 1000 - 1);
        attach.updateToken(token);
        assertFalse(new CrashAttachBean("123e4567e89b12d3a456426614174000", "/x.log").isValid);
        // With sessionToken missing, the token is invalid even though it expires an hour ahead.
        token.remove("sessionToken");
        token.put("expiredTime", "" + (System.currentTimeMillis() / 1000 + 3600));
        attach.updateToken(token);
        assertFalse(attach.getTokenBean().isValid());

        attach.updateToken(CrashSightJobsTest.token(System.currentTimeMillis() / 1000 + 3600));
        // With a valid token, an empty cached name gives an invalid bean, and so does the name
        // below.
        assertFalse(new CrashAttachBean("").isValid);
        assertFalse(new CrashAttachBean("proc_cs_1_0123456789abcdef0123_app_ver.zip").isValid);
    }

    @Test
    public void aSubProcessReadsBackItsCachedAttachment() throws Exception {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow lists this pid as "app.game:proc" before the launch, so the SDK takes the
        // "proc_" prefix.
        shadowOf(am).setProcesses(Collections.singletonList(
                new RunningAppProcessInfo("app.game:proc", Process.myPid(), null)));
        GameStart.launch();
        assertEquals("proc_", CrashSightSdk.getProcessPrefix());
        CrashAttachmentManager attach = CrashAttachmentManager.getInstance();
        attach.updateToken(CrashSightJobsTest.token(System.currentTimeMillis() / 1000 + 3600));
        CrashAttachBean bean = new CrashAttachBean("123E4567-E89B-12D3-A456-426614174000", "/x.log");
        File zip = new File(bean.csZipFilePath);
        // Cached zip names start with the process prefix and then "cs_".
        assertTrue(zip.getName().startsWith("proc_cs_"));
        zip.getParentFile().mkdirs();
        // An empty file is enough: the cached bean is rebuilt from the name alone and must match
        // the first bean's upload URL.
        assertTrue(zip.createNewFile());
        CrashAttachBean cached = new CrashAttachBean(zip.getName());
        assertTrue(cached.isValid);
        assertEquals(bean.uploadUrl, cached.uploadUrl);
    }

    @Test
    public void theAttachmentSwitchReachesTheAttachmentManager() {
        GameStart.launch();
        CcStrategy.getInstance().onHandleStrategyReceived(
                Collections.singletonMap("AOS_KEY_ENABLE_CRASH_UPLOAD_ATTACHMENT", "0"));
        assertFalse(CrashAttachmentManager.getInstance().isCloudControl());
        // A null strategy map brings the switch back on.
        CcStrategy.getInstance().onHandleStrategyReceived(null);
        assertTrue(CrashAttachmentManager.getInstance().isCloudControl());
    }

    @Test
    public void pruningSingleUpRecordsLeavesTheModulesOtherPrefs() {
        GameStart.launch();
        CrashAttachmentManager attach = CrashAttachmentManager.getInstance();
        // "1" for this key is expected to store "disable" under NOT_USE_TCP for the app id, a pref
        // that pruning must leave.
        CcStrategy.getInstance().onHandleStrategyReceived(Collections.singletonMap("AOS_KEY_USE_TCP", "1"));
        for (int i = 0; i < 20; i++) {
            record("live" + i, 0, 0, 100);
        }
        attach.saveSingleCrashLogUploadRecord("uid0");
        attach.saveSingleCrashLogUploadRecord("uid1");
        assertEquals(2, attach.loadSingleAttachUpRecords().size());
        // The 23 rows are 20 upload records, 2 single records and the NOT_USE_TCP pref.
        assertEquals(23, prefs().size());
        for (int i = 2; i < 21; i++) {
            attach.saveSingleCrashLogUploadRecord("uid" + i);
        }
        // The first load returns all 21 single records, uid0 to uid20.
        assertEquals(21, attach.loadSingleAttachUpRecords().size());
        // The next load returns only 15, so the store keeps at most 15 single records.
        assertEquals(15, attach.loadSingleAttachUpRecords().size());
        // The 36 rows are 20 upload records, 15 single records and the NOT_USE_TCP pref, all left
        // in place by the pruning.
        assertEquals(36, prefs().size());
        assertEquals("disable", new String(prefs().get("NOT_USE_TCP_" + APP_ID)));
    }

    /**
     * All pref rows of the attachment module, which the tests count after pruning.
     */
    private static Map<String, byte[]> prefs() {
        return DbManager.getInstance().loadPrefs(CrashAttachmentManager.MODULE_ID, null, true);
    }
}
