/*
 * Binder interface for an extension service that maps interface names to binders, registers
 * IAppEventCallback listeners, and offers a mode query, a feature check and a property setter.
 * Stub decodes codes 201 to 207 and, for every call except setProperty, replies with the
 * no-exception marker followed by the result. asInterface returns the local object or a
 * MagtExtensionProxy, and Default returns 0 or null everywhere.
 */
package com.mediatek.magtext;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMagtExtension extends IInterface {
    int registerService(String ifaceName, IBinder service) throws RemoteException;

    IBinder getService(String ifaceName) throws RemoteException;

    int unregisterCallback(IAppEventCallback callback) throws RemoteException;

    int registerCallback(IAppEventCallback callback) throws RemoteException;

    int getMode() throws RemoteException;

    int checkFeature(String implName) throws RemoteException;

    void setProperty(String key, String attrib) throws RemoteException;

    abstract class Stub extends Binder implements IMagtExtension {
        /**
         * A null binder gives null, and a same-process object registered under the descriptor is
         * returned as it is. Any other binder is wrapped in MagtExtensionProxy.
         */
        public static IMagtExtension asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.mediatek.magtext.IMagtExtension");
            if (iin != null && iin instanceof IMagtExtension) {
                return (IMagtExtension) iin;
            }
            return new MagtExtensionProxy(binder);
        }

        public static IMagtExtension getDefaultImpl() {
            return MagtExtensionProxy.defaultImpl;
        }

        public Stub() {
            attachInterface(this, "com.mediatek.magtext.IMagtExtension");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is handled after the switch by writing the descriptor, and
            // every other unknown code falls to Binder.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                switch (code) {
                    case 201:
                        {
                            data.enforceInterface("com.mediatek.magtext.IMagtExtension");
                            int result = getMode();
                            reply.writeNoException();
                            reply.writeInt(result);
                            return true;
                        }
                    case 202:
                        {
                            data.enforceInterface("com.mediatek.magtext.IMagtExtension");
                            // The incoming binder is converted with
                            // IAppEventCallback.Stub.asInterface, so a null binder reaches
                            // registerCallback as null and a remote one as an
                            // AppEventCallbackProxy.
                            int result = registerCallback(IAppEventCallback.Stub.asInterface(data.readStrongBinder()));
                            reply.writeNoException();
                            reply.writeInt(result);
                            return true;
                        }
                    case 203:
                        {
                            data.enforceInterface("com.mediatek.magtext.IMagtExtension");
                            // For a remote binder this builds a new proxy on each call, so it is
                            // never the same object that was passed to registerCallback. The
                            // wrapped binder is available through asBinder.
                            int result = unregisterCallback(IAppEventCallback.Stub.asInterface(data.readStrongBinder()));
                            reply.writeNoException();
                            reply.writeInt(result);
                            return true;
                        }
                    case 204:
                        // No reply data is written, not even the no-exception marker, so a caller
                        // that expects a reply reads nothing back.
                        data.enforceInterface("com.mediatek.magtext.IMagtExtension");
                        setProperty(data.readString(), data.readString());
                        return true;
                    case 205:
                        {
                            data.enforceInterface("com.mediatek.magtext.IMagtExtension");
                            // The service binder is passed raw under the given interface name,
                            // with no conversion.
                            int result = registerService(data.readString(), data.readStrongBinder());
                            reply.writeNoException();
                            reply.writeInt(result);
                            return true;
                        }
                    case 206:
                        {
                            data.enforceInterface("com.mediatek.magtext.IMagtExtension");
                            int result = checkFeature(data.readString());
                            reply.writeNoException();
                            reply.writeInt(result);
                            return true;
                        }
                    case 207:
                        {
                            data.enforceInterface("com.mediatek.magtext.IMagtExtension");
                            // A null result is written as a null binder reference.
                            IBinder service = getService(data.readString());
                            reply.writeNoException();
                            reply.writeStrongBinder(service);
                            return true;
                        }
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            reply.writeString("com.mediatek.magtext.IMagtExtension");
            return true;
        }
    }

    /**
     * Fallback that does nothing: each int method returns 0, and getService and asBinder return
     * null.
     */
    class Default implements IMagtExtension {
        @Override
        public int registerService(String ifaceName, IBinder service) {
            return 0;
        }

        @Override
        public IBinder getService(String ifaceName) {
            return null;
        }

        @Override
        public int unregisterCallback(IAppEventCallback callback) {
            return 0;
        }

        @Override
        public int registerCallback(IAppEventCallback callback) {
            return 0;
        }

        @Override
        public int getMode() {
            return 0;
        }

        @Override
        public int checkFeature(String implName) {
            return 0;
        }

        @Override
        public void setProperty(String key, String attrib) {}

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
