/*
 * Callbacks for the main activity going background or foreground, and for activity destruction.
 */
package com.valneria.gpm.apm;

public interface ActivityStatusChangedInterface {
    void onBackground();

    void onForeground();

    void onDestroy();
}
