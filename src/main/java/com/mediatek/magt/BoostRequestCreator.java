package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator for Parcelable BoostRequest.
 *
 */
public final class BoostRequestCreator implements Parcelable.Creator
{
    /**
    * Deserializes a {@link BoostRequest} from the given {@link Parcel}.
    *
    * @param in Source parcel.
    * @return A deserialized boost request.
    */
    @Override
    public Object createFromParcel(Parcel in) {
        BoostRequest request = new BoostRequest();
        // readFromParcel must consume fields in the order they were written to the parcel.
        request.readFromParcel(in);
        return request;
    }

    /**
    * Creates an array of {@link BoostRequest} objects.
    *
    * @param size Size of array.
    * @return BoostRequest[] array.
    */
    @Override
    public Object[] newArray(int size) {
        // Returns a typed array with null elements, so callers can cast it to BoostRequest[].
        return new BoostRequest[size];
    }
}
