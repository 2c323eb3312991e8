package app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dravovik.crashsight.CrashSightSdk;
import com.dravovik.crashsight.CrashSightStrategy;
import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;
import com.valneria.gpm.portal.GPMAgent;

import java.io.File;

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
        startCrashReporter();
        startPerformanceMonitor();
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
}
