package com.mediatek.magt;

import android.util.Log;

import com.mediatek.magt.impl.NativeLibImpl;

/**
 * Holds the native library's wrapper; null when the library can't be loaded, which every caller
 * checks.
 */
public final class NativeLibHolder
{
    public static final NativeLibImpl nativeLib = load();

    private static NativeLibImpl load()
    {
        try
        {
            System.loadLibrary("magt");
            return new NativeLibImpl();
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.w("MAGTServiceClient", "native library not loaded: " + e.getMessage());
            return null;
        }
    }

    private NativeLibHolder() {}
}
