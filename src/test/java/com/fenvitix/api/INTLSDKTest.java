/*
 * Checks two paths through the SDK. One test puts stub handlers into the Google and Facebook
 * observers' static queues, drives the game activity through a result and its destruction, and
 * reads the order in which the handlers fired. The other asks INTLModules for plug-ins by class
 * name and checks that it answers null for a missing class or one of the wrong type, and that the
 * shared flag decides between a cached instance and a new one.
 */
package com.fenvitix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenvitix.FacebookLifeCycleObserver;
import com.fenvitix.GoogleLifeCycleObserver;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.core.interfaces.ILifeCycle;
import com.fenvitix.tools.INTLModules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.GameActivity;

/** The registry builds plug-ins by channel; the game's callbacks reach their observers. */
@RunWith(RobolectricTestRunner.class)
public class INTLSDKTest {

    @Test
    public void hostCallbacksReachTheObserversOfTheConfiguredChannels() {
        // Each handler appends a line here, so the final list records both which handlers ran and
        // in what order.
        final List<String> seen = new ArrayList<>();
        IActivityEventHandler google = new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                seen.add("google result " + requestCode + " " + resultCode);
            }

            @Override
            public void onDestroy() {
                seen.add("google destroy");
            }
        };
        IActivityEventHandler facebook = new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                seen.add("facebook result " + requestCode);
            }
        };
        // The queues are static and outlive the test, so the finally block clears them to keep
        // other tests from seeing these handlers.
        GoogleLifeCycleObserver.mActivityMessageQueue.put(GoogleLifeCycleObserver.GOOGLE_LOGIN_CALLBACK, google);
        FacebookLifeCycleObserver.mActivityMessageQueue.put(1, facebook);
        try {
            ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
            // Building the activity through setup() is enough for INTLSDK to report it as the
            // current activity.
            assertSame(game.get(), INTLSDK.getActivity());

            Intent picker = new Intent("pick.account");
            game.get().startActivityForResult(picker, 9001);
            // RESULT_OK is -1, so the Google handler records "9001 -1" while the Facebook handler
            // records only the request code.
            shadowOf(game.get()).receiveResult(picker, Activity.RESULT_OK, new Intent());
            // Only the Google handler overrides onDestroy, so destroying the activity adds a
            // single "google destroy" line.
            game.pause().stop().destroy();

            // Both result lines come before the destroy line, and Google's comes before
            // Facebook's.
            assertEquals(List.of("google result 9001 -1", "facebook result 9001", "google destroy"), seen);
        } finally {
            GoogleLifeCycleObserver.mActivityMessageQueue.clear();
            FacebookLifeCycleObserver.mActivityMessageQueue.clear();
        }
    }

    @Test
    public void registryAnswersNullForAMissingOrForeignPlugin() {
        INTLModules modules = INTLModules.getInstance();
        // LIFECYCLE_OBSERVER_CLASS is a format pattern; filling in the channel "Google" gives the
        // observer class that the next lines request.
        String google = String.format(INTLSDK.LIFECYCLE_OBSERVER_CLASS, "Google");

        // A class name that cannot be loaded gives null instead of throwing.
        assertNull(modules.getChannelInstance(FriendInterface.class, "com.fenvitix.friend.NoSuchFriend", "s1", false));
        // The Google observer class exists but is requested as a FriendInterface, which it does
        // not satisfy here, so the answer is null.
        assertNull(modules.getChannelInstance(FriendInterface.class, google, "s2", false));

        ILifeCycle shared = modules.getChannelInstance(ILifeCycle.class, google, "s3", true);
        // With the shared flag true, a second request returns the same instance even though the
        // sequence id differs.
        assertSame(shared, modules.getChannelInstance(ILifeCycle.class, google, "s4", true));
        ILifeCycle fresh = modules.getChannelInstance(ILifeCycle.class, google, "s5", false);
        // With the flag false, a new GoogleLifeCycleObserver is built, distinct from the cached
        // one.
        assertTrue(fresh instanceof GoogleLifeCycleObserver && fresh != shared);
    }
}
