/*
 * Reads battery state from Android's sticky battery broadcast and from BatteryManager properties.
 * postBatteryInfo gathers the broadcast extras plus the current, average current, charge counter
 * and capacity. It stores status, voltage and current in ApmInfoMgr and posts them, with a
 * computed level percentage, to native. getBatterySaveMode and getCurrentNow are smaller reads
 * that can be used on their own.
 */
package com.valneria.gpm.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.valneria.gpm.apm.ApmInfoMgr;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;

/**
 * Battery readings: the power-save mode, the current, and the full state posted to native.
 */
public class BatteryMgr {

    public static boolean getBatterySaveMode(Context context, String processName) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as save mode off.
        boolean saveMode = pm != null && pm.isPowerSaveMode();
        GPMLogger.logDebugAndroid("battery save mode " + saveMode + " in " + processName);
        return saveMode;
    }

    /**
     * Instantaneous battery current in microamperes; 0 when unknown.
     */
    public static int getCurrentNow(Context context) {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (bm == null) {
            return 0;
        }
        int now = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        // BatteryManager returns Integer.MIN_VALUE for an unsupported property; that is mapped to
        // 0.
        return now == Integer.MIN_VALUE ? 0 : now;
    }

    /**
     * Reads the last battery broadcast and the battery properties, stores status, voltage and
     * current in ApmInfoMgr and posts them to native. With saveMode the power-save mode is posted
     * too.
     */
    public static void postBatteryInfo(Context context, boolean saveMode) {
        // Registering a null receiver for the sticky battery action returns the last broadcast
        // without listening. The result is null if there was none.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // These defaults apply when no broadcast is available. scale starts at 100 so the
        // percentage arithmetic below still works.
        int status = 0, plug = 0, health = 0, level = 0, scale = 100;
        if (battery != null) {
            status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            plug = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            health = battery.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Voltage is updated only when a broadcast exists, so ApmInfoMgr otherwise keeps its
            // old voltage. Status, by contrast, is overwritten with 0 below.
            ApmInfoMgr.getInstance().setVoltage(battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
        }
        int currentNow = 0, currentAvg = 0, remaining = 0, capacity = 0;
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (bm != null) {
            // Unlike getCurrentNow, these raw values are passed on unchanged, so an unsupported
            // property reaches native as Integer.MIN_VALUE.
            currentNow = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            currentAvg = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
            remaining = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            capacity = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        ApmInfoMgr.getInstance().setStatus(status);
        ApmInfoMgr.getInstance().setCurrentNow(currentNow);
        // For example, level 45 on scale 50 gives 90. A zero or negative scale gives 0 instead of
        // dividing by zero.
        int pct = scale > 0 ? level * 100 / scale : 0;
        GPMNativeHelper.postBatteryInfo(currentNow, currentAvg, status, plug, health, remaining, pct, capacity);
        if (saveMode) {
            // The save mode is queried fresh here and logged with the package name.
            GPMNativeHelper.postBatterySaveMode(getBatterySaveMode(context, context.getPackageName()));
        }
    }
}
