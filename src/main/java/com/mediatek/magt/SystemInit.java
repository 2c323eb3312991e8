/*
 * Carries a client's initialization data across Binder: thread and process ids, version strings,
 * package name, render thread id, license and signature bytes, a death-listener binder, a feature
 * value and a retry count. Both directions use a size-prefixed layout. writeToParcel backfills the
 * block length after writing the fields, and readFromParcel reads the fields in the same order
 * until that length is consumed, then seeks to the block end. The field order in the two methods
 * must stay identical.
 */
package com.mediatek.magt;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public class SystemInit implements Parcelable {
    public int tid;
    public int pid;
    public String clientVersion;
    public String systemVersion;
    public String packageName;
    public int render_tid;
    public byte[] appLicense;
    public byte[] signature;
    public IBinder clientDeathListener;
    public int featureInst;
    public int retryCount;

    public SystemInit() {
    }

    public final void readFromParcel(Parcel _aidl_parcel) {
        int _aidl_start_pos = _aidl_parcel.dataPosition();
        int _aidl_parcelable_size = _aidl_parcel.readInt();
        // A negative size returns before the try block, so no field is read and the position stays
        // just after the size int.
        if (_aidl_parcelable_size < 0) return ;
        try {
            tid = _aidl_parcel.readInt();
            // Each check stops once the bytes consumed reach the declared size, so a shorter block
            // leaves later fields at 0 or null. For example, a block holding only the prefix, tid
            // and pid has size 12, and reading stops after pid.
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            pid = _aidl_parcel.readInt();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            clientVersion = _aidl_parcel.readString();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            systemVersion = _aidl_parcel.readString();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            packageName = _aidl_parcel.readString();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            render_tid = _aidl_parcel.readInt();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            appLicense = _aidl_parcel.createByteArray();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            signature = _aidl_parcel.createByteArray();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            // Returns null when the sender wrote a null clientDeathListener; otherwise it gives
            // the binder object the writer passed.
            clientDeathListener = _aidl_parcel.readStrongBinder();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            featureInst = _aidl_parcel.readInt();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
            retryCount = _aidl_parcel.readInt();
            if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return ;
        } finally {
            // Runs on every early return inside the try, so bytes left over from a longer block
            // are skipped and the parcel lands at the block end.
            _aidl_parcel.setDataPosition(_aidl_start_pos + _aidl_parcelable_size);
        }
    }

    @Override
    public final void writeToParcel(Parcel _aidl_parcel, int _aidl_flag) {
        int _aidl_start_pos = _aidl_parcel.dataPosition();
        // Placeholder for the block length, overwritten once the end position is known; the length
        // includes this prefix int itself.
        _aidl_parcel.writeInt(0);
        _aidl_parcel.writeInt(tid);
        _aidl_parcel.writeInt(pid);
        _aidl_parcel.writeString(clientVersion);
        _aidl_parcel.writeString(systemVersion);
        _aidl_parcel.writeString(packageName);
        _aidl_parcel.writeInt(render_tid);
        _aidl_parcel.writeByteArray(appLicense);
        _aidl_parcel.writeByteArray(signature);
        _aidl_parcel.writeStrongBinder(clientDeathListener);
        _aidl_parcel.writeInt(featureInst);
        _aidl_parcel.writeInt(retryCount);
        int _aidl_end_pos = _aidl_parcel.dataPosition();
        _aidl_parcel.setDataPosition(_aidl_start_pos);
        // The length written here is what readFromParcel compares against, so adding a field here
        // without a matching read shifts nothing, because the reader skips to the end.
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
