package com.mediatek.magt;

import android.hardware.display.DisplayManager;
import android.util.Log;

/**
 * Display refresh rate listener.
 *
 * <p>Notifies the {@link VsyncManager} when the display refresh rate changes,
 * triggering a recalculation of Vsync step values.</p>
 *
 */
public final class DisplayRateListener implements DisplayManager.DisplayListener
{
    public final VsyncManager manager;

    /**
     * Creates a new listener bound to the specified manager.
     *
     * @param m The VsyncManager instance (must be non-null).
     */
    public DisplayRateListener(VsyncManager m) { manager = m; }

    @Override
    public void onDisplayAdded(int d) { /* no-op */ }

    @Override
    public void onDisplayRemoved(int d) { /* no-op */ }

    @Override
    public void onDisplayChanged(int d)
    {
        // Only the display held by the manager is followed; events for other displays, or any
        // event before init found a display, are ignored.
        if (manager.display == null || manager.display.getDisplayId() != d)
            return;

        float nr = manager.display.getRefreshRate();

        float old = manager.refreshRate;
        // Exact float comparison, so any change in rate, however small, recomputes the steps.
        if (old != nr)
        {
            Log.d("MAGTVSync", String.format(
                "Display Refresh Rate Changed: %.2f => %.2f Hz", old, nr));
            // The new rate must be stored first, because updateSteps reads it from the manager.
            manager.refreshRate = nr;
            manager.updateSteps();
        }
    }
}
