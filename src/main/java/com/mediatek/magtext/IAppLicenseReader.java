/*
 * Read-only Binder interface for license lookup, giving the version, hub name and license bytes
 * for a tag and file. Stub decodes codes 2, 3 and 4, the same codes IAppLicenseHub uses for these
 * three calls, while enforceInterface still requires this interface's own descriptor. asInterface
 * returns the local object or an AppLicenseReaderProxy, and Default returns 0 or null.
 */
package com.mediatek.magtext;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAppLicenseReader extends IInterface {
    byte[] getLicense(int tag, String file) throws RemoteException;

    String getHubName() throws RemoteException;

    int getVersion() throws RemoteException;

    abstract class Stub extends Binder implements IAppLicenseReader {
        /**
         * A null binder gives null, and an in-process object registered under this descriptor is
         * used directly. Any other binder is wrapped in a proxy.
         */
        public static IAppLicenseReader asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.mediatek.magtext.IAppLicenseReader");
            if (iin != null && iin instanceof IAppLicenseReader) {
                return (IAppLicenseReader) iin;
            }
            return new AppLicenseReaderProxy(binder);
        }

        public static IAppLicenseReader getDefaultImpl() {
            return AppLicenseReaderProxy.defaultImpl;
        }

        public Stub() {
            attachInterface(this, "com.mediatek.magtext.IAppLicenseReader");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 1598968902 equals IBinder.INTERFACE_TRANSACTION and is answered with the descriptor.
            // Codes not listed here are passed to Binder.
            if (code != 2) {
                if (code != 3) {
                    if (code != 4) {
                        if (code != 1598968902) {
                            return super.onTransact(code, data, reply, flags);
                        }
                        reply.writeString("com.mediatek.magtext.IAppLicenseReader");
                        return true;
                    }
                    data.enforceInterface("com.mediatek.magtext.IAppLicenseReader");
                    // Reads the tag and then the file, and a null result is written as a null
                    // array.
                    byte[] license = getLicense(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeByteArray(license);
                    return true;
                }
                data.enforceInterface("com.mediatek.magtext.IAppLicenseReader");
                String hubName = getHubName();
                reply.writeNoException();
                reply.writeString(hubName);
                return true;
            }
            data.enforceInterface("com.mediatek.magtext.IAppLicenseReader");
            int version = getVersion();
            reply.writeNoException();
            reply.writeInt(version);
            return true;
        }
    }

    class Default implements IAppLicenseReader {
        @Override
        public byte[] getLicense(int tag, String file) {
            return null;
        }

        @Override
        public String getHubName() {
            return null;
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
}
