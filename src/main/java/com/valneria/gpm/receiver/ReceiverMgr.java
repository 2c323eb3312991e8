/*
 * Registers one BroadcastReceiver on the application context for battery-changed and
 * power-save-changed broadcasts. Battery broadcasts update ApmInfoMgr's status and voltage.
 * Power-save changes post the current save mode to native. The activity lifecycle callbacks do
 * nothing, so nothing here unregisters the receiver once it is registered.
 */
package com.valneria.gpm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.valneria.gpm.apm.ActivityStatusChangedInterface;
import com.valneria.gpm.apm.ApmInfoMgr;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;

/**
 * Listens to the system's battery and power-save broadcasts while the game runs: the battery's
 * status and voltage go to ApmInfoMgr, power-save changes to native.
 */
public class ReceiverMgr implements ActivityStatusChangedInterface {
    private Context context;
    private boolean registered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Both actions arrive at the same receiver, so the intent's action picks the branch.
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                ApmInfoMgr.getInstance().setStatus(intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0));
                ApmInfoMgr.getInstance().setVoltage(intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
            } else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(intent.getAction())) {
                GPMNativeHelper.postBatterySaveMode(BatteryMgr.getBatterySaveMode(ctx, ctx.getPackageName()));
            }
        }
    };

    public synchronized void register(Context context) {
        // Uses the application context so the registration is not bound to the passed-in activity.
        // The field is updated even on repeated calls.
        this.context = context.getApplicationContext();
        // Prevents registering the same receiver twice when register is called again.
        if (registered) {
            return;
        }
        // Because the battery action is sticky, registration delivers the last battery state to
        // the receiver right away.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        try {
            this.context.registerReceiver(receiver, filter);
            // Set only after a successful registration, so a failed attempt can be retried by a
            // later call.
            registered = true;
        } catch (Exception e) {
            GPMLogger.logInfo("register receiver failed: " + e.getMessage());
        }
    }

    @Override
    public void onBackground() {
    }

    @Override
    public void onForeground() {
    }

    /**
     * Called for every destroyed Activity, so the receiver stays for the process.
     */
    @Override
    public void onDestroy() {
    }
}
