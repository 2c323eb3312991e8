package com.mediatek.magt;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

/**
 * Central manager handling the lifecycle and logic for Vsync status updates.
 *
 * <p>Supports dual-stack operation:</p>
 * <ul>
 *   <li><b>V2 (API 33+):</b> Posts a {@code VsyncCallback}.</li>
 *   <li><b>V1 (Legacy):</b> Posts a {@code FrameCallback}.</li>
 * </ul>
 *
 */
public final class VsyncManager
{
    /**
     * Holds the most recently constructed manager, because the constructor overwrites it.
     */
    public static VsyncManager instance = null;
    public VsyncFrame stateLegacy = null;
    public VsyncFrame stateV2 = null;

    public Display display = null;
    /**
     * 0 means unknown, and updateSteps then keeps steps at 0.
     */
    public float refreshRate = 0.0f;
    /**
     * 0 means no cap on the target FPS.
     */
    public int maxFps = 0;

    public boolean running = false;
    public MAGTVSync.VsyncCallbackV2 callbackV2 = null;
    public MAGTVSync.VsyncCallback callbackV1 = null;

    /**
     * Guards running together with the posting done in VsyncPoster.
     */
    public final Object lock = new Object();

    /**
     * Returns whether an active VsyncManager instance exists.
     */
    public static boolean isActive() { return instance != null; }

    /**
     * Starts the Vsync loop.
     * Resets frame state, enables the updates, triggers the step calculation
     * and posts the first Choreographer callback on the main thread.
     */
    public void start()
    {
        // Only one of the two frame states is ever allocated. Whichever exists gets its timings
        // and counter cleared.
        synchronized(lock)
        {
            VsyncFrame state = stateV2;
            if (state != null)
            {
                state.timeE = 0;
                state.timeD = 0;
                state.timeC = 0;
                state.timeB = 0;
                state.lastVsyncTime = 0;
                state.vsyncPeriod = 0;
                state.counter = 0;
            }
            state = stateLegacy;
            if (state != null)
            {
                state.timeE = 0;
                state.timeD = 0;
                state.timeC = 0;
                state.timeB = 0;
                state.lastVsyncTime = 0;
                state.vsyncPeriod = 0;
                state.counter = 0;
            }
            // The enabled flag set below must come before updateSteps, which returns early while
            // disabled.
            running = true;
        }

        // Enable the Vsync updates
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) stateV2.enabled = true;
        else stateLegacy.enabled = true;

        // Recalculate the Vsync `steps`
        updateSteps();

        // Post the first Vsync callback on the main thread
        Looper looper = Looper.getMainLooper();
        try
        {
            if (looper == null)
            {
                Log.e("MAGTServiceClient", "No Looper available to register");
            }
            else 
            {
                // A main-looper Handler runs VsyncPoster on the main thread, where
                // Choreographer.getInstance() has a Looper.
                Handler h = new Handler(looper);
                h.post(new VsyncPoster(this));
            }
        }
        catch(Exception e){ e.printStackTrace(); }
        Log.d("MAGTServiceClient", "StartVSyncUpdate");
    }

    /**
     * Initializes the manager.
     * Retrieves the default display and its refresh rate.
     * Registers a DisplayListener to handle rate changes dynamically.
     *
     * @param context The application context.
     */
    public void init(Context context)
    {
        try
        {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // With no display, refreshRate stays 0, so steps stay 0, and DisplayRateListener
            // ignores every event.
            display = (wm != null) ? wm.getDefaultDisplay() : null;
            if (null != display)
            {
                float nr = display.getRefreshRate();
                refreshRate = nr;
                Log.d("MAGTVSync", String.format("Display Refresh Rate: %f Hz", nr));
            }

            DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
            // A null Handler delivers display events on the calling thread's Looper, so init must
            // run on a thread that has one.
            if (null != dm)
                dm.registerDisplayListener(new DisplayRateListener(this), null);
        }
        catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Stops the Vsync update loop.
     * Sets the running flag to false and disables frame skipping.
     */
    public void stop()
    {
        synchronized(lock)
        {
            // Clearing running only stops future posts from VsyncPoster; a callback already posted
            // is not removed here.
            running = false;
        }
        VsyncFrame state = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? stateV2 : stateLegacy;
        state.steps = 0;
    }

    /**
     * Calculates the necessary frame skips ("steps") based on display refresh rate
     * and target application FPS.
     * <p>When the steps become inactive, passes the target FPS and the limit flag
     * to the service.</p>
     */
    public void updateSteps()
    {
        // The state for the other API level is null, so the same branch as in the constructor must
        // be used.
        VsyncFrame state = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? stateV2 : stateLegacy;
        // The application does NOT need this feature
        if (!state.enabled) return;

        int oldSteps = state.steps;

        // If the display refresh rate or target FPS is unknown, disable
        if (refreshRate > 0.0f && state.targetFps > 0)
        {
            // A target above a nonzero maxFps disables stepping altogether.
            if (maxFps > 0 && state.targetFps > maxFps)
            {
                // Target FPS unsatisfied, all the Vsync is disabled.
                state.steps = 0;
                Log.d(
                    "MAGTServiceClient",
                    String.format(
                        "Vsync Disabled: Vsync Target FPS > Supported Max Value (App: %d/ Max Supported: %d)",
                        state.targetFps, maxFps
                    )
                );
            }
            else
            {
                // Steps apply only when the refresh rate is an integer multiple of the target FPS
                float refreshAppRate = refreshRate / (float)state.targetFps;
                int steps = (int)refreshAppRate;
                // The ratio is truncated and kept only when it is close to a whole number. 120 Hz
                // / 60 fps = 2.0 gives 2; 90 / 60 = 1.5 gives 0. 59.94 / 30 = 1.998 truncates to 1
                // and fails the check, so it also gives 0.
                if (Math.abs(refreshAppRate - steps) < 0.001f)
                {
                    state.steps = steps;
                }
                else
                {
                    state.steps = 0;
                }
                Log.d(
                    "MAGTServiceClient",
                    String.format(
                        "Refresh Rate %.2f (Display: %.2f/ App: %d / Max Support: %d) => steps = %d",
                        refreshAppRate, refreshRate, state.targetFps, maxFps, state.steps
                    )
                );
            }
        }
        else
        {
            // Target FPS unsatisfied, all the Vsync is disabled.
            state.steps = 0;
            Log.d(
                "MAGTServiceClient",
                String.format(
                    "ResetTime Skips (Display: %.2f/ App: %d) => steps = %d",
                    refreshRate, state.targetFps, state.steps
                )
            );
        }

        boolean active = (state.steps >= 1);
        // Becoming inactive pushes the target FPS and the active flag (0 here) to the service.
        // Becoming active, or a change in steps while active, sets optionsPending.
        if (active != state.active || oldSteps != state.steps)
        {
            state.active = active;
            if (!active)
            {
                // Since only one state is allocated, this is the same object as state.
                VsyncFrame s = (stateV2 != null) ? stateV2 : stateLegacy;
                if (s != null)
                {
                    MAGTServiceAPI.setOption(1003, s.targetFps);
                    MAGTServiceAPI.setOption(1004, (s.active ? 1 : 0));
                    s.optionsPending = false;
                }
            }
            else
            {
                state.optionsPending = true;
            }
        }
    }

    /**
     * Constructs the manager and allocates the appropriate state based on OS version.
     */
    public VsyncManager()
    {
        instance = this;
        // The branch choice must match the one in start, stop, updateSteps and VsyncPoster.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            stateV2 = new VsyncFrame();
            callbackV2 = new MAGTVSync.VsyncCallbackV2(this);
        }
        else
        {
            stateLegacy = new VsyncFrame();
            callbackV1 = new MAGTVSync.VsyncCallback(this);
        }
    }
}
