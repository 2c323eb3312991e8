/*
 * Passes the host activity's results and its destroy event on to every non-null handler in the
 * shared static queue, going through a snapshot list each time; the other lifecycle callbacks do
 * nothing here.
 */
package com.fenvitix;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.core.interfaces.ILifeCycle;
import com.fenvitix.foundation.INTLLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The LINE plug-ins' observer of the host activity: activity results and destroy go to the
 * handlers waiting in the queue (key 1: login).
 */
public class LineLifeCycleObserver implements ILifeCycle {
    public static final int LINE_LOGIN_CALLBACK = 1;
    /**
     * Shared by all instances and written from outside this class; SparseArray holds one value per
     * key, so a second put under LINE_LOGIN_CALLBACK replaces the earlier handler.
     */
    public static SparseArray<IActivityEventHandler> mActivityMessageQueue = new SparseArray<IActivityEventHandler>();

    /** A copy: a handler may take itself out of the queue while it runs. */
    private static List<IActivityEventHandler> waiting() {
        List<IActivityEventHandler> handlers = new ArrayList<>();
        // Walking by index over valueAt gives the handlers in ascending key order, and null
        // entries are dropped.
        for (int i = 0; i < mActivityMessageQueue.size(); ++i) {
            if (mActivityMessageQueue.valueAt(i) != null) {
                handlers.add(mActivityMessageQueue.valueAt(i));
            }
        }
        return handlers;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        INTLLog.i("Line onActivityResult requestCode : " + requestCode + " , resultCode : " + resultCode);
        // Every waiting handler gets every result whatever the requestCode, so each handler has to
        // check the request code itself.
        for (IActivityEventHandler handler : waiting()) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Handlers are only notified here, not taken out, so they stay in the queue after destroy.
        for (IActivityEventHandler handler : waiting()) {
            handler.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }
}
