/*
 * When the DISPLAY_LISTENER feature is on, watches DisplayManager for displays being added or
 * removed and posts each one to native code with its DisplayChange ordinal, unless in the
 * background. Display property changes are ignored. The listener is registered with a null
 * handler, so callbacks run on the registering thread's looper. onDestroy unregisters it.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;

public class VirtualDisplayListener implements ActivityStatusChangedInterface {
    private Context context;
    private DisplayManager.DisplayListener displayListener = null;
    private DisplayManager displayManager = null;
    private boolean enabled = false;

    private boolean inBackground = false;

    public VirtualDisplayListener(Context context, APMCCStrategy settingConfig){
        this.context = context;
        enabled = settingConfig.isFeatureEnabled("DISPLAY_LISTENER");
        if(!enabled){
            return;
        }

        try {
            displayListener = new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {
                    if(!inBackground){
                        // only displays the manager cannot resolve are reported
                        Display disp = displayManager.getDisplay(displayId);
                        if(disp == null){
                            // Native code gets the enum ordinal, so kAdd is 0 and kRemove is 1.
                            GPMNativeHelper.postDisplayChange(displayId, DisplayChange.kAdd.ordinal());
                        }
                    }
                }

                @Override
                public void onDisplayRemoved(int displayId) {
                    if(!inBackground){
                        Display disp = displayManager.getDisplay(displayId);
                        if(disp == null){
                            GPMNativeHelper.postDisplayChange(displayId, DisplayChange.kRemove.ordinal());
                        }
                    }
                }

                @Override
                public void onDisplayChanged(int displayId) {
                    return;
                }
            };

            displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
            // If getting the service or registering throws, it is logged; if displayManager is
            // still null then, onDestroy skips unregistering.
            displayManager.registerDisplayListener(displayListener, null);
        }catch (Exception e){
            GPMLogger.logWarning(e.getMessage());
        }
    }

    @Override
    public void onBackground() {
        inBackground = true;
    }

    @Override
    public void onForeground() {
        // No state-change check and no catch-up: add and remove events that happen in the
        // background are lost.
        inBackground = false;
    }



    @Override
    public void onDestroy() {
        if(displayListener != null && displayManager != null){
            displayManager.unregisterDisplayListener(displayListener);
        }
    }

    /**
     * The declaration order sets the ordinals sent to native code, so reordering changes the
     * values it receives.
     */
    enum DisplayChange {
        kAdd,
        kRemove
    }
}
