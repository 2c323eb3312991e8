package com.valneria.gpm.messageobserver;

import com.valneria.gpm.utils.Platform;

/**
 * Hands each message to the game's callback named methodName, through the engine platform.
 */
public class GeneralObserver implements IMessageObserver {
    private String methodName;
    private boolean runOnGLThread;

    public GeneralObserver(String methodName, boolean runOnGLThread) {
        this.methodName = methodName;
        this.runOnGLThread = runOnGLThread;
    }

    @Override
    public void onMessage(String message) {
        Platform.getInstance().sendMessage(new ObserverMessage(methodName, message, runOnGLThread));
    }
}
