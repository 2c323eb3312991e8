/*
 * Holds a hint type and a hint value as a Parcelable written with a size prefix. writeToParcel
 * reserves an int, writes both fields, then backfills the byte count. readFromParcel uses that
 * count to stop early and then to skip to the end of the block.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

public class InferenceHint implements Parcelable {
    public int hintType;
    public int hintValue;

    public InferenceHint() {
    }

    public final void readFromParcel(Parcel _aidl_parcel) {
        int _aidl_start_pos = _aidl_parcel.dataPosition();
        int _aidl_parcelable_size = _aidl_parcel.readInt();
        // A negative size returns before the try block, leaving both fields unchanged and the
        // position just after the size int.
        if (_aidl_parcelable_size < 0) return ;
        try {
            hintType = _aidl_parcel.readInt();
            // With both fields present the size is 12 bytes (the prefix plus two ints): 8 bytes
            // are consumed after hintType and 12 after hintValue, which ends the read. A size of 8
            // would leave hintValue unread.
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            hintValue = _aidl_parcel.readInt();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
        } finally {
            // Jumping to start plus size skips any bytes past the known fields, so the parcel
            // stays positioned for whatever follows.
            _aidl_parcel.setDataPosition(_aidl_start_pos + _aidl_parcelable_size);
        }
    }

    @Override
    public final void writeToParcel(Parcel _aidl_parcel, int _aidl_flag) {
        int _aidl_start_pos = _aidl_parcel.dataPosition();
        _aidl_parcel.writeInt(0);
        _aidl_parcel.writeInt(hintType);
        _aidl_parcel.writeInt(hintValue);
        int _aidl_end_pos = _aidl_parcel.dataPosition();
        _aidl_parcel.setDataPosition(_aidl_start_pos);
        _aidl_parcel.writeInt(_aidl_end_pos - _aidl_start_pos);
        _aidl_parcel.setDataPosition(_aidl_end_pos);
    }

    public static final Parcelable.Creator<InferenceHint> CREATOR = new Parcelable.Creator<InferenceHint>() {
        @Override
        public InferenceHint createFromParcel(Parcel _aidl_source) {
            InferenceHint _aidl_out = new InferenceHint();
            _aidl_out.readFromParcel(_aidl_source);
            return _aidl_out;
        }

        @Override
        public InferenceHint[] newArray(int _aidl_size) {
            return new InferenceHint[_aidl_size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
