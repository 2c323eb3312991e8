/*
 * Carries one 64-bit system index between client and service as a Parcelable: an int id, then two
 * longs. readFromParcel reads them in the same order that writeToParcel writes them, so reordering
 * either side shifts every later value.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A system index with 64-bit values. The fields go on the wire in declaration order.
 */
public class SystemIndex64 extends AbstractRecordBase implements Parcelable
{
    public static final Parcelable.Creator CREATOR = new SystemIndex64Creator();

    public int id;
    public long value;
    public long extra;

    public SystemIndex64() {}

    @Override
    public final void readFromParcel(Parcel in)
    {
        id = in.readInt();
        value = in.readLong();
        extra = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(id);
        out.writeLong(value);
        out.writeLong(extra);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
