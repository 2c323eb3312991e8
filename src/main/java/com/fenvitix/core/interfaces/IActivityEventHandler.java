package com.fenvitix.core.interfaces;

import android.content.Intent;

/**
 * What a plug-in waits for from the host activity while its screen is in front; it is put into a
 * lifecycle observer's queue. Both callbacks do nothing unless overridden.
 */
public abstract class IActivityEventHandler {
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }
}
