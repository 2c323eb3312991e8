package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator for Parcelable GameConfig.
 *
 */
public final class GameConfigCreator implements Parcelable.Creator
{
    /**
     * Creates a {@link GameConfig} object from a Parcel.
     *
     * @param in Binder {@link Parcel} input.
     * @return A deserialized GameConfig object.
     */
    @Override
    public Object createFromParcel(Parcel in)
    {
        GameConfig config = new GameConfig();
        // readFromParcel must consume fields in the order they were written to the parcel.
        config.readFromParcel(in);
        return config;
    }

    /**
     * Creates an array of {@link GameConfig} objects.
     *
     * @param size Size of array.
     * @return GameConfig[] array.
     */
    @Override
    public Object[] newArray(int size) {
        // Returns a typed array with null elements, so callers can cast it to GameConfig[].
        return new GameConfig[size];
    }
}
