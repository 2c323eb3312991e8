/*
 * Wraps one named Android trace section and counter, both gated by the static enabled flag. begin
 * records whether tracing was on, so end only closes a section it opened even if enabled changes
 * between the two calls.
 */
package com.mediatek.magt.bridge;

import android.os.Build;
import android.os.Trace;

public final class TraceSection {

    public static boolean enabled = false;

    public final String sectionName;

    public boolean active = false;

    public TraceSection(String name) {
        sectionName = name;
    }


    public final void begin() {
        active = enabled;
        if (active) {
            Trace.beginSection(sectionName);
        }
    }

    public final void end() {
        if (active) {
            Trace.endSection();
        }
        active = false;
    }

    public final void setCounter(long value) {
        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Trace.setCounter(sectionName, value);
        }
    }
}
