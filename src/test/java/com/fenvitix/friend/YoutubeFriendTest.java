/*
 * Shares a video through the YouTube friend plug-in in two ways: an upload through the Data API,
 * which goes to a local HTTPS stub, and a hand-off to the YouTube app. Setup points the plug-in at
 * the stub through a system property, installs Play services, adds a Google account, writes a
 * small clip into the app's files and makes AsyncTasks run inline. Each flow is driven by
 * answering the screens that the plug-in starts on the game activity, and outcomes are read from
 * PluginResults and from what the stub server stored.
 */
package com.fenvitix.friend;

import static com.fenvitix.GoogleDevice.params;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.fenvitix.GoogleDevice;
import com.fenvitix.PluginResults;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.tools.INTLModules;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.GameActivity;
import app.stub.LocalHttpsServer;
import app.stub.YouTubeDataApi;

/** A video shared to YouTube, by the Data API upload and by the YouTube app. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeFriendTest {
    /**
     * The upload test compares these bytes with what the stub server received.
     */
    private static final byte[] CLIP = "not really a video".getBytes(StandardCharsets.UTF_8);

    private LocalHttpsServer server;
    private YouTubeDataApi api;
    private GameActivity game;
    private Account account;
    private File clip;

    @Before
    public void startGame() throws Exception {
        server = new LocalHttpsServer();
        api = new YouTubeDataApi(server);
        // The plug-in reads its API base URL from this property; it is cleared in the After method
        // so other tests do not use the stub.
        System.setProperty("youtube.api.url", server.url());
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        GoogleDevice.installPlayServices();
        account = GoogleDevice.addAccount();
        clip = new File(game.getFilesDir(), "clip.mp4");
        Files.write(clip.toPath(), CLIP);
        // AsyncTasks run on the calling thread, so an upload has finished by the time the screen
        // that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        System.clearProperty("youtube.api.url");
        server.close();
    }

    private FriendInterface youtube() {
        // Passing false builds a new plug-in each call, so no request state carries over between
        // tests.
        return INTLModules.getInstance().getChannelInstance(FriendInterface.class, "com.fenvitix.friend.YoutubeFriend", "yt", false);
    }

    /**
     * Builds a type-10004 request with a title, a description, the media path and the extra_json
     * options.
     */
    private INTLFriendReqInfo video(String path, String extraJson) throws Exception {
        return new INTLFriendReqInfo(new JSONObject().put("type", 10004).put("title", "Best run").put("description", "Level 3")
                .put("media_path", path).put("extra_json", extraJson).toString());
    }

    /** The screen that the plug-in opened for the request code, answered. */
    private Intent answer(int requestCode, int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        shadowOf(game).receiveResult(started.intent, resultCode, data);
        // Idling the main looper runs the work posted by the result handler before the caller
        // makes its assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return started.intent;
    }

    private Intent pickAccount() {
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, GoogleDevice.ACCOUNT);
    }

    @Test
    public void uploadAfterAccountPickAndConsent() throws Exception {
        youtube().share(params(201, "y1"), video(clip.getPath(), "{\"privacy_status\":\"unlisted\"}"));
        // Request code 1000 is the account picker; the answer names the account added in setup.
        answer(1000, Activity.RESULT_OK, pickAccount());

        // The consent screen: the user grants the scopes, and the account manager keeps the token.
        ShadowActivity.IntentForResult consent = shadowOf(game).peekNextStartedActivityForResult();
        // The token is stored under the auth token type requested by the consent screen, so the
        // plug-in's next token read finds it.
        AccountManager.get(game.getApplication()).setAuthToken(account, consent.intent.getStringExtra("authTokenType"), "token-1");
        // The stub maps each token to a channel name; a token mapped to a name has a channel to
        // upload to.
        api.channels.put("token-1", "Player");
        answer(1001, Activity.RESULT_OK, null);

        assertEquals("201/201/0", PluginResults.last());
        // The stub keeps the uploaded bytes under this path, which the assertion expects to equal
        // the clip.
        assertArrayEquals(CLIP, server.objects.get("/youtube/videos/v1"));
    }

    @Test
    public void uploadRefusalsAndConsentDenied() throws Exception {
        FriendInterface youtube = youtube();
        youtube.share(params(201, "n0"), video(clip.getPath(), ""));
        answer(1000, Activity.RESULT_CANCELED, null);
        assertEquals("201/201/2", PluginResults.last()); // the account picker is backed out of
        youtube.share(params(201, "n1"), video(clip.getPath(), ""));
        answer(1000, Activity.RESULT_OK, pickAccount());
        // Denying consent also answers 2.
        Intent consent = answer(1001, Activity.RESULT_CANCELED, null);
        assertEquals("201/201/2", PluginResults.last());

        // With the token already stored, later shares skip the consent screen.
        AccountManager.get(game.getApplication()).setAuthToken(account, consent.getStringExtra("authTokenType"), "token-2");
        api.channels.put("token-2", "");
        youtube.share(params(201, "n2"), video(clip.getPath(), ""));
        answer(1000, Activity.RESULT_OK, pickAccount());
        // An empty channel name for the token answers 19.
        assertEquals("201/201/19", PluginResults.last()); // no channel

        api.channels.put("token-2", "Player");
        youtube.share(params(201, "n3"), video(new File(game.getFilesDir(), "gone.mp4").getPath(), ""));
        answer(1000, Activity.RESULT_OK, pickAccount());
        // A media path that does not exist answers 11.
        assertEquals("201/201/11", PluginResults.last());

        // Once Play services is removed, the share answers 16 at once and opens no screen.
        shadowOf(game.getPackageManager()).removePackage("com.google.android.gms");
        youtube.share(params(201, "n4"), video(clip.getPath(), ""));
        assertEquals("201/201/16", PluginResults.last());
    }

    @Test
    public void shareByTheYoutubeApp() throws Exception {
        ComponentName upload = new ComponentName("com.google.android.youtube", "com.google.android.youtube.UploadActivity");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(upload);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("video/*");
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(upload, send);

        FriendInterface youtube = youtube();
        youtube.share(params(201, "a1"), video(clip.getPath(), "{\"share_app_first\":true}"));
        // With share_app_first set, the plug-in starts the send intent with request code 369
        // instead of the account picker.
        Intent shared = answer(369, Activity.RESULT_OK, null);
        assertEquals("201/201/0", PluginResults.last());
        // The clip is handed over as a content URI from the app's provider, ending in the file
        // name.
        assertEquals(Uri.parse("content://app.game.youtube.provider/videos/clip.mp4"), shared.getParcelableExtra(Intent.EXTRA_STREAM));

        youtube.share(params(201, "a2"), video("", "{\"share_app_first\":true}"));
        // An empty media path answers 11 on the app path as well.
        assertEquals("201/201/11", PluginResults.last());
        youtube.share(params(201, "a3"), new INTLFriendReqInfo("{\"type\":10001}"));
        // A request of type 10001 answers 7.
        assertEquals("201/201/7", PluginResults.last());
        youtube.queryFriends(params(203, "a4"), 0, 10, false);
        // Querying friends also answers 7, reported under method id 203.
        assertEquals("201/203/7", PluginResults.last());
    }
}
