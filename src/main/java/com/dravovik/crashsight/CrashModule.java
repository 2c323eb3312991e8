package com.dravovik.crashsight;

import android.content.Context;

/**
 * A part of the crash reporter that the app (or a plug-in) hands in through
 * CrashSightSdk.registerModule; init2 starts it when the crash record manager allows its id.
 */
public abstract class CrashModule {

    /**
     * The module's id; it is also the module number of its prefs in the database.
     */
    public int id;

    public abstract void init(Context context, boolean isDebug, CrashSightStrategy strategy);
}
