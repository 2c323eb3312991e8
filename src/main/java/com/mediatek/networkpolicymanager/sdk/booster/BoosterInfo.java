package com.mediatek.networkpolicymanager.sdk.booster;

import android.os.Parcel;
import android.os.Parcelable;

/** Sent to the network policy service; no field of it is read in this tree, so it carries none. */
public class BoosterInfo implements Parcelable {
    public static final Parcelable.Creator<BoosterInfo> CREATOR = new Parcelable.Creator<BoosterInfo>() {
        @Override
        public BoosterInfo createFromParcel(Parcel in) {
            return new BoosterInfo();
        }

        @Override
        public BoosterInfo[] newArray(int size) {
            return new BoosterInfo[size];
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
