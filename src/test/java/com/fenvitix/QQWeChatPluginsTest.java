/*
 * Exercises the QQ and WeChat auth, friend and extend plug-ins under Robolectric: each is built
 * through the module registry and called with INTLBaseParams as the core would, and the test then
 * plays the other app's side. QQ answers arrive as activity results on the game's activity, WeChat
 * answers as intents built into WeChatAgentActivity, and QR logins through WeChatQRCodeActivity
 * plus the plug-in's OAuthListener callback. startGame sets both app ids and resets static WeChat
 * and QQ state and the WeChatAuth singleton, and clearConfig nulls the ids afterwards. Requests
 * are picked up by polling started activities while idling the main looper, and each outcome is
 * checked through PluginResults as "observer/method/ret".
 */
package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.auth.WeChatAuth;
import com.fenvitix.auth.WeChatQRCodeActivity;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.extend.WeChatExtend;
import com.fenvitix.foundation.Singleton;
import com.fenvitix.tools.INTLModules;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import app.GameActivity;

/** QQ and WeChat plug-ins, built and called as the native core does, answered through the game. */
@RunWith(RobolectricTestRunner.class)
public class QQWeChatPluginsTest {
    /**
     * Kept so the wake-up test can deliver a new intent to the same running game activity.
     */
    private ActivityController<GameActivity> controller;
    private GameActivity game;

    @Before
    public void startGame() throws Exception {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        config("QQ_APP_ID", "qq-app", "WECHAT_APP_ID", "wx-app");
        // each test starts as a new process would: no WeChat API or shared WeChat login yet
        WeChatAgentActivity.mWXApi = null;
        WeChatAgentActivity.mWeChatMessagesQueue.clear();
        QQLifeCycleObserver.mQQMessageQueue.clear();
        // Singleton keeps its instances in a private static map reached here by reflection;
        // dropping the WeChatAuth entry leaves no instance from an earlier test registered.
        Field instances = Singleton.class.getDeclaredField("sInstances");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).remove(WeChatAuth.class);
    }

    @After
    public void clearConfig() {
        // Passes both keys mapped to null rather than leaving them out, so the ids set in
        // startGame or by a test are overwritten.
        config("QQ_APP_ID", null, "WECHAT_APP_ID", null);
    }

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException at
     * pairs[i + 1] for the last key. Null values are kept as entries, which the error cases use to
     * remove one app id.
     */
    private static void config(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        INTLConfig.setConfig(map);
    }

    private static <T> T plugin(Class<T> type, String name, boolean shared) {
        // The name is relative to com.fenvitix; the QR tests pass true for shared and the other
        // tests pass false.
        return INTLModules.getInstance().getChannelInstance(type, "com.fenvitix." + name, "seq", shared);
    }

    /**
     * The seq id is derived from the method, so method 201 gives "seq-201", which the last test
     * reads back through lastWithSeq; extra carries JSON such as {"show_qrcode":true}.
     */
    private static INTLBaseParams params(int method, String extra) {
        INTLBaseParams params = new INTLBaseParams();
        params.seq_id_ = "seq-" + method;
        params.method_id_ = method;
        params.extra_json_ = extra;
        return params;
    }

    /**
     * Every package installed here carries the same single signature and only differs in name and
     * long version code; the WeChat tests use 0x27000D00 for login, 0x27000D01 for sharing and 1
     * for the error cases.
     */
    private static void install(String packageName, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signatures = new Signature[]{new Signature("0102")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next one, once queryBitmap and the like have run. */
    private static <T> T waitFor(Supplier<T> next) throws InterruptedException {
        T found = next.get();
        // Tries once at once, then at most 300 more times with 10 ms sleeps, about 3 s, idling the
        // main looper each time so work posted from other threads can be delivered; returns null
        // if nothing appeared by then.
        for (int i = 0; i < 300 && found == null; i++) {
            Thread.sleep(10);
            idle();
            found = next.get();
        }
        return found;
    }

    /** The next request of the game's activity (QQ's). */
    private IntentForResult asked() throws InterruptedException {
        return waitFor(() -> shadowOf(game).getNextStartedActivityForResult());
    }

    /** The next intent started on the app (WeChat's requests, the QR screen). */
    private static Intent started() throws InterruptedException {
        return waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private String image(String name) throws Exception {
        // Always writes an 8x8 PNG into the app's files dir whatever the name's extension, so
        // "v.mp4" holds PNG bytes too; the shares only need a readable, non-empty file.
        File file = new File(game.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static void readable(String uri, String authority) throws Exception {
        // The share must hand the other app a content URI of the given authority, not the raw
        // path; opening it through the content resolver and finding a SIZE above zero shows the
        // provider serves the file.
        assertTrue(uri, uri.startsWith("content://" + authority + "/"));
        try (Cursor file = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            assertTrue(file.moveToFirst() && file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)) > 0);
        }
    }

    /** WeChat answers through <package>.wxapi.WXEntryActivity. */
    private static ActivityController<WeChatAgentActivity> wechatAnswers(BaseResp resp, String transaction) {
        Bundle extras = new Bundle();
        // Set before toBundle so the transaction travels in the extras with the rest of the
        // answer.
        resp.transaction = transaction;
        resp.toBundle(extras);
        // The intent names WXEntryActivity under the app's package while the activity built is
        // WeChatAgentActivity; the login test checks that the callback given to WeChat resolves to
        // an alias targeting it.
        Intent answer = new Intent().setClassName("app.game", "app.game.wxapi.WXEntryActivity").putExtras(extras);
        return Robolectric.buildActivity(WeChatAgentActivity.class, answer).setup();
    }

    private static SendAuth.Resp authResp(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    // ---- QQ ----

    @Test
    public void qqLoginAndLogout() throws Exception {
        install(Tencent.QQ_PACKAGE, 1);
        AuthInterface auth = plugin(AuthInterface.class, "auth.QQAuth", false);
        auth.login(params(102, ""), "");
        IntentForResult asked = asked();
        assertEquals(Tencent.REQUEST_LOGIN, asked.requestCode);
        assertEquals("get_simple_userinfo", asked.intent.getStringExtra(Tencent.EXTRA_SCOPE));
        // RESULT_OK with EXTRA_USER counts as a login: observer 106 gets method 102 with ret 0,
        // channel QQ, and a pay_token in channel_info.
        shadowOf(game).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra(Tencent.EXTRA_USER, "u1"));

        assertEquals("106/102/0", PluginResults.last());
        assertEquals("QQ", INTLAuth.getAuthResult().channel_);
        assertTrue(INTLAuth.getAuthResult().channel_info_.contains("\"pay_token\""));
        auth.logout(params(107, ""));
        assertEquals("105/107/0", PluginResults.last());
    }

    @Test
    public void qqWakeUpReachesTheWakeUpObserver() {
        Intent wakeUp = new Intent().putExtra("platform", "qq_m").putExtra("openid", "o1")
                .putExtra("atoken", "a1").putExtra("ptoken", "p1");
        // The wake-up extras arrive through onNewIntent of the running game and reach observer 104
        // as method 109.
        controller.newIntent(wakeUp);
        assertEquals("104/109/0", PluginResults.last());

        // a game cold-started by the wake-up hands it on once
        ShadowLog.clear();
        // ShadowLog was cleared just before, so all() lists only what this cold start produced,
        // and the one-element list shows recreate does not hand the wake-up over a second time.
        Robolectric.buildActivity(GameActivity.class, wakeUp).setup().recreate();
        assertEquals(List.of("104/109/0"), PluginResults.all());
    }

    @Test
    public void qqSharesGoThroughItsFileProvider() throws Exception {
        install(Tencent.QQ_PACKAGE, 1);
        FriendInterface friend = plugin(FriendInterface.class, "friend.QQFriend", false);
        // An image share becomes a REQUEST_PUBLISH_TO_QZONE request whose imageUrl is a string
        // list; a link with a thumbnail below becomes REQUEST_SHARE_TO_QQ with imageUrl as a
        // single string.
        friend.share(params(201, ""), new INTLFriendReqInfo("{\"type\":10002,\"image_path\":\"" + image("a.png") + "\"}"));
        IntentForResult asked = asked();
        assertEquals(Tencent.REQUEST_PUBLISH_TO_QZONE, asked.requestCode);
        readable(asked.intent.getStringArrayListExtra("imageUrl").get(0), "app.game.QQFileProvider");
        shadowOf(game).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        assertEquals("201/201/0", PluginResults.last());

        friend.sendMessage(params(202, ""), new INTLFriendReqInfo("{\"type\":10001,\"link\":\"https://game.example/a\","
                + "\"thumb_path\":\"" + image("t.png") + "\"}"));
        asked = asked();
        assertEquals(Tencent.REQUEST_SHARE_TO_QQ, asked.requestCode);
        readable(asked.intent.getStringExtra("imageUrl"), "app.game.QQFileProvider");
        assertEquals("https://game.example/a", asked.intent.getStringExtra("targetUrl"));
        // A canceled activity result answers the message with ret 2.
        shadowOf(game).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("201/202/2", PluginResults.last());
    }

    @Test
    public void qqErrors() throws Exception {
        AuthInterface auth = plugin(AuthInterface.class, "auth.QQAuth", false);
        FriendInterface friend = plugin(FriendInterface.class, "friend.QQFriend", false);
        // Without QQ installed the share answers ret 15 before any request is started.
        friend.share(params(201, ""), new INTLFriendReqInfo("{\"type\":10000}"));
        assertEquals("201/201/15", PluginResults.last());

        install(Tencent.QQ_PACKAGE, 1);
        friend.share(params(201, ""), new INTLFriendReqInfo("{\"type\":10003}"));
        assertEquals("201/201/7", PluginResults.last());
        auth.login(params(102, ""), "");
        shadowOf(game).receiveResult(asked().intent, Activity.RESULT_CANCELED, null);
        assertEquals("101/102/2", PluginResults.last());
        auth.login(params(102, ""), "");
        // RESULT_OK alone is not a success: with an EXTRA_ERROR_CODE of -3 the login answers ret
        // 9999.
        shadowOf(game).receiveResult(asked().intent, Activity.RESULT_OK, new Intent().putExtra(Tencent.EXTRA_ERROR_CODE, -3));
        assertEquals("101/102/9999", PluginResults.last());

        config("QQ_APP_ID", null);
        // A freshly built plug-in, after the QQ app id is removed, answers the login with ret 17
        // and starts no request.
        plugin(AuthInterface.class, "auth.QQAuth", false).login(params(102, ""), "");
        assertEquals("101/102/17", PluginResults.last());
    }

    @Test
    public void qqSharesOfAPluginBuiltBeforeTheGameFail() throws Exception {
        // The plug-in is built while the SDK has no activity; even after the SDK is given the
        // game, this plug-in's share answers ret -1.
        INTLSDK.initialize(null);
        FriendInterface friend = plugin(FriendInterface.class, "friend.QQFriend", false);
        INTLSDK.initialize(game);
        friend.share(params(201, ""), new INTLFriendReqInfo("{\"type\":10002,\"image_path\":\"" + image("a.png") + "\"}"));
        assertEquals("201/201/-1", PluginResults.last());
    }

    // ---- WeChat ----

    @Test
    public void wechatAppLoginAndLogout() throws Exception {
        install(WXAPIFactory.WECHAT_PACKAGE, 0x27000D00);
        AuthInterface auth = plugin(AuthInterface.class, "auth.WeChatAuth", false);
        auth.login(params(102, ""), "snsapi_friend");
        Intent request = started();
        // The requested scope "snsapi_friend" is sent with "snsapi_userinfo" appended.
        assertEquals("snsapi_friend,snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));
        String callback = request.getStringExtra(WXAPIFactory.EXTRA_CALLBACK);
        // The callback is a component in the game's package whose manifest entry is an alias with
        // targetActivity WeChatAgentActivity.
        assertEquals(WeChatAgentActivity.class.getName(), game.getPackageManager()
                .getActivityInfo(new ComponentName(game, callback), 0).targetActivity);

        // The answered code embeds the app id taken from the request, so the channel_info check
        // shows both WeChat's code and the configured id "wx-app" were carried through.
        wechatAnswers(authResp(BaseResp.ErrCode.ERR_OK, "code-of-" + request.getStringExtra(WXAPIFactory.EXTRA_APP_ID)), "t1");
        assertEquals("106/102/0", PluginResults.last());
        assertEquals("{\"code\":\"code-of-wx-app\",\"app_id\":\"wx-app\"}", INTLAuth.getAuthResult().channel_info_);
        auth.logout(params(107, ""));
        assertEquals("105/107/0", PluginResults.last());
    }

    @Test
    public void wechatAnswerWithoutAppIdClosesTheScreen() {
        config("WECHAT_APP_ID", null);
        // With no WeChat app id, the agent activity is already finishing once setup returns.
        assertTrue(wechatAnswers(new SendMessageToWX.Resp(), "t0").get().isFinishing());
    }

    /** The QR screen of a login started by the core; its code is on screen. */
    private ActivityController<WeChatQRCodeActivity> qrScreen() throws InterruptedException {
        Intent intent = started();
        assertEquals(WeChatQRCodeActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<WeChatQRCodeActivity> screen = Robolectric.buildActivity(WeChatQRCodeActivity.class, intent).setup();
        assertNotNull(((ImageView) screen.get().findViewById(com.fenvitix.wechat.R.id.qrCodeImage)).getDrawable());
        assertEquals(WeChatAuth.QRCODE_LABEL_TEXT_STRING,
                ((TextView) screen.get().findViewById(com.fenvitix.wechat.R.id.qrCodeText)).getText().toString());
        return screen;
    }

    @Test
    public void wechatQrLoginAndReauthorize() throws Exception {
        AuthInterface auth = plugin(AuthInterface.class, "auth.WeChatAuth", true);
        // show_qrcode in extra_json makes this login open WeChatQRCodeActivity; no WeChat app is
        // installed in this test.
        auth.login(params(102, "{\"show_qrcode\":true}"), "");
        ActivityController<WeChatQRCodeActivity> screen = qrScreen();
        ((OAuthListener) auth).onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, "qr-code");
        // A successful QR result finishes the screen; the success answer is checked only after the
        // screen is destroyed.
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        assertEquals("106/102/0", PluginResults.last());

        // no WeChat app: the extend call reauthorizes by a QR code too
        Object extend = plugin(Object.class, "extend.WeChatExtend", true);
        // The extend method is called by reflection through its name constant with an empty string
        // and seq "seq-1301"; the QR result is again delivered through the auth plug-in's
        // listener, and the answer comes back as method 1301 with reauthorizeWeChatFriend set in
        // channel_info.
        extend.getClass().getMethod(WeChatExtend.kReauthorizeWeChatFriendMethodName, String.class, String.class)
                .invoke(extend, "", "seq-1301");
        screen = qrScreen();
        ((OAuthListener) auth).onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, "qr-code-2");
        screen.destroy();
        assertEquals("106/1301/0", PluginResults.last());
        assertTrue(INTLAuth.getAuthResult().channel_info_.contains("\"reauthorizeWeChatFriend\":true"));

        // a later QR screen that the system closes unscanned answers a cancel
        auth.login(params(102, "{\"show_qrcode\":true}"), "");
        // Destroyed without a scan; after idling, the login answers cancel, ret 2.
        qrScreen().destroy();
        idle();
        assertEquals("101/102/2", PluginResults.last());
    }

    @Test
    public void wechatQrErrors() throws Exception {
        AuthInterface auth = plugin(AuthInterface.class, "auth.WeChatAuth", true);
        auth.login(params(102, "{\"show_qrcode\":true}"), "");
        // Tapping the back text and idling answers cancel, ret 2.
        qrScreen().get().findViewById(com.fenvitix.wechat.R.id.back_text).performClick();
        idle();
        assertEquals("101/102/2", PluginResults.last());

        auth.login(params(102, "{\"show_qrcode\":true}"), "");
        ActivityController<WeChatQRCodeActivity> screen = qrScreen();
        // Advancing the main looper by QR_EXPIRY_MS lets the code expire, which answers ret 6
        // without the screen being destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DiffDevOAuthFactory.QR_EXPIRY_MS));
        assertEquals("101/102/6", PluginResults.last());
        int answers = PluginResults.all().size();
        // Destroying the expired screen afterwards must add no second answer for the same login,
        // so the result count stays the same.
        screen.destroy();
        idle();
        assertEquals(answers, PluginResults.all().size());

        config("WECHAT_APP_ID", null);
        // Without a WeChat app id no QR screen is started, and the login answers ret 17 at once.
        auth.login(params(102, "{\"show_qrcode\":true}"), "");
        assertEquals("101/102/17", PluginResults.last());
    }

    @Test
    public void wechatSharesGoThroughItsFileProvider() throws Exception {
        install(WXAPIFactory.WECHAT_PACKAGE, 0x27000D01);
        FriendInterface friend = plugin(FriendInterface.class, "friend.WeChatFriend", false);
        friend.share(params(201, ""), new INTLFriendReqInfo("{\"type\":10002,\"image_path\":\"" + image("a.png") + "\"}"));
        Intent request = started();
        // An image share goes to the timeline scene and a video message to the session scene; -1
        // is only the default if the scene extra is missing.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, request.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        readable(request.getStringExtra("_wximageobject_imagePath"), "app.game.wechat.provider");
        SendMessageToWX.Resp ok = new SendMessageToWX.Resp();
        // This answer echoes the request's own transaction id, while the cancel below uses "t2"
        // and is still answered as method 202.
        wechatAnswers(ok, request.getStringExtra("_wxapi_basereq_transaction"));
        assertEquals("201/201/0", PluginResults.last());

        friend.sendMessage(params(202, ""), new INTLFriendReqInfo("{\"type\":10004,\"media_path\":\"" + image("v.mp4")
                + "\",\"thumb_path\":\"" + image("t.png") + "\"}"));
        request = started();
        assertEquals(SendMessageToWX.Req.WXSceneSession, request.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        // The video is passed as a content URI of the WeChat provider, like the image.
        readable(request.getStringExtra("_wxvideoobject_videoUrl"), "app.game.wechat.provider");
        SendMessageToWX.Resp cancel = new SendMessageToWX.Resp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        wechatAnswers(cancel, "t2");
        assertEquals("201/202/2", PluginResults.last());

        // a web page with no thumbnail is still sent
        friend.share(params(201, ""), new INTLFriendReqInfo("{\"type\":10001,\"link\":\"https://game.example/p\"}"));
        request = started();
        assertEquals("https://game.example/p", request.getStringExtra("_wxwebpageobject_webpageUrl"));
    }

    @Test
    public void wechatErrorsAndTheGameStickSignatureCheck() throws Exception {
        FriendInterface friend = plugin(FriendInterface.class, "friend.WeChatFriend", false);
        // Without WeChat installed, both the share and the login answer ret 15.
        friend.share(params(201, ""), new INTLFriendReqInfo("{\"type\":10000}"));
        assertEquals("201/201/15", PluginResults.last());
        AuthInterface auth = plugin(AuthInterface.class, "auth.WeChatAuth", false);
        auth.login(params(102, ""), "");
        assertEquals("101/102/15", PluginResults.last());

        install(WXAPIFactory.WECHAT_PACKAGE, 1);
        auth.login(params(102, ""), "");
        // Takes the login request off the queue, so only activities started by the answer can
        // follow.
        started();
        // A denied authorization answers ret 26.
        wechatAnswers(authResp(BaseResp.ErrCode.ERR_AUTH_DENIED, null), "t3");
        assertEquals("101/102/26", PluginResults.last());

        // a game-stick hand-over from a package not signed by its maker is not forwarded
        install("com.tencent.gamestick", 1);
        auth.login(params(102, ""), "");
        started();
        // A transaction starting with "gamestick_launch_" marks the answer as a game-stick
        // hand-over.
        wechatAnswers(authResp(BaseResp.ErrCode.ERR_USER_CANCEL, null), "gamestick_launch_1");
        // The login request was taken off the queue just above, so null here shows handling this
        // answer started no activity, while the login itself still ends with cancel, ret 2.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("101/102/2", PluginResults.last());

        // an image that can't be loaded is answered with the request's id
        int before = PluginResults.all().size();
        // No image_path is given, and the answer comes back asynchronously.
        friend.share(params(201, ""), new INTLFriendReqInfo("{\"type\":10002}"));
        // waitFor only stops on a non-null value, so the supplier turns "a new result exists" into
        // true and anything else into null.
        waitFor(() -> PluginResults.all().size() > before ? true : null);
        // The answer carries the seq id built from method 201, "seq-201", with ret 8.
        assertEquals("seq-201 201/201/8", PluginResults.lastWithSeq());
    }
}
