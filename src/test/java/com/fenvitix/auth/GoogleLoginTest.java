/*
 * Runs the Google login plug-ins and the passkey manager as the core calls them, with each plug-in
 * built fresh from INTLModules. GoogleDevice supplies a fake Play services install and a fake
 * account. Sign-in UI is answered either through the picker result on the game activity or by
 * building the credential HiddenActivity from the next started intent and then confirming or
 * destroying it. PluginResults.last() gives each answer as three slash-separated numbers, with the
 * method id passed to params() in the middle. Passkey calls finish on their own executors, so the
 * tests wait on those executors before they read results.
 */
package com.fenvitix.auth;

import static com.fenvitix.GoogleDevice.nextStarted;
import static com.fenvitix.GoogleDevice.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import androidx.credentials.playservices.HiddenActivity;

import com.fenvitix.GoogleDevice;
import com.fenvitix.PluginResults;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.auth.AutoLoginInterface;
import com.fenvitix.core.passkey.PassKeyManager;
import com.fenvitix.tools.INTLModules;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import app.GameActivity;

/** Google login (sign-in picker, Credential Manager) and passkeys, as the core calls them. */
@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {
    /**
     * This id is set as GOOGLE_CLIENT_KEY_ANDROID before each test and is expected to come back as
     * app_id in the kept channel info.
     */
    private static final String CLIENT_ID = "game-client.apps.example";
    /**
     * Passkey creation options; the user id given here comes back as userHandle when the passkey
     * is used to log in.
     */
    private static final String CREATION = "{\"rp\":{\"id\":\"game.example\",\"name\":\"Game\"},"
            + "\"user\":{\"id\":\"dXNlcg\",\"name\":\"player\"},\"challenge\":\"Y2hhbGxlbmdl\"}";

    private GameActivity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        HashMap<String, String> config = new HashMap<>();
        config.put("GOOGLE_CLIENT_KEY_ANDROID", CLIENT_ID);
        INTLConfig.setConfig(config);
    }

    /**
     * Passing false gives a new plug-in instance on every call, so no test shares plug-in state
     * with another.
     */
    private static <T> T plugin(Class<T> type, String className, String seqId) {
        return INTLModules.getInstance().getChannelInstance(type, className, seqId, false);
    }

    /** The Google picker's answer to the sign-in request that the plug-in started. */
    private void answerPicker(int resultCode, Intent answer) {
        // The plug-in starts its sign-in picker with request code 9001.
        ShadowActivity.IntentForResult picker = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(9001, picker.requestCode);
        // The picker intent's extras are copied into the answer, so the result carries what the
        // plug-in sent. A null answer is delivered as null.
        shadowOf(game).receiveResult(picker.intent, resultCode, answer == null ? null : answer.putExtras(picker.intent));
    }

    @Test
    public void googleLoginByPickerThenSilentAutoLoginAndLogout() {
        GoogleDevice.installPlayServices();
        AuthInterface google = plugin(AuthInterface.class, "com.fenvitix.auth.GoogleAuth", "g0");
        // A logout first clears any sign-in kept from earlier, so the first login has to go
        // through the picker.
        google.logout(params(107, "g0"));

        google.login(params(102, "g1"), "");
        answerPicker(Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, GoogleDevice.ACCOUNT));
        assertEquals("106/102/0", PluginResults.last());
        // After a successful picker login, the kept auth result holds the client id as app_id and
        // an id_token.
        String kept = INTLAuth.getAuthResult().channel_info_;
        assertTrue(kept, kept.contains("\"app_id\":\"" + CLIENT_ID + "\"") && kept.contains("\"id_token\""));

        google.login(params(102, "g2"), "");
        // A second login starts no picker and answers with the same success, using the sign-in
        // that is already kept.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertEquals("106/102/0", PluginResults.last());

        ((AutoLoginInterface) google).autoLogin(params(101, "g3"), "");
        assertEquals("106/101/0", PluginResults.last());
        google.logout(params(107, "g4"));
        assertEquals("105/107/0", PluginResults.last());
        // The plug-in reports an auth timeout of 45.
        assertEquals(45, google.getAuthOverTime());
    }

    @Test
    public void googleLoginCancelErrorAndNoPlayServices() {
        AuthInterface google = plugin(AuthInterface.class, "com.fenvitix.auth.GoogleAuth", "e0");
        google.login(params(102, "e1"), "");
        // Without Play services installed, login fails with 9999 at once and opens no picker.
        assertEquals("101/102/9999", PluginResults.last());

        GoogleDevice.installPlayServices();
        google.logout(params(107, "e2"));
        google.login(params(102, "e3"), "");
        answerPicker(Activity.RESULT_CANCELED, new Intent());
        // A cancelled picker gives return code 2.
        assertEquals("101/102/2", PluginResults.last());

        google.login(params(102, "e4"), "");
        answerPicker(Activity.RESULT_OK, new Intent().putExtra("googleSignInStatus", 10));
        // A picker answer carrying googleSignInStatus 10 gives 9999.
        assertEquals("101/102/9999", PluginResults.last());
    }

    @Test
    public void credentialManagerLoginCancelAndLogout() throws Exception {
        GoogleDevice.installPlayServices();
        BaseGoogleAuth google = plugin(BaseGoogleAuth.class, "com.fenvitix.auth.GoogleAuthCredentialManager", "c0");
        google.login(params(102, "c1"), "");
        assertEquals("101/102/9999", PluginResults.last()); // no Google account on the device

        GoogleDevice.addAccount();
        google.login(params(102, "c2"), "");
        // confirm() answers the credential sheet, which completes the login with success and logs
        // the account's email.
        Robolectric.buildActivity(HiddenActivity.class, nextStarted()).setup().get().confirm();
        assertEquals("106/102/0", PluginResults.last());
        assertTrue(PluginResults.logged("email: " + GoogleDevice.ACCOUNT));

        google.login(params(102, "c3"), "");
        // Closing the sheet without confirming it counts as a cancellation, code 2.
        Robolectric.buildActivity(HiddenActivity.class, nextStarted()).setup().pause().stop().destroy();
        assertEquals("101/102/2", PluginResults.last());

        google.logout(params(107, "c4")); // answered on the plug-in's own thread
        // Polls for up to 250 × 20 ms, about five seconds, because the answer comes from another
        // thread.
        for (int i = 0; i < 250 && !"105/107/0".equals(PluginResults.last()); i++) {
            Thread.sleep(20);
        }
        assertEquals("105/107/0", PluginResults.last());
    }

    /**
     * Waits on an empty task, so the call returns only after the tasks queued before it have run
     * when the executor works through them in order; get() also rethrows if that task fails.
     */
    private static void waitFor(ExecutorService executor) throws Exception {
        executor.submit(() -> { }).get();
    }

    @Test
    public void passkeyCreateLoginAndCancel() throws Exception {
        GoogleDevice.installPlayServices();
        PassKeyManager passkeys = plugin(PassKeyManager.class, "com.fenvitix.core.passkey.PassKeyManager", "p0");
        // Passkeys are available once Play services is installed.
        assertTrue(passkeys.isPassKeyAvailable());

        passkeys.loginPassKey("{\"rpId\":\"game.example\",\"challenge\":\"bG9naW4\"}", "s0", "", "p1");
        waitFor(PassKeyManager.loginPassKeyExecutor);
        // A login before any passkey exists answers 3 and opens no sheet, so the test does not
        // build one.
        assertEquals("2506/2407/3", PluginResults.last()); // no passkey yet

        passkeys.createPassKey(CREATION, "s1", "p2");
        Robolectric.buildActivity(HiddenActivity.class, nextStarted()).setup().get().confirm();
        waitFor(PassKeyManager.createPassKeyExecutor);
        // A confirmed creation sheet answers 0.
        assertEquals("2505/2406/0", PluginResults.last());

        passkeys.loginPassKey("{\"rpId\":\"game.example\",\"challenge\":\"bG9naW4\"}", "s2", "", "p3");
        Robolectric.buildActivity(HiddenActivity.class, nextStarted()).setup().get().confirm();
        waitFor(PassKeyManager.loginPassKeyExecutor);
        assertEquals("2506/2407/0", PluginResults.last());
        assertTrue(PluginResults.logged("\"userHandle\":\"dXNlcg\""));

        passkeys.createPassKey(CREATION, "s3", "p4");
        ActivityController<HiddenActivity> sheet = Robolectric.buildActivity(HiddenActivity.class, nextStarted()).setup();
        sheet.pause().stop().destroy();
        waitFor(PassKeyManager.createPassKeyExecutor);
        assertEquals("2505/2406/2", PluginResults.last());
        // Destroying an unanswered sheet produces exactly one cancellation answer, code 2, not one
        // per lifecycle step.
        assertEquals(1, Collections.frequency(PluginResults.all(), "2505/2406/2")); // one answer to the closed sheet
    }

    @Test
    public void passkeyErrors() throws Exception {
        GoogleDevice.installPlayServices();
        PassKeyManager passkeys = plugin(PassKeyManager.class, "com.fenvitix.core.passkey.PassKeyManager", "x0");
        passkeys.createPassKey("{}", "s1", "x1");
        waitFor(PassKeyManager.createPassKeyExecutor);
        // Creation options without rp, user or challenge fail with 3.
        assertEquals("2505/2406/3", PluginResults.last());

        passkeys.loginPassKey("{\"rpId\":\"errors.example\",\"challenge\":\"bG9naW4\"}", "s2", "unknown-id", "x2");
        waitFor(PassKeyManager.loginPassKeyExecutor);
        // Logging in with an unknown credential id answers under 2408, not 2407, with code 3.
        assertEquals("2506/2408/3", PluginResults.last());
    }

    @Test
    public void keepAliveServiceIsAForegroundServiceOfItsDeclaredType() throws Exception {
        GoogleDevice.installPlayServices();
        HashMap<String, String> config = new HashMap<>();
        config.put("GOOGLE_LOGIN_FOREGROUND_SERVICE_ENABLED", "1");
        INTLConfig.setConfig(config);
        // With the foreground-service flag set, login starts a keep-alive service alongside the
        // picker.
        plugin(AuthInterface.class, "com.fenvitix.auth.GoogleAuth", "k1").login(params(102, "k1"), "");
        Intent service = shadowOf(game.getApplication()).getNextStartedService();
        PackageManager packages = game.getPackageManager();
        // The service must be declared with the dataSync foreground service type, and the app must
        // request both matching permissions.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                packages.getServiceInfo(service.getComponent(), 0).getForegroundServiceType());
        assertTrue(Arrays.asList(packages.getPackageInfo(game.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
                .containsAll(List.of(Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC)));
        answerPicker(Activity.RESULT_CANCELED, null);
        // Cancelling the picker stops that same service.
        assertEquals(service.getComponent(), shadowOf(game.getApplication()).getNextStoppedService().getComponent());
    }
}
