package com.valneria.gpm.messageobserver;

import com.valneria.gpm.jni.GPMNativeHelper;

/**
 * One message for the game: the callback method to call, its text, and whether it runs on the
 * engine's GL thread. Without an engine the method is called on callbackClass, whose static
 * GPMOnLog, GPMOnFpsNotify, GPMOnSetQuality and GPMOnMarkLevelLoad take the text.
 */
public class ObserverMessage {
    public static Class callbackClass = GPMNativeHelper.class;

    public String methodName;
    public String content;
    public boolean runOnGLThread;

    public ObserverMessage(String methodName, String content, boolean runOnGLThread) {
        this.methodName = methodName;
        this.content = content;
        this.runOnGLThread = runOnGLThread;
    }

    public static boolean isValid(ObserverMessage msg) {
        return msg != null && msg.methodName != null && msg.methodName.length() > 0 && msg.content != null;
    }
}
