/*
 * Singleton that caches device metrics (memory, current, voltage, charging status, battery
 * temperature) and answers integer queries for them by a numeric type code. getInfo maps the code
 * to an InfoType by ordinal, then either returns a cached field or fetches a fresh value,
 * depending on nonBlocking. The cached fields are filled by the setters and by updatePssInfo,
 * which MemInfoFetcher.getPssInfo calls after every fetch that reaches it. Each setter squeezes
 * its raw input into a fixed range before storing it.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.os.Build;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.receiver.BatteryMgr;
import com.valneria.gpm.utils.DeviceInfoHelper;

public class ApmInfoMgr {
    private int batteryTemperature;
    private int currentNow;
    private int pss;
    private boolean status;
    private int swap;
    private int voltage;
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile ApmInfoMgr sInstance;

    private enum InfoType {
        Unknown,
        Pss,
        CurrentNow,
        Voltage,
        Status,
        BatteryTemperature,
        CpuTemperature,
        IOSThermalState,
        WifiFreqEnable5G,
        Swap,
        MonoReserved
    }

    /**
     * The code is matched against each enum ordinal: 1 is Pss, 2 is CurrentNow, and so on.
     * Negative or too-large codes fall back to Unknown.
     */
    private InfoType toInfoType(int type) {
        for (InfoType infoType : InfoType.values()) {
            if (infoType.ordinal() == type) {
                return infoType;
            }
        }
        return InfoType.Unknown;
    }

    public static ApmInfoMgr getInstance() {
        if (sInstance == null) {
            synchronized (ApmInfoMgr.class) {
                if (sInstance == null) {
                    sInstance = new ApmInfoMgr();
                }
            }
        }
        return sInstance;
    }

    private ApmInfoMgr() {
        this.voltage = 0;
        this.currentNow = 0;
        this.status = false;
        this.batteryTemperature = 0;
        this.swap = 0;
        this.pss = 0;
    }

    public int getInfo(Context context, int type, boolean nonBlocking) {
        int pssKb;
        switch (toInfoType(type)) {
            case Pss:
                if (nonBlocking) {
                    pssKb = this.pss;
                } else {
                    pssKb = MemInfoFetcher.getPssInfo(context, false).totalPss;
                }
                // PSS is reported in kilobytes, so shifting right by 10 gives megabytes, for
                // example 204800 kB becomes 200. The blocking branch also refreshes the cache,
                // because getPssInfo calls updatePssInfo.
                return pssKb >> 10;
            case CurrentNow:
                if (!nonBlocking) {
                    setCurrentNow(BatteryMgr.getCurrentNow(context));
                }
                return this.currentNow;
            case Voltage:
                return this.voltage;
            case Status:
                return this.status ? 1 : 0;
            case BatteryTemperature:
                int tempNTC = GPMNativeHelper.getNativeBatteryTemp();
                // A native reading of 0 is ignored, so the last normalized temperature stays
                // cached.
                if (tempNTC != 0) {
                    setBatteryTemperature(tempNTC);
                }
                return this.batteryTemperature;
            case WifiFreqEnable5G:
                return DeviceInfoHelper.isWifi5GEnabled(context) ? 1 : 0;
            case Swap:
                if (nonBlocking) {
                    pssKb = this.swap;
                } else {
                    pssKb = MemInfoFetcher.getPssInfo(context, false).swap;
                }
                return pssKb >> 10;
            // Unknown, CpuTemperature, IOSThermalState, MonoReserved and any out-of-range code all
            // answer -2.
            default:
                return -2;
        }
    }

    public int getPss() {
        return this.pss;
    }

    public void setBatteryTemperature(int batteryTemperature) {
        if (batteryTemperature < 0) {
            batteryTemperature *= -1;
        }
        // The sign is dropped, then the value is divided by 10 until it is at most 100: -350
        // becomes 350, then 35.
        while (batteryTemperature > 100) {
            batteryTemperature /= 10;
        }
        this.batteryTemperature = batteryTemperature;
    }

    public void updatePssInfo(MemInfoFetcher.PssInfo pssInfo) {
        this.swap = pssInfo.swap;
        this.pss = pssInfo.totalPss;
    }

    public void setCurrentNow(int currentNow) {
        if (currentNow < 0) {
            currentNow *= -1;
        }
        // For example -450000 becomes 450000, then 45000, 4500 and finally 450, the first value at
        // or below 2000.
        while (currentNow > 2000) {
            currentNow /= 10;
        }
        this.currentNow = currentNow;
    }

    public void setStatus(int status) {
        if (Build.VERSION.SDK_INT < 26) {
            this.status = status != 0;
            return;
        }
        // From SDK 26 on, every status except 3 and 4 counts as true. Below SDK 26, any nonzero
        // status counts as true.
        if (!(status == 3 || status == 4)) {
            this.status = true;
            return;
        }
        this.status = false;
    }

    public void setVoltage(int voltage) {
        float f = (float) voltage;
        // Values are divided down to at most 10, then scaled by 1000: 4200 becomes 4.2 and is
        // stored as 4200, and 5 is stored as 5000. Negative input skips the loop and stays
        // negative.
        while (f > 10.0f) {
            f /= 10.0f;
        }
        this.voltage = (int) (f * 1000.0f);
    }
}
