/*
 * Starts the game activity under Robolectric and hands a chooser result that names a share target
 * straight to the share broadcast receiver. It then checks that the plug-in result log holds the
 * target's package and class names as JSON fields.
 */
package com.fenvitix;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.GameActivity;

/** The share target the player chose in the system chooser is reported to the core. */
@RunWith(RobolectricTestRunner.class)
public class SystemShareBroadcastTest {
    @Test
    public void chosenShareTargetIsReported() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ComponentName receiver = new ComponentName(game, SystemShareBroadcast.class);
        // getReceiverInfo throws NameNotFoundException, which fails the test, when the receiver is
        // not declared in the app's manifest; the returned info itself is not used.
        game.getPackageManager().getReceiverInfo(receiver, 0);

        Intent chosen = new Intent().setComponent(receiver)
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("jp.naver.line.android", "line.Share"));
        // onReceive is called directly rather than through a sent broadcast, so only the
        // receiver's handling of EXTRA_CHOSEN_COMPONENT is exercised.
        new SystemShareBroadcast().onReceive(game, chosen);
        assertTrue(PluginResults.logged(
                "\"package_name\":\"jp.naver.line.android\"") && PluginResults.logged("\"name\":\"line.Share\""));
    }
}
