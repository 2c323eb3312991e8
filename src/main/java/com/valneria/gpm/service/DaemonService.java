/*
 * Bound service that, when created, starts a background thread passing four file paths under the
 * app's private "indicators" directory to GPMNativeHelper.nativeDaemonInit, and hands clients an
 * IMonitorService binder. ResidentService passes the same four names with each "_d" and "_p" pair
 * swapped, so the two services mirror each other's roles.
 */
package com.valneria.gpm.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;

import java.io.File;
import java.util.Random;

public class DaemonService extends Service {


  /**
   * Binder returned to every client by onBind; nextRandomInt draws from the random field declared
   * below, which is set during construction before any call can arrive.
   */
  IMonitorService.Stub binder = new IMonitorService.Stub() {
    @Override
    public int nextRandomInt() {
      return random.nextInt();
    }

    @Override
    public void reportSample(int type, long time, boolean sync, float floatData, double doubleData, String jsonStringData) {

    }
  };

  private final Random random = new Random();

  @Override
  public IBinder onBind(Intent intent) {
    GPMLogger.logVerbose("DaemonService -> onBind");
    return binder;
  }
  
  @Override
  public void onCreate() {
    GPMLogger.logVerbose("DaemonService -> onCreate" + ", Thread: " + Thread.currentThread().getName());
    super.onCreate();
    final Context service = this;
    // The native init runs on its own thread so onCreate, which runs on the main thread, returns
    // without waiting for it.
    new Thread() {
      public void run() {
        File parentDir = service.getDir("indicators", Context.MODE_PRIVATE);
        GPMNativeHelper.nativeDaemonInit(new File(parentDir, "indicator_d").getAbsolutePath(), new File(parentDir, "indicator_p").getAbsolutePath(), new File(parentDir, "observer_d").getAbsolutePath(), new File(parentDir, "observer_p").getAbsolutePath());
      }
    }.start();
  }
  
  @Override
  public void onDestroy() {
    GPMLogger.logVerbose("DaemonService -> onDestroy");
    super.onDestroy();
  }
  
  @Override
  public boolean onUnbind(Intent intent) {
    GPMLogger.logVerbose("DaemonService -> onUnbind");
    // Returning false means onRebind is not called when clients bind again later.
    return false;
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_NOT_STICKY: if the process is killed after a start, the system does not recreate the
    // service until another start or bind.
    return START_NOT_STICKY;
  }
}
