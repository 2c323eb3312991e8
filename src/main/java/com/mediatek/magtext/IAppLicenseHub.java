/*
 * Binder interface for a license hub that reports status, version and name, returns license bytes
 * for a tag and file, and installs license bytes. Stub decodes incoming transactions by code and
 * writes each result after the no-exception marker. Default returns 0 or null from its methods.
 * Unlike the other interfaces here, this Stub has no asInterface.
 */
package com.mediatek.magtext;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAppLicenseHub extends IInterface {
    int getStatus() throws RemoteException;

    byte[] getLicense(int tag, String file) throws RemoteException;

    String getHubName() throws RemoteException;

    int getVersion() throws RemoteException;

    int installLicense(int tag, String file, byte[] crack) throws RemoteException;

    abstract class Stub extends Binder implements IAppLicenseHub {
        /**
         * Reads the static default held on AppLicenseHubProxy, and this Stub never calls it
         * itself.
         */
        public static IAppLicenseHub getDefaultImpl() {
            return AppLicenseHubProxy.defaultImpl;
        }

        /**
         * Registering the descriptor lets queryLocalInterface return this object to callers in the
         * same process.
         */
        public Stub() {
            attachInterface(this, "com.mediatek.magtext.IAppLicenseHub");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code map: 2 is getVersion, 3 getHubName, 4 getLicense, 12 installLicense and 13
            // getStatus. 1598968902 is the value of IBinder.INTERFACE_TRANSACTION and replies with
            // the descriptor, and any other code goes to Binder.
            if (code != 2) {
                if (code != 3) {
                    if (code != 4) {
                        if (code != 12) {
                            if (code != 13) {
                                if (code != 1598968902) {
                                    return super.onTransact(code, data, reply, flags);
                                }
                                reply.writeString("com.mediatek.magtext.IAppLicenseHub");
                                return true;
                            }
                            data.enforceInterface("com.mediatek.magtext.IAppLicenseHub");
                            int status = getStatus();
                            reply.writeNoException();
                            reply.writeInt(status);
                            return true;
                        }
                        data.enforceInterface("com.mediatek.magtext.IAppLicenseHub");
                        // The caller must write the tag int, then the file string, then the byte
                        // array. createByteArray gives null when a null array was written.
                        int result = installLicense(data.readInt(), data.readString(), data.createByteArray());
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    }
                    data.enforceInterface("com.mediatek.magtext.IAppLicenseHub");
                    byte[] license = getLicense(data.readInt(), data.readString());
                    reply.writeNoException();
                    // A null license is written as a null array, which the reading side gets back
                    // as null.
                    reply.writeByteArray(license);
                    return true;
                }
                data.enforceInterface("com.mediatek.magtext.IAppLicenseHub");
                String hubName = getHubName();
                reply.writeNoException();
                reply.writeString(hubName);
                return true;
            }
            data.enforceInterface("com.mediatek.magtext.IAppLicenseHub");
            int version = getVersion();
            reply.writeNoException();
            reply.writeInt(version);
            return true;
        }
    }

    /**
     * Fallback whose methods return 0 or null. Its asBinder is null because it is not backed by a
     * Binder.
     */
    class Default implements IAppLicenseHub {
        @Override
        public int getStatus() {
            return 0;
        }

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
        public int installLicense(int tag, String file, byte[] crack) {
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
