package com.fenvitix.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.core.interfaces.ILifeCycle;
import com.fenvitix.core.interfaces.IWakeup;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.foundation.NDKHelper;
import com.fenvitix.tools.INTLModules;
import com.fenvitix.tools.IT;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's hold on the game: initialize loads the native core and keeps the game's activity; the
 * game's activity forwards its callbacks here, and they go on to every plug-in's lifecycle
 * observer. The observers are the channels named in the config key LIFECYCLE (comma separated,
 * e.g. "Google,Facebook"), built through the registry as com.fenvitix.&lt;Channel&gt;LifeCycleObserver.
 */
public class INTLSDK {
    public static final String LIFECYCLE_CONFIG_KEY = "LIFECYCLE";
    public static final String LIFECYCLE_OBSERVER_CLASS = "com.fenvitix.%sLifeCycleObserver";

    private static Activity sActivity;
    private static Activity sActivityCur;
    private static List<ILifeCycle> sObservers;

    public static void initialize(Activity activity) {
        NDKHelper.loadSO();
        sActivity = activity;
        INTLLog.i("INTLSDK initialize, activity : " + (activity == null ? null : activity.getClass().getName()));
    }

    public static Activity getActivity() {
        return sActivity;
    }

    /** The SDK screen in front (setActivityCur), else the game's activity. */
    public static Activity getActivityCur() {
        return sActivityCur != null ? sActivityCur : sActivity;
    }

    public static void setActivityCur(Activity activity) {
        sActivityCur = activity;
    }

    /** Built on first use, once the native core is loaded and the config is set. */
    private static synchronized List<ILifeCycle> observers() {
        if (sObservers != null) {
            return sObservers;
        }
        List<ILifeCycle> observers = new ArrayList<>();
        if (!NDKHelper.checkSOLoaded()) {
            INTLLog.w("must execute INTLSDK.initialize() first !!!");
            return observers;
        }
        String seqId = IT.createSequenceId();
        for (String channel : INTLConfig.getConfig(LIFECYCLE_CONFIG_KEY, "").split(",")) {
            channel = channel.trim();
            if (channel.isEmpty()) {
                continue;
            }
            ILifeCycle observer = INTLModules.getInstance().getChannelInstance(ILifeCycle.class,
                    String.format(LIFECYCLE_OBSERVER_CLASS, channel), seqId, true);
            if (observer != null) {
                observers.add(observer);
                INTLLog.i("lifecycle observer of " + channel + " added");
            }
        }
        sObservers = observers;
        return observers;
    }

    /** A first start (no saved state) also hands the launching intent to the wake-up observers. */
    public static void onCreate(Bundle savedInstanceState) {
        for (ILifeCycle observer : observers()) {
            observer.onCreate(savedInstanceState);
            if (savedInstanceState == null && sActivity != null && observer instanceof IWakeup) {
                ((IWakeup) observer).notifyReceiveIntent(sActivity.getIntent());
            }
        }
    }

    public static void onStart() {
        for (ILifeCycle observer : observers()) {
            observer.onStart();
        }
    }

    public static void onResume() {
        for (ILifeCycle observer : observers()) {
            observer.onResume();
        }
    }

    public static void onPause() {
        for (ILifeCycle observer : observers()) {
            observer.onPause();
        }
    }

    public static void onStop() {
        for (ILifeCycle observer : observers()) {
            observer.onStop();
        }
    }

    public static void onDestroy() {
        for (ILifeCycle observer : observers()) {
            observer.onDestroy();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ILifeCycle observer : observers()) {
            observer.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onSaveInstanceState(Bundle outState) {
        for (ILifeCycle observer : observers()) {
            observer.onSaveInstanceState(outState);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ILifeCycle observer : observers()) {
            observer.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** A new intent also goes to the observers that handle wake-ups. */
    public static void onNewIntent(Intent intent) {
        for (ILifeCycle observer : observers()) {
            observer.onNewIntent(intent);
            if (observer instanceof IWakeup) {
                ((IWakeup) observer).notifyReceiveIntent(intent);
            }
        }
    }
}
