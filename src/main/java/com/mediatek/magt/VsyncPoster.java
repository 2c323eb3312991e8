package com.mediatek.magt;

import android.os.Build;
import android.view.Choreographer;

/**
 * Internal runnable responsible for scheduling the next frame callback.
 *
 * Executed on the Main Thread (via Handler), it retrieves the system
 * Choreographer instance and posts the appropriate callback (V1 or V2)
 * to start the frame processing loop.
 *
 */
public final class VsyncPoster implements Runnable
{
    public final VsyncManager manager;

    public VsyncPoster(VsyncManager m) { manager = m; }

    @Override
    public void run()
    {
        // The running check and the post happen under the manager lock, so once stop() has cleared
        // running, no new callback is posted.
        synchronized(manager.lock)
        {
            if (!manager.running)
                return;

            try
            {
                Choreographer c = Choreographer.getInstance();
                if (c != null)
                {
                    // Vsync callbacks exist only from API 33; below that, or without a V2
                    // callback, a FrameCallback is posted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && manager.callbackV2 != null)
                        c.postVsyncCallback(manager.callbackV2);
                    else
                        c.postFrameCallback(manager.callbackV1);
                }
            }
            catch(Exception e){ e.printStackTrace(); }
        }
    }
}
