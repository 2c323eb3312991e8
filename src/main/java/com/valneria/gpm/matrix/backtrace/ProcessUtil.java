/*
 * Finds the name of the current process and caches it for the life of the class. It looks first in
 * the ActivityManager list of running app processes and, failing that, reads the first bytes of
 * /proc/<pid>/cmdline. isMainProcess compares that name, ignoring case, with the package name.
 */
package com.valneria.gpm.matrix.backtrace;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class ProcessUtil {

    /**
     * Set once by getProcessName under the class lock. An empty result is cached too, so a failed
     * lookup is never retried.
     */
    private static String cachedProcessName = null;

    public static synchronized String getProcessName(Context context) {
        if (cachedProcessName == null) {
            cachedProcessName = queryProcessNameByPid(context, android.os.Process.myPid());
        }
        return cachedProcessName;
    }

    private static String queryProcessNameByPid(Context context, int pid) {
        if (context == null || pid <= 0) {
            return "";
        }

        // by activity manager
        try {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Any exception here is swallowed, including the one a null list from
            // getRunningAppProcesses would cause, and the /proc path is tried next.
            for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    // return this only if info.processName is not an empty string,
                    // otherwise try to obtain the process name from its command line.
                    if (info.processName != null && !info.processName.equals("")) {
                        return info.processName;
                    }
                }
            }
        } catch (Exception e) {
        }

        // resolve process name from /proc/<pid>/cmdline
        InputStream is = null;
        // Only the first 128 bytes are read, so a longer name is cut short.
        byte[] buffer = new byte[128];
        int len = 0;
        try {
            is = new BufferedInputStream(
                    new FileInputStream("/proc/" + pid + "/cmdline"));
            len = is.read(buffer);
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    // cmdline ends the name with a NUL byte, so len is cut at the first zero or
                    // negative byte. For example, "com.app:remote\0..." yields "com.app:remote".
                    if (buffer[i] > 128 || buffer[i] <= 0) {
                        len = i;
                        break;
                    }
                }
                return new String(buffer, 0, len);
            }
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return "";
    }

    public static boolean isMainProcess(Context context) {
        String currentProcessName = ProcessUtil.getProcessName(context);
        // Throws NullPointerException for a null context. A secondary process such as "pkg:remote"
        // returns false.
        return context.getPackageName().equalsIgnoreCase(currentProcessName);
    }
}
