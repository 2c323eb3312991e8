package com.mediatek.magt.impl;

import com.mediatek.magt.MAGTInitCache;

/**
 * The client's native library (libmagt): debug mode, thread and process ids, the licence data it
 * decodes, and the feature, advice and foreground-state notices. Loaded by NativeLibHolder only.
 */
public final class NativeLibImpl
{
    public native int nativeGetDebugMode();

    public native int getThreadId();

    public native int getProcessId();

    public native byte[] loadMAGTNativeLicData(MAGTInitCache cache, byte[] key);

    public native void updateFeatureCode(int version, int featureInst);

    public native void onAdviceChanged(int advice, int[] report);

    public native void onStateChanged(int taskId, int stateIndex);
}
