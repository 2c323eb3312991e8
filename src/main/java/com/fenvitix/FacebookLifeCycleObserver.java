/*
 * Sends the host activity's result and destroy events on to every handler in a public static
 * SparseArray. The other lifecycle callbacks do nothing. Because the map is static, all instances
 * and any other code share it. A SparseArray holds one value per key, so putting a handler under a
 * key that is already used replaces the earlier handler.
 */
package com.fenvitix;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.core.interfaces.ILifeCycle;
import com.fenvitix.foundation.INTLLog;

public class FacebookLifeCycleObserver implements ILifeCycle {
    public static final int FACEBOOK_LOGIN_CALLBACK = 1;
    public static final int FACEBOOK_FRIEND_CALLBACK = 2;
    /**
     * One map for the whole process, not one per observer. Null entries are allowed and both
     * dispatch loops skip them.
     */
    public static SparseArray<IActivityEventHandler> mActivityMessageQueue = new SparseArray<IActivityEventHandler>();

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        INTLLog.i("onActivityResult requestCode : " + requestCode + " , resultCode : " +
            resultCode + " , mActivityMessageQueue.size() : " + mActivityMessageQueue.size());
        // Walks the entries by index, which follows ascending key order, so the handler under the
        // lower key gets the result first.
        for (int i = 0; i < mActivityMessageQueue.size(); ++i) {
            IActivityEventHandler worker = mActivityMessageQueue.valueAt(i);
            if (worker != null) {
                worker.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    public void onSaveInstanceState(@NonNull Bundle outState) {

    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults) {

    }

    public void onCreate(Bundle savedInstanceState) {

    }

    public void onDestroy() {
        INTLLog.i("onDestroy, mActivityMessageQueue.size() : " + mActivityMessageQueue.size());
        // Same traversal as onActivityResult. This loop removes nothing, so handlers are still in
        // the map after the destroy call.
        for (int i = 0; i < mActivityMessageQueue.size(); ++i) {
            IActivityEventHandler worker = mActivityMessageQueue.valueAt(i);
            if (worker != null) {
                worker.onDestroy();
            }
        }
    }

    public void onNewIntent(Intent intent) {

    }

    public void onStart() {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onStop() {

    }
}
