/*
 * Checks and requests storage access for an activity. On Android 13 (TIRAMISU) and later it uses
 * READ_MEDIA_IMAGES, and before that the pair of external storage read and write permissions.
 * checkWRPermissionGranted is the entry point. It tests the grant through getPermissionResult.
 * When the grant is missing, the rationale flag decides between starting the system request
 * (verifyStoragePermissions) and calling the caller's PermissionCallBackInterface. One shared
 * instance comes from getInstance.
 */
package com.fenvitix.tools;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenvitix.foundation.INTLLog;

public class PermissionUtils {
    private static PermissionUtils _instance = null;
    /**
     * Request code passed to ActivityCompat.requestPermissions. The user's answer reaches the
     * activity's onRequestPermissionsResult with this code.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final String[] PERMISSIONS_STORAGE_ANDROID_TIRAMISU = {
            Manifest.permission.READ_MEDIA_IMAGES
    };

    /**
     * Creates the instance lazily on the first call, and every later call returns that same
     * object.
     */
    public static PermissionUtils getInstance() {
        if (null == _instance) {
            _instance = new PermissionUtils();
        }

        return _instance;
    }

    private int getPermissionResult(Activity activity) {
        int permissionResult;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionResult = ContextCompat.checkSelfPermission(activity, PERMISSIONS_STORAGE_ANDROID_TIRAMISU[0]);
        } else {
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the bitwise OR is 0 only
            // when both checks are granted. For example, granted read and denied write give 0 | -1
            // = -1, which isWRPermissionGranted treats as not granted.
            permissionResult = ContextCompat.checkSelfPermission(activity, PERMISSIONS_STORAGE[0]) |
                    ContextCompat.checkSelfPermission(activity, PERMISSIONS_STORAGE[1]);
        }

        return permissionResult;
    }

    private boolean isWRPermissionGranted(Activity activity) {
        int permissionResult = getPermissionResult(activity);
        return permissionResult == PackageManager.PERMISSION_GRANTED;
    }

    private boolean shouldShowWRPermissionRequestPopup(Activity activity) {
        boolean shouldShowPopup = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            shouldShowPopup = ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS_STORAGE_ANDROID_TIRAMISU[0]);
        } else {
            // Before Android 13 the popup flag is true if
            // ActivityCompat.shouldShowRequestPermissionRationale returns true for either storage
            // permission.
            shouldShowPopup = ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS_STORAGE[0]) || ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS_STORAGE[1]);
        }

        return shouldShowPopup;
    }

    private void verifyStoragePermissions(Activity activity) {
        int sdkVersion = Build.VERSION.SDK_INT;

        try {
            int permissionResult = getPermissionResult(activity);

            if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                INTLLog.i("User permission [" + PERMISSIONS_STORAGE_ANDROID_TIRAMISU[0] +
                    "] is got : " +  permissionResult);
            } else {
                INTLLog.i("User permission [" + PERMISSIONS_STORAGE[0] + "] and [" + PERMISSIONS_STORAGE[1] +
                        "] is got : " +  permissionResult);
            }

            // A request starts only when the permission is missing. The answer arrives
            // asynchronously, so this method returns before the user responds.
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(activity,
                            PERMISSIONS_STORAGE_ANDROID_TIRAMISU,
                            REQUEST_EXTERNAL_STORAGE
                    );
                } else {
                    ActivityCompat.requestPermissions(
                            activity,
                            PERMISSIONS_STORAGE,
                            REQUEST_EXTERNAL_STORAGE
                    );
                }
            }
        } catch (Exception ex) {
            // Any failure while checking or requesting is only printed, so the caller gets no
            // signal that the request did not start.
            ex.printStackTrace();
        }
    }

    public interface PermissionCallBackInterface {
        public void onPopupPermissionDialog();
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it returns false at
     * once, and either starts the system prompt (rationale flag true) or calls the callback.
     * Android's shouldShowRequestPermissionRationale is false both before the first request and
     * after a permanent denial, so in those cases the non-null callback runs instead of the system
     * prompt.
     */
    public boolean checkWRPermissionGranted(Activity activity, PermissionCallBackInterface callbackInterface) {
        boolean permissionGranted = true;

        if (!isWRPermissionGranted(activity)) {
            permissionGranted = false;

            boolean shouldShowPopup = shouldShowWRPermissionRequestPopup(activity);

            if (shouldShowPopup) {
                verifyStoragePermissions(activity);
            } else {
                if (null != callbackInterface) {
                    callbackInterface.onPopupPermissionDialog();
                }
            }
        }

        return permissionGranted;
    }
}
