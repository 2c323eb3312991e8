/*
 * Client-side Binder proxy that packs each IAppLicenseHub call into a Parcel, sends it through
 * remote with a numeric transaction code, and unpacks the reply. Every method follows the same
 * steps. It writes the interface token and then the arguments, and transacts synchronously. If the
 * remote handled the code, or Stub.getDefaultImpl() is null, it reads the remote's exception
 * status and then the result. Otherwise it repeats the call on that default object. Both parcels
 * are recycled in finally blocks. No constructor sets remote, so it must be assigned before any
 * method is called.
 */
package com.mediatek.magtext;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder proxy for {@link IAppLicenseHub}. If the remote side does not handle a
 * transaction, the call goes to the default implementation when one is set.
 */
public final class AppLicenseHubProxy implements IAppLicenseHub {
   /**
    * Public and not final; it must be set before any call, since transact on a null remote throws
    * NullPointerException.
    */
   public IBinder remote;
   public static IAppLicenseHub defaultImpl;

   @Override
   public IBinder asBinder() {
      return this.remote;
   }

   @Override
   public int getStatus() throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      int result;
      try {
         _data.writeInterfaceToken("com.mediatek.magtext.IAppLicenseHub");
         // Flags 0 make this a blocking two-way call; false means the remote did not handle code
         // 13, which is the only case that can reach the fallback below.
         boolean _status = this.remote.transact(13, _data, _reply, 0);
         if (_status || Stub.getDefaultImpl() == null) {
            // Must run before the result is read: it rethrows any exception the remote wrote into
            // the reply, so a remote failure surfaces here instead of as a meaningless int.
            _reply.readException();
            result = _reply.readInt();
            return result;
         }

         result = Stub.getDefaultImpl().getStatus();
      } finally {
         // Runs on both the early return and the fallback path, so neither parcel is left
         // unrecycled; the result has already been read out by then.
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   @Override
   public byte[] getLicense(int type, String name) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      byte[] result;
      try {
         _data.writeInterfaceToken("com.mediatek.magtext.IAppLicenseHub");
         // Type goes before name because the remote reads arguments in the order written; swapping
         // these lines would misparse the request.
         _data.writeInt(type);
         _data.writeString(name);
         boolean _status = this.remote.transact(4, _data, _reply, 0);
         if (_status || Stub.getDefaultImpl() == null) {
            _reply.readException();
            // createByteArray copies the bytes into a new array, so the result stays valid after
            // the parcel is recycled; a null array written by the remote comes back as null.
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
         _data.writeInterfaceToken("com.mediatek.magtext.IAppLicenseHub");
         boolean _status = this.remote.transact(3, _data, _reply, 0);
         if (_status || Stub.getDefaultImpl() == null) {
            _reply.readException();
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
         _data.writeInterfaceToken("com.mediatek.magtext.IAppLicenseHub");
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

   @Override
   public int installLicense(int type, String name, byte[] license) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      int result;
      try {
         _data.writeInterfaceToken("com.mediatek.magtext.IAppLicenseHub");
         _data.writeInt(type);
         _data.writeString(name);
         // A null license is still encoded, as a length of -1, so the remote can tell null from an
         // empty array.
         _data.writeByteArray(license);
         boolean _status = this.remote.transact(12, _data, _reply, 0);
         if (_status || Stub.getDefaultImpl() == null) {
            _reply.readException();
            result = _reply.readInt();
            return result;
         }

         result = Stub.getDefaultImpl().installLicense(type, name, license);
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }
}
