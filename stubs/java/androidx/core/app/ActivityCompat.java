package androidx.core.app;

import android.app.Activity;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Stand-in for androidx.core's ActivityCompat (an AAR), under the shortened names the SDK calls:
 * j = shouldShowRequestPermissionRationale, g = requestPermissions.
 */
public class ActivityCompat extends ContextCompat {
    public static boolean j(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void g(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
