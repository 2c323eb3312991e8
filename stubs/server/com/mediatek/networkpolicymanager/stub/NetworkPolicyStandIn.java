package com.mediatek.networkpolicymanager.stub;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.mediatek.networkpolicymanager.sdk.INOSListener;
import com.mediatek.networkpolicymanager.sdk.NetworkPolicyManager;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device's network policy system service ("nos"), registered with Robolectric's
 * service manager before each app start (MagtServicePlugin). It reports the capability it was
 * given (capability, none at first), monitors the network types it is asked to (state 1 once
 * started, else 0) and tells each listener of a started monitor; link qualities are what it was
 * handed (linkQuality), -1 where none.
 */
public final class NetworkPolicyStandIn extends Binder implements NetworkPolicyManager.Service {
    public static NetworkPolicyStandIn current;

    public volatile String capability = null;
    public final Map<Integer, Integer> linkQuality = new ConcurrentHashMap<>();
    public final Map<Integer, Integer> monitored = new ConcurrentHashMap<>();
    public final List<INOSListener> listeners = new CopyOnWriteArrayList<>();

    public NetworkPolicyStandIn() {
        attachInterface(this, NetworkPolicyManager.Service.class.getCanonicalName());
    }

    public static NetworkPolicyStandIn register() {
        current = new NetworkPolicyStandIn();
        ShadowServiceManager.addBinderService(NetworkPolicyManager.SERVICE_NAME, NetworkPolicyManager.Service.class, current);
        return current;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void addINOSListener(INOSListener listener, String filters, Bundle bundle) throws RemoteException {
        listeners.add(listener);
        listener.onListenerStateChanged(true, bundle);
    }

    @Override
    public int getLocalLinkQuality(int networkType, Bundle props) {
        return linkQuality.getOrDefault(networkType, -1);
    }

    @Override
    public String queryCapability(Bundle props) {
        return capability;
    }

    /** 1 when the version is at most the first capability level, else 0. */
    @Override
    public int versionSupported(String version) {
        String cap = capability;
        if (cap == null || version == null) {
            return 0;
        }
        try {
            return Float.parseFloat(version) <= Float.parseFloat(cap.split(",")[0]) ? 1 : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void startMonitor(int networkType, Bundle props) throws RemoteException {
        monitored.put(networkType, 1);
        for (INOSListener l : listeners) {
            l.onMonitorStateChanged(networkType, 1, props);
        }
    }

    @Override
    public int getMonitorState(int networkType, Bundle props) {
        return monitored.getOrDefault(networkType, 0);
    }
}
