package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One game configuration entry: config id and value. The fields go on the wire in declaration order.
 */
public class GameConfig extends AbstractRecordBase implements Parcelable
{
    public static final Parcelable.Creator CREATOR = new GameConfigCreator();

    public int id;
    public int value;

    public GameConfig() {}

    @Override
    public final void readFromParcel(Parcel in)
    {
        id = in.readInt();
        value = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(id);
        out.writeInt(value);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
