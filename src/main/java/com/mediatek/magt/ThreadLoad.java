package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A critical thread of the game: thread id, group, priority and type. The fields go on the wire in declaration order.
 */
public class ThreadLoad extends AbstractRecordBase implements Parcelable
{
    public static final Parcelable.Creator CREATOR = new ThreadLoadCreator();

    public int tid;
    public int group;
    public int priority;
    public int type;

    public ThreadLoad() {}

    @Override
    public final void readFromParcel(Parcel in)
    {
        tid = in.readInt();
        group = in.readInt();
        priority = in.readInt();
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(tid);
        out.writeInt(group);
        out.writeInt(priority);
        out.writeInt(type);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
