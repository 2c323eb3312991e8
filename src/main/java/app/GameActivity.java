package app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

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
    }
}
