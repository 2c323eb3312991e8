/*
 * Samples memory for the current process through ActivityManager. The result is PSS, graphics,
 * swap and, when requested, a sum read through reflection from the hidden otherStats array.
 * getPssInfo caches the ActivityManager and pid on first use and pushes each result it reaches
 * into ApmInfoMgr's cache. getTrimLevel scales the process's last trim level down.
 */
package com.valneria.gpm.apm;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.valneria.gpm.utils.GPMLogger;

import java.lang.reflect.Field;

public class MemInfoFetcher {
    private static ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
    private static ActivityManager activityManager;
    private static int pid;

    public static class PssInfo {
        public int graphics;
        public int other;
        public int swap;
        public int totalPss;

        public PssInfo() {
            this.totalPss = 0;
            this.graphics = 0;
            this.other = 0;
            this.swap = 0;
        }
    }

    private static int sumOtherStats(int[] otherStats) {
        // Adds two fixed entries of the reflected otherStats array.
        return otherStats[131] + otherStats[129];
    }

    public static int getTrimLevel() {
        try {
            ActivityManager.getMyMemoryState(processInfo);
            // Integer division by 5, so a lastTrimLevel of 80 gives 16. Any exception yields 4.
            return processInfo.lastTrimLevel / 5;
        } catch (Exception e) {
            return 4;
        }
    }

    public static PssInfo getPssInfo(Context context, boolean gc) {
        PssInfo result = new PssInfo();
        try {
            if (activityManager == null) {
                activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            }
            // A pid of 0 means it has not been fetched yet.
            if (pid == 0) {
                pid = android.os.Process.myPid();
            }
            // This return leaves the try block before ApmInfoMgr is updated, so the cached values
            // stay as they were.
            if (activityManager == null || pid == 0) {
                return result;
            }
            Debug.MemoryInfo[] infoArray = activityManager.getProcessMemoryInfo(new int[]{pid});
            if (infoArray != null && infoArray.length > 0) {
                result.totalPss = infoArray[0].getTotalPss();
                String graphicsSz = infoArray[0].getMemoryStat("summary.graphics");
                if (graphicsSz != null) {
                    result.graphics = Integer.parseInt(graphicsSz);
                }
                if (gc) {
                    // otherStats is a non-public field read through reflection. If that fails, the
                    // exception is logged and the fields already filled are kept.
                    Field otherStats = infoArray[0].getClass().getDeclaredField("otherStats");
                    otherStats.setAccessible(true);
                    int[] otherStatsArray = (int[]) otherStats.get(infoArray[0]);
                    if (otherStatsArray != null) {
                        result.other = sumOtherStats(otherStatsArray);
                    }
                }
                result.swap = getTotalSwap(infoArray[0]);
                GPMLogger.logDebugAndroid("MemSz " + result.totalPss + "  " + result.graphics + " " + result.other + " " + result.swap);
            }
        } catch (Exception e2) {
            GPMLogger.logInfo("PSS fetch error: " + e2.getMessage());
        }
        // Runs after success or a caught exception. Fields filled before a failure are kept and
        // the rest stay zero, and these overwrite the cached pss and swap.
        ApmInfoMgr.getInstance().updatePssInfo(result);
        return result;
    }

    private static int getTotalSwap(Debug.MemoryInfo info) {
        String swapSz = info.getMemoryStat("summary.total-swap");
        return swapSz != null ? Integer.parseInt(swapSz) : 0;
    }
}
