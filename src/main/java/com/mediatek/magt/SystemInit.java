package com.mediatek.magt;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Fields are written and read in declaration order. New fields must be appended at the end, so a
 * reader expecting fewer fields skips them through the size prefix.
 */
public class SystemInit implements Parcelable {
    public int flags;
    public int mode;
    public String name;
    public String path;
    public String token;
    public int level;
    public byte[] payload;
    public byte[] key;
    public IBinder callback;
    public int timeout;
    public int retryCount;

    public SystemInit() {
    }

    /**
     * Uses the same size-prefixed layout as InferenceHint. A short record leaves later fields
     * unchanged, and extra bytes in a longer record are skipped.
     */
    public final void readFromParcel(Parcel _aidl_parcel) {
        int _aidl_start_pos = _aidl_parcel.dataPosition();
        int _aidl_parcelable_size = _aidl_parcel.readInt();
        if (_aidl_parcelable_size < 0) return ;
        try {
            flags = _aidl_parcel.readInt();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            mode = _aidl_parcel.readInt();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            name = _aidl_parcel.readString();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            path = _aidl_parcel.readString();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            token = _aidl_parcel.readString();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            level = _aidl_parcel.readInt();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            // createByteArray returns null when the writer passed a null array.
            payload = _aidl_parcel.createByteArray();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            key = _aidl_parcel.createByteArray();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            callback = _aidl_parcel.readStrongBinder();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            timeout = _aidl_parcel.readInt();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            retryCount = _aidl_parcel.readInt();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
        } finally {
            _aidl_parcel.setDataPosition(_aidl_start_pos + _aidl_parcelable_size);
        }
    }

    @Override
    public final void writeToParcel(Parcel _aidl_parcel, int _aidl_flag) {
        int _aidl_start_pos = _aidl_parcel.dataPosition();
        // Size placeholder. Strings and byte arrays vary in length, so the size comes from the
        // stream positions rather than a constant.
        _aidl_parcel.writeInt(0);
        _aidl_parcel.writeInt(flags);
        _aidl_parcel.writeInt(mode);
        _aidl_parcel.writeString(name);
        _aidl_parcel.writeString(path);
        _aidl_parcel.writeString(token);
        _aidl_parcel.writeInt(level);
        _aidl_parcel.writeByteArray(payload);
        _aidl_parcel.writeByteArray(key);
        _aidl_parcel.writeStrongBinder(callback);
        _aidl_parcel.writeInt(timeout);
        _aidl_parcel.writeInt(retryCount);
        int _aidl_end_pos = _aidl_parcel.dataPosition();
        _aidl_parcel.setDataPosition(_aidl_start_pos);
        // Patches the placeholder with the byte count from the size int through retryCount.
        _aidl_parcel.writeInt(_aidl_end_pos - _aidl_start_pos);
        _aidl_parcel.setDataPosition(_aidl_end_pos);
    }

    public static final Parcelable.Creator<SystemInit> CREATOR = new Parcelable.Creator<SystemInit>() {
        @Override
        public SystemInit createFromParcel(Parcel _aidl_source) {
            SystemInit _aidl_out = new SystemInit();
            _aidl_out.readFromParcel(_aidl_source);
            return _aidl_out;
        }

        @Override
        public SystemInit[] newArray(int _aidl_size) {
            return new SystemInit[_aidl_size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
