/*
 * Bound service whose first onBind in the process starts a thread calling
 * GPMNativeHelper.nativeDaemonInit with four files under the private "indicators" directory,
 * ordered indicator_p, indicator_d, observer_p, observer_d, the reverse pairing of DaemonService.
 * Clients receive a MyBinder.
 */
package com.valneria.gpm.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;

import java.io.File;
import java.util.Random;

public class ResidentService extends Service {
  /**
   * Static, so it is shared by all instances in this process; it limits the native init to the
   * first onBind until the process restarts.
   */
  static boolean started = false;

  private MyBinder binder = new MyBinder();
  private final Random random = new Random();

  @Override
  public IBinder onBind(Intent intent) {
    GPMLogger.logVerbose("ResidentService -> onBind" + ", Thread: " + Thread.currentThread().getName());
    // The flag is set before the thread starts, so a later bind in the same process goes straight
    // to returning the binder.
    if (!ResidentService.started) {
      ResidentService.started = true;
      final Context service = this;
      new Thread() {
        public void run() {
          File parentDir = service.getDir("indicators", Context.MODE_PRIVATE);
          GPMNativeHelper.nativeDaemonInit(new File(parentDir, "indicator_p").getAbsolutePath(), new File(parentDir, "indicator_d").getAbsolutePath(), new File(parentDir, "observer_p").getAbsolutePath(), new File(parentDir, "observer_d").getAbsolutePath());
        }
      }.start();
    }
    return binder;
  }

  @Override
  public void onCreate() {
    GPMLogger.logVerbose("ResidentService -> onCreate" + ", Thread: " + Thread.currentThread().getName());
    super.onCreate();
  }


  @Override
  public void onDestroy() {
    GPMLogger.logWarning("ResidentService onDestroy");
    super.onDestroy();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    GPMLogger.logWarning("ResidentService onUnbind");
    // Returning false means later binds do not trigger onRebind.
    return false;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return START_NOT_STICKY;
  }

  /**
   * Declares no methods; it only gives bound clients a non-null IBinder.
   */
  public class MyBinder extends Binder {
  }

}
