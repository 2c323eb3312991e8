package androidx.core.app;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

/**
 * Stand-in for androidx.core's AppOpsManagerCompat (an AAR), under the shortened names the SDK
 * calls: d = permissionToOp, b = noteProxyOpNoThrow.
 */
public class AppOpsManagerCompat {
    public static final int MODE_ALLOWED = AppOpsManager.MODE_ALLOWED;

    public static String d(String permission) {
        return Build.VERSION.SDK_INT >= 23 ? AppOpsManager.permissionToOp(permission) : null;
    }

    public static int b(Context context, String op, String proxiedPackageName) {
        if (Build.VERSION.SDK_INT < 23) {
            return AppOpsManager.MODE_IGNORED;
        }
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        return appOps.noteProxyOpNoThrow(op, proxiedPackageName);
    }
}
