package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A boost hint: type, target, the value range and its duration. The fields go on the wire in declaration order.
 */
public class BoostRequest extends AbstractRecordBase implements Parcelable
{
    public static final Parcelable.Creator CREATOR = new BoostRequestCreator();

    public int type;
    public int target;
    public int minValue;
    public int maxValue;
    public int duration;

    public BoostRequest() {}

    @Override
    public final void readFromParcel(Parcel in)
    {
        type = in.readInt();
        target = in.readInt();
        minValue = in.readInt();
        maxValue = in.readInt();
        duration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(type);
        out.writeInt(target);
        out.writeInt(minValue);
        out.writeInt(maxValue);
        out.writeInt(duration);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
