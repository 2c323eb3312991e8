package com.mediatek.magtext;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side proxy that sends app events over the remote binder.
 */
public final class AppEventCallbackProxy implements IAppEventCallback {
    public static IAppEventCallback defaultImpl;

    public final IBinder remote;

    public AppEventCallbackProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override
    public final void onAppEvent(String namespace, String tag, int appid, int event,
            int appAttr) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.mediatek.magtext.IAppEventCallback");
            data.writeString(namespace);
            data.writeString(tag);
            data.writeInt(appid);
            data.writeInt(event);
            data.writeInt(appAttr);
            // FLAG_ONEWAY: no reply and no wait. If the remote does not handle the code and
            // a default implementation is set, the event goes to it instead.
            if (this.remote.transact(2, data, null, IBinder.FLAG_ONEWAY)
                    || Stub.getDefaultImpl() == null) {
                return;
            }
            Stub.getDefaultImpl().onAppEvent(namespace, tag, appid, event,
                    appAttr);
        } finally {
            // The parcel is recycled on every path, including when the call throws.
            data.recycle();
        }
    }
}
