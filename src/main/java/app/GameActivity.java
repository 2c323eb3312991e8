package app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.valneria.gpm.portal.GPMAgent;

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
        startPerformanceMonitor();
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
