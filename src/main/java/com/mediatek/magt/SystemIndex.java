package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A system index read from the service: its id and two values. The fields go on the wire in declaration order.
 */
public class SystemIndex extends AbstractRecordBase implements Parcelable
{
    public static final Parcelable.Creator CREATOR = new SystemIndexCreator();

    public int id;
    public int value;
    public int extra;

    public SystemIndex() {}

    @Override
    public final void readFromParcel(Parcel in)
    {
        id = in.readInt();
        value = in.readInt();
        extra = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(id);
        out.writeInt(value);
        out.writeInt(extra);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
