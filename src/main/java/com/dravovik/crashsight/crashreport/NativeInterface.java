package com.dravovik.crashsight.crashreport;

/**
 * The native crash side, as the Java side asks it (ComInfoManager.nativeInterface). Set only when
 * a native module is loaded; every caller takes null as "no native side".
 */
public interface NativeInterface {

    /**
     * JSON of the app state that the native side kept, e.g. {"isAdbConnected":false}.
     */
    String readAppState();

    /**
     * The user's key/values of the last launch, one "key=value" a line.
     */
    String readUserKv();

    String readUserLog();

    void setNativeIsAppForeground(boolean isAppForeground);

    String getSystemPropertyFromNative(String key);
}
