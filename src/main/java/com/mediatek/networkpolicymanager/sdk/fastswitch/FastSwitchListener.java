/*
 * Two one-way Binder callbacks, a ready signal and a switch-info update, sent between processes in
 * the usual Android stub/proxy pattern. The proxy turns each call into a Parcel and a transaction
 * code, and the stub's onTransact turns that Parcel back into a call on the local implementation.
 * Both sides must agree on three things: the descriptor string, the codes (1 for
 * onSwitchInfoChanged, 2 for onFastSwitchReady) and the Parcel layout, which is an interface
 * token, an int presence flag, then the FastSwitchInfo body.
 */
package com.mediatek.networkpolicymanager.sdk.fastswitch;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface FastSwitchListener extends IInterface {
    void onFastSwitchReady();

    void onSwitchInfoChanged(FastSwitchInfo fastSwitchInfo);

    public static abstract class FastSwitchListenerStub extends Binder implements FastSwitchListener {
        public FastSwitchListenerStub() {
            // Registering this object under the descriptor is what lets queryLocalInterface in
            // asInterface find it when caller and stub share a process.
            attachInterface(this, "com.mediatek.networkpolicymanager.fastswitch.IFastSwitchListener");
        }

        public static FastSwitchListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.mediatek.networkpolicymanager.fastswitch.IFastSwitchListener");
            // A same-process binder yields the stub itself, so calls are direct. Any other binder
            // is wrapped in a proxy that marshals each call into a transaction.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof FastSwitchListener)) ? new FastSwitchListenerProxy(iBinder) : (FastSwitchListener) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface("com.mediatek.networkpolicymanager.fastswitch.IFastSwitchListener");
                // The int read first must match the presence flag the proxy writes. Zero delivers
                // null to the listener, and any other value means a FastSwitchInfo body follows.
                onSwitchInfoChanged(data.readInt() != 0 ? FastSwitchInfo.CREATOR.createFromParcel(data) : null);
                return true;
            } else if (code == 2) {
                data.enforceInterface("com.mediatek.networkpolicymanager.fastswitch.IFastSwitchListener");
                onFastSwitchReady();
                return true;
            } else if (code != IBinder.INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // INTERFACE_TRANSACTION asks which interface this binder implements, so the
                // descriptor is written to the reply.
                reply.writeString("com.mediatek.networkpolicymanager.fastswitch.IFastSwitchListener");
                return true;
            }
        }

        public static final class FastSwitchListenerProxy implements FastSwitchListener {
            public final IBinder mRemote;

            public FastSwitchListenerProxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override // android.os.IInterface
            public final IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public final void onFastSwitchReady() {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.mediatek.networkpolicymanager.fastswitch.IFastSwitchListener");
                    // FLAG_ONEWAY with a null reply Parcel means the caller neither blocks nor
                    // learns whether the listener ran.
                    this.mRemote.transact(2, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    // the remote listener is gone, nothing left to notify
                } finally {
                    data.recycle();
                }
            }

            @Override
            public final void onSwitchInfoChanged(FastSwitchInfo fastSwitchInfo) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.mediatek.networkpolicymanager.fastswitch.IFastSwitchListener");
                    // The 1/0 flag lets the receiving stub tell a null argument apart from a
                    // parceled object.
                    if (fastSwitchInfo != null) {
                        data.writeInt(1);
                        fastSwitchInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    // the remote listener is gone, nothing left to notify
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
