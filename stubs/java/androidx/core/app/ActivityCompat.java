package androidx.core.app;

import android.app.Activity;

import androidx.core.content.ContextCompat;

/**
 * Stand-in for androidx.core's ActivityCompat (an AAR), under the shortened names the SDK calls:
 * j = shouldShowRequestPermissionRationale, g = requestPermissions.
 */
public class ActivityCompat extends ContextCompat {
    public static boolean j(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void g(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
