package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The service's performance report: 14 ints, on the wire and in the int-array codecs (type 4) in
 * declaration order. The workload advice (LoadingJudgement) reads powerState as the hint type,
 * thermalTemp as the loading, cpuState/cpuLevel as the ui-bound count and percent and
 * gpuState/gpuLevel as the robot-bound ones; it writes thermalState (0..4) and thermalBudget
 * (the headroom to the upper limit).
 */
public class PerfReport extends AbstractRecordBase implements Parcelable
{
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        @Override
        public Object createFromParcel(Parcel in)
        {
            PerfReport report = new PerfReport();
            report.readFromParcel(in);
            return report;
        }

        @Override
        public Object[] newArray(int size)
        {
            return new PerfReport[size];
        }
    };

    public int frameId;
    public int targetFps;
    public int powerState;
    public int cpuState;
    public int cpuTarget;
    public int cpuPower;
    public int cpuLevel;
    public int gpuState;
    public int gpuTarget;
    public int gpuPower;
    public int gpuLevel;
    public int thermalTemp;
    public int thermalState;
    public int thermalBudget;

    public PerfReport() {}

    @Override
    public final void readFromParcel(Parcel in)
    {
        frameId = in.readInt();
        targetFps = in.readInt();
        powerState = in.readInt();
        cpuState = in.readInt();
        cpuTarget = in.readInt();
        cpuPower = in.readInt();
        cpuLevel = in.readInt();
        gpuState = in.readInt();
        gpuTarget = in.readInt();
        gpuPower = in.readInt();
        gpuLevel = in.readInt();
        thermalTemp = in.readInt();
        thermalState = in.readInt();
        thermalBudget = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(frameId);
        out.writeInt(targetFps);
        out.writeInt(powerState);
        out.writeInt(cpuState);
        out.writeInt(cpuTarget);
        out.writeInt(cpuPower);
        out.writeInt(cpuLevel);
        out.writeInt(gpuState);
        out.writeInt(gpuTarget);
        out.writeInt(gpuPower);
        out.writeInt(gpuLevel);
        out.writeInt(thermalTemp);
        out.writeInt(thermalState);
        out.writeInt(thermalBudget);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
