/*
 * Carries callbacks about monitor state, sensitivity, local and full link-quality alarms, listener
 * add or remove results and service death across Binder, each callback (except the death notice)
 * carrying ints and an optional Bundle. A sender gets a Proxy2 from Stub.asInterface, and each
 * proxy call flattens its arguments into a Parcel and sends it one-way. The receiving Stub
 * subclass gets the Parcel in onTransact, reads the arguments back in the same order and calls the
 * matching method. Default does nothing, and Proxy2.defaultImpl is a single process-wide fallback,
 * set once through Stub.setDefaultImpl, that a proxy calls instead when transact returns false.
 */
package com.mediatek.networkpolicymanager.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INOSListener extends IInterface {
    void onListenerStateChanged(boolean isAdded, Bundle res) throws RemoteException;

    void onMonitorFullLinkQualityAlarm(int networkType, int linkQuality, Bundle res) throws RemoteException;

    void onMonitorLocalLinkQualityAlarm(int networkType, int linkQuality, Bundle res) throws RemoteException;

    void onMonitorSensitivityChanged(int networkType, int sensitivity, Bundle res) throws RemoteException;

    void onMonitorStateChanged(int networkType, int monitorState, Bundle res) throws RemoteException;

    void onServiceDie() throws RemoteException;

    /**
     * Every callback is a no-op and asBinder returns null, so it can serve as a local listener or
     * as the fallback for setDefaultImpl, but it has no binder to hand to another process.
     */
    class Default implements INOSListener {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.mediatek.networkpolicymanager.sdk.INOSListener
        public void onMonitorStateChanged(int networkType, int monitorState, Bundle res) {
        }

        @Override // com.mediatek.networkpolicymanager.sdk.INOSListener
        public void onMonitorSensitivityChanged(int networkType, int sensitivity, Bundle res) {
        }

        @Override // com.mediatek.networkpolicymanager.sdk.INOSListener
        public void onMonitorLocalLinkQualityAlarm(int networkType, int linkQuality, Bundle res) {
        }

        @Override // com.mediatek.networkpolicymanager.sdk.INOSListener
        public void onMonitorFullLinkQualityAlarm(int networkType, int linkQuality, Bundle res) {
        }

        @Override // com.mediatek.networkpolicymanager.sdk.INOSListener
        public void onListenerStateChanged(boolean isAdded, Bundle res) {
        }

        @Override // com.mediatek.networkpolicymanager.sdk.INOSListener
        public void onServiceDie() {
        }
    }

    public static abstract class Stub extends Binder implements INOSListener {
        /**
         * The interface token. Each proxy call writes it first, enforceInterface checks it on
         * arrival, and asInterface uses it to look for a local object, so both sides must use the
         * same string.
         */
        private static final String DESCRIPTOR = "com.mediatek.networkpolicymanager.sdk.INOSListener";
        /**
         * Transaction codes are the wire identity of each method, and the proxy and onTransact
         * must agree on them; renumbering breaks peers built with the old values. No method here
         * uses code 5, so a transaction with that code falls through to Binder.onTransact.
         */
        static final int TRANSACTION_onListenerStateChanged = 6;
        static final int TRANSACTION_onMonitorFullLinkQualityAlarm = 4;
        static final int TRANSACTION_onMonitorLocalLinkQualityAlarm = 3;
        static final int TRANSACTION_onMonitorSensitivityChanged = 2;
        static final int TRANSACTION_onMonitorStateChanged = 1;
        static final int TRANSACTION_onServiceDie = 7;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on the same
            // binder in this process returns it, and asInterface then skips the proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null. A binder in this process whose local interface implements INOSListener
         * is returned as is, so calls on it are plain Java calls. Any other binder is wrapped in a
         * new Proxy2 on every call.
         */
        public static INOSListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof INOSListener)) {
                return new Proxy2(obj);
            }
            return (INOSListener) iin;
        }

        public static INOSListener getDefaultImpl() {
            return Proxy2.defaultImpl;
        }

        /**
         * Only one fallback can ever be set. A second call throws IllegalStateException even when
         * impl is null. A null impl on the first call returns false and leaves the slot empty, so
         * a later call can still fill it. Nothing synchronizes this check-then-set.
         */
        public static boolean setDefaultImpl(INOSListener impl) {
            if (Proxy2.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl == null) {
                return false;
            }
            Proxy2.defaultImpl = impl;
            return true;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bundle _arg2;
            Bundle _arg22;
            Bundle _arg23;
            Bundle _arg24;
            Bundle _arg25;
            switch (code) {
                case TRANSACTION_onServiceDie /* 7 */:
                    // enforceInterface throws SecurityException when the token in the Parcel does
                    // not match, so the callback is never called for a wrong interface.
                    data.enforceInterface(DESCRIPTOR);
                    onServiceDie();
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    switch (code) {
                        case TRANSACTION_onMonitorStateChanged /* 1 */:
                            data.enforceInterface(DESCRIPTOR);
                            int _arg0 = data.readInt();
                            int _arg1 = data.readInt();
                            if (data.readInt() != 0) {
                                _arg25 = Bundle.CREATOR.createFromParcel(data);
                            } else {
                                _arg25 = null;
                            }
                            onMonitorStateChanged(_arg0, _arg1, _arg25);
                            return true;
                        case TRANSACTION_onMonitorSensitivityChanged /* 2 */:
                            data.enforceInterface(DESCRIPTOR);
                            int _arg02 = data.readInt();
                            int _arg12 = data.readInt();
                            if (data.readInt() != 0) {
                                _arg24 = Bundle.CREATOR.createFromParcel(data);
                            } else {
                                _arg24 = null;
                            }
                            onMonitorSensitivityChanged(_arg02, _arg12, _arg24);
                            return true;
                        case TRANSACTION_onMonitorLocalLinkQualityAlarm /* 3 */:
                            data.enforceInterface(DESCRIPTOR);
                            int _arg03 = data.readInt();
                            int _arg13 = data.readInt();
                            if (data.readInt() != 0) {
                                _arg23 = Bundle.CREATOR.createFromParcel(data);
                            } else {
                                _arg23 = null;
                            }
                            onMonitorLocalLinkQualityAlarm(_arg03, _arg13, _arg23);
                            return true;
                        case TRANSACTION_onMonitorFullLinkQualityAlarm /* 4 */:
                            data.enforceInterface(DESCRIPTOR);
                            int _arg04 = data.readInt();
                            int _arg14 = data.readInt();
                            if (data.readInt() != 0) {
                                _arg22 = Bundle.CREATOR.createFromParcel(data);
                            } else {
                                _arg22 = null;
                            }
                            onMonitorFullLinkQualityAlarm(_arg04, _arg14, _arg22);
                            return true;
                        case TRANSACTION_onListenerStateChanged /* 6 */:
                            data.enforceInterface(DESCRIPTOR);
                            // The boolean travels as an int, and any non-zero value reads as true,
                            // matching the 1 or 0 that the proxy writes.
                            boolean _arg05 = data.readInt() != 0;
                            if (data.readInt() != 0) {
                                _arg2 = Bundle.CREATOR.createFromParcel(data);
                            } else {
                                _arg2 = null;
                            }
                            onListenerStateChanged(_arg05, _arg2);
                            return true;
                        default:
                            return super.onTransact(code, data, reply, flags);
                    }
            }
        }

        public static class Proxy2 implements INOSListener {
            /**
             * Shared by all Proxy2 instances and read through Stub.getDefaultImpl. While it is
             * null, a transact that returns false is simply dropped.
             */
            public static INOSListener defaultImpl;
            /**
             * Every call is sent to this binder, and asBinder hands it back so the proxy itself
             * can be written into another Parcel.
             */
            private IBinder remote;

            public Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.mediatek.networkpolicymanager.sdk.INOSListener
            public void onMonitorStateChanged(int networkType, int monitorState, Bundle res) throws RemoteException {
                // Parcel.obtain takes a pooled parcel. The finally block recycles it on every
                // path, including when transact throws RemoteException or the fallback throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(networkType);
                    _data.writeInt(monitorState);
                    // Example: a null res is sent as token, networkType, monitorState, 0; a
                    // non-null res is sent as the same two ints, then 1, then the Bundle contents.
                    // This is the layout that case 1 of onTransact reads.
                    if (res != null) {
                        _data.writeInt(1);
                        res.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // With FLAG_ONEWAY and no reply Parcel, transact does not
                    // wait for the remote. The fallback runs only when transact returns false and
                    // a fallback is set.
                    if (this.remote.transact(Stub.TRANSACTION_onMonitorStateChanged, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().onMonitorStateChanged(networkType, monitorState, res);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.mediatek.networkpolicymanager.sdk.INOSListener
            public void onMonitorSensitivityChanged(int networkType, int sensitivity, Bundle res) throws RemoteException {
                // Same one-way layout as onMonitorStateChanged under code 2; the receiver reads
                // sensitivity as the second int.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(networkType);
                    _data.writeInt(sensitivity);
                    if (res != null) {
                        _data.writeInt(1);
                        res.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(Stub.TRANSACTION_onMonitorSensitivityChanged, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().onMonitorSensitivityChanged(networkType, sensitivity, res);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.mediatek.networkpolicymanager.sdk.INOSListener
            public void onMonitorLocalLinkQualityAlarm(int networkType, int linkQuality, Bundle res) throws RemoteException {
                // Code 3 carries the local alarm; the receiver tells it apart from the full alarm
                // only by this code, since both send the same argument shape.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(networkType);
                    _data.writeInt(linkQuality);
                    if (res != null) {
                        _data.writeInt(1);
                        res.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(Stub.TRANSACTION_onMonitorLocalLinkQualityAlarm, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().onMonitorLocalLinkQualityAlarm(networkType, linkQuality, res);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.mediatek.networkpolicymanager.sdk.INOSListener
            public void onMonitorFullLinkQualityAlarm(int networkType, int linkQuality, Bundle res) throws RemoteException {
                // Code 4 carries the full alarm, with the same token, two ints, flag and optional
                // Bundle as the local alarm.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(networkType);
                    _data.writeInt(linkQuality);
                    if (res != null) {
                        _data.writeInt(1);
                        res.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(Stub.TRANSACTION_onMonitorFullLinkQualityAlarm, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().onMonitorFullLinkQualityAlarm(networkType, linkQuality, res);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.mediatek.networkpolicymanager.sdk.INOSListener
            public void onListenerStateChanged(boolean isAdded, Bundle res) throws RemoteException {
                // One int less than the other callbacks: isAdded replaces the two ints, and then
                // comes the Bundle flag.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Parcel carries the boolean here as an int, 1 for true and 0 for false.
                    _data.writeInt(isAdded ? 1 : 0);
                    if (res != null) {
                        _data.writeInt(1);
                        res.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(Stub.TRANSACTION_onListenerStateChanged, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().onListenerStateChanged(isAdded, res);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.mediatek.networkpolicymanager.sdk.INOSListener
            public void onServiceDie() throws RemoteException {
                // Only the interface token is sent, so the receiving case reads no arguments
                // before calling onServiceDie.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.remote.transact(Stub.TRANSACTION_onServiceDie, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().onServiceDie();
                    }
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
