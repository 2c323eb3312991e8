/*
 * Client-side Binder proxy for IMagtExtension, covering a name-to-binder service registry, app
 * event callback registration, mode and feature queries, and a property setter. Binder arguments,
 * either a service object or a callback's binder, travel as strong binder references, so the
 * remote can call back into the caller's process. Every call except setProperty blocks and reads
 * the remote's exception status before an int or binder result. setProperty is sent one-way. Each
 * call falls back to Stub.getDefaultImpl() only when the remote leaves its code unhandled.
 */
package com.mediatek.magtext;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder proxy for {@link IMagtExtension}. If the remote side does not handle a
 * transaction, the call goes to the default implementation when one is set.
 */
public final class MagtExtensionProxy implements IMagtExtension {
   public final IBinder remote;
   public static IMagtExtension defaultImpl;

   public MagtExtensionProxy(IBinder remote) {
      this.remote = remote;
   }

   @Override
   public IBinder asBinder() {
      return this.remote;
   }

   @Override
   public int registerService(String name, IBinder service) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      int result;
      try {
         _data.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
         _data.writeString(name);
         // Writing a strong binder lets the remote hold and call service directly; the name is
         // written first because the remote reads in that order.
         _data.writeStrongBinder(service);
         boolean _status = this.remote.transact(205, _data, _reply, 0);
         if (_status || Stub.getDefaultImpl() == null) {
            _reply.readException();
            result = _reply.readInt();
            return result;
         }

         result = Stub.getDefaultImpl().registerService(name, service);
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   @Override
   public IBinder getService(String name) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      IBinder result;
      try {
         _data.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
         _data.writeString(name);
         boolean _status = this.remote.transact(207, _data, _reply, 0);
         if (_status || Stub.getDefaultImpl() == null) {
            _reply.readException();
            // readStrongBinder yields a reference to the object the remote returned, or null when
            // it wrote none; it is handed back raw, not wrapped in any interface.
            result = _reply.readStrongBinder();
            return result;
         }

         result = Stub.getDefaultImpl().getService(name);
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   @Override
   public int unregisterCallback(IAppEventCallback callback) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      int result;
      try {
         _data.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
         // A null callback is sent as a null binder instead of failing locally; the remote
         // receives only the binder, not the callback object.
         _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
         boolean _status = this.remote.transact(203, _data, _reply, 0);
         if (_status || Stub.getDefaultImpl() == null) {
            _reply.readException();
            result = _reply.readInt();
            return result;
         }

         result = Stub.getDefaultImpl().unregisterCallback(callback);
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   @Override
   public int registerCallback(IAppEventCallback callback) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      int result;
      try {
         _data.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
         _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
         // Code 202 here and 203 for unregisterCallback; each must match the code the remote
         // dispatches on, or the call reaches the wrong handler or none.
         boolean _status = this.remote.transact(202, _data, _reply, 0);
         if (_status || Stub.getDefaultImpl() == null) {
            _reply.readException();
            result = _reply.readInt();
            return result;
         }

         result = Stub.getDefaultImpl().registerCallback(callback);
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   @Override
   public int getMode() throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      int result;
      try {
         _data.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
         boolean _status = this.remote.transact(201, _data, _reply, 0);
         if (_status || Stub.getDefaultImpl() == null) {
            _reply.readException();
            result = _reply.readInt();
            return result;
         }

         result = Stub.getDefaultImpl().getMode();
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   @Override
   public int checkFeature(String name) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      int result;
      try {
         _data.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
         // The feature name is the only argument; a null name is written as a null string rather
         // than rejected.
         _data.writeString(name);
         boolean _status = this.remote.transact(206, _data, _reply, 0);
         if (_status || Stub.getDefaultImpl() == null) {
            _reply.readException();
            result = _reply.readInt();
            return result;
         }

         result = Stub.getDefaultImpl().checkFeature(name);
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   // One-way call: no reply parcel is read.
   @Override
   public void setProperty(String key, String value) throws RemoteException {
      Parcel _data = Parcel.obtain();

      try {
         _data.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
         _data.writeString(key);
         _data.writeString(value);
         // With FLAG_ONEWAY the call returns without waiting, no reply parcel is used,
         // and exceptions thrown by the remote never reach this caller.
         boolean _status = this.remote.transact(204, _data, null, IBinder.FLAG_ONEWAY);
         // The fallback runs only when transact reports the code unhandled; on success the method
         // simply falls through, since a one-way call has no result to read.
         if (!_status && Stub.getDefaultImpl() != null) {
            Stub.getDefaultImpl().setProperty(key, value);
            return;
         }
      } finally {
         // Only the request parcel exists on this path, so only it is recycled.
         _data.recycle();
      }

   }
}
