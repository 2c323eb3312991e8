/*
 * Forwards the device thermal status to native code on API 29+ when the THERMAL_STATUS_CHANGE
 * feature is on. A listener registered with PowerManager posts each change while in the
 * foreground. reportThermalStatus posts the current status on demand and runs on return to the
 * foreground, and onDestroy removes the listener. Below API 29, with the feature off, or without a
 * PowerManager, only the background flag does anything.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.OnThermalStatusChangedListener;

import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;

public class ThermalStatusMgr implements ActivityStatusChangedInterface{
    private boolean thermalEnabled = false;
    private PowerManager powerManager;
    private OnThermalStatusChangedListener thermalListener;
    private Context context;

    private boolean inBackground = false;

    public ThermalStatusMgr(Context context, APMCCStrategy settingConfig){
        this.context = context;
        thermalEnabled = settingConfig.isFeatureEnabled("THERMAL_STATUS_CHANGE");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            if(thermalEnabled) {
                powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
                // Returns before a listener is created, so thermalListener stays null and
                // onDestroy returns early.
                if (powerManager == null) {
                    GPMLogger.logWarning("PowerManager get fail");
                    return;
                }
                thermalListener = new OnThermalStatusChangedListener() {
                    @Override
                    public void onThermalStatusChanged(int status) {
                        // Changes in the background are dropped; onForeground catches up by
                        // reading the current status.
                        if(!inBackground){
                            GPMNativeHelper.postThermalStatus(status);
                        }
                    }
                };
                powerManager.addThermalStatusListener(thermalListener);
            }
        }
    }

    @Override
    public void onBackground() {
        inBackground = true;
    }

    @Override
    public void onForeground() {
        // Reports only on a real change of state, so repeated calls post nothing more.
        if(inBackground){
            inBackground = false;
            reportThermalStatus();
        }
    }

    public void reportThermalStatus(){
        // These guards match the constructor's conditions, so a call from Routine's first tick
        // posts nothing when thermal tracking was never set up.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !thermalEnabled || powerManager == null) {
            return;
        }
        GPMNativeHelper.postThermalStatus(powerManager.getCurrentThermalStatus());
    }

    @Override
    public void onDestroy() {
        // A non-null thermalListener means the constructor got as far as registering it.
        if(thermalListener == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        if (powerManager == null) {
            GPMLogger.logWarning("PowerManager get fail");
            return;
        }

        powerManager.removeThermalStatusListener(thermalListener);
    }
}
