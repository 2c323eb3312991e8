/*
 * Drives the Play Games stats plug-in, the Firebase push plug-in and the Firebase messaging
 * service the way the core and FCM would, under Robolectric with a freshly set-up GameActivity
 * before each test. Every outcome is read back through PluginResults, which parses the SDK's
 * logged plug-in results into "observer/method/ret" strings, so each check is either the last
 * result the core received or how many results have been logged so far. Play services and a Google
 * account are added part-way through a test with GoogleDevice, so the calls made before and after
 * show both the failing and the succeeding branch of the same plug-in.
 */
package com.fenvitix;

import static com.fenvitix.GoogleDevice.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.push.INTLLocalNotification;
import com.fenvitix.core.push.PushInterface;
import com.fenvitix.gamestats.GooglePGSGameStats;
import com.fenvitix.pgs.GooglePGSController;
import com.fenvitix.pgs.PgsNudgeActivity;
import com.fenvitix.push.INTLFirebaseMessagingService;
import com.fenvitix.tools.INTLModules;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import app.GameActivity;

/** Play Games (nudge, game stats) and Firebase push, as the core and FCM start them. */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesJobsTest {
    /**
     * One game-stats event with a property for each type number 0 to 3, each paired with its own
     * value field (int64 as a string, double, string, boolean); the upload log check expects these
     * four back as name=value pairs in this order.
     */
    private static final String EVENT = "{\"event_name\":\"buy_item\",\"properties\":["
            + "{\"name\":\"currency\",\"type\":2,\"string_value\":\"gold\"},{\"name\":\"coin_count\",\"type\":0,\"int64_value\":\"100000\"},"
            + "{\"name\":\"unit_price\",\"type\":1,\"double_value\":4.99},{\"name\":\"equipped\",\"type\":3,\"boolean_value\":true}]}";

    private GameActivity game;

    @Before
    public void startGame() {
        // Set up before each test so a live game activity exists; the push test hands it to
        // INTLSDK.initialize and the stats test hands it to the Play Games controller.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private static <T> T plugin(Class<T> type, String className) {
        // Builds the plug-in by its class name through the module registry, as the core does, with
        // "init" and true as the remaining arguments.
        return INTLModules.getInstance().getChannelInstance(type, className, "init", true);
    }

    @Test
    public void playGamesNudgeThenGameStatsRecordAndUpload() {
        GooglePGSGameStats stats = plugin(GooglePGSGameStats.class, "com.fenvitix.gamestats.GooglePGSGameStats");
        // Recorded before Play services and an account exist, so this event is rejected and does
        // not count toward the later upload.
        stats.recordGameStatsEvent(EVENT, "", "s1");
        assertEquals("2901/2901/17", PluginResults.last()); // Play Games not initialized yet

        GoogleDevice.installPlayServices();
        GoogleDevice.addAccount();
        // The first call returns false and posts the nudge screen, which only appears as a started
        // activity once the main looper is idled; after that screen finishes with RESULT_OK, the
        // same call returns true.
        assertFalse(GooglePGSController.initAndNudge(game));
        shadowOf(Looper.getMainLooper()).idle();
        Intent nudge = GoogleDevice.nextStarted();
        assertEquals(PgsNudgeActivity.class.getName(), nudge.getComponent().getClassName());
        ActivityController<PgsNudgeActivity> screen = Robolectric.buildActivity(PgsNudgeActivity.class, nudge).setup();
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        assertTrue(GooglePGSController.initAndNudge(game));

        // Upload count worked through: s1 was rejected, s2 adds one event and s3 adds two, so the
        // upload at s4 logs 3. The method id differs per call: 2901 for one event, 2902 for a
        // batch, 2903 for the upload.
        stats.recordGameStatsEvent(EVENT, "", "s2");
        assertEquals("2901/2901/0", PluginResults.last());
        stats.recordGameStatsEvents("[" + EVENT + "," + EVENT + "]", "", "s3");
        assertEquals("2901/2902/0", PluginResults.last());
        stats.requestGameStatsEventsUpload("", "s4");
        assertEquals("2901/2903/0", PluginResults.last());
        assertTrue(ShadowLog.getLogsForTag("PlayGames").stream().anyMatch(l -> l.msg.startsWith("uploaded 3 event(s)")
                && l.msg.contains("buy_item{currency=gold, coin_count=100000, unit_price=4.99, equipped=true}")));

        // "many" is no number for an int64 property, so this record answers ret 11; the empty
        // batch that follows answers with the same code.
        stats.recordGameStatsEvent("{\"event_name\":\"x\",\"properties\":[{\"name\":\"n\",\"type\":0,\"int64_value\":\"many\"}]}", "", "s5");
        assertEquals("2901/2901/11", PluginResults.last());
        stats.recordGameStatsEvents("[]", "", "s6");
        assertEquals("2901/2902/11", PluginResults.last());
    }

    @Test
    public void pushRegisterTagsLocalNotificationsAndUnregister() {
        PushInterface push = plugin(PushInterface.class, "com.fenvitix.push.FirebasePush");
        INTLSDK.initialize(null); // the game's activity is not registered yet
        push.deleteTag(params(404, "e0"), "news");
        // Read with lastWithSeq so the check also proves the answer carries the request id "e0" of
        // the call made while the SDK had no activity.
        assertEquals("e0 401/404/9999", PluginResults.lastWithSeq());
        INTLSDK.initialize(game);
        push.setTag(params(403, "f0"), "news");
        assertEquals("401/403/9999", PluginResults.last()); // no Play services

        // From here the same calls succeed, since the only change is the Play services package.
        GoogleDevice.installPlayServices();
        push.registerPush(params(401, "f1"), "player");
        assertEquals("401/401/0", PluginResults.last());
        assertTrue(PluginResults.logged("push token = "));

        push.setTag(params(403, "f2"), "news");
        assertEquals("401/403/0", PluginResults.last());
        push.setTag(params(403, "f3"), "bad tag!");
        assertEquals("401/403/9999", PluginResults.last());
        push.deleteTag(params(404, "f4"), "news");
        assertEquals("401/404/0", PluginResults.last());
        // A default INTLLocalNotification answers ret 7, and clearing local notifications answers
        // the same code.
        push.addLocalNotification(params(405, "f5"), new INTLLocalNotification());
        assertEquals("401/405/7", PluginResults.last());
        push.clearLocalNotifications(params(406, "f6"));
        assertEquals("401/406/7", PluginResults.last());
        push.unregisterPush(params(402, "f7"));
        assertEquals("401/402/0", PluginResults.last());
    }

    @Test
    public void receivedAndClickedPushesAndNewTokensReachTheCore() {
        // A message with a notification title and body plus the custom extra "gift"; the same
        // intent is sent twice below, so both deliveries share one sent time and the same extras.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("google.sent_time", 1700000000123L)
                .putExtra("gcm.notification.title", "Gift").putExtra("gcm.notification.body", "A gift waits").putExtra("gift", "gold");
        Robolectric.buildService(INTLFirebaseMessagingService.class, message).create().startCommand(0, 1);
        assertEquals("402/407/0", PluginResults.last());
        assertTrue(PluginResults.logged("gift=gold"));
        // The count is needed because a dropped message leaves the last result unchanged; only an
        // unchanged size shows that nothing new reached the core.
        int count = PluginResults.all().size();
        Robolectric.buildService(INTLFirebaseMessagingService.class, message).create().startCommand(0, 2);
        assertEquals(count, PluginResults.all().size()); // the same message again is dropped
        Intent dataOnly = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("google.sent_time", 1700000000456L).putExtra("gift", "silver");
        Robolectric.buildService(INTLFirebaseMessagingService.class, dataOnly).create().startCommand(0, 3);
        assertEquals(count + 1, PluginResults.all().size()); // a data-only message reaches the core too
        assertTrue(PluginResults.logged("gift=silver"));

        // System.nanoTime gives a token value that differs on each run; the service answers it
        // with a register result on observer 401, method 401.
        Intent token = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-" + System.nanoTime());
        Robolectric.buildService(INTLFirebaseMessagingService.class, token).create().startCommand(0, 3);
        assertEquals("401/401/0", PluginResults.last());

        // A tap on the notification opens the game with the message's extras.
        Intent tap = new Intent(game, GameActivity.class).putExtra("google.message_id", "m1").putExtra("form_intl_push", true)
                .putExtra("notification_content", "A gift waits").putExtra("notification_background_type", 0);
        // A new game activity started with the tap's extras hands the message to the core as
        // 402/407/0 and logs its content.
        Robolectric.buildActivity(GameActivity.class, tap).setup();
        assertEquals("402/407/0", PluginResults.last());
        assertTrue(PluginResults.logged("onPushHandled,  content : A gift waits"));
        List<String> before = PluginResults.all();
        // form_intl_push is put on the same intent again before it goes through onNewIntent of
        // another fresh activity, and exactly one more result must follow.
        Robolectric.buildActivity(GameActivity.class).setup().newIntent(tap.putExtra("form_intl_push", true));
        assertEquals(before.size() + 1, PluginResults.all().size());
    }
}
