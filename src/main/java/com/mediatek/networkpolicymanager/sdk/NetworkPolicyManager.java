package com.mediatek.networkpolicymanager.sdk;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Client of the network policy system service ("nos"), looked up on each call. The service's
 * binder layout is not in this tree, so only a service in the same process (its local interface,
 * Service) is reached; without it the calls answer as an absent service: no capability (null),
 * -1 for states and qualities, 0 for versions, nothing started.
 */
public final class NetworkPolicyManager {
    public static final String SERVICE_NAME = "nos";
    /** The capability level this SDK client is written for. */
    public static final String SDK_CAPABILITY = "1.0";

    private static final NetworkPolicyManager instance = new NetworkPolicyManager();

    /** The service's calls, as NOSManager makes them. */
    public interface Service extends IInterface {
        void addINOSListener(INOSListener listener, String filters, Bundle bundle) throws RemoteException;

        int getLocalLinkQuality(int networkType, Bundle props) throws RemoteException;

        String queryCapability(Bundle props) throws RemoteException;

        int versionSupported(String version) throws RemoteException;

        void startMonitor(int networkType, Bundle props) throws RemoteException;

        int getMonitorState(int networkType, Bundle props) throws RemoteException;
    }

    public static NetworkPolicyManager getInstance() {
        return instance;
    }

    private static Service service() {
        try {
            Method getService = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
            IBinder binder = (IBinder) getService.invoke(null, SERVICE_NAME);
            IInterface local = binder == null ? null : binder.queryLocalInterface(Service.class.getCanonicalName());
            return local instanceof Service ? (Service) local : null;
        } catch (Exception e) {
            Log.w("NOSManager", "network policy service: " + e);
            return null;
        }
    }

    public void addINOSListener(INOSListener listener, String filters, Bundle bundle) {
        Service s = service();
        try {
            if (s != null) s.addINOSListener(listener, filters, bundle);
        } catch (RemoteException e) {
            Log.w("NOSManager", e);
        }
    }

    public int getLocalLinkQuality(int networkType, Bundle props) {
        Service s = service();
        try {
            return s == null ? -1 : s.getLocalLinkQuality(networkType, props);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public String queryCapability(Bundle props) {
        Service s = service();
        try {
            return s == null ? null : s.queryCapability(props);
        } catch (RemoteException e) {
            return null;
        }
    }

    public int versionSupported(String version) {
        Service s = service();
        try {
            return s == null ? 0 : s.versionSupported(version);
        } catch (RemoteException e) {
            return 0;
        }
    }

    public void startMonitor(int networkType, Bundle props) {
        Service s = service();
        try {
            if (s != null) s.startMonitor(networkType, props);
        } catch (RemoteException e) {
            Log.w("NOSManager", e);
        }
    }

    public int getMonitorState(int networkType, Bundle props) {
        Service s = service();
        try {
            return s == null ? -1 : s.getMonitorState(networkType, props);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public String querySdkCapability() {
        return SDK_CAPABILITY;
    }
}
