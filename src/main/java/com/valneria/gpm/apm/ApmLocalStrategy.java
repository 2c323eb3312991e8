/*
 * Holds on/off switches for the strategy categories and forwards every in-range change to the
 * native layer. Only kMain, kMem, kNet and kPower have Java-side fields for the is* getters. kFps
 * and kCpu reach native code only.
 */
package com.valneria.gpm.apm;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;

public class ApmLocalStrategy {
    private static final ApmLocalStrategy INSTANCE = new ApmLocalStrategy();
    private boolean main = true;
    private volatile boolean mem = true;
    private volatile boolean net = true;
    private volatile boolean power = true;

    public enum StrategyType {
        kMain,
        kFps,
        kMem,
        kCpu,
        kNet,
        kPower
    }

    private ApmLocalStrategy() {
    }

    public static ApmLocalStrategy getInstance() {
        return INSTANCE;
    }

    public boolean isMem() {
        return this.mem;
    }

    public boolean isNet() {
        return this.net;
    }

    public boolean isPower() {
        return this.power;
    }

    public boolean isMain() {
        return this.main;
    }

    public void setLocalStrategy(int type, boolean onOff) {
        StrategyType[] values = StrategyType.values();
        GPMLogger.logVerbose("SetLocalStrategy call: " + type + " " + onOff + " ");
        // An out-of-range index returns before the native call, so native state changes only for
        // valid types. Index 2, for example, selects kMem.
        if (type < 0 || type >= values.length) {
            return;
        }
        switch (values[type]) {
            case kMain:
                this.main = onOff;
                break;
            case kMem:
                this.mem = onOff;
                break;
            case kNet:
                this.net = onOff;
                break;
            case kPower:
                this.power = onOff;
                break;
        }
        // Called after the switch for every valid type, including kFps and kCpu, which change no
        // local field.
        GPMNativeHelper.setLocalStrategy(type, onOff);
    }
}
