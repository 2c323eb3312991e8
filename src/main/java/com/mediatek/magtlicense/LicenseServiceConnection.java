/*
 * Tracks the connection to the license reader service. On connect it wraps the binder as an
 * IAppLicenseReader and caches the hub name it reports; on disconnect it clears both.
 */
package com.mediatek.magtlicense;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.mediatek.magtext.IAppLicenseReader;

public final class LicenseServiceConnection implements ServiceConnection {
   public String lastResult = "";
   public IAppLicenseReader reader = null;

   @Override
   public void onServiceConnected(ComponentName name, IBinder binder) {
      Log.d("MAGTAppLicense", String.format("On Connected: %s, binder = %s", name.toString(), binder.toString()));
      this.reader = IAppLicenseReader.Stub.asInterface(binder);
      if (this.reader != null) {
         try {
            this.lastResult = this.reader.getHubName();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   @Override
   public void onServiceDisconnected(ComponentName name) {
      this.reader = null;
      this.lastResult = "";
   }
}
