/*
 * Drives the permission gate that stands in front of the game. On setup it shows a warning dialog,
 * and its positive button leads to a request for photo access. The game starts only once a window
 * focus change finds the permission granted. A second test checks PermissionUtils' storage check:
 * it calls the callback when the system would not show the request, requests the permission when a
 * rationale is due, and answers true once the permission is granted.
 */
package com.fenvitix.tools.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fenvitix.tools.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.GameActivity;

/** The permission gate in front of the game, and the storage permission check. */
@RunWith(RobolectricTestRunner.class)
public class PermissionGrantActivityTest {
    private static final String PHOTOS = Manifest.permission.READ_MEDIA_IMAGES;

    @Test
    public void gateAsksForThePhotosThenStartsTheGame() {
        ActivityController<PermissionGrantActivity> gate =
                Robolectric.buildActivity(PermissionGrantActivity.class).setup();
        PermissionGrantActivity activity = gate.get();

        // The warning dialog is already showing once setup() finishes.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The gate asks for photo access alone.
        assertArrayEquals(new String[]{PHOTOS}, request.requestedPermissions);

        // an interrupted request answers with empty arrays: the game does not start
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        // A focus change makes the gate check again; with nothing granted, it stays open.
        gate.windowFocusChanged(true);
        assertFalse(activity.isFinishing());

        // The permission is granted in the shadow application before the result is delivered,
        // since the result arrays alone do not grant it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHOTOS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        gate.windowFocusChanged(true);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        // The gate starts GameActivity and finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageCheckAsksOnlyWhenTheSystemMayShowTheRequest() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        boolean[] popup = {false};
        // The callback records whether the check chose to show its own popup.
        PermissionUtils.PermissionCallBackInterface callback = () -> popup[0] = true;

        assertFalse(PermissionUtils.getInstance().checkWRPermissionGranted(game, callback));
        assertTrue(popup[0]);
        // When no rationale is due, the callback is called and no system request is made.
        assertNull(shadowOf(game).getLastRequestedPermission());

        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(PHOTOS, true);
        assertFalse(PermissionUtils.getInstance().checkWRPermissionGranted(game, null));
        // With a rationale due, the check makes the system request for photo access and ignores
        // the null callback.
        assertArrayEquals(new String[]{PHOTOS}, shadowOf(game).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHOTOS);
        // Once the permission is granted, the check answers true.
        assertTrue(PermissionUtils.getInstance().checkWRPermissionGranted(game, null));
    }
}
