package app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.game.R;

import com.belmeno.tgpatask.TransceiverManager;
import com.dravovik.crashsight.CrashSightSdk;
import com.dravovik.crashsight.CrashSightStrategy;
import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.mediatek.magt.MAGTService;
import com.valneria.gpm.portal.GPMAgent;

import java.io.File;
import java.util.HashMap;

/**
 * The game: the launcher screen that sets the SDKs of this tree going, the way a game that is
 * built on them does.
 */
public class GameActivity extends Activity {
    public static final String TAG = "Game";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "game started: " + getPackageName());
        startIntl(savedInstanceState);
        startDiscord(getIntent());
        startCrashReporter();
        startPerformanceMonitor();
        startNetworkDiagnosis();
        startGamePerformance();
    }

    /** Network diagnosis: the enq server's host from the game's settings; replies go to the log. */
    private void startNetworkDiagnosis() {
        TransceiverManager manager = TransceiverManager.getInstance();
        manager.init(this, getString(R.string.enq_host), info -> Log.i(TAG, "network diagnosis: " + info));
        Log.i(TAG, "network diagnosis started: host " + manager.getBaseConfig().getHost() + ", network " + manager.netaccesstype);
    }

    /** The crash reporter's app id, given by its console. */
    public static final String CRASH_APP_ID = "game-crash-app";

    /** The crash reporter: the game's channel and log file, then init2. */
    private void startCrashReporter() {
        CrashSightStrategy strategy = new CrashSightStrategy();
        strategy.setAppChannel("game-store");
        strategy.setLogPath(new File(getFilesDir(), "game.log").getAbsolutePath());
        CrashSightSdk.init2(this, CRASH_APP_ID, false, strategy);
        ComInfoManager info = ComInfoManager.getInstance();
        Log.i(TAG, "crash reporter started: " + CrashSightSdk.isInitialized() + ", app id "
                + info.getAppId() + ", version " + info.appVersion + ", channel " + info.appChannel
                + ", device " + info.getBackendDeviceId());
    }

    /** Performance monitor: init as a game does, then the first level's load marks. */
    private void startPerformanceMonitor() {
        GPMAgent agent = GPMAgent.getInstance();
        int ret = agent.initContext(this, getPackageName(), "player", false, 0);
        agent.markLevelLoad("lobby");
        agent.markLevelLoadCompleted();
        Log.i(TAG, "performance monitor " + agent.getSDKVersion() + " init: " + ret + ", device " + agent.getSDKDefinedDeviceID());
    }

    /**
     * Game-performance client (com.mediatek.magt): the init that the game's native side sends
     * (code 101: version, licence code 0 = the licence hub's, target FPS, render thread), no
     * licence of its own.
     */
    private void startGamePerformance() {
        int ret = new MAGTService().CallObjectMethod(101, new int[]{1, 0, 60, 0}, new Object[]{null});
        Log.i(TAG, "game-performance client init: " + ret);
    }

    /** SDK core plug-ins (com.fenvitix): the core, the game's config, the plug-ins' observers. */
    private void startIntl(Bundle savedInstanceState) {
        INTLSDK.initialize(this);
        HashMap<String, String> config = new HashMap<>();
        config.put("LIFECYCLE", "Google,Facebook,Line,QQ,Firebase");
        config.put("INTL_V2_SIGN_ENABLE", "1");
        config.put("WEBVIEW_WHITELIST_DOMAINS", "game.example");
        INTLConfig.setConfig(config);
        INTLSDK.onCreate(savedInstanceState);
    }

    /** The game's Discord app id (its login callback scheme in the manifest). */
    public static final String DISCORD_APP_ID = "1234567890123";

    /**
     * Discord: the game's app and login page; a "join" from Discord brings the game back with the
     * party's secret, and the player joins that party.
     */
    private void startDiscord(Intent intent) {
        HashMap<String, String> config = new HashMap<>();
        config.put("DISCORD_APP_ID", DISCORD_APP_ID);
        config.put("DISCORD_CONFIG_WEB_URL", "https://login.game.example/jssdk/webview-thirdlogin.html");
        INTLConfig.setConfig(config);
        String secret = intent == null ? null : intent.getStringExtra("secret");
        if (secret != null) {
            Log.i(TAG, "joining Discord party " + secret);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        INTLSDK.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        INTLSDK.onResume();
    }

    @Override
    protected void onPause() {
        INTLSDK.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        INTLSDK.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        INTLSDK.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        INTLSDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        INTLSDK.onNewIntent(intent);
        startDiscord(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        INTLSDK.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        INTLSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
