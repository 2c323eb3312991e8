/*
 * Binder interface for IPC with the monitor service: Stub decodes incoming transactions into calls
 * on nextRandomInt and reportSample, and Default answers both with no-op values. A caller's parcel
 * must begin with the interface token for DESCRIPTOR, which each call case checks with
 * enforceInterface before reading its arguments in a fixed order.
 */
package com.valneria.gpm.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMonitorService extends IInterface {
  int nextRandomInt();

  void reportSample(
      int type, long time, boolean sync, float floatData, double doubleData, String stringData);

  /** Local-side IPC implementation stub class. */
  abstract class Stub extends Binder implements IMonitorService {

    /** Construct the stub and attach it to the interface. */
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /** Returns the native [Binder] object. */
    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    /**
     * Transaction codes must match the ones the calling side sends; reportSample takes the first
     * call code and nextRandomInt the one after it.
     */
    static final int TRANSACTION_reportSample = (IBinder.FIRST_CALL_TRANSACTION);

    static final int TRANSACTION_nextRandomInt = (IBinder.FIRST_CALL_TRANSACTION + 1);

    /** The interface descriptor. */
    private static final String DESCRIPTOR = "com.valneria.gpm.service.IMonitorService";

    /** Transaction call in this service. */
    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public boolean onTransact(int code, Parcel dataIn, Parcel reply, int flags)
        throws android.os.RemoteException {
      String descriptor = DESCRIPTOR;
      switch (code) {
        case INTERFACE_TRANSACTION:
          {
            // INTERFACE_TRANSACTION is answered with the descriptor so a caller can check which
            // interface this binder implements.
            reply.writeString(descriptor);
            return true;
          }
        case TRANSACTION_nextRandomInt:
          {
            dataIn.enforceInterface(descriptor);
            int result = this.nextRandomInt();
            reply.writeNoException();
            reply.writeInt(result);
            return true;
          }
        case TRANSACTION_reportSample:
          {
            dataIn.enforceInterface(descriptor);
            // Arguments are read in the exact order a caller writes them: int, long, boolean sent
            // as an int, float, double, then string.
            int type = dataIn.readInt();
            long time = dataIn.readLong();
            // The boolean travels as an int; any non-zero value reads as true.
            boolean sync = dataIn.readInt() != 0;
            float floatData = dataIn.readFloat();
            double doubleData = dataIn.readDouble();
            String jsonStringData = dataIn.readString();
            this.reportSample(type, time, sync, floatData, doubleData, jsonStringData);
            reply.writeNoException();
            return true;
          }
      }

      // Codes not handled above go to Binder's default handling.
      return super.onTransact(code, dataIn, reply, flags);
    }
  }

  /** Default implementation of interface. */
  class Default implements IMonitorService {


    public int nextRandomInt() {
      return 0;
    }

    @Override
    public void reportSample(int type, long time, boolean sync, float floatData, double doubleData, String stringData) {
      
    }

    /** Return the binder. */
    @Override
    public IBinder asBinder() {
      // No real binder backs Default, so asBinder returns null.
      return null;
    }
  }
}
