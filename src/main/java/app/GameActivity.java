package app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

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
        startCrashReporter();
        startPerformanceMonitor();
        startGamePerformance();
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
        config.put("LIFECYCLE", "Google,Facebook");
        config.put("INTL_V2_SIGN_ENABLE", "1");
        config.put("WEBVIEW_WHITELIST_DOMAINS", "game.example");
        INTLConfig.setConfig(config);
        INTLSDK.onCreate(savedInstanceState);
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
