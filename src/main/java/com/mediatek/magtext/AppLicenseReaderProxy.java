/*
 * Client-side Binder proxy for IAppLicenseReader, offering the same three getters the hub proxy
 * has: license lookup, hub name and version. Each method writes the reader interface token and its
 * arguments, then makes a blocking transact on remote. It then reads the remote's exception status
 * and result. It falls back to Stub.getDefaultImpl() only when the remote leaves the code
 * unhandled and a default exists. Transaction codes 2, 3 and 4 are the same as the hub proxy's;
 * only the interface token written first differs.
 */
package com.mediatek.magtext;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder proxy for {@link IAppLicenseReader}. If the remote side does not handle a
 * transaction, the call goes to the default implementation when one is set.
 */
public final class AppLicenseReaderProxy implements IAppLicenseReader {
   public final IBinder remote;
   public static IAppLicenseReader defaultImpl;

   /**
    * The binder is fixed at construction and final, unlike the hub proxy's assignable field.
    */
   public AppLicenseReaderProxy(IBinder remote) {
      this.remote = remote;
   }

   @Override
   public IBinder asBinder() {
      return this.remote;
   }

   @Override
   public byte[] getLicense(int type, String name) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      byte[] result;
      try {
         _data.writeInterfaceToken("com.mediatek.magtext.IAppLicenseReader");
         _data.writeInt(type);
         _data.writeString(name);
         // The reply is read only when the remote handled code 4 or no default implementation
         // exists; otherwise the call is repeated on the default object with the same type and
         // name.
         boolean _status = this.remote.transact(4, _data, _reply, 0);
         if (_status || Stub.getDefaultImpl() == null) {
            _reply.readException();
            result = _reply.createByteArray();
            return result;
         }

         result = Stub.getDefaultImpl().getLicense(type, name);
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   @Override
   public String getHubName() throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      String result;
      try {
         _data.writeInterfaceToken("com.mediatek.magtext.IAppLicenseReader");
         boolean _status = this.remote.transact(3, _data, _reply, 0);
         if (_status || Stub.getDefaultImpl() == null) {
            _reply.readException();
            // readString gives null if the remote wrote a null string, so callers may receive
            // null.
            result = _reply.readString();
            return result;
         }

         result = Stub.getDefaultImpl().getHubName();
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   @Override
   public int getVersion() throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      int result;
      try {
         _data.writeInterfaceToken("com.mediatek.magtext.IAppLicenseReader");
         boolean _status = this.remote.transact(2, _data, _reply, 0);
         if (_status || Stub.getDefaultImpl() == null) {
            _reply.readException();
            result = _reply.readInt();
            return result;
         }

         result = Stub.getDefaultImpl().getVersion();
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }
}
