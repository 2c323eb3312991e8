/*
 * Defines a Binder interface for reporting per-frame data: a shared file descriptor, frame state
 * changes, frame timing, and detailed per-component timing. Stub.onTransact checks the interface
 * token, reads the arguments from the incoming Parcel in declaration order, and calls the matching
 * abstract method, which a service subclass implements. None of the four calls writes reply data.
 * Default supplies no-op methods, and its asBinder returns null, so it cannot serve as a remote
 * object.
 */
package com.mediatek.magt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IFrameSync extends IInterface
{
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IFrameSync {
        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registers this object under the descriptor string, so queryLocalInterface with the
            // same descriptor returns this instance, and INTERFACE_TRANSACTION replies with that
            // same string.
            attachInterface(this, "com.mediatek.magt.IFrameSync");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int thisId, Parcel data, Parcel reply, int flags) throws RemoteException {
            ParcelFileDescriptor _arg1;
            // Each case must read values in exactly the order the caller wrote them; a mismatched
            // order would assign values to the wrong parameters, for example swapping the two long
            // durations.
            switch (thisId) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.mediatek.magt.IFrameSync");
                    return true;
                case TRANSACTION_submitFrameFd:
                    data.enforceInterface("com.mediatek.magt.IFrameSync");
                    int _arg0 = data.readInt();
                    // A leading int works as a presence flag: nonzero means a ParcelFileDescriptor
                    // follows, and zero yields null, so submitFrameFd implementations must accept
                    // a null descriptor.
                    _arg1 = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                    int _arg2 = data.readInt();
                    // Returning true without writing to reply means the caller gets back neither a
                    // result nor an exception status for any of these frame calls.
                    submitFrameFd(_arg0, _arg1, _arg2);
                    return true;
                case TRANSACTION_recordFrameTime:
                    data.enforceInterface("com.mediatek.magt.IFrameSync");
                    recordFrameTime(data.readInt(), data.readInt(), data.readInt(), data.readInt(),
                            data.readLong(), data.readLong());
                    return true;
                case TRANSACTION_recordFrameDetails:
                    data.enforceInterface("com.mediatek.magt.IFrameSync");
                    recordFrameDetails(data.readInt(), data.readInt(), data.readInt(), data.readInt(),
                            data.readLong(), data.readLong(), data.readInt(), data.readLong());
                    return true;
                case TRANSACTION_setFrameState:
                    data.enforceInterface("com.mediatek.magt.IFrameSync");
                    setFrameState(data.readInt(), data.readInt(), data.readInt());
                    return true;
                default:
                    // Codes not handled above fall through to Binder's own handling, which returns
                    // false for codes it does not recognize.
                    return super.onTransact(thisId, data, reply, flags);
            }
        }
    }

    /** Default implementation that does nothing. */
    public static class Default implements IFrameSync
    {
        @Override
        public void submitFrameFd(int connectApi, ParcelFileDescriptor shareFd, int layerId) {
        }

        @Override
        public void setFrameState(int layerId, int index, int opcode) {
        }

        @Override
        public void recordFrameTime(int layerId, int start, int end, int stage,
                long consumePresent, long consumeRender) {
        }

        @Override
        public void recordFrameDetails(int layerId, int start, int end, int stage,
                long consumePresent, long consumeRender, int componentId, long consumeValue) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    void submitFrameFd(int connectApi, ParcelFileDescriptor shareFd, int layerId);
    void setFrameState(int layerId, int index, int opcode);
    void recordFrameTime(int layerId, int start, int end, int stage,
            long consumePresent, long consumeRender);
    void recordFrameDetails(int layerId, int start, int end, int stage,
            long consumePresent, long consumeRender, int componentId, long consumeValue);

    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION and must match the sending side:
     * recordFrameTime is +0, submitFrameFd +1, recordFrameDetails +2, and setFrameState +3.
     */
    static final int TRANSACTION_submitFrameFd = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_setFrameState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_recordFrameTime = (android.os.IBinder.FIRST_CALL_TRANSACTION);
    static final int TRANSACTION_recordFrameDetails = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
}
