/*
 * INTLSDK.observers() builds one implementation for each channel named in the LIFECYCLE config and
 * forwards every host activity callback to each of them in list order; onCreate and onNewIntent
 * also reach IWakeup observers.
 */
package com.fenvitix.core.interfaces;

import android.content.Intent;
import android.os.Bundle;

/** A plug-in's observer of the host activity (com.fenvitix.&lt;Channel&gt;LifeCycleObserver). */
public interface ILifeCycle {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onSaveInstanceState(Bundle outState);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onCreate(Bundle savedInstanceState);

    void onDestroy();

    void onNewIntent(Intent intent);

    void onStart();

    void onResume();

    void onPause();

    void onStop();
}
