/*
 * Runs the app's launcher Activity under Robolectric and checks two things: that the package's
 * launch intent resolves to GameActivity, and that starting it logs a "game started" line. Log
 * output is echoed to stdout while each test runs.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mediatek.magt.MAGTInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The start: the launcher Activity runs under Robolectric and its log is printed. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void printLog() {
        // Echoes each log call to stdout so the run shows the game's log.
        ShadowLog.stream = System.out;
        // Robolectric installs no manifest providers; Android starts this one with the process
        Robolectric.setupContentProvider(MAGTInitProvider.class, "app.game.magtinitprovider");
    }

    @After
    public void stopPrinting() {
        // Stops the echo so that later tests do not print.
        ShadowLog.stream = null;
    }

    @Test
    public void launcherStartsTheGame() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("app.game");
        // The launch intent must resolve to GameActivity before it is used to start the game.
        assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
        // setup drives the Activity through create, start and resume.
        Robolectric.buildActivity(GameActivity.class, launch).setup();
        assertTrue(ShadowLog.getLogsForTag(GameActivity.TAG).stream()
                .anyMatch(l -> l.msg.startsWith("game started")));
    }
}
