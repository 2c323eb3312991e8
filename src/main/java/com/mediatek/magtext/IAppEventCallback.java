/*
 * Binder interface for a one-method event callback. Stub is the receiving side that unpacks
 * transaction 2 into onAppEvent, asInterface gives callers either the in-process object or an
 * AppEventCallbackProxy, and Default's onAppEvent does nothing.
 */
package com.mediatek.magtext;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAppEventCallback extends IInterface {
    void onAppEvent(String namespace, String tag, int appid, int event, int appAttr) throws RemoteException;

    abstract class Stub extends Binder implements IAppEventCallback {
        /**
         * A null binder gives null, and a same-process object registered under this descriptor is
         * returned directly, so no parceling happens. Any other binder is wrapped in a proxy.
         */
        public static IAppEventCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.mediatek.magtext.IAppEventCallback");
            if (iin != null && iin instanceof IAppEventCallback) {
                return (IAppEventCallback) iin;
            }
            return new AppEventCallbackProxy(binder);
        }

        public static IAppEventCallback getDefaultImpl() {
            return AppEventCallbackProxy.defaultImpl;
        }

        public Stub() {
            attachInterface(this, "com.mediatek.magtext.IAppEventCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 2 is onAppEvent. INTERFACE_TRANSACTION is the Binder interface query, which replies
            // with the descriptor.
            if (code != 2) {
                if (code != IBinder.INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("com.mediatek.magtext.IAppEventCallback");
                return true;
            }
            // Arguments are read in the same order the proxy writes them, and no reply is written,
            // which matches the proxy's one-way call.
            data.enforceInterface("com.mediatek.magtext.IAppEventCallback");
            onAppEvent(data.readString(), data.readString(), data.readInt(), data.readInt(), data.readInt());
            return true;
        }
    }

    class Default implements IAppEventCallback {
        @Override
        public void onAppEvent(String namespace, String tag, int appid, int event, int appAttr) {}

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
