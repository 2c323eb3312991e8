/*
 * Defines the Binder contract for a policy service: a version check, starting a booster from a
 * BoosterInfo, starting a fast switch and reading its result from a FastSwitchInfo, and
 * registering a FastSwitchListener. Callers get a Proxy2 from Stub.asInterface. Each proxy method
 * writes the interface token and its arguments into a Parcel and transacts with a fixed code from
 * 1 to 5; the service's Stub subclass decodes these in onTransact and calls the real method.
 * versionSupported, startBooster and getFastSwitchResult wait for a reply holding an exception
 * status and a result, while registerFastSwitchCallback and startFastSwitch are one-way.
 * Proxy2.defaultImpl is a fallback used when transact returns false.
 */
package com.mediatek.networkpolicymanager.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.mediatek.networkpolicymanager.sdk.booster.BoosterInfo;
import com.mediatek.networkpolicymanager.sdk.fastswitch.FastSwitchInfo;
import com.mediatek.networkpolicymanager.sdk.fastswitch.FastSwitchListener;

public interface INetworkPolicyService extends IInterface {
    int getFastSwitchResult(FastSwitchInfo fastSwitchInfo) throws RemoteException;

    void registerFastSwitchCallback(FastSwitchListener listener, Bundle info) throws RemoteException;

    boolean startBooster(BoosterInfo boosterInfo) throws RemoteException;

    void startFastSwitch(FastSwitchInfo fastSwitchInfo) throws RemoteException;

    int versionSupported(String verInfo) throws RemoteException;

    /**
     * Returns 0 from versionSupported and getFastSwitchResult, false from startBooster, and a null
     * binder. A caller cannot tell its answers apart from a service that really answers 0 or
     * false.
     */
    public class Default implements INetworkPolicyService {
        @Override // com.mediatek.networkpolicymanager.sdk.INetworkPolicyService
        public int versionSupported(String verInfo) {
            return 0;
        }

        @Override // com.mediatek.networkpolicymanager.sdk.INetworkPolicyService
        public void startFastSwitch(FastSwitchInfo fastSwitchInfo) {
        }

        @Override // com.mediatek.networkpolicymanager.sdk.INetworkPolicyService
        public boolean startBooster(BoosterInfo boosterInfo) {
            return false;
        }

        @Override // com.mediatek.networkpolicymanager.sdk.INetworkPolicyService
        public void registerFastSwitchCallback(FastSwitchListener listener, Bundle info) {
        }

        @Override // com.mediatek.networkpolicymanager.sdk.INetworkPolicyService
        public int getFastSwitchResult(FastSwitchInfo fastSwitchInfo) {
            return 0;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements INetworkPolicyService {

        /**
         * The same literal token is used here, in the constructor, in onTransact and in every
         * proxy call. A peer must use exactly this string, or enforceInterface rejects the call
         * and asInterface never finds a local object.
         */
        public static INetworkPolicyService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.mediatek.networkpolicymanager.INetworkPolicyService");
            if (iin == null || !(iin instanceof INetworkPolicyService)) {
                return new Proxy2(obj);
            }
            return (INetworkPolicyService) iin;
        }

        /**
         * This Stub has no setter, so the fallback is set only by assigning Proxy2.defaultImpl
         * directly.
         */
        public static INetworkPolicyService getDefaultImpl() {
            return Proxy2.defaultImpl;
        }

        public Stub() {
            attachInterface(this, "com.mediatek.networkpolicymanager.INetworkPolicyService");
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            BoosterInfo _arg02;
            Bundle _arg1;
            FastSwitchInfo _arg03;
            FastSwitchInfo _arg04;
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.mediatek.networkpolicymanager.INetworkPolicyService");
                    return true;
                default:
                    switch (code) {
                        case 1:
                            data.enforceInterface("com.mediatek.networkpolicymanager.INetworkPolicyService");
                            // The version string is read straight from the Parcel, so a null sent
                            // by the proxy arrives here as null.
                            int _result = versionSupported(data.readString());
                            reply.writeNoException();
                            reply.writeInt(_result);
                            return true;
                        case 2:
                            data.enforceInterface("com.mediatek.networkpolicymanager.INetworkPolicyService");
                            if (data.readInt() != 0) {
                                _arg02 = BoosterInfo.CREATOR.createFromParcel(data);
                            } else {
                                _arg02 = null;
                            }
                            boolean _result2 = startBooster(_arg02);
                            reply.writeNoException();
                            // The boolean result goes back as 1 or 0, and the proxy's != 0 test
                            // turns it back into a boolean.
                            reply.writeInt(_result2 ? 1 : 0);
                            return true;
                        case 3:
                            data.enforceInterface("com.mediatek.networkpolicymanager.INetworkPolicyService");
                            // The listener comes first as a strong binder, then the Bundle flag,
                            // then the Bundle. This read order must stay in step with the proxy's
                            // write order.
                            FastSwitchListener _arg05 = FastSwitchListener.FastSwitchListenerStub.asInterface(data.readStrongBinder());
                            if (data.readInt() != 0) {
                                _arg1 = Bundle.CREATOR.createFromParcel(data);
                            } else {
                                _arg1 = null;
                            }
                            registerFastSwitchCallback(_arg05, _arg1);
                            return true;
                        case 4:
                            data.enforceInterface("com.mediatek.networkpolicymanager.INetworkPolicyService");
                            if (data.readInt() != 0) {
                                _arg03 = FastSwitchInfo.CREATOR.createFromParcel(data);
                            } else {
                                _arg03 = null;
                            }
                            startFastSwitch(_arg03);
                            return true;
                        case 5:
                            data.enforceInterface("com.mediatek.networkpolicymanager.INetworkPolicyService");
                            if (data.readInt() != 0) {
                                _arg04 = FastSwitchInfo.CREATOR.createFromParcel(data);
                            } else {
                                _arg04 = null;
                            }
                            int _result3 = getFastSwitchResult(_arg04);
                            reply.writeNoException();
                            reply.writeInt(_result3);
                            return true;
                        default:
                            return super.onTransact(code, data, reply, flags);
                    }
            }
        }

        public static class Proxy2 implements INetworkPolicyService {
            /**
             * Shared by every proxy in the process; while it is null, a transact that returns
             * false is not retried locally.
             */
            public static INetworkPolicyService defaultImpl;
            private IBinder remote;

            public Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.mediatek.networkpolicymanager.sdk.INetworkPolicyService
            public int versionSupported(String verInfo) throws RemoteException {
                // Two pooled parcels are used: _data for the arguments and _reply for the answer.
                // Both are recycled in finally, on success and on any exception.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.mediatek.networkpolicymanager.INetworkPolicyService");
                    _data.writeString(verInfo);
                    // Flags 0 makes transact wait until the service's onTransact has returned.
                    // readException rethrows any exception the service wrote into the reply, and
                    // only then is the int result read. The fallback is used only when transact
                    // returns false and a fallback is set.
                    if (this.remote.transact(1, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return Stub.getDefaultImpl().versionSupported(verInfo);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.mediatek.networkpolicymanager.sdk.INetworkPolicyService
            public boolean startBooster(BoosterInfo boostInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.mediatek.networkpolicymanager.INetworkPolicyService");
                    if (boostInfo != null) {
                        _data.writeInt(1);
                        boostInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(2, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // Example: a reply int of 1 gives true and a reply int of 0 gives false.
                        return _reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().startBooster(boostInfo);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.mediatek.networkpolicymanager.sdk.INetworkPolicyService
            public void registerFastSwitchCallback(FastSwitchListener lisener, Bundle info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.mediatek.networkpolicymanager.INetworkPolicyService");
                    // A null listener is written as a null binder, so the Bundle flag still sits
                    // in the position the service expects.
                    _data.writeStrongBinder(lisener != null ? lisener.asBinder() : null);
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // One-way with no reply parcel, so the caller does not learn whether
                    // registration worked, and no exception from the service comes back.
                    if (this.remote.transact(3, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().registerFastSwitchCallback(lisener, info);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.mediatek.networkpolicymanager.sdk.INetworkPolicyService
            public void startFastSwitch(FastSwitchInfo fastSwitchInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.mediatek.networkpolicymanager.INetworkPolicyService");
                    if (fastSwitchInfo != null) {
                        _data.writeInt(1);
                        fastSwitchInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // One-way like registerFastSwitchCallback; the call returns without waiting
                    // for the service to act on the request.
                    if (this.remote.transact(4, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().startFastSwitch(fastSwitchInfo);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.mediatek.networkpolicymanager.sdk.INetworkPolicyService
            public int getFastSwitchResult(FastSwitchInfo fastSwitchInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.mediatek.networkpolicymanager.INetworkPolicyService");
                    if (fastSwitchInfo != null) {
                        _data.writeInt(1);
                        fastSwitchInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Same blocking reply handling as versionSupported: the status is checked
                    // first, then the int result under code 5.
                    if (this.remote.transact(5, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return Stub.getDefaultImpl().getFastSwitchResult(fastSwitchInfo);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
