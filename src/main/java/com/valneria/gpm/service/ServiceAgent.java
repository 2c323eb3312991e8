/*
 * Starts the process-alive monitor: when the cloud-control strategy enables the
 * PROCESS_ALIVE_MONITOR feature, both DaemonService and ResidentService are bound through one
 * shared connection.
 */
package com.valneria.gpm.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.utils.GPMLogger;

public class ServiceAgent {
  public void startProcessAliveMonitor(Context context, APMCCStrategy cc) {
    GPMLogger.logVerbose("process alive monitor msg");
    // With the feature off, neither service is bound.
    if (!cc.isFeatureEnabled("PROCESS_ALIVE_MONITOR")) {
      GPMLogger.logWarning("disabled process alive monitor");
      return;
    }

    GPMLogger.logInfo("process alive monitor enabled");
    GPMLogger.logError("enabled process alive monitor");
    // BIND_AUTO_CREATE creates the service if it is not running; BIND_IMPORTANT asks the system to
    // treat it as important to this client.
    context.bindService(new Intent(context, DaemonService.class), connection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    context.bindService(new Intent(context, ResidentService.class), connection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    GPMLogger.logError("end process alive monitor init");
  }

  /**
   * One connection object serves both bindings; its callbacks do nothing with the binders they
   * receive.
   */
  private ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
  };
}
