package com.valneria.gpm.matrix.backtrace;

import android.content.Context;

import com.valneria.gpm.utils.GPMLogger;

/**
 * Settings of the jank stack tracer that lives in the native library "ApmBacktrace": the unwind
 * mode, taken on by apply() for the main process.
 */
public class Backtrace {
    public enum Mode {
        Fp,
        Dwarf,
        FpUntilQuickenWarmedUp,
        Quicken
    }

    private static final Backtrace INSTANCE = new Backtrace();

    private Context context;
    private Mode mode = Mode.Fp;
    private Mode appliedMode = null;

    public static Backtrace getInstance() {
        return INSTANCE;
    }

    public Backtrace configure(Context context) {
        this.context = context;
        return this;
    }

    public Backtrace setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public void apply() {
        if (context == null || !ProcessUtil.isMainProcess(context)) {
            GPMLogger.logInfo("backtrace not applied: not the main process");
            return;
        }
        appliedMode = mode;
        GPMLogger.logVerbose("backtrace mode " + appliedMode);
    }
}
