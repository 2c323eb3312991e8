/*
 * Builds the Facebook, LINE and Apple plug-ins by class name through INTLModules, as the native
 * core does, and calls their login, share, message and friend methods against a launched
 * GameActivity. Config is set from CONFIG before each test and every key is set to null
 * afterwards. The Graph URL property, the Facebook login and both lifecycle observers' queues are
 * reset as well, since all of these are static. When a plug-in asks another app for something, the
 * test takes the for-result request from the game's shadow and feeds a result back. Outcomes are
 * read as strings from PluginResults.
 */
package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.common.LineUtil;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.tools.INTLModules;
import com.linecorp.linesdk.auth.LineLoginApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.GameActivity;
import app.stub.LocalHttpsServer;

/** Facebook, LINE and Apple plug-ins, built and called as the native core does, answered through the game. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLineApplePluginsTest {
    /**
     * Key and value pairs in order. config reads them two at a time, so the array must keep an
     * even length.
     */
    private static final String[] CONFIG = {"FACEBOOK_APP_ID", "fb-app", "LINE_CHANNEL_ID", "1650", "APPLE_WEB_APP_ID",
            "apple.web", "JSSDK_COMMON_WEB_DOMAIN", "https://web.game.example", "GAME_ID", "29", "INTL_URL",
            "https://intl.game.example"};

    private GameActivity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        config(CONFIG);
    }

    @After
    public void clearConfig() {
        // Same keys with every value set to null, so the map passed to setConfig names each key
        // the tests set.
        String[] none = CONFIG.clone();
        for (int i = 1; i < none.length; i += 2) {
            none[i] = null;
        }
        config(none);
        System.clearProperty(GraphRequest.GRAPH_URL_PROPERTY);
        LoginManager.getInstance().logOut();
        FacebookLifeCycleObserver.mActivityMessageQueue.clear();
        LineLifeCycleObserver.mActivityMessageQueue.clear();
    }

    private static void config(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        // Reads pairs; an odd count throws ArrayIndexOutOfBoundsException at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        INTLConfig.setConfig(map);
    }

    private static <T> T plugin(Class<T> type, String name) {
        // The name is relative to com.fenvitix. Every plug-in is built with the fixed seq id
        // "seq".
        return INTLModules.getInstance().getChannelInstance(type, "com.fenvitix." + name, "seq", false);
    }

    private static INTLBaseParams params(int method) {
        INTLBaseParams params = new INTLBaseParams();
        // The seq id follows the method, e.g. 201 gives "seq-201", as lastWithSeq shows.
        params.seq_id_ = "seq-" + method;
        params.method_id_ = method;
        return params;
    }

    /** A request of the type, with fields "key=value". */
    private static INTLFriendReqInfo req(int type, String... fields) throws Exception {
        // Each field is split at its first '=', so a value may itself contain '=' or JSON.
        // extra_json therefore goes in as a string, not a nested object. A field with no '=' makes
        // substring(0, -1) throw.
        JSONObject json = new JSONObject().put("type", type);
        for (String field : fields) {
            json.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
        }
        return new INTLFriendReqInfo(json.toString());
    }

    private static void install(String packageName, String version) {
        PackageInfo info = new PackageInfo();
        // A package entry with a version name, so the plug-ins see the app as installed. LINE's
        // tests show that the version matters.
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep followed by idling the main looper, about five
        // seconds. The final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the next plug-in result. */
    private static String next(int before) throws InterruptedException {
        // The caller passes the count seen so far; e.g. next(2) waits for a third result and
        // returns it.
        await(() -> PluginResults.all().size() > before);
        return PluginResults.last();
    }

    /** The app asked by the last request answers it. */
    private IntentForResult answer(int resultCode, Intent data) {
        // Takes the pending for-result request and answers it. If no activity was started, asked
        // is null and asked.intent throws a NullPointerException.
        IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(asked.intent, resultCode, data);
        return asked;
    }

    private String image() throws Exception {
        File file = new File(game.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 4×4 PNG in the app's files dir, for shares that read an image path.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private AuthInterface facebookLogin(String userId) {
        AuthInterface auth = plugin(AuthInterface.class, "auth.FacebookAuth");
        // Permissions come as one comma-separated string with a space. The request must carry them
        // as a trimmed list.
        auth.login(params(102), "email, user_friends");
        IntentForResult asked = answer(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, userId));
        assertEquals(List.of("email", "user_friends"), asked.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        return auth;
    }

    @Test
    public void facebookLoginAndLogout() {
        AuthInterface auth = facebookLogin("u1");
        assertEquals("106/102/0", PluginResults.last());
        // The channel info holds a token built as app id, user and permissions joined by "|", plus
        // the app id.
        assertEquals("{\"access_token\":\"fb-app|u1|email,user_friends\",\"app_id\":\"fb-app\"}",
                INTLAuth.getAuthResult().channel_info_);

        auth.logout(params(107));
        assertEquals("105/107/0", PluginResults.last());
        // After logout the core's auth result holds ret code 8.
        assertEquals(8, INTLAuth.getAuthResult().ret_code_);
    }

    @Test
    public void facebookLoginCancelAndErrors() {
        AuthInterface auth = plugin(AuthInterface.class, "auth.FacebookAuth");
        auth.login(params(102), "");
        answer(Activity.RESULT_CANCELED, null);
        auth.login(params(102), "");
        answer(Activity.RESULT_OK, new Intent().putExtra("error_message", "network"));
        auth.login(params(102), "");
        answer(Activity.RESULT_OK, new Intent());
        // handleErrorInternally moves the cancel result from observer 101 to 106, still with code
        // 2.
        INTLBaseParams internally = params(102);
        internally.extra_json_ = "{\"handleErrorInternally\":true}";
        auth.login(internally, "");
        answer(Activity.RESULT_CANCELED, null);
        // Cancel gives 2; an error_message or an empty result both give 9999.
        assertEquals(List.of("101/102/2", "101/102/9999", "101/102/9999", "106/102/2"), PluginResults.all());
    }

    @Test
    public void facebookShareMessageAndInvite() throws Exception {
        // Facebook and Messenger are installed so that the share and message dialogs can be
        // started.
        install("com.facebook.katana", "400.0");
        install("com.facebook.orca", "400.0");
        FriendInterface friend = plugin(FriendInterface.class, "friend.FacebookFriend");
        friend.share(params(201), req(10001, "link=https://game.example/a", "extra_json={\"hashtag\":\"#game\"}"));
        Intent shown = answer(Activity.RESULT_OK, new Intent().putExtra("post_id", "p1")).intent;
        // The link goes in as a Uri extra, and the hashtag is taken from extra_json.
        assertEquals(Uri.parse("https://game.example/a"), shown.getParcelableExtra("link"));
        assertEquals("#game", shown.getStringExtra("hashtag"));

        friend.share(params(201), req(10002, "image_path=" + image()));
        // The image share starts its dialog only after preparing the photo, so the test waits
        // until the request appears.
        await(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        assertEquals(1, answer(Activity.RESULT_OK, null).intent.getParcelableArrayListExtra("photos").size());
        friend.share(params(201), req(10004, "media_path=/sdcard/clip.mp4"));
        assertEquals(Uri.parse("file:///sdcard/clip.mp4"), answer(Activity.RESULT_OK, null).intent.getParcelableExtra("video"));

        friend.sendMessage(params(202), req(10001, "link=https://game.example/b"));
        // Messages go to the Messenger package; a cancel there is reported as code 2.
        assertEquals("com.facebook.orca", answer(Activity.RESULT_CANCELED, null).intent.getPackage());
        friend.sendMessage(params(202), req(10003, "title=t", "description=join",
                "extra_json={\"inviteType\":\"batch\",\"userList\":[\"111\",\"222\"]}"));
        // A batch invite sends userList as "to". The recipients in the answer are logged as
        // RequestRecipients.
        Intent invite = answer(Activity.RESULT_OK, new Intent().putStringArrayListExtra("to", new ArrayList<>(List.of("111")))).intent;
        assertEquals(List.of("111", "222"), invite.getStringArrayListExtra("to"));
        assertEquals(List.of("201/201/0", "201/201/0", "201/201/0", "201/202/2", "201/202/0"), PluginResults.all());
        assertTrue(PluginResults.logged("{\"RequestRecipients\":[\"111\"]}"));
    }

    @Test
    public void facebookShareAndInviteRefusals() throws Exception {
        FriendInterface friend = plugin(FriendInterface.class, "friend.FacebookFriend");
        // Nothing is installed here, so each call is refused, and the codes in the list follow the
        // call order. No request for another app is ever started.
        friend.share(params(201), req(10001, "link=https://game.example/a"));
        friend.share(params(201), req(10002, "image_path=/sdcard/a.png"));
        friend.share(params(201), req(10001));
        friend.share(params(201), req(10000));
        friend.sendMessage(params(202), req(10001, "link=https://game.example/b"));
        friend.sendMessage(params(202), req(10003, "title=t"));
        friend.sendMessage(params(202), req(10003, "title=t", "description=d", "extra_json={\"inviteType\":\"batch\"}"));
        friend.sendMessage(params(202), req(10003, "title=t", "description=d"));
        friend.sendMessage(params(202), req(10003, "extra_json={\"mode\":1}"));
        friend.queryFriends(params(203), 0, 10, true);
        assertEquals(List.of("201/201/9999", "201/201/15", "201/201/11", "201/201/7", "201/202/15", "201/202/11",
                "201/202/11", "201/202/9999", "201/202/9999", "202/203/7"), PluginResults.all());
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void facebookMediaUploadForGaming() throws Exception {
        // Graph requests go to this local HTTPS server once the URL property is set. Its objects
        // map holds each uploaded path with its bytes.
        try (LocalHttpsServer graph = new LocalHttpsServer()) {
            FriendInterface friend = plugin(FriendInterface.class, "friend.FacebookFriend");
            File clip = new File(game.getFilesDir(), "clip.mp4");
            Files.write(clip.toPath(), new byte[100_000]);
            INTLFriendReqInfo image = req(10002, "image_path=" + image(), "extra_json={\"mode\":1}");
            INTLFriendReqInfo video = req(10004, "media_path=" + clip, "extra_json={\"mode\":1}");

            friend.share(params(201), video);
            // Before any Facebook login, a gaming upload ends with code 8.
            assertEquals("201/201/8", PluginResults.last());
            facebookLogin("u7");
            friend.share(params(201), image);
            // Logged in but with the Graph URL not yet set, the upload fails asynchronously with
            // 9999.
            assertEquals("201/201/9999", next(2));

            System.setProperty(GraphRequest.GRAPH_URL_PROPERTY, graph.url());
            friend.share(params(201), image);
            // With the server set, the image and video uploads succeed, and the result carries the
            // call's seq id.
            assertEquals("201/201/0", next(3));
            assertEquals("seq-201 201/201/0", PluginResults.lastWithSeq());
            friend.share(params(201), video);
            assertEquals("201/201/0", next(4));
            // A file that doesn't exist ends with code 8 at once, with no upload.
            friend.share(params(201), req(10004, "media_path=/sdcard/none.mp4", "extra_json={\"mode\":1}"));
            assertEquals("201/201/8", PluginResults.last());

            // The photo goes under the user's photos path. The video arrives whole, all 100,000
            // bytes, under a name ending in -clip.mp4. After that the media dialog is started.
            assertTrue(graph.objects.keySet().stream().anyMatch(path -> path.startsWith("/u7/photos/")));
            assertTrue(graph.objects.entrySet().stream().anyMatch(object -> object.getKey().endsWith("-clip.mp4")
                    && object.getValue().length == 100_000));
            assertEquals("com.facebook.gamingservices.MEDIA_DIALOG", shadowOf(game).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void lineLoginAndLogout() throws Exception {
        AuthInterface auth = plugin(AuthInterface.class, "auth.LineAuth");
        auth.login(params(102), "");
        IntentForResult asked = answer(Activity.RESULT_OK, new Intent().putExtra(LineLoginApi.EXTRA_USER_ID, "u2"));
        // LINE asks for its login with request code 14.
        assertEquals(14, asked.requestCode);
        assertEquals("106/102/0", PluginResults.last());
        // Empty scopes fall back to "profile openid"; the token joins channel id, user and scopes
        // with dots.
        assertEquals("{\"access_token\":\"1650.u2.profile openid\"}", INTLAuth.getAuthResult().channel_info_);

        auth.logout(params(107));
        // Logout reports asynchronously and removes the token, so a second clearToken finds none
        // and returns false.
        assertEquals("105/107/0", next(1));
        assertEquals(false, LineLoginApi.clearToken("1650"));
    }

    @Test
    public void lineLoginCancelErrorsAndMissingChannel() throws Exception {
        AuthInterface auth = plugin(AuthInterface.class, "auth.LineAuth");
        auth.login(params(102), "profile");
        answer(Activity.RESULT_CANCELED, null);
        auth.login(params(102), "profile,openid");
        answer(Activity.RESULT_OK, new Intent().putExtra(LineLoginApi.EXTRA_ERROR, "SERVER_ERROR"));
        // "profile, email" gives code 1000 right away, before any request is answered.
        auth.login(params(102), "profile, email");

        // Drops the cached client so that the next plug-in reads the empty channel id; login and
        // logout then both end with 17. It is dropped again at the end so that later tests rebuild
        // it.
        LineUtil.lineApiClient = null;
        config("LINE_CHANNEL_ID", "");
        AuthInterface unset = plugin(AuthInterface.class, "auth.LineAuth");
        unset.login(params(102), "");
        unset.logout(params(107));
        assertEquals(List.of("101/102/2", "101/102/9999", "101/102/1000", "101/102/17", "105/107/17"), PluginResults.all());
        LineUtil.lineApiClient = null;
    }

    @Test
    public void lineSendsTextAndImageToTheChatPicker() throws Exception {
        install("jp.naver.line.android", "12.4.1");
        FriendInterface friend = plugin(FriendInterface.class, "friend.LineFriend");
        friend.sendMessage(params(202), req(10000, "title=t", "description=hello"));
        // Text is sent through a chooser whose EXTRA_INTENT targets LINE's full picker.
        Intent text = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.linecorp.line.share.common.view.FullPickerLaunchActivity", text.getComponent().getClassName());
        assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));

        friend.sendMessage(params(202), req(10002, "image_path=" + image()));
        // The image send reports asynchronously, after the image has been copied.
        assertEquals("201/202/0", next(1));
        Uri shared = ((Intent) shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared through the app's LINE provider from a line-share folder, not by its
        // original path.
        assertEquals("app.game.line.provider", shared.getAuthority());
        assertTrue(shared.getPath().startsWith("/external_files/line-share/"));
        assertEquals(List.of("201/202/0", "201/202/0"), PluginResults.all());
    }

    @Test
    public void lineRefusals() throws Exception {
        FriendInterface friend = plugin(FriendInterface.class, "friend.LineFriend");
        // With LINE not installed the message ends with 15, and version name "11" gives the same
        // code. The test above ran with 12.4.1.
        friend.sendMessage(params(202), req(10000, "description=hello"));
        install("jp.naver.line.android", "11");
        friend.sendMessage(params(202), req(10000, "description=hello"));
        // Once installed, a message with no description gives 11, and a link message, a share and
        // a friend query each give 7.
        friend.sendMessage(params(202), req(10000));
        friend.sendMessage(params(202), req(10001, "link=https://game.example"));
        friend.share(params(201), req(10000, "description=hello"));
        friend.queryFriends(params(203), 0, 10, true);
        assertEquals(List.of("201/202/15", "201/202/15", "201/202/11", "201/202/7", "201/201/7", "202/203/7"),
                PluginResults.all());
    }

    @Test
    public void appleLoginOpensThePageAndLogout() {
        AuthInterface auth = plugin(AuthInterface.class, "auth.AppleAuth");
        auth.login(params(102), "");
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Without APPLE_CONFIG_WEB_URL the page sits under the web domain. Game id 29, channel id
        // 15, the Apple app id and the encoded intl host go in extra_params.
        assertEquals("https://web.game.example/jssdk/webview-thirdlogin.html?gameid=29&extra_params=channelid%3d15"
                + "%26channel%3dApple%26app_id%3dapple.web%26intl_host%3dhttps%3a%2f%2fintl.game.example", page.getDataString());
        assertTrue(page.getStringExtra("extraJson").contains("\"seqID\":\"seq-102\""));

        // APPLE_CONFIG_WEB_URL takes the place of the page's base URL.
        config("APPLE_CONFIG_WEB_URL", "https://apple.game.example/login");
        auth.login(params(102), "");
        assertTrue(shadowOf(game).getNextStartedActivity().getDataString().startsWith("https://apple.game.example/login?gameid=29&"));
        // With no Apple app id no page is opened and the login ends with 13; logout still reports
        // 0.
        config("APPLE_CONFIG_WEB_URL", null, "APPLE_WEB_APP_ID", "");
        auth.login(params(102), "");
        assertNull(shadowOf(game).getNextStartedActivity());
        auth.logout(params(107));
        assertEquals(List.of("101/102/13", "105/107/0"), PluginResults.all());
    }
}
