package com.fenvitix.core.interfaces;

import android.content.Intent;

/** An observer that handles the intent the game was woken up with. */
public interface IWakeup {
    void notifyReceiveIntent(Intent intent);
}
