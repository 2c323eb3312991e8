/*
 * Drives the Discord plug-in along the paths the native core takes: web and client login, the
 * stored token, deep links into the callback activity, presence share and friend queries. Before
 * each test the game is launched, the core's login is reset, DiscordUtil's static wrapper is
 * cleared and the log is emptied, because these statics outlive a test in one JVM. Results are
 * read as strings from PluginResults; the middle part is the method id set by params. Some results
 * come from a worker thread, so awaitResult idles the main looper and polls for them.
 */
package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.caldavio.connect.Constants;
import com.caldavio.connect.DiscordAndroidStorageManager;
import com.caldavio.connect.DiscordConnect;
import com.caldavio.connect.DiscordRouter;
import com.caldavio.connect.StorageManager;
import com.caldavio.connect.auth.Authorization;
import com.caldavio.connect.gson.Serializers;
import com.caldavio.connect.jni.RelationshipsManager;
import com.caldavio.connect.managers.ActivitiesManagerExt;
import com.caldavio.connect.schema.Activity.Party.Size;
import com.caldavio.connect.schema.Relationship;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.api.webview.INTLWebView;
import com.fenvitix.auth.DiscordCallbackActivity;
import com.fenvitix.common.DiscordUtil;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.tools.INTLModules;
import com.fenvitix.tools.IT;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.GameActivity;

/** Discord: login (web page, client exchange), stored token, deep links, presence share, friends. */
@RunWith(RobolectricTestRunner.class)
public class DiscordTest {
    /**
     * The redirect URI that the login page receives and that each callback deep link must carry.
     * It is built from the game's Discord app id, so it follows any change of that constant.
     */
    private static final String CALLBACK = "discord-" + GameActivity.DISCORD_APP_ID + "://authorize/callback";

    /**
     * The launched game activity; its shadow records the activities the plug-in starts from it.
     */
    private GameActivity game;

    @Before
    public void startTheGameLoggedOut() throws Exception {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Feeds the core the result that a logout reports in the tests below ("105/107/0"), so
        // each test begins logged out.
        IT.onPluginRetCallback(105, new INTLResult(107, 0), "reset");
        // The wrapper is a static field, so it is set to null by reflection. Otherwise the next
        // DiscordUtil.initialize would find the connection and storage left by an earlier test.
        Field wrapper = DiscordUtil.class.getDeclaredField("discordWrapper");
        wrapper.setAccessible(true);
        wrapper.set(null, null);
        // Empties the captured log so that log checks in the test see only its own lines.
        ShadowLog.clear();
    }

    /**
     * Builds the web-login plug-in the way the core does: by class name and sequence id through
     * INTLModules.
     */
    private static AuthInterface webLogin(String seqId) {
        return INTLModules.getInstance().getChannelInstance(AuthInterface.class, "com.fenvitix.auth.DiscordAuth", seqId, false);
    }

    /**
     * Core-style call parameters. The method id comes back as the middle part of each result, e.g.
     * 102 in "106/102/0".
     */
    private static INTLBaseParams params(String seqId, int methodId) {
        INTLBaseParams params = new INTLBaseParams();
        params.seq_id_ = seqId;
        params.method_id_ = methodId;
        params.channel_ = "Discord";
        return params;
    }

    /** The core starts the Discord client login; answers the callback activity and its page. */
    private ActivityController<DiscordCallbackActivity> startClientLogin(String seqId, String scopes) {
        DiscordUtil.initialize("init");
        DiscordUtil.login(params(seqId, 102), scopes);
        // The client login is started from the game, so the first activity it starts must be the
        // callback activity. That activity is then created from the same intent, and the returned
        // controller lets tests deliver the deep link later through newIntent.
        Intent start = shadowOf(game).getNextStartedActivity();
        assertEquals(DiscordCallbackActivity.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(DiscordCallbackActivity.class, start).setup();
    }

    /** The login page, opened from the game's activity. */
    private Uri authorizationPage() {
        // After the callback activity, the next started activity is the browser view of the login
        // page. Its query carries redirect_uri, scope, client_id and state.
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        return page.getData();
    }

    /** Idles the main looper until a result of the observer arrives (the connection runs on a worker). */
    private static String awaitResult(int observerId) throws InterruptedException {
        // Polls up to 300 rounds with a 10 ms sleep, about three seconds. On timeout it fails and
        // lists every result seen.
        for (int i = 0; i < 300; i++) {
            // Runs the work posted to the main looper first, because the worker's result may pass
            // through the main thread before it is recorded.
            shadowOf(Looper.getMainLooper()).idle();
            for (String result : PluginResults.all()) {
                // The first result with the observer prefix wins, whatever its method or code.
                if (result.startsWith(observerId + "/")) {
                    return result;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no result on " + observerId + ": " + PluginResults.all());
    }

    /** The core holds a login (its token) of the player with the Discord token stored. */
    private void loggedInWith(String accessToken) throws Exception {
        // Saves the authorization in the wrapper's storage before the core hears of the login. The
        // stored token and the core's token then agree, so checkUpdateAuthorization reports false
        // right after this helper.
        DiscordUtil.initialize("init");
        DiscordUtil.getWrapper().getStorageManager().saveAuthorization(
                new Authorization(accessToken, "identify relationships.read", "Bearer", 600, "rt"));
        INTLAuthPluginResult login = new INTLAuthPluginResult(102);
        login.channel_ = "Discord";
        login.channelid_ = 26;
        login.channel_openid_ = "player-1";
        // The core's login carries the same token as JSON under access_token in plugin_data_.
        login.plugin_data_ = new JSONObject().put("access_token", accessToken).toString();
        IT.onPluginRetCallback(106, login, "login");
        // Clears the log so that later checks see only what follows this login.
        ShadowLog.clear();
    }

    @Test
    public void webLoginOpensTheLoginPageAndLogoutIsReported() throws Exception {
        // The web login opens the shared third-party login page. Its extra_params name channel id
        // 26 and channel Discord, and the seq id and observer 111 go in the JSON extra.
        AuthInterface auth = webLogin("w1");
        auth.login(params("w1", 102), "");
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("https://login.game.example/jssdk/webview-thirdlogin.html?gameid="));
        assertTrue(page.getDataString().endsWith("extra_params=channelid%3d26%26channel%3dDiscord%26intl_host%3d"));
        JSONObject extra = new JSONObject(page.getStringExtra(INTLWebView.EXTRA_JSON));
        assertEquals("w1", extra.getString("seqID"));
        assertEquals(111, extra.getInt("observerID"));

        // A web logout opens no page and reports at once.
        auth.logout(params("w2", 107));
        assertEquals("105/107/0", PluginResults.last());
    }

    @Test
    public void clientLoginIsEndedByTheCallbackDeepLinkAndTheTokenIsStored() throws Exception {
        // Scopes are passed comma-separated, and the page receives them space-separated.
        ActivityController<DiscordCallbackActivity> callback = startClientLogin("c1", "identify,relationships.read");
        Uri page = authorizationPage();
        assertEquals(CALLBACK, page.getQueryParameter("redirect_uri"));
        assertEquals("identify relationships.read", page.getQueryParameter("scope"));
        assertEquals(GameActivity.DISCORD_APP_ID, page.getQueryParameter("client_id"));

        // The link must echo the page's state. newIntent hands it to the running callback
        // activity, as a browser returning to it would.
        callback.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse(CALLBACK + "?code=k1&state=" + page.getQueryParameter("state"))));

        assertEquals("106/102/0", PluginResults.last());
        Authorization stored = DiscordUtil.getWrapper().getStorageManager().loadAuthorization();
        // The stored token ends with the code from the link, ".k1", and the core receives that
        // same token together with the app id. The callback activity then finishes.
        assertTrue(stored.accessToken.endsWith(".k1"));
        assertEquals("identify relationships.read", stored.scope);
        JSONObject core = new JSONObject(INTLAuth.getAuthResult().channel_info_);
        assertEquals(stored.accessToken, core.getString("access_token"));
        assertEquals(GameActivity.DISCORD_APP_ID, core.getString("app_id"));
        assertTrue(callback.get().isFinishing());
    }

    @Test
    public void aDeniedForgedOrLostLoginIsReported() {
        // Null scopes fall back to "identify relationships.read", as the page's scope shows.
        ActivityController<DiscordCallbackActivity> denied = startClientLogin("d1", null);
        Uri page = authorizationPage();
        assertEquals("identify relationships.read", page.getQueryParameter("scope"));
        // An error=access_denied link ends the login with code 2.
        denied.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK + "?error=access_denied")));
        assertEquals("101/102/2", PluginResults.last());

        ActivityController<DiscordCallbackActivity> forged = startClientLogin("d2", "identify");
        authorizationPage();
        // A state that differs from the page's ends the login with 9999 and logs the mismatch.
        forged.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK + "?code=k2&state=other")));
        assertEquals("101/102/9999", PluginResults.last());
        assertTrue(PluginResults.logged("state mismatch"));

        // the session is gone: the same callback again finds no exchange
        Robolectric.buildActivity(DiscordCallbackActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK + "?code=k2&state=other"))).setup();
        // A fresh callback activity launched with the same link finds no pending exchange, because
        // the failed login ended the session.
        assertTrue(PluginResults.logged("No client exchange instance found"));
    }

    @Test
    public void storedTokenIsReadBackReplacedByTheCoresAndCleared() throws Exception {
        // A second storage object under the same preference name reads back what the first one
        // saved. Authorization is compared by value, so the test can use equals.
        StorageManager storage = new DiscordAndroidStorageManager(game, "intl_discord_sp");
        assertNull(storage.loadAuthorization());
        storage.saveAuthorization(new Authorization("t1", "identify", "Bearer", 600, "r1"));
        assertEquals(new Authorization("t1", "identify", "Bearer", 600, "r1"),
                new DiscordAndroidStorageManager(game, "intl_discord_sp").loadAuthorization());

        loggedInWith("t1");
        // Right after loggedInWith the core's token matches the stored one, so no update is
        // needed.
        assertFalse(DiscordUtil.checkUpdateAuthorization());
        INTLAuthPluginResult refreshed = new INTLAuthPluginResult(102);
        refreshed.channel_ = "Discord";
        // The refresh brings a new token, refresh token and expiry. The stored authorization takes
        // these three, while scope and type stay as stored ("identify relationships.read",
        // "Bearer").
        refreshed.plugin_data_ = "{\"access_token\":\"t2\",\"refresh_token\":\"r2\",\"expires_in\":300}";
        IT.onPluginRetCallback(106, refreshed, "refresh");
        assertTrue(DiscordUtil.checkUpdateAuthorization());
        assertEquals(new Authorization("t2", "identify relationships.read", "Bearer", 300, "r2"),
                DiscordUtil.getWrapper().getStorageManager().loadAuthorization());

        // Logout reports success and removes the stored authorization.
        DiscordUtil.logout(params("o1", 107));
        assertEquals("105/107/0", PluginResults.last());
        assertNull(DiscordUtil.getWrapper().getStorageManager().loadAuthorization());
    }

    @Test
    public void joinDeepLinkBringsTheGameBackWithThePartySecret() {
        startClientLogin("j1", "identify");
        // The URL-encoded secret decodes to "party7![join]", and only "party7" reaches the game as
        // the secret extra. The share test below shows the plug-in adding "![join]" to the secret
        // it sets, so the link removes it again.
        Intent join = new Intent(Constants.ACTION_SDK,
                Uri.parse("discord-" + GameActivity.DISCORD_APP_ID + "://join?secret=party7%21%5Bjoin%5D"));
        Activity callback = Robolectric.buildActivity(DiscordCallbackActivity.class, join).setup().get();

        Intent back = shadowOf(callback).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("party7", back.getStringExtra("secret"));
        // Relaunching the game with that intent makes it log the party it joins.
        Robolectric.buildActivity(GameActivity.class, back).setup();
        assertTrue(ShadowLog.getLogsForTag(GameActivity.TAG).stream()
                .anyMatch(l -> l.msg.equals("joining Discord party party7")));

        // The handler overrides nothing; only routeDeeplink's return value is checked.
        DiscordConnect.EventHandler ignore = new DiscordConnect.EventHandler() {
        };
        String app = "discord-" + GameActivity.DISCORD_APP_ID + "://";
        // No route for a spectate link, for a join link without a secret, or for a join link sent
        // as ACTION_VIEW instead of ACTION_SDK.
        assertFalse(DiscordRouter.routeDeeplink(new Intent(Constants.ACTION_SDK, Uri.parse(app + "spectate?secret=s")), ignore));
        assertFalse(DiscordRouter.routeDeeplink(new Intent(Constants.ACTION_SDK, Uri.parse(app + "join")), ignore));
        assertFalse(DiscordRouter.routeDeeplink(new Intent(Intent.ACTION_VIEW, Uri.parse(app + "join?secret=s")), ignore));
    }

    @Test
    public void shareSetsThePresenceAndOpensTheDiscordShare() throws Exception {
        DiscordUtil.initialize("init");
        // extra_json holds JSON nested as a string, with partyId, secret and partyMax.
        INTLFriendReqInfo info = new INTLFriendReqInfo("{\"type\":10003,\"title\":\"Raid\","
                + "\"extra_json\":\"{\\\"partyId\\\":\\\"p-9\\\",\\\"secret\\\":\\\"s9\\\",\\\"partyMax\\\":4}\"}");
        // Without a login the share ends with code 10.
        DiscordUtil.getWrapper().share(params("s0", 201), info);
        assertEquals("201/201/10", awaitResult(201));

        loggedInWith("t-share");
        // Once logged in, but with no app that handles ACTION_SHARE, the share ends with 9999.
        DiscordUtil.getWrapper().share(params("s1", 201), info);
        assertEquals("201/201/9999", awaitResult(201));

        // Registers an app for ACTION_SHARE so that the share intent resolves and can be started.
        ResolveInfo discordApp = new ResolveInfo();
        discordApp.activityInfo = new ActivityInfo();
        discordApp.activityInfo.packageName = "app.discord";
        discordApp.activityInfo.name = "app.discord.Share";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Constants.ACTION_SHARE), discordApp);
        // awaitResult returns the first observer-201 result it finds, so the two earlier results
        // of this test must be cleared before the third share.
        ShadowLog.clear();
        DiscordUtil.getWrapper().share(params("s2", 201), info);
        assertEquals("201/201/0", awaitResult(201));
        Intent shared = shadowOf(game).getNextStartedActivity();
        assertEquals(Constants.ACTION_SHARE, shared.getAction());
        assertEquals("p-9", shared.getStringExtra(ActivitiesManagerExt.EXTRA_PARTY_ID));
        com.caldavio.connect.schema.Activity set = DiscordUtil.getWrapper().getDiscordConnect().getActivitiesManager().get();
        // The presence gets party size 1 of partyMax 4. Its join secret is the request's secret
        // "s9" with "![join]" appended.
        assertEquals(new Size(1, 4), set.party.size);
        assertEquals("s9![join]", set.secrets.join);

        // A Size read from an object keeps current, gives max -1 when max is absent and ignores
        // the unknown key "other". It is written back as the array [current, max].
        Size partial = Serializers.gson.fromJson("{\"current\":2,\"other\":5}", Size.class);
        assertEquals(new Size(2, -1), partial);
        assertEquals("[1,4]", Serializers.gson.toJson(set.party.size));
    }

    @Test
    public void aLogoutWhileTheShareWaitsForThePresenceEndsTheShare() throws Exception {
        loggedInWith("t-out");
        // This share request has no extra_json, so the test only exercises its wait for the
        // presence.
        DiscordUtil.getWrapper().share(params("s5", 201), new INTLFriendReqInfo("{\"type\":10003}"));
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 300 × 10 ms until the connection exists and the presence has been set, i.e.
        // until the share is waiting.
        for (int i = 0; i < 300 && (DiscordUtil.getWrapper().getDiscordConnect() == null
                || DiscordUtil.getWrapper().getDiscordConnect().getActivitiesManager().get() == null); i++) {
            Thread.sleep(10);
        }
        // A logout at that point ends the pending share with 9999.
        DiscordUtil.getWrapper().logout();
        assertEquals("201/201/9999", awaitResult(201));
    }

    @Test
    public void theCoreSharesAndListsFriendsThroughTheFriendPlugin() throws Exception {
        // The friend plug-in is built by class name, like the auth plug-ins.
        FriendInterface friend = INTLModules.getInstance().getChannelInstance(FriendInterface.class,
                "com.fenvitix.friend.DiscordFriend", "f0", false);
        friend.sendMessage(params("f1", 202), new INTLFriendReqInfo("{\"type\":10000}"));
        // lastWithSeq puts the core's seq id before the result, so it shows which call a result
        // belongs to. A type 10000 message is refused with code 7.
        assertEquals("f1 201/202/7", PluginResults.lastWithSeq());

        loggedInWith("t-core");
        friend.queryFriends(params("f2", 203), 0, 10, false);
        // The friend list arrives on observer 202 and carries the caller's seq id f2.
        assertEquals("202/203/0", awaitResult(202));
        assertEquals("f2 202/203/0", PluginResults.lastWithSeq());
        // No share app is registered in this test, so the share ends with 9999.
        friend.share(params("f3", 201), new INTLFriendReqInfo("{\"type\":10003,\"extra_json\":\"{}\"}"));
        assertEquals("201/201/9999", awaitResult(201));
        assertEquals("f3 201/201/9999", PluginResults.lastWithSeq());
    }

    @Test
    public void relationshipsComeBackAsTheFriendList() throws Exception {
        DiscordUtil.initialize("init");
        DiscordUtil.getWrapper().getRelationships(params("q0", 203));
        // Without a login the relationship query fails on observer 201 with code 10; a successful
        // list comes on 202.
        assertEquals("201/203/10", awaitResult(201));

        loggedInWith("t-friends");
        DiscordUtil.getWrapper().getRelationships(params("q1", 203));
        assertEquals("202/203/0", awaitResult(202));

        RelationshipsManager relationships = DiscordUtil.getWrapper().getDiscordConnect().getRelationshipsManager();
        final List<String> seen = new ArrayList<>();
        RelationshipsManager.GetCallback callback = new RelationshipsManager.GetCallback() {
            @Override
            public void onRelationshipGet(Relationship[] friends) {
                // Each friend becomes "id username avatar". String concatenation prints a missing
                // avatar as "null".
                for (Relationship friend : friends) {
                    seen.add(friend.user.id + " " + friend.user.username + " " + friend.user.avatar);
                }
            }

            @Override
            public void onError(int code, String message) {
                // Errors are recorded as "code message", in the same list as friends.
                seen.add(code + " " + message);
            }
        };
        relationships.get(true, callback);
        // The web plug-in's logout disconnects the shared client, so the second query reaches
        // onError with 401 "not connected".
        webLogin("q2").logout(params("q2", 107)); // disconnects the client
        relationships.get(true, callback);
        assertEquals(List.of("4100000000000001 mira a_mira", "4100000000000002 tolan null", "401 not connected"), seen);
    }
}
