package com.mediatek.networkpolicymanager.sdk.fastswitch;

import android.os.Parcel;
import android.os.Parcelable;

/** Sent to the network policy service; no field of it is read in this tree, so it carries none. */
public class FastSwitchInfo implements Parcelable {
    public static final Parcelable.Creator<FastSwitchInfo> CREATOR = new Parcelable.Creator<FastSwitchInfo>() {
        @Override
        public FastSwitchInfo createFromParcel(Parcel in) {
            return new FastSwitchInfo();
        }

        @Override
        public FastSwitchInfo[] newArray(int size) {
            return new FastSwitchInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
