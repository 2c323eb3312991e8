/*
 * Defines a Binder interface with three calls: map a string to a signature string, map a string to
 * an int checksum, and return an int version. Stub.onTransact verifies the interface token, reads
 * the string argument where there is one, calls the abstract method, then writes a no-exception
 * marker followed by the result. The reading side must therefore consume the status before the
 * value. Default returns null or 0 from every call.
 */
package com.mediatek.magt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISignatureService extends IInterface
{
    /** Default implementation that does nothing. */
    public static class Default implements ISignatureService
    {
        @Override
        public String signString(String plain) {
            return null;
        }

        @Override
        public int computeChecksum(String plain) {
            return 0;
        }

        @Override
        public int getVersion() {
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements ISignatureService {
        /** Construct the stub and attach it to the interface. */
        public Stub() {
            attachInterface(this, "com.mediatek.magt.ISignatureService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int thisId, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (thisId) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.mediatek.magt.ISignatureService");
                    return true;
                case TRANSACTION_signString: {
                    data.enforceInterface("com.mediatek.magt.ISignatureService");
                    // readString yields null when the sender wrote a null string, so signString
                    // and computeChecksum implementations receive whatever was sent, null
                    // included.
                    String _arg0 = data.readString();
                    String res = signString(_arg0);
                    // The status marker precedes the result so the reading side can check for a
                    // remote exception before reading the returned string.
                    reply.writeNoException();
                    reply.writeString(res);
                    return true;
                }
                case TRANSACTION_computeChecksum: {
                    data.enforceInterface("com.mediatek.magt.ISignatureService");
                    String _arg0 = data.readString();
                    int res = computeChecksum(_arg0);
                    reply.writeNoException();
                    reply.writeInt(res);
                    return true;
                }
                case TRANSACTION_getVersion: {
                    data.enforceInterface("com.mediatek.magt.ISignatureService");
                    // getVersion takes no arguments, so only the token check precedes the call.
                    int res = getVersion();
                    reply.writeNoException();
                    reply.writeInt(res);
                    return true;
                }
                default: return super.onTransact(thisId, data, reply, flags);
            }
        }
    }

    String signString(String plain);
    int computeChecksum(String plain);
    int getVersion();

    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION and must match the sending side: signString is
     * +0, computeChecksum +1, and getVersion +2.
     */
    static final int TRANSACTION_signString = (android.os.IBinder.FIRST_CALL_TRANSACTION);
    static final int TRANSACTION_computeChecksum = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_getVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
}
